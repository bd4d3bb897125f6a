/*
 * Consumes example.listen.queue as String payloads. It logs each one and throws for any text that
 * starts with "fail", so the base class's failure handling runs. The constructor sets the
 * inherited tryCount to 2.
 */
package com.ellerix.mq.example;

import com.ellerix.mq.listener.MessageListenerAbstract;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.stereotype.Component;

@Component
@RabbitListener(queues = "example.listen.queue")
public class ExampleListener extends MessageListenerAbstract<String> {

    private static final Logger log = LoggerFactory.getLogger(ExampleListener.class);

    public ExampleListener() {
        tryCount = 2;
    }

    @Override
    protected void process(String msg) {
        if (msg.startsWith("fail")) {
            throw new IllegalArgumentException("消息处理失败|" + msg);
        }
        log.info("消费消息|{}", msg);
    }
}
