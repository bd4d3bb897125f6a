/*
 * Base for RabbitMQ consumers that hand a typed payload to the subclass's process hook and
 * acknowledge each delivery manually. Payloads that don't bind to T go to onMessageMsg, which
 * resolves T from the generic superclass, converts the payload through JSON and passes it to
 * onMessage. When processing fails, the message is re-sent to its own queue with a retry-count
 * header until the count reaches tryCount. After that it is recorded as an error, through
 * iMQExceptionData if that is set and otherwise on the common error queue. If that handling fails
 * too, the delivery is nacked without requeue.
 */
package com.ellerix.mq.listener;

import com.alibaba.fastjson.JSON;
import com.alibaba.fastjson.parser.Feature;
import com.google.common.collect.Lists;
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
 * @Desc 作用:处理回执消息的队列的父类
 **/
public abstract class MessageListenerAbstract<T> {

    private static final Logger log = LoggerFactory.getLogger(MessageListenerAbstract.class);

    /**
     * Compared against the header count. For example, with tryCount 2, deliveries carrying 0 and 1
     * are re-queued as 1 and 2, and the one carrying 2 goes to error handling.
     */
    protected int tryCount = 0; // 最大消息重试次数

    /**
     * Not set here; when a subclass sets it, error records go to it instead of to the common error
     * queue.
     */
    protected IMQExceptionData iMQExceptionData;

    @Autowired
    private RabbitSender rabbitSender;

    /**
     * Empty by default; it is only copied into the error record.
     */
    @Value("${spring.rabbitmq.mqName:}")
    private String mqName;

    @RabbitHandler(isDefault = true)
    public void onMessage(@Payload T msg, Channel channel, Message message) throws Exception{
        // The correlation id is the logging trace id while this message is handled; the finally
        // block removes it so it doesn't carry over to the next message on this thread.
        MDC.put(CommonConstants.TRACE_ID_KEY,message.getMessageProperties().getCorrelationId());

        String consumerQueue=message.getMessageProperties().getConsumerQueue();
        try {
            // A null payload throws here and takes the same failure path as a processing error.
            Assert.notNull(msg, "sendMessage 消息体不能为NULL");
            //子类处理具体的业务逻辑
            process(msg);


            // 手动消息确认
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
        } catch (Throwable e) {
            try {
                // Number of re-queues this message has already been through.
                int count = StringUtils.getInt(message.getMessageProperties().getHeaders().get(Constant.tryCountKey));
                log.error("MQ消息处理异常，消息体:{}, 消息内容:{}， 失败第 {} 次 ", message.getMessageProperties().getCorrelationId(), JSON.toJSONString(msg), count + 1, e);
                //达到最大次数，记录错误消息；否则原样消息再回执到rabbit
                if (count >= tryCount) {
                    // A non-empty class-name header takes precedence over the payload's runtime
                    // class in the error record.
                    String className = (String) message.getMessageProperties().getHeaders().get(Constant.className);
                    ErrorMsgBean errorMsgBean = new ErrorMsgBean(message.getMessageProperties().getCorrelationId(), mqName, consumerQueue, msg,
                            StringUtils.isEmpty(className) ? msg.getClass().getName() : className, 2, e.getMessage());
                    if (iMQExceptionData!=null) {
                        iMQExceptionData.processException(consumerQueue, JSON.toJSONString(errorMsgBean));
                    } else {
                        // An empty exchange is the default exchange, which routes by queue name.
                        rabbitSender.sendMessage("", Constant.COMMON_MSG_ERROR_QUEUE, errorMsgBean, 0L, Lists.newArrayList(Constant.commonMq));
                    }
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                } else {
                    // The count is bumped in the received message's own headers, and then the
                    // whole message is re-sent to the queue it came from.
                    message.getMessageProperties().getHeaders().put(Constant.tryCountKey, ++count);
                    rabbitSender.sendMessage("", consumerQueue, message);
                    // Acked after the resend, so only the copy with the new count stays queued and
                    // a failed resend still rejects the original below.
                    channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
                }
            } catch (Throwable dbe) {
                log.error("保存异常MQ消息到数据库异常，放到死性队列，消息体：{}", JSON.toJSONString(msg), dbe);
                // The final false means no requeue, so the broker discards the message, or
                // dead-letters it if the queue has a dead-letter exchange.
                channel.basicNack(message.getMessageProperties().getDeliveryTag(), false, false);
            }
        } finally {
            MDC.remove(CommonConstants.TRACE_ID_KEY);

        }
    }

    /**
     * 接收默认消息体，注解方式
     */
    @RabbitHandler
    public void onMessageMsg(@Payload Object msg, Channel channel, Message message) throws Exception{
        T parseMsg = null;
        try {
            // Walks up from the concrete class to the direct subclass of this base, because its
            // generic superclass is the one that names T.
            Class clazz = this.getClass();
            do {
                if (clazz.getSuperclass().getName().equals(MessageListenerAbstract.class.getName())) {
                    final ResolvableType type = ResolvableType.forClass(clazz);
                    final Class<?> paramType = type.getSuperType().getGeneric(0).resolve();
                    // A payload that is already of type T is used as is; a String is parsed as
                    // JSON, and anything else is serialized to JSON and then parsed into T.
                    if (paramType.getName().equals(msg.getClass().getName())) {
                        parseMsg = (T) msg;
                    } else {
                        if (msg instanceof String) {
                            parseMsg = (T) JSON.parseObject((String) msg, paramType);
                        } else {
                            String jsonBody = JSON.toJSONString(msg);
                            parseMsg = (T) JSON.parseObject(jsonBody, paramType);
                        }
                    }
                    break;
                }
                clazz = clazz.getSuperclass();
            } while (true);
        } catch (Exception e) {
            // A payload that can't be converted is logged and acked, so it is dropped instead of
            // retried.
            log.error("JSON 解析异常,{}", JSON.toJSON(msg), e);
            channel.basicAck(message.getMessageProperties().getDeliveryTag(), false);
            return;
        }
        // The converted payload goes through the same retry and acknowledgement flow as a payload
        // that binds directly.
        onMessage(parseMsg, channel, message);
    }

    /**
     * Throwing from here triggers the retry or error path; returning normally acks the message.
     */
    protected abstract void process(T msg);

}
