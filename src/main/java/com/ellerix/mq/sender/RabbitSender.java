/*
 * Publishes RabbitMQ messages through a default RabbitTemplate or a named one taken from a
 * multi-broker configuration, and handles broker confirms and returns for them. Construction
 * registers confirm and return callbacks on the default template and on each named one. Every send
 * builds a correlation record with a fresh id and goes through convertAndSend, which stamps delay,
 * id and trace headers. Delays too long for an int are rerouted to a middle delay queue on the
 * common broker, and any positive delay also sends a DelayBean record to the common delay-message
 * queue. A nack reaches confirm and a returned message reaches returnedMessage; both hand the
 * failure to the optional persistence callback or, without one, to the error queue on the common
 * broker.
 */
package com.ellerix.mq.sender;

import com.alibaba.fastjson.JSON;
import com.google.common.collect.Lists;
import com.ellerix.common.utils.Slf4jUtils;
import com.ellerix.common.utils.StringUtils;
import com.ellerix.common.utils.UUIDTools;
import com.ellerix.mq.IMQExceptionData;
import com.ellerix.mq.config.DelayBean;
import com.ellerix.mq.config.RabbitMultipleAutoConfiguration;
import com.ellerix.mq.constants.Constant;
import com.ellerix.mq.listener.ErrorMsgBean;

import java.util.Collection;
import java.util.Map;

import org.apache.commons.collections.CollectionUtils;
import org.apache.commons.collections.MapUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.AmqpException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.CorrelationData;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.boot.context.properties.PropertyMapper;

/**
 * MQ消息发送，带消息回调，消息重发机制
 *
 */
public class RabbitSender {

    private static final Logger log = LoggerFactory.getLogger(RabbitSender.class);

    /**
     * Default template, used when no mq name is given or when the named one cannot be resolved.
     */
    private RabbitTemplate rabbitTemplate;

    /**
     * mq消息发送失败的回调，一般用于持久化
     */
    @Autowired(required = false)
    private IMQExceptionData iMQExceptionData;

    /**
     * Holds the named templates. It stays null unless exactly one such bean exists; then every
     * named send falls back to the default template, and sendMessageAllMq logs and returns.
     */
    private RabbitMultipleAutoConfiguration rabbitMultipleAutoConfiguration;

    /**
     * Name of the default broker, empty when the property is absent. confirm falls back to it for
     * the default template, and DelayBean records fall back to it for unnamed sends.
     */
    @Value("${spring.rabbitmq.mqName:}")
    private String mqName;

    /**
     * Leaves every field unset and registers no callbacks; setRabbitTemplate can supply the
     * template afterwards.
     */
    public RabbitSender() {
    }

    public RabbitSender(RabbitTemplate rabbitTemplate, ObjectProvider<RabbitMultipleAutoConfiguration> rabbitMultipleAutoConfiguration) {
        this.rabbitTemplate = rabbitTemplate;
        PropertyMapper map = PropertyMapper.get();
        // getIfUnique yields null when there are zero or several configuration beans, and
        // whenNonNull then skips the setter, leaving the field null.
        map.from(rabbitMultipleAutoConfiguration::getIfUnique).whenNonNull().to(this::setRabbitMultipleAutoConfiguration);
        // Field injection runs after the constructor, so mqName is still null here; the default
        // template's confirm callback reads this sender's mqName when it is called.
        setCallback(mqName, rabbitTemplate);
        // Without named templates, only the default template gets callbacks.
        if (this.rabbitMultipleAutoConfiguration == null || MapUtils.isEmpty(this.rabbitMultipleAutoConfiguration.getRabbitTemplateMap())) {
            return;
        }
        Map<String, RabbitTemplate> rabbitTemplateMap = this.rabbitMultipleAutoConfiguration.getRabbitTemplateMap();
        if (MapUtils.isNotEmpty(rabbitTemplateMap)) {
            // Each named template gets callbacks bound to its own map key, so a nack is reported
            // under that broker's name.
            rabbitTemplateMap.forEach(this::setCallback);
        }

    }

    private void setRabbitMultipleAutoConfiguration(RabbitMultipleAutoConfiguration rabbitMultipleAutoConfiguration) {
        this.rabbitMultipleAutoConfiguration = rabbitMultipleAutoConfiguration;
    }

    /**
     * The callbacks capture this template and name, so a retry or error report goes through the
     * template that published the message. They are installed only when the connection factory
     * that actually publishes has confirms or returns enabled.
     */
    private void setCallback(String mqName, RabbitTemplate rabbitTemplate) {
        ConnectionFactory connectionFactory = getPublisherConnectionFactory(rabbitTemplate);
        RabbitTemplate.ConfirmCallback confirmCall = (correlationData, ack, cause) -> {
            if (!ack) {
                // The captured name is empty for the default template, so the field is read here,
                // at callback time, after injection has set it.
                confirm(StringUtils.isEmpty(mqName) ? this.mqName : mqName, rabbitTemplate, correlationData, false, cause);
                log.info("sender not send message to the right exchange correlationData={} ack={} cause{}", correlationData, false, cause);
            } else {
                log.debug("sender send message to the right exchange correlationData={} ack={} cause{}", correlationData, true, cause);
            }
        };
        if (connectionFactory.isPublisherConfirms()) {
            rabbitTemplate.setConfirmCallback(confirmCall);
        }
        if (connectionFactory.isPublisherReturns()) {
            rabbitTemplate.setReturnCallback((message, replyCode, replyText, exchange, routingKey) -> {
                // 错误队列的消息不再处理
                if (Constant.COMMON_MSG_ERROR_QUEUE.equals(routingKey)) {
                    return;
                }
                returnedMessage(message, replyCode, replyText, exchange, routingKey);
            });
        }
    }

    /**
     * 发送消息，不带延迟时间
     *
     * @param exchangeName
     * @param routingKey
     * @param msg
     */
    public void sendMessage(String exchangeName, String routingKey, Object msg) {
        // A zero delay means no delay header and no DelayBean record.
        sendMsg(null, exchangeName, routingKey, msg, 0L);
    }

    /**
     * 发送消息，带延迟时间
     *
     * @param exchangeName 交换机name
     * @param routingKey   队列key
     * @param msg          消息体
     * @param delay        延迟时间
     */
    public void sendMessage(String exchangeName, String routingKey, Object msg, Long delay) {
        sendMsg(null, exchangeName, routingKey, msg, delay);
    }

    /**
     * 发送消息 指定 多个mq
     *
     * @param exchangeName
     * @param routingKey
     * @param msg
     * @param delay
     * @param mqNames
     */
    public void sendMessage(String exchangeName, String routingKey, Object msg, Long delay, Collection<String> mqNames) {
        // Null or empty names send nothing at all, not even through the default template.
        if (CollectionUtils.isEmpty(mqNames)) {
            return;
        }
        mqNames.forEach(mqName -> {
            try {
                // A failure for one broker is logged, and the loop moves on to the next name.
                sendMsg(mqName, exchangeName, routingKey, msg, delay);
            } catch (Exception e) {
                log.error("mq 信息配置异常,mqName:{}", mqName, e);
            }
        });
    }

    /**
     * 发送消息 到所有mq
     *
     * @param exchangeName
     * @param routingKey
     * @param msg
     * @param delay
     */
    public void sendMessageAllMq(String exchangeName, String routingKey, Object msg, Long delay) {
        if (rabbitMultipleAutoConfiguration == null || MapUtils.isEmpty(rabbitMultipleAutoConfiguration.getRabbitTemplateMap())) {
            log.error("多 mq 信息未配置");
            return;
        }
        Map<String, RabbitTemplate> rabbitTemplateMap = rabbitMultipleAutoConfiguration.getRabbitTemplateMap();
        if (MapUtils.isNotEmpty(rabbitTemplateMap)) {
            rabbitTemplateMap.forEach((k, v) -> {
                try {
                    // The common broker is skipped, so a broadcast reaches every other configured
                    // broker.
                    if (!Constant.commonMq.equals(k)) {
                        sendMsg(k, exchangeName, routingKey, msg, delay);
                    }

                } catch (Exception e) {
                    log.error("mq 信息配置异常,mqName:{}", k, e);
                }
            });
        }
    }

    /**
     * 发送消息，带延迟时间
     *
     * @param exchangeName
     * @param routingKey
     * @param msg
     * @param delay
     */
    public void sendMessage(String exchangeName, String routingKey, Object msg, Long delay, DelayBean delayBean, Collection<String> mqNames) {
        // delayBean is only logged; the payload actually sent is msg.
        log.info("延迟消息中间队列发送消息，{}", JSON.toJSON(delayBean));
        // 发送消息
        if (CollectionUtils.isNotEmpty(mqNames)) {
            for (String mqName : mqNames) {
                try {
                    sendMsg(mqName, exchangeName, routingKey, msg, delay);
                } catch (Exception e) {
                    log.error("mq 信息获取异常, mqName:{}", mqName, e);
                }
            }
            return;
        }
        // Without names, the message goes through the default template.
        sendMsg(null, exchangeName, routingKey, msg, delay);
    }

    private void sendMsg(String mqName, String exchangeName, String routingKey, Object msg, Long delay) {
        RabbitTemplate rabbitTemplate;
        if (StringUtils.isEmpty(mqName)) {
            rabbitTemplate = this.rabbitTemplate;
        } else {
            try {
                // An unknown name, or a missing multi-broker configuration, falls back to the
                // default template here instead of failing the send.
                rabbitTemplate = getRabbitTemplate(mqName);
            } catch (Exception e) {
                rabbitTemplate = this.rabbitTemplate;
            }
        }
        com.ellerix.mq.CorrelationData correlationData = correlationData(msg, exchangeName, routingKey);
        log.info("发送MQ消息，消息ID：{}，消息体:{}, exchangeName:{}, routingKey:{}, delay{}", correlationData.getId(),
                JSON.toJSONString(msg), exchangeName, routingKey, delay);
        // Example: a delay of 3,000,000,000 ms exceeds 2,147,483,647, so the message is wrapped in
        // a DelayBean instead of being sent with an int header that could not hold that delay.
        boolean isMax = delay != null && delay > Integer.MAX_VALUE;
        if (isMax) {
            //延迟时间大于int最大值放到中间延迟队列中，消息头的延迟只支持int
            DelayBean delayBean = new DelayBean(correlationData.getId(), mqName, exchangeName, routingKey, delay, msg);
            // This goes through the multi-name overload, so it becomes sendMsg on the common
            // broker with a delay of exactly Integer.MAX_VALUE. That value is not above the limit,
            // so the nested call sends with the header and then also writes a DelayBean record.
            // The DelayBean here keeps the raw mqName, which is null for default sends.
            sendMessage(Constant.COMMON_DELAY_EXCHANGE, Constant.COMMON_MIDDLE_ROUTING, delayBean, Long.valueOf(Integer.MAX_VALUE),
                    Lists.newArrayList(Constant.commonMq));
            return;
        }
        // Send exceptions from here propagate, so a failed send writes no DelayBean record.
        convertAndSend(rabbitTemplate, exchangeName, routingKey, msg, correlationData, delay, null);
        if (delay != null && delay > 0) {
            DelayBean delayBean = new DelayBean(correlationData.getId(), StringUtils.isEmpty(mqName) ? this.mqName : mqName,
                    exchangeName, routingKey, delay, msg);
            // The record goes to the default exchange, with the queue name as routing key and zero
            // delay, which ends the recursion after one level.
            sendMsg(Constant.commonMq, "", Constant.COMMON_DELAY_MSG_QUEUE, delayBean, 0L);
        }
    }

    /**
     * @param correlationData 消息唯一id，用于消息回调存储发送成功的消息
     * @param ack             消息是否成功发送到交换器，true，发送成功，false发送失败
     * @param cause           失败时候的原因
     */
    public void confirm(String mqName, RabbitTemplate rabbitTemplate, CorrelationData correlationData, boolean ack, String cause) {
        // Only nacks carrying this project's correlation type are handled; an ack, or a nack with
        // a plain CorrelationData, is logged as success.
        if (!ack && correlationData instanceof com.ellerix.mq.CorrelationData) {
            com.ellerix.mq.CorrelationData correlationDataExtends = (com.ellerix.mq.CorrelationData) correlationData;
            // With the limit at 0, any retry count of 0 or more takes the else branch, so a nack
            // goes straight to persistence or to the error queue.
            int maxRetryCount = 0;
            if (correlationDataExtends.getRetryCount() < maxRetryCount) {
                log.info("MQ消息发送失败，消息重发，消息ID：{}，重发次数：{}，消息体:{}, cause:{}", correlationDataExtends.getId(),
                        correlationDataExtends.getRetryCount(), JSON.toJSONString(correlationDataExtends.getMessage()),
                        cause);
                // 增加重试次数
                correlationDataExtends.setRetryCount(correlationDataExtends.getRetryCount() + 1);
                // A retry resends with no delay and adds the payload's class name as a header,
                // which returnedMessage reads back.
                convertAndSend(rabbitTemplate, correlationDataExtends.getExchange(), correlationDataExtends.getRoutingKey(),
                        correlationDataExtends.getMessage(), correlationDataExtends, 0L,
                        correlationDataExtends.getMessage().getClass().getName());
            } else {
                log.error("MQ消息重发失败，消息入库，消息ID：{}，消息体:{}, cause:{}", correlationData.getId(),
                        JSON.toJSONString(correlationDataExtends.getMessage()), cause);
                if (iMQExceptionData != null) {
                    // 消息持久化回调
                    iMQExceptionData.sendException(correlationDataExtends.getExchange(),
                            correlationDataExtends.getRoutingKey(),
                            correlationDataExtends.getMessage());
                } else {
                    // 未配置持久化回调时发送到错误队列
                    ErrorMsgBean errorMsgBean = new ErrorMsgBean(correlationDataExtends.getId(), mqName, correlationDataExtends.getExchange(), correlationDataExtends.getRoutingKey(),
                            correlationDataExtends.getMessage(), correlationDataExtends.getMessage().getClass().getName(), 1, 1, cause);
                    // The error bean is routed to the error queue on the common broker. The return
                    // callback ignores that routing key, so a failed error report does not loop.
                    // The numeric arguments are 1, 1 here and 1, 2 in returnedMessage.
                    sendMessage("", Constant.COMMON_MSG_ERROR_QUEUE, errorMsgBean, 0L, Lists.newArrayList(Constant.commonMq));
                }
            }
        } else {
            log.info("消息发送成功,消息ID:{}", correlationData.getId());
        }
    }

    /**
     * 消息路由失败，并接收到交换器的返回消息
     *
     * @param message
     * @param replyCode
     * @param replyText
     * @param exchange
     * @param routingKey
     */
    public void returnedMessage(Message message, int replyCode, String replyText,
                                String exchange, String routingKey) {
        //延迟消息
        if (StringUtils.getInt(message.getMessageProperties().getReceivedDelay()) > 0
                //错误队列的消息
                || Constant.COMMON_MSG_ERROR_QUEUE.equals(routingKey)) {
            // Returns carrying a positive received delay, and returns from the error queue, are
            // dropped without any report.
            return;
        }
        log.error("MQ消息发送失败，replyCode:{}, replyText:{}，exchange:{}，routingKey:{}，消息体:{}", replyCode,
                replyText, exchange, routingKey, new String(message.getBody()));
        if (iMQExceptionData != null) {
            // The raw Message is passed here, whereas confirm passes the original payload object.
            iMQExceptionData.sendException(exchange, routingKey, message);
        } else {
            // convertAndSend sets this header only when called from confirm's retry path, so other
            // returned messages yield null.
            String className = (String) message.getMessageProperties().getHeaders().get(Constant.className);
            // The id here is the message's correlation id, which convertAndSend fills with the
            // trace id rather than the UUID used as messageId. The mqName field names the default
            // broker even when the return came from a named template.
            ErrorMsgBean errorMsgBean = new ErrorMsgBean(message.getMessageProperties().getCorrelationId(), mqName, exchange, routingKey,
                    new String(message.getBody()), className, 1, 2, replyText);
            sendMessage("", Constant.COMMON_MSG_ERROR_QUEUE, errorMsgBean, 0L, Lists.newArrayList(Constant.commonMq));
        }
    }

    private com.ellerix.mq.CorrelationData correlationData(Object message, String exchange, String routingKey) {
        // Each call yields a new UUID, which becomes both the confirm correlation id and the
        // message's messageId.
        return new com.ellerix.mq.CorrelationData(UUIDTools.getUuid(), message, exchange, routingKey);
    }

    private void convertAndSend(RabbitTemplate rabbitTemplate, String exchange, String routingKey, Object msg,
                                com.ellerix.mq.CorrelationData correlationData, Long delay, String className) throws AmqpException {
        try {
            // The post-processor runs after conversion and before publishing.
            rabbitTemplate.convertAndSend(exchange, routingKey, msg, message -> {
                if (delay != null && delay > 0) {
                    // intValue loses nothing here, because sendMsg reroutes delays above
                    // Integer.MAX_VALUE before calling this method.
                    message.getMessageProperties().setDelay(delay.intValue());
                }
                if (className != null) {
                    message.getMessageProperties().setHeader(Constant.className, className);
                }
                message.getMessageProperties().setMessageId(correlationData.getId());
                // The log trace id, not the message UUID, travels as the correlation id.
                message.getMessageProperties().setCorrelationId(Slf4jUtils.putTraceIdIfAbsent());
                return message;
            }, correlationData);
        } catch (Exception e) {
            // Send exceptions are logged and passed on, so callers see a failed send.
            log.error("MQ消息发送异常，消息ID：{}，消息体:{}, exchangeName:{}, routingKey:{}", correlationData.getId(),
                    JSON.toJSONString(msg), exchange, routingKey, e);
            throw e;
        }
    }

    /**
     * 将对象转换为消息
     */
    public Message convertMessage(Object msg) {
        // Uses the default template's converter with fresh, empty properties, so none of the
        // headers set during sending are applied.
        return rabbitTemplate.getMessageConverter().toMessage(msg, new MessageProperties());
    }

    /**
     * Confirm and return flags must be read from the factory that actually publishes. That is the
     * separate publisher factory when the template is set to use one and it exists, otherwise the
     * main factory.
     */
    private ConnectionFactory getPublisherConnectionFactory(RabbitTemplate rabbitTemplate) {
        return (rabbitTemplate.isUsePublisherConnection()
                && rabbitTemplate.getConnectionFactory().getPublisherConnectionFactory() != null
                ? rabbitTemplate.getConnectionFactory().getPublisherConnectionFactory()
                : rabbitTemplate.getConnectionFactory());
    }

    private RabbitTemplate getRabbitTemplate(String mqName) throws Exception {
        // The thrown exception is caught by sendMsg, which then falls back to the default
        // template.
        if (rabbitMultipleAutoConfiguration == null || !rabbitMultipleAutoConfiguration.getRabbitTemplateMap().containsKey(mqName)) {
            throw new Exception("mq 信息 未配置");
        }

        return rabbitMultipleAutoConfiguration.getRabbitTemplate(mqName);
    }

    /**
     * Callbacks are registered only in the constructor, so a template set here gets no confirm or
     * return callbacks from this class.
     */
    public void setRabbitTemplate(RabbitTemplate rabbitTemplate) {
        this.rabbitTemplate = rabbitTemplate;
    }
}
