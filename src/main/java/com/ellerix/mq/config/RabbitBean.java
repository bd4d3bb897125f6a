package com.ellerix.mq.config;

import lombok.Data;

/**
 * One entry of config/mqcs.json: a queue, and the exchange and routing key it is bound with.
 */
@Data
public class RabbitBean {

    private String exchange;

    private String queue;

    private String routing;

    private boolean durable = true;

    private boolean exclusive;

    private boolean autoDelete;

    private int ttl = -1;

    /**
     * 是否配置死信交换机 dead-{exchange}
     */
    private boolean deadQueue;

    private boolean delayed;
}
