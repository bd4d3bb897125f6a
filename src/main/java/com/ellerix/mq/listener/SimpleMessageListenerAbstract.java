/*
 * Receives RabbitMQ messages of the type bound to T, hands each one to the subclass's process
 * method and acks it manually. Raw payloads first pass through onMessageMsg, which converts them
 * to T and calls onMessage. On failure, onMessage either republishes the message to its queue with
 * a raised retry header or, once that header reaches tryCount, records the error through
 * iMQExceptionData or the common error queue. If that handling throws, the delivery is nacked
 * without requeue.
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
 * @description 消费消息失败 默认不重试 直接入库
 **/
public abstract class SimpleMessageListenerAbstract<T> {

    private static final Logger log = LoggerFactory.getLogger(SimpleMessageListenerAbstract.class);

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
     * Defaults to empty; it is used only as a field of the error record.
     */
    @Value("${spring.rabbitmq.mqName:}")
    private String mqName;

    /**
     * This handler serves any payload that no other handler's parameter type matches.
     */
    @RabbitHandler(isDefault = true)
    public void onMessage(@Payload T msg, Channel channel, Message message) throws Exception {
        // The trace id is taken from the correlation id for logging and cleared in finally, so a
        // pooled listener thread does not keep it.
        MDC.put(CommonConstants.TRACE_ID_KEY, message.getMessageProperties().getCorrelationId());
        String consumerQueue = message.getMessageProperties().getConsumerQueue();
        try {
            // This is reached before process, so a null payload is handled like a processing
            // failure.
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
                // tryCount 0 records the error on the first failure. With tryCount 1, a header of
                // 0 is republished as 1; the next failure sees 1 and is recorded, giving two
                // attempts in total.
                if (count >= tryCount) {
                    String className = (String) message.getMessageProperties().getHeaders().get(Constant.className);
                    ErrorMsgBean errorMsgBean = new ErrorMsgBean(message.getMessageProperties().getCorrelationId(), mqName, consumerQueue,
                            msg, StringUtils.isEmpty(className) ? msg.getClass().getName() : className, 2, e.getMessage());
                    // The callback takes priority; the error queue is used only when no callback
                    // was assigned.
                    if (iMQExceptionData != null) {
                        iMQExceptionData.processException(consumerQueue, JSON.toJSONString(errorMsgBean));
                    } else {
                        rabbitSender.sendMessage("", Constant.COMMON_MSG_ERROR_QUEUE, errorMsgBean, 0L);
                    }
                    // The ack comes only after the record was handed off; a throwing callback or
                    // send jumps to the nack below instead.
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                } else {
                    // The count is written into the received message's own headers, and that
                    // message is what gets republished.
                    message.getMessageProperties().getHeaders().put(Constant.tryCountKey, ++count);
                    // Republishes a copy carrying the raised counter to the queue it came from,
                    // through the default exchange, then acks the current delivery.
                    rabbitSender.sendMessage("", consumerQueue, message);
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                }
            } catch (Throwable dbe) {
                log.error("保存异常MQ消息到数据库异常，放到死性队列，消息体：{}", JSON.toJSONString(msg), dbe);
                // The message is not requeued, so the broker drops it or dead-letters it if the
                // queue defines a dead-letter exchange.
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
            // The loop stops at the subclass that extends this class directly, since that is where
            // the argument bound to T can be read.
            Class cls = this.getClass();
            while (true) {
                // 只适配一层继承 即  T extends SimpleMessageListenerAbstract<? extents Domain> 其中? extents Domain只能有1层继承
                if (cls.getSuperclass().getName().equals(SimpleMessageListenerAbstract.class.getName())) {
                    ResolvableType type = ResolvableType.forClass(cls);
                    Class<?> paramType = type.getSuperType().getGeneric(0).resolve();
                    // Exact type match is cast, String is parsed as JSON, and other objects are
                    // round-tripped through JSON into the target type.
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
        // Only reached after a successful conversion; acking from here on happens inside
        // onMessage.
        onMessage(messageBean, channel, message);
    }

    /**
     * 具体业务处理类
     *
     * @param msg
     */
    protected abstract void process(T msg);

}
