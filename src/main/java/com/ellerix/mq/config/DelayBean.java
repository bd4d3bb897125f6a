/*
 * Serializable holder pairing a message with its exchange, routing key and delay; Lombok @Data
 * generates its accessors, equals and hashCode.
 */
package com.ellerix.mq.config;

import lombok.Data;

import java.io.Serializable;
import java.util.Objects;

@Data
public class DelayBean implements Serializable {

    private static final long serialVersionUID = 1L;
    private String correlationId;
    private String mqName;
    private String exchange;
    private String routing;
    private Long delay;
    private Long surplusDelay;
    private Object msg;
    private String className;

    public DelayBean() {
    }

    public DelayBean(String correlationId, String mqName, String exchange, String routing, Long delay, Object msg) {
        this.correlationId = correlationId;
        this.mqName = mqName;
        this.exchange = exchange;
        this.routing = routing;
        this.delay = delay;
        // Delay minus Integer.MAX_VALUE: 3000000000 gives 852516353, 1000 gives -2147482647; a
        // null delay throws on unboxing.
        this.surplusDelay = delay - Integer.MAX_VALUE;
        this.msg = msg;
        // A null msg records String's class name.
        this.className = Objects.nonNull(msg) ? msg.getClass().getName() : String.class.getName();
    }

}
