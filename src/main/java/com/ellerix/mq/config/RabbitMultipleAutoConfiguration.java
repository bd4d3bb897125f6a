package com.ellerix.mq.config;

import java.util.Map;

import org.springframework.amqp.rabbit.core.RabbitTemplate;

/**
 * The templates of the named connections, keyed by name, as registered under rabbitTemplateMap.
 */
public class RabbitMultipleAutoConfiguration {

    private final Map<String, RabbitTemplate> rabbitTemplateMap;

    public RabbitMultipleAutoConfiguration(Map<String, RabbitTemplate> rabbitTemplateMap) {
        this.rabbitTemplateMap = rabbitTemplateMap;
    }

    public Map<String, RabbitTemplate> getRabbitTemplateMap() {
        return rabbitTemplateMap;
    }

    public RabbitTemplate getRabbitTemplate(String mqName) {
        return rabbitTemplateMap.get(mqName);
    }
}
