package com.ellerix.mq;

import lombok.Getter;
import lombok.Setter;

/**
 * Correlation data that keeps what was sent, so a nacked message can be resent or recorded.
 */
@Getter
@Setter
public class CorrelationData extends org.springframework.amqp.rabbit.connection.CorrelationData {

    private Object message;

    private String exchange;

    private String routingKey;

    private int retryCount;

    public CorrelationData(String id, Object message, String exchange, String routingKey) {
        super(id);
        this.message = message;
        this.exchange = exchange;
        this.routingKey = routingKey;
    }
}
