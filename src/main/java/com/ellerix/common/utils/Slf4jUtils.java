package com.ellerix.common.utils;

import com.ellerix.common.constants.CommonConstants;

import org.slf4j.MDC;

public class Slf4jUtils {

    /**
     * Returns the trace id of the MDC, putting a new one there first when there is none.
     */
    public static String putTraceIdIfAbsent() {
        String traceId = MDC.get(CommonConstants.TRACE_ID_KEY);
        if (StringUtils.isEmpty(traceId)) {
            traceId = UUIDTools.getUuid();
            MDC.put(CommonConstants.TRACE_ID_KEY, traceId);
        }
        return traceId;
    }
}
