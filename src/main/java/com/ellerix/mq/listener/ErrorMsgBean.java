/*
 * Serializable record of a message that failed, on sending or on consuming, with where it was
 * going and why. Lombok supplies accessors and a no-argument constructor. Each of the two
 * constructors fills only the fields that belong to its kind of failure and leaves the rest unset.
 */
package com.ellerix.mq.listener;

import java.io.Serializable;

import lombok.Data;
import lombok.NoArgsConstructor;

/**
 * Record of a message that could not be sent or processed.
 */
@Data
@NoArgsConstructor
public class ErrorMsgBean implements Serializable {

    private static final long serialVersionUID = 1L;

    private String id;

    private String mqName;

    private String exchange;

    private String routingKey;

    private String queue;

    private Object msg;

    private String className;

    /**
     * 1: 发送失败, 2: 消费失败
     */
    private int errorType;

    /**
     * 发送失败时 1: 未到达交换机, 2: 未路由到队列
     */
    private int sendErrorType;

    private String cause;

    /**
     * Used for send failures: it keeps the exchange and routing key, and leaves the queue null.
     */
    public ErrorMsgBean(String id, String mqName, String exchange, String routingKey, Object msg, String className,
                        int errorType, int sendErrorType, String cause) {
        this.id = id;
        this.mqName = mqName;
        this.exchange = exchange;
        this.routingKey = routingKey;
        this.msg = msg;
        this.className = className;
        this.errorType = errorType;
        this.sendErrorType = sendErrorType;
        this.cause = cause;
    }

    /**
     * Used for consume failures: it keeps only the queue, so exchange and routing key stay null
     * and sendErrorType stays 0.
     */
    public ErrorMsgBean(String id, String mqName, String queue, Object msg, String className, int errorType, String cause) {
        this.id = id;
        this.mqName = mqName;
        this.queue = queue;
        this.msg = msg;
        this.className = className;
        this.errorType = errorType;
        this.cause = cause;
    }
}
