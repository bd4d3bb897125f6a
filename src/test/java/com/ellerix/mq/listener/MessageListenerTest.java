/*
 * Runs the listener base classes against a broker through five nested listeners, each on its own
 * queue. Every listener appends its payload to the shared processed list, and processing throws
 * for a RouteMsg whose serviceId is fail. The tests send through RabbitSender and check how many
 * attempts each base class makes, and where the failure record goes: to common.msg.error.queue or
 * to an IMQExceptionData. They also check that unparsable bodies are dropped, that payload types
 * arrive equal, and that a failed resend rejects the delivery. One context serves all tests, and
 * before each test the error queue is purged and the lists are cleared.
 */
package com.ellerix.mq.listener;

import com.alibaba.fastjson.JSON;
import com.ellerix.common.domain.route.RouteDefinition;
import com.ellerix.mq.IMQExceptionData;
import com.ellerix.mq.config.DelayBean;
import com.ellerix.mq.constants.RefreshEvent;
import com.ellerix.mq.constants.RefreshEventAction;
import com.ellerix.mq.event.GatewayEventMsg;
import com.ellerix.mq.event.GatewayRefreshContext;
import com.ellerix.mq.example.ExampleApplication;
import com.ellerix.mq.msg.RouteMsg;
import com.ellerix.mq.sender.RabbitSender;
import com.rabbitmq.client.Channel;

import java.io.IOException;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import org.junit.jupiter.api.AfterAll;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.mockito.Mockito;
import org.springframework.amqp.AmqpConnectException;
import org.springframework.amqp.core.Message;
import org.springframework.amqp.core.MessageProperties;
import org.springframework.amqp.rabbit.annotation.RabbitListener;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.test.util.ReflectionTestUtils;

import static org.assertj.core.api.Assertions.assertThat;

class MessageListenerTest {

    /**
     * These are copy-on-write lists because listener container threads append to them while the
     * test thread reads.
     */
    static final List<Object> processed = new CopyOnWriteArrayList<>();
    static final List<String> exceptionData = new CopyOnWriteArrayList<>();

    /**
     * The payload is recorded before the throw, so a failing message is counted once per attempt,
     * and that count is how the tests measure tries.
     */
    static void process(Object msg) {
        processed.add(msg);
        if (msg instanceof RouteMsg && "fail".equals(((RouteMsg) msg).getServiceId())) {
            throw new IllegalStateException("failed on purpose");
        }
    }

    @RabbitListener(queues = "listener.message.queue")
    static class MessageListener extends MessageListenerAbstract<RouteMsg> {
        MessageListener() {
            // With tryCount 2 the tests expect three attempts for a failing message.
            tryCount = 2;
        }

        @Override
        protected void process(RouteMsg msg) {
            MessageListenerTest.process(msg);
        }
    }

    @RabbitListener(queues = "listener.retry.queue")
    static class RetryListener extends RetryMessageListener<RouteMsg> {
        RetryListener() {
            // With tryCount 1 the tests expect two attempts. The anonymous IMQExceptionData
            // receives the failure record instead of the error queue, parses it from JSON and
            // keeps only its cause.
            tryCount = 1;
            iMQExceptionData = new IMQExceptionData() {
                @Override
                public void sendException(String exchange, String routingKey, Object msg) {
                }

                @Override
                public void processException(String queueName, String msg) {
                    exceptionData.add(queueName + "|" + JSON.parseObject(msg, ErrorMsgBean.class).getCause());
                }
            };
        }

        @Override
        protected void process(RouteMsg msg) {
            MessageListenerTest.process(msg);
        }
    }

    /**
     * No tryCount is set here; the tests expect one attempt and then a record on the error queue.
     */
    @RabbitListener(queues = "listener.simple.queue")
    static class SimpleListener extends SimpleMessageListenerAbstract<RouteMsg> {
        @Override
        protected void process(RouteMsg msg) {
            MessageListenerTest.process(msg);
        }
    }

    /**
     * Receives GatewayRefreshContext to show that a nested event message survives conversion.
     */
    @RabbitListener(queues = "listener.gateway.queue")
    static class GatewayListener extends SimpleMessageListenerAbstract<GatewayRefreshContext> {
        @Override
        protected void process(GatewayRefreshContext msg) {
            MessageListenerTest.process(msg);
        }
    }

    /**
     * Receives DelayBean through the retrying base class with its default settings.
     */
    @RabbitListener(queues = "listener.delay.queue")
    static class DelayListener extends RetryMessageListener<DelayBean> {
        @Override
        protected void process(DelayBean msg) {
            MessageListenerTest.process(msg);
        }
    }

    /**
     * Index i becomes the property key listener<i>, so the starter declares each of these queues.
     */
    static final String[] QUEUES = {"listener.message.queue", "listener.retry.queue", "listener.simple.queue",
            "listener.gateway.queue", "listener.delay.queue"};

    static ConfigurableApplicationContext context;
    static RabbitSender sender;
    static RabbitTemplate template;

    @BeforeAll
    static void start() {
        // The nested listeners are passed as extra sources, so Spring creates them as beans and
        // their @RabbitListener annotations take effect without @Component.
        SpringApplicationBuilder builder = new SpringApplicationBuilder(ExampleApplication.class,
                MessageListener.class, RetryListener.class, SimpleListener.class, GatewayListener.class, DelayListener.class);
        for (int i = 0; i < QUEUES.length; i++) {
            builder.properties("spring.rabbitmq.queue.listener" + i + ".name=" + QUEUES[i]);
        }
        context = builder.run();
        sender = context.getBean(RabbitSender.class);
        template = context.getBean(RabbitTemplate.class);
    }

    @AfterAll
    static void stop() {
        context.close();
    }

    @BeforeEach
    void clear() {
        // Purging the error queue keeps a record left by an earlier test from being read as this
        // test's record.
        context.getBean(RabbitAdmin.class).purgeQueue("common.msg.error.queue", false);
        processed.clear();
        exceptionData.clear();
    }

    /**
     * Each call builds an equal RouteMsg for the same serviceId, and the assertions rely on this
     * to compare received payloads with a freshly built one.
     */
    static RouteMsg routeMsg(String serviceId) {
        RouteDefinition definition = new RouteDefinition();
        definition.setId("route-" + serviceId);
        definition.setUri("lb://" + serviceId);
        definition.setPredicates(Arrays.asList("Path=/" + serviceId + "/**"));
        definition.setOrder(3);
        return new RouteMsg(serviceId, definition);
    }

    /**
     * Polls up to 100 times at 50 ms intervals, about five seconds, then asserts, so a timeout
     * fails the test.
     */
    static void await(BooleanSupplier condition) throws InterruptedException {
        for (int i = 0; i < 100 && !condition.getAsBoolean(); i++) {
            Thread.sleep(50);
        }
        assertThat(condition.getAsBoolean()).isTrue();
    }

    /** Sends a good and a failing message; returns once the failing one has been tried tries times. */
    static void consumeAndFail(String queue, int tries) throws InterruptedException {
        sender.sendMessage("", queue, routeMsg("ok"));
        sender.sendMessage("", queue, routeMsg("fail"));
        // Waits for one good call plus tries failing calls, then sleeps 500 ms so that any extra
        // attempt would break the size check.
        await(() -> processed.size() >= 1 + tries);
        Thread.sleep(500);
        // The good message must come first, and the last tries entries must all be the failing
        // one.
        assertThat(processed).hasSize(1 + tries).startsWith(routeMsg("ok"))
                .endsWith(Collections.nCopies(tries, routeMsg("fail")).toArray());
    }

    /**
     * Returns null when nothing arrives within timeout milliseconds.
     */
    static Object errorRecord(long timeout) {
        return template.receiveAndConvert("common.msg.error.queue", timeout);
    }

    @Test
    void messageListenerRetriesThenRecordsOnTheCommonMq() throws InterruptedException {
        // With tryCount 2 there are three attempts. The record then holds the queue, the payload,
        // its class name, the mq name example and the exception message.
        consumeAndFail("listener.message.queue", 3);
        ErrorMsgBean record = (ErrorMsgBean) errorRecord(5000);
        assertThat(record.getQueue()).isEqualTo("listener.message.queue");
        assertThat(record.getMsg()).isEqualTo(routeMsg("fail"));
        assertThat(record.getClassName()).isEqualTo(RouteMsg.class.getName());
        assertThat(record.getMqName()).isEqualTo("example");
        assertThat(record.getCause()).isEqualTo("failed on purpose");
    }

    @Test
    void retryListenerHandsTheRecordToItsExceptionData() throws InterruptedException {
        // There are two attempts, and the record goes only to the listener's IMQExceptionData, so
        // the error queue stays empty for 500 ms.
        consumeAndFail("listener.retry.queue", 2);
        assertThat(exceptionData).containsExactly("listener.retry.queue|failed on purpose");
        assertThat(errorRecord(500)).isNull();
    }

    @Test
    void simpleListenerRecordsTheFirstFailure() throws InterruptedException {
        // A single attempt is enough to produce a record.
        consumeAndFail("listener.simple.queue", 1);
        ErrorMsgBean record = (ErrorMsgBean) errorRecord(5000);
        assertThat(record.getQueue()).isEqualTo("listener.simple.queue");
        assertThat(record.getMsg()).isEqualTo(routeMsg("fail"));
    }

    @Test
    void jsonBodiesAreConvertedAndUnreadableOnesDropped() throws InterruptedException {
        RabbitAdmin admin = context.getBean(RabbitAdmin.class);
        List<String> queues = Arrays.asList("listener.message.queue", "listener.retry.queue", "listener.simple.queue");
        for (String queue : queues) {
            // Each queue gets an unparsable body and the JSON text of a RouteMsg, and only the
            // JSON body should reach process, which makes three calls in all.
            sender.sendMessage("", queue, "not json {");
            sender.sendMessage("", queue, JSON.toJSONString(routeMsg("json")));
        }
        await(() -> processed.size() == 3);
        Thread.sleep(500);
        assertThat(processed).containsOnly(routeMsg("json")).hasSize(3);
        // A message count of zero means that no body went back on its queue, and a dropped body
        // leaves neither an error record nor exception data.
        assertThat(queues).allMatch(queue -> admin.getQueueInfo(queue).getMessageCount() == 0);
        assertThat(errorRecord(500)).isNull();
        assertThat(exceptionData).isEmpty();
    }

    @Test
    void messageTypesTravelIntact() throws InterruptedException {
        // A gateway event with a list payload, a DelayBean wrapping a RouteMsg and a plain
        // RouteMsg go to three listeners, and each must arrive equal to what was sent, in any
        // order.
        GatewayRefreshContext refresh = new GatewayRefreshContext(RefreshEvent.routeFreshEvent,
                new GatewayEventMsg(RefreshEventAction.RouteFreshEvent.update, Arrays.asList("route-a", "route-b")));
        DelayBean delayBean = new DelayBean("id-1", "platform", "", "listener.delay.queue", 5000L, routeMsg("later"));
        sender.sendMessage("", "listener.gateway.queue", refresh);
        sender.sendMessage("", "listener.delay.queue", delayBean);
        sender.sendMessage("", "listener.simple.queue", routeMsg("route"));
        await(() -> processed.size() == 3);
        assertThat(processed).containsExactlyInAnyOrder(refresh, delayBean, routeMsg("route"));
    }

    /** Runs one failing delivery through the listener, whose resend to the queue throws. */
    static Channel failResend(Object listener, ListenerCall call) throws Exception {
        // The mocked sender throws a connection error only for a Message sent to resend.queue; the
        // mock ignores other calls.
        RabbitSender failing = Mockito.mock(RabbitSender.class);
        Mockito.doThrow(new AmqpConnectException(new IOException("connection lost")))
                .when(failing).sendMessage(Mockito.eq(""), Mockito.eq("resend.queue"), Mockito.any(Message.class));
        // The listener is built outside Spring, so the sender and tryCount are set through
        // reflection before it is called directly.
        ReflectionTestUtils.setField(listener, "rabbitSender", failing);
        ReflectionTestUtils.setField(listener, "tryCount", 1);
        MessageProperties properties = new MessageProperties();
        // The consumer queue gives the delivery's source queue, and delivery tag 7 is the value
        // that must reach basicNack.
        properties.setConsumerQueue("resend.queue");
        properties.setDeliveryTag(7);
        Channel channel = Mockito.mock(Channel.class);
        call.onMessage(routeMsg("fail"), channel, new Message(new byte[0], properties));
        return channel;
    }

    interface ListenerCall {
        void onMessage(RouteMsg msg, Channel channel, Message message) throws Exception;
    }

    @Test
    void aFailedResendRejectsTheOriginalInsteadOfAckingIt() throws Exception {
        MessageListener message = new MessageListener();
        RetryListener retry = new RetryListener();
        SimpleListener simple = new SimpleListener();
        for (Channel channel : Arrays.asList(failResend(message, message::onMessage),
                failResend(retry, retry::onMessage), failResend(simple, simple::onMessage))) {
            // Nack with requeue false rejects the original without putting it back on the queue,
            // and basicAck must never be called for it.
            Mockito.verify(channel).basicNack(7, false, false);
            Mockito.verify(channel, Mockito.never()).basicAck(Mockito.anyLong(), Mockito.anyBoolean());
        }
    }
}
