/*
 * Shared string constants for the messaging layer: message header keys, names of message sources
 * passed to the sender, and queue, exchange and routing names.
 */
package com.ellerix.mq.constants;

public class Constant {

    public static String className = "_ClassName_";
    public static String typeId = "__TypeId__";
    /**
     * Header key for the number of times a failed message has already been re-queued; the listener
     * reads and increments it.
     */
    public static String tryCountKey = "_TryCount_";

    /**
     * Has the same value as platformMq; it is the target passed when error records are sent.
     */
    public static String commonMq = "platform";
    public static String cloudMq = "cloud";
    public static String platformMq = "platform";

    public final static String COMMON_MSG_ERROR_QUEUE = "common.msg.error.queue";
    public final static String COMMON_AUDIT_LOG_QUEUE = "common.auditLog.queue";
    public final static String COMMON_API_LOG_QUEUE = "common.apiLog.queue";
    // 延时消息
    public final static String COMMON_DELAY_MSG_QUEUE = "common.delay.msg.queue";
    public final static String COMMON_DELAY_EXCHANGE = "common.delay";
    public final static String COMMON_MIDDLE_ROUTING = "common.middle";

    /** 路由扫描 **/
    public static final String COMMON_ROUTE_SCAN_QUEUE = "common.route.scan.queue";

    public static final String COMMON_DOCUMENT_SCAN_QUEUE = "common.document.scan.queue";
}
