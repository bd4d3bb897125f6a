/*
 * Holds the MDC key under which the trace id is kept.
 */
package com.ellerix.common.constants;

public class CommonConstants {

    /**
     * MDC中链路追踪id的键
     */
    public static final String TRACE_ID_KEY = "traceId";
}
