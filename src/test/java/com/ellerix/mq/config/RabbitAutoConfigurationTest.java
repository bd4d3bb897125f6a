/*
 * Starts the example application against a broker and checks the Rabbit beans and declarations
 * that result. It covers the primary connection's template settings, and the connection factories,
 * templates and listener container factories built for each named connection, along with their
 * maps. It also covers how the enable flag and the listener type apply to named connections, and
 * how queues and bindings are declared from properties and config/mqcs.json. The last test checks
 * the queue and exchange arguments built from the property objects. Each test starts its own
 * context and closes it.
 */
package com.ellerix.mq.config;

import com.ellerix.mq.example.ExampleApplication;

import java.util.Map;

import org.junit.jupiter.api.Test;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;
import org.springframework.amqp.rabbit.config.DirectRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;

import static org.assertj.core.api.Assertions.assertThat;
import static org.assertj.core.api.Assertions.assertThatThrownBy;

class RabbitAutoConfigurationTest {

    /**
     * Starts a fresh context with the given properties added to the example's configuration;
     * callers close it with try-with-resources so that each test's broker connections end with the
     * test.
     */
    static ConfigurableApplicationContext start(String... properties) {
        return new SpringApplicationBuilder(ExampleApplication.class).properties(properties).run();
    }

    @Test
    void primaryConnectionTakesTheTemplateSettings() {
        // The property use-publisher-connection=false must reach the primary RabbitTemplate, while
        // the separate publisher connection factory keeps the channel cache size asserted below.
        try (ConfigurableApplicationContext context = start("spring.rabbitmq.template.use-publisher-connection=false")) {
            // The cast is needed because getPublisherConnectionFactory is declared to return the
            // ConnectionFactory interface.
            CachingConnectionFactory publisher = (CachingConnectionFactory) context
                    .getBean("rabbitConnectionFactory", CachingConnectionFactory.class).getPublisherConnectionFactory();
            assertThat(publisher.getChannelCacheSize()).isEqualTo(5);
            assertThat(context.getBean(RabbitTemplate.class).isUsePublisherConnection()).isFalse();
        }
    }

    @Test
    void namedConnectionsGetTheirOwnBeans() {
        // With no extra properties the example configuration already defines one named connection,
        // platform, whose beans carry the name as a -platform suffix.
        try (ConfigurableApplicationContext context = start()) {
            RabbitTemplate template = context.getBean("rabbitTemplate-platform", RabbitTemplate.class);
            assertThat(template.getConnectionFactory()).isSameAs(context.getBean("rabbitConnectionFactory-platform"));
            assertThat(template.getConnectionFactory()).isNotSameAs(context.getBean("rabbitConnectionFactory"));
            // The maps are keyed by the bare name, and the connection factory map holds only named
            // connections, never the primary rabbitConnectionFactory.
            assertThat(context.getBean("rabbitTemplateMap", Map.class)).containsEntry("platform", template);
            assertThat(context.getBean("rabbitConnectionFactoryMap", Map.class)).containsOnlyKeys("platform");
            assertThat(context.getBean("rabbitListenerContainerFactoryMap", Map.class))
                    .containsEntry("platform", context.getBean("rabbitListenerContainerFactory-platform"));
            // The queue is purged first so that a leftover message cannot satisfy the receive. The
            // send then goes through the default exchange with the queue name as routing key,
            // which shows that the platform connection reaches a live broker.
            context.getBean(RabbitAdmin.class).purgeQueue("example.queue", false);
            template.convertAndSend("", "example.queue", "over platform");
            assertThat(template.receiveAndConvert("example.queue", 5000)).isEqualTo("over platform");
        }
    }

    @Test
    void namedConnectionFormsEnableAndListenerType() {
        // Named connections come in two forms: an indexed mqs list with mq-name, and the
        // multiple.<name> map. The name listed appears only in the list, both appears in both
        // forms, and off is switched off with enable=false.
        try (ConfigurableApplicationContext context = start(
                "spring.rabbitmq.mqs[0].mq-name=listed",
                "spring.rabbitmq.mqs[0].listener.type=direct",
                "spring.rabbitmq.mqs[1].mq-name=both",
                "spring.rabbitmq.mqs[1].listener.type=direct",
                "spring.rabbitmq.multiple.both.host=localhost",
                "spring.rabbitmq.multiple.off.enable=false")) {
            Map<String, Object> factories = context.getBean("rabbitListenerContainerFactoryMap", Map.class);
            // The disabled name off gets no factory, and platform still comes from the example
            // configuration.
            assertThat(factories).containsOnlyKeys("platform", "listed", "both");
            assertThat(factories.get("listed")).isInstanceOf(DirectRabbitListenerContainerFactory.class);
            // the map form wins over the list entry of the same name
            assertThat(factories.get("both")).isInstanceOf(SimpleRabbitListenerContainerFactory.class);
            // A disabled name gets no template bean either.
            assertThat(context.containsBean("rabbitTemplate-off")).isFalse();
        }
    }

    @Test
    void anUnknownListenerTypeStopsStartUp() {
        // The listener type stream is not accepted, so the context fails to start, and the
        // failure's stack trace is expected to name ContainerType.
        assertThatThrownBy(() -> start("spring.rabbitmq.multiple.broken.listener.type=stream"))
                .hasStackTraceContaining("ContainerType");
    }

    @Test
    void topologyIsDeclaredOnTheBroker() {
        // Adds a queue under the property key dead that has a dead-letter exchange but no
        // dead-letter routing key.
        try (ConfigurableApplicationContext context = start("spring.rabbitmq.queue.dead.name=example.dead-lettered.queue",
                "spring.rabbitmq.queue.dead.dead-letter-exchange=example.dead")) {
            // RabbitAdmin.getQueueProperties returns null for a queue the broker does not know, so
            // a non-null result proves the queue was declared.
            RabbitAdmin admin = context.getBean(RabbitAdmin.class);
            // from the properties; a dead-letter exchange without a routing key is declared too
            assertThat(admin.getQueueProperties("example.queue")).isNotNull();
            assertThat(admin.getQueueProperties("example.dead-lettered.queue")).isNotNull();
            // from config/mqcs.json, bound through its exchange
            admin.purgeQueue("example.order.queue", false);
            RabbitTemplate template = context.getBean(RabbitTemplate.class);
            template.convertAndSend("example.order", "order.created", "order");
            assertThat(template.receiveAndConvert("example.order.queue", 5000)).isEqualTo("order");
        }
    }

    @Test
    void jsonEntriesMergeBehindTheProperties() {
        try (ConfigurableApplicationContext context = start(
                "spring.rabbitmq.queue[common.msg.error.queue].declare=false")) {
            RabbitDeclareProperties properties = context.getBean(RabbitDeclareProperties.class);
            assertThat(properties.getQueue().get("common.msg.error.queue").isDeclare()).isFalse();
            RabbitDeclareProperties.QueueInfo order = properties.getQueue().get("example.order.queue");
            // The order entry from mqcs.json is expected to gain dead- plus its exchange as
            // dead-letter exchange, its routing as dead-letter routing key, and a ttl of 60000.
            assertThat(order.getDeadLetterExchange()).isEqualTo("dead-example.order");
            assertThat(order.getDeadLetterRoutingKey()).isEqualTo("order.created");
            assertThat(order.getTtl()).isEqualTo(60000);
            // an entry without exchange and routing declares its queue alone
            assertThat(properties.getQueue()).containsKey("common.delay.msg.queue");
            assertThat(properties.getBinding().keySet()).noneMatch(key -> key.contains("common.delay.msg.queue"));
            // Binding keys join the exchange, queue and routing key with &.
            assertThat(properties.getBinding()).containsKey("example.order&example.order.queue&order.created");
        }
    }

    @Test
    void buildQueueAndBuildExchangeArguments() {
        // An explicit x-message-ttl argument is expected to win over the ttl field (2000, not
        // 1000). A max length of 0 adds no x-max-length, and a dead-letter exchange without a
        // routing key adds only x-dead-letter-exchange.
        Queue queue = new RabbitDeclareProperties.QueueInfo().setName("q").setTtl(1000).setMaxLength(0)
                .setOverflow(QueueBuilder.Overflow.rejectPublish).setDeadLetterExchange("dlx")
                .setArguments(java.util.Collections.singletonMap("x-message-ttl", 2000)).buildQueue();
        assertThat(queue.getArguments()).containsEntry("x-message-ttl", 2000).containsEntry("x-overflow", "reject-publish")
                .containsEntry("x-dead-letter-exchange", "dlx").doesNotContainKey("x-dead-letter-routing-key")
                .doesNotContainKey("x-max-length");
        // The queue is durable when nothing says otherwise.
        assertThat(queue.isDurable()).isTrue();

        // The alternate field becomes the alternate-exchange argument, and the type, internal and
        // delayed settings carry over to the built exchange.
        Exchange exchange = new RabbitDeclareProperties.ExchangeInfo().setName("e").setType("topic")
                .setAlternate("alt").setInternal(true).setDelayed(true).buildExchange();
        assertThat(exchange.getType()).isEqualTo("topic");
        assertThat(exchange.getArguments()).containsEntry("alternate-exchange", "alt");
        assertThat(exchange.isInternal()).isTrue();
        assertThat(exchange.isDelayed()).isTrue();
    }
}
