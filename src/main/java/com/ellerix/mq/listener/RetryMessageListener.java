/*
 * Consumes typed RabbitMQ messages, runs the subclass's process method and acknowledges each
 * delivery manually. onMessageMsg turns a raw payload into the type bound to T by the concrete
 * subclass and passes it to onMessage, which handles processing, retry and failure recording. A
 * failed message is republished to its own queue with a raised retry header until that header
 * reaches tryCount. After that, an error record goes to the iMQExceptionData callback, or to the
 * common error queue when no callback is set.
 */
package com.ellerix.mq.listener;

import com.alibaba.fastjson.JSON;
import com.ellerix.common.constants.CommonConstants;
import com.ellerix.common.utils.StringUtils;
import com.ellerix.mq.IMQExceptionData;
import com.ellerix.mq.constants.Constant;
import com.ellerix.mq.sender.RabbitSender;
import com.rabbitmq.client.Channel;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.slf4j.MDC;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.annotation.RabbitHandler;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.core.ResolvableType;
import org.springframework.messaging.handler.annotation.Payload;
import org.springframework.util.Assert;

/**
 * @description MQ消息消费失败重试，超限记录数据库并处理死信
 **/
public abstract class RetryMessageListener<T> {

    private static final Logger log = LoggerFactory.getLogger(RetryMessageListener.class);

    /**
     * 失败重新处理队列次数，默认为0即不重试
     */
    protected int tryCount = 0;

    /**
     * 失败消息保存数据库回调
     */
    protected IMQExceptionData iMQExceptionData;
    @Autowired
    private RabbitSender rabbitSender;
    /**
     * Empty when the property is absent; it is only copied into error records.
     */
    @Value("${spring.rabbitmq.mqName:}")
    private String mqName;

    /**
     * Spring AMQP falls back to the isDefault handler when no other handler's payload type
     * matches.
     */
    @RabbitHandler(isDefault = true)
    public void onMessage(@Payload T msg, Channel channel, Message message) throws Exception {
        // The correlation id becomes the logging trace id; the finally block removes it so it does
        // not carry over to the next message handled on this thread.
        MDC.put(CommonConstants.TRACE_ID_KEY, message.getMessageProperties().getCorrelationId());
        String consumerQueue = message.getMessageProperties().getConsumerQueue();
        try {
            // A null payload throws here and so takes the same failure path as an exception from
            // process.
            Assert.notNull(msg, "sendMessage 消息体不能为NULL");
            this.process(msg);
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
        } catch (Throwable e) {
            try {
                // 队列处理异常，超过重试则把异常信息保存数据库，否则放入重试队列
                int count = StringUtils.getInt(message.getMessageProperties().getHeaders().get(Constant.tryCountKey));
                log.error("MQ消息处理异常，消息体:{}, 消息内容:{}， 失败第 {} 次 ",
                        message.getMessageProperties().getCorrelationId(), JSON.toJSONString(msg),
                        (count + 1), e);
                // With the default tryCount of 0 the first failure is recorded at once. With
                // tryCount 2, header values 0 and 1 are republished as 1 and 2, and the third
                // failure, seeing 2, is recorded, so the message gets three attempts.
                if (count >= tryCount) {
                    // When present, a className header names the payload type in the record
                    // instead of the runtime class of msg.
                    String className = (String) message.getMessageProperties().getHeaders().get(Constant.className);
                    ErrorMsgBean errorMsgBean = new ErrorMsgBean(message.getMessageProperties().getCorrelationId(), mqName, consumerQueue,
                            msg, StringUtils.isEmpty(className) ? msg.getClass().getName() : className, 2, e.getMessage());
                    if (iMQExceptionData != null) {
                        iMQExceptionData.processException(consumerQueue, JSON.toJSONString(errorMsgBean));
                    } else {
                        rabbitSender.sendMessage("", Constant.COMMON_MSG_ERROR_QUEUE, errorMsgBean, 0L);
                    }
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                } else {
                    // The header is changed on the received message itself, so the republished
                    // copy carries the new count.
                    message.getMessageProperties().getHeaders().put(Constant.tryCountKey, ++count);
                    // A copy with the raised counter is republished to the same queue through the
                    // default exchange, then the original delivery is acked.
                    rabbitSender.sendMessage("", consumerQueue, message);
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                }
            } catch (Throwable dbe) {
                log.error("保存异常MQ消息到数据库异常，放到死性队列，消息体：{}", JSON.toJSONString(msg), dbe);
                // With requeue false, RabbitMQ discards the message or dead-letters it if the
                // queue has a dead-letter exchange, rather than redelivering it here.
                channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
            }
        } finally {
            MDC.remove(CommonConstants.TRACE_ID_KEY);
        }
    }


    @RabbitHandler
    public void onMessageMsg(@Payload Object msg, Channel channel, Message message) throws Exception {
        T messageBean;
        try {
            // Climbs from the runtime class to the class whose direct superclass is this one,
            // because only there does ResolvableType find the argument bound to T.
            Class cls = this.getClass();
            while (true) {
                // 只适配一层继承 即  T extends RetryMessageListener<? extents Domain> 其中? extents Domain只能有1层继承
                if (cls.getSuperclass().getName().equals(RetryMessageListener.class.getName())) {
                    ResolvableType type = ResolvableType.forClass(cls);
                    Class<?> paramType = type.getSuperType().getGeneric(0).resolve();
                    // A payload already of the target type is cast; a String is parsed as JSON;
                    // anything else is serialised to JSON and parsed back into the target type.
                    if (paramType.getName().equals(msg.getClass().getName())) {
                        messageBean = (T) msg;
                    } else if (msg instanceof String) {
                        messageBean = (T) JSON.parseObject(((String) msg), paramType);
                    } else {
                        messageBean = (T) JSON.parseObject(JSON.toJSONString(msg), paramType);
                    }
                    break;
                }
                cls = cls.getSuperclass();
            }
        } catch (Exception e) {
            log.error("JSON 解析异常,{}", JSON.toJSON(msg), e);
            // 解析类型,解析异常消息扔掉
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
            return;
        }
        onMessage(messageBean, channel, message);
    }

    /**
     * 具体业务处理类
     *
     * @param msg
     */
    protected abstract void process(T msg);

}
