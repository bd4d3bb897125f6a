/*
 * Exercises RabbitSender against a broker through one shared context. It covers plain and
 * converted sends, a conversion that fails, delayed sends with their record on
 * common.delay.msg.queue, and a delay too large for an int that is parked on common.middle.queue.
 * It also covers sends to named, unknown and all connections, and returned or nacked sends that
 * are recorded on common.msg.error.queue or handed to an IMQExceptionData bean. Every queue the
 * tests read is purged before each test.
 */
package com.ellerix.mq.sender;

import com.ellerix.mq.IMQExceptionData;
import com.ellerix.mq.config.DelayBean;
import com.ellerix.mq.example.ExampleApplication;
import com.ellerix.mq.listener.ErrorMsgBean;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RabbitSenderTest {

    static final String QUEUE = "example.queue";
    static final String[] QUEUES = {QUEUE, "common.delay.msg.queue", "common.middle.queue", "common.msg.error.queue", "sender.full.queue"};
    /**
     * This queue holds one message and refuses any publish beyond it, so the broker nacks a second
     * send.
     */
    static final String[] FULL_QUEUE = {
            "spring.rabbitmq.queue.full.name=sender.full.queue",
            "spring.rabbitmq.queue.full.max-length=1",
            "spring.rabbitmq.queue.full.overflow=reject-publish"};

    static ConfigurableApplicationContext context;
    static RabbitSender sender;
    static RabbitTemplate template;

    @BeforeAll
    static void start() {
        // Adds a named connection, cloud, on localhost next to the example's own configuration.
        context = new SpringApplicationBuilder(ExampleApplication.class).properties(FULL_QUEUE)
                .properties("spring.rabbitmq.multiple.cloud.host=localhost").run();
        sender = context.getBean(RabbitSender.class);
        template = context.getBean(RabbitTemplate.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void purge() {
        RabbitAdmin admin = context.getBean(RabbitAdmin.class);
        Arrays.stream(QUEUES).forEach(queue -> admin.purgeQueue(queue, false));
    }

    static Object receive(String queue) {
        return template.receiveAndConvert(queue, 5000);
    }

    /**
     * Waits up to five seconds for the first message and one second for each next one, and stops
     * when a wait comes back empty.
     */
    static List<Object> drain(String queue) {
        List<Object> messages = new ArrayList<>();
        for (Object msg = receive(queue); msg != null; msg = template.receiveAndConvert(queue, 1000)) {
            messages.add(msg);
        }
        return messages;
    }

    @Test
    void sendsPlainAndConverts() {
        sender.sendMessage("example.exchange", "example.plain", "plain");
        assertThat(receive(QUEUE)).isEqualTo("plain");
        // convertMessage must produce a Message that the template's own converter turns back into
        // the same object.
        assertThat(template.getMessageConverter().fromMessage(sender.convertMessage("converted"))).isEqualTo("converted");
    }

    @Test
    void aSendThatFailsIsThrownToTheCaller() {
        // the template's converter takes no object that is not Serializable
        assertThatThrownBy(() -> sender.sendMessage("", QUEUE, new Object())).isInstanceOf(IllegalArgumentException.class);
        // A send whose conversion fails leaves nothing on the queue.
        assertThat(template.receive(QUEUE, 1000)).isNull();
    }

    @Test
    void sendsWithADelayAndRecordsIt() {
        // A 1500 ms delay is expected as the received delay of the delivered message. A DelayBean
        // copy should also appear on common.delay.msg.queue, with the delivered message's id as
        // its correlation id.
        sender.sendMessage("", QUEUE, "later", 1500L);
        Message message = template.receive(QUEUE, 5000);
        assertThat(message.getMessageProperties().getReceivedDelay()).isEqualTo(1500);
        assertThat(template.getMessageConverter().fromMessage(message)).isEqualTo("later");
        DelayBean record = (DelayBean) receive("common.delay.msg.queue");
        assertThat(record.getMsg()).isEqualTo("later");
        assertThat(record.getMqName()).isEqualTo("example");
        assertThat(record.getRouting()).isEqualTo(QUEUE);
        assertThat(record.getDelay()).isEqualTo(1500L);
        assertThat(record.getCorrelationId()).isEqualTo(message.getMessageProperties().getMessageId());
    }

    @Test
    void parksADelayAboveTheIntRange() {
        // The delay 3000000000 exceeds Integer.MAX_VALUE (2147483647), so the message is parked
        // rather than delivered. The surplus kept is 3000000000 − 2147483647 = 852516353.
        sender.sendMessage("", QUEUE, "much later", 3000000000L);
        DelayBean parked = (DelayBean) receive("common.middle.queue");
        assertThat(parked.getMsg()).isEqualTo("much later");
        assertThat(parked.getSurplusDelay()).isEqualTo(852516353L);
        assertThat(parked.getRouting()).isEqualTo(QUEUE);
        // Nothing has reached the target queue yet.
        assertThat(template.receive(QUEUE, 1000)).isNull();
    }

    @Test
    void sendsToNamedMqs() {
        // an unknown name falls back to the default template
        sender.sendMessage("", QUEUE, "named", 0L, Arrays.asList("platform", "unknown"));
        // An empty name list sends nothing, so only the two copies from the previous call arrive.
        sender.sendMessage("", QUEUE, "none", 0L, Collections.emptyList());
        assertThat(drain(QUEUE)).containsExactly("named", "named");
    }

    @Test
    void sendsToAllMqsButTheCommonOne() {
        // Exactly one copy is expected on the queue from this call.
        sender.sendMessageAllMq("", QUEUE, "all", 0L);
        assertThat(drain(QUEUE)).containsExactly("all");
    }

    @Test
    void sendsTheDelayBeanOverload() {
        DelayBean delayBean = new DelayBean("id", "platform", "", QUEUE, 0L, "bean");
        // The DelayBean overload is called once with a single name and once with a null list, and
        // each call is expected to deliver one copy.
        sender.sendMessage("", QUEUE, "bean", 0L, delayBean, Collections.singletonList("platform"));
        sender.sendMessage("", QUEUE, "bean", 0L, delayBean, null);
        assertThat(drain(QUEUE)).containsExactly("bean", "bean");
    }

    @Test
    void recordsReturnedAndNackedSendsOnTheErrorQueue() {
        // The key unrouted is expected to find no queue on example.exchange, so the message comes
        // back and is recorded with sendErrorType 2.
        sender.sendMessage("example.exchange", "unrouted", "returned");
        ErrorMsgBean returned = (ErrorMsgBean) receive("common.msg.error.queue");
        assertThat(returned.getRoutingKey()).isEqualTo("unrouted");
        assertThat(returned.getSendErrorType()).isEqualTo(2);

        // The first send fills the one-slot queue, and the second is nacked and recorded with the
        // mq name example and sendErrorType 1.
        sender.sendMessage("", "sender.full.queue", "first");
        sender.sendMessage("", "sender.full.queue", "rejected");
        ErrorMsgBean nacked = (ErrorMsgBean) receive("common.msg.error.queue");
        assertThat(nacked.getMsg()).isEqualTo("rejected");
        assertThat(nacked.getMqName()).isEqualTo("example");
        assertThat(nacked.getSendErrorType()).isEqualTo(1);
    }

    @Test
    void handsFailedSendsToTheApplicationsExceptionData() throws InterruptedException {
        // The list is synchronized because the send callbacks add to it from connection threads
        // while the test thread polls.
        List<String> calls = Collections.synchronizedList(new ArrayList<>());
        IMQExceptionData exceptionData = new IMQExceptionData() {
            @Override
            public void sendException(String exchange, String routingKey, Object msg) {
                calls.add(exchange + "|" + routingKey);
            }

            @Override
            public void processException(String queueName, String msg) {
            }
        };
        // A second context registers the IMQExceptionData as a singleton before refresh, so failed
        // sends are expected to reach it.
        try (ConfigurableApplicationContext recording = new SpringApplicationBuilder(ExampleApplication.class)
                .initializers(c -> c.getBeanFactory().registerSingleton("exceptionData", exceptionData))
                .properties(FULL_QUEUE).run()) {
            RabbitSender recordingSender = recording.getBean(RabbitSender.class);
            recordingSender.sendMessage("example.exchange", "unrouted", "returned");
            recordingSender.sendMessage("", "sender.full.queue", "first");
            recordingSender.sendMessage("", "sender.full.queue", "rejected");
            // Polls for up to five seconds until both failures have arrived.
            long end = System.currentTimeMillis() + 5000;
            while (calls.size() < 2 && System.currentTimeMillis() < end) {
                Thread.sleep(50);
            }
            // Exchange and routing key arrive as given, so the default exchange shows up as an
            // empty string before the bar.
            assertThat(calls).containsExactlyInAnyOrder("example.exchange|unrouted", "|sender.full.queue");
        }
        // The check runs through the shared context's template on the same broker: when the
        // exception bean is present, nothing is written to the error queue.
        assertThat(template.receive("common.msg.error.queue", 1000)).isNull();
    }
}
