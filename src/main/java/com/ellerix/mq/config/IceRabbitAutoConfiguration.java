/*
 * Swaps in extended RabbitMQ properties and replaces Spring Boot's RabbitMQ auto-configuration
 * beans with @Primary overrides that mostly delegate to the parent. Two overrides add behaviour,
 * and both apply only when the injected properties object is the extended type. The connection
 * factory override copies template-specific cache settings onto the factory's separate publisher
 * connection factory. The template bean sets whether sends go through that publisher connection.
 * IceRabbitBeanDefinitionRegistry calls these same methods directly to build one factory and
 * template per named connection.
 */
package com.ellerix.mq.config;

import java.time.Duration;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionNameStrategy;
import org.springframework.amqp.rabbit.core.RabbitMessagingTemplate;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.amqp.RabbitRetryTemplateCustomizer;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Primary;

@Configuration
public class IceRabbitAutoConfiguration extends RabbitAutoConfiguration {

    @Bean
    @Primary
    @ConfigurationProperties(prefix = "spring.rabbitmq")
    public IceRabbitProperties rabbitProperties() {
        return new IceRabbitProperties();
    }

    @Configuration
    public static class RabbitConnectionFactoryCreator extends RabbitAutoConfiguration.RabbitConnectionFactoryCreator {

        @Override
        @Bean
        @Primary
        public CachingConnectionFactory rabbitConnectionFactory(RabbitProperties properties, ObjectProvider<ConnectionNameStrategy> connectionNameStrategy) throws Exception {
            // The parent builds the main factory from the standard properties; the publisher
            // connection factory it exposes is a second factory that is tuned below.
            CachingConnectionFactory cachingConnectionFactory = super.rabbitConnectionFactory(properties, connectionNameStrategy);
            ConnectionFactory connectionFactory = cachingConnectionFactory.getPublisherConnectionFactory();
            // Each of these three early returns hands back the factory exactly as the parent built
            // it: when the publisher factory is not caching, when the properties are plain
            // RabbitProperties, or when no template cache section is configured.
            if (!(connectionFactory instanceof CachingConnectionFactory)) {
                return cachingConnectionFactory;
            }
            if (!(properties instanceof IceRabbitProperties)) {
                return cachingConnectionFactory;
            }
            IceRabbitProperties rabbitProperties = (IceRabbitProperties) properties;
            if (rabbitProperties.getTemplate().getCache() == null) {
                return cachingConnectionFactory;
            }
            CachingConnectionFactory publisherConnectionFactory = (CachingConnectionFactory) connectionFactory;

            PropertyMapper map = PropertyMapper.get();
            RabbitProperties.Cache.Channel channel = rabbitProperties.getTemplate().getCache().getChannel();
            // whenNonNull applies a setting only if it was configured, so unset values keep the
            // publisher factory's defaults; the checkout timeout goes from Duration to
            // milliseconds, e.g. 2s becomes 2000.
            map.from(channel::getSize).whenNonNull().to(publisherConnectionFactory::setChannelCacheSize);
            map.from(channel::getCheckoutTimeout).whenNonNull().as(Duration::toMillis).to(publisherConnectionFactory::setChannelCheckoutTimeout);
            RabbitProperties.Cache.Connection connection = rabbitProperties.getTemplate().getCache().getConnection();
            map.from(connection::getMode).whenNonNull().to(publisherConnectionFactory::setCacheMode);
            map.from(connection::getSize).whenNonNull().to(publisherConnectionFactory::setConnectionCacheSize);
            // getIfUnique yields null when there is no ConnectionNameStrategy bean or more than
            // one, and in that case the strategy is left untouched.
            map.from(connectionNameStrategy::getIfUnique).whenNonNull().to(publisherConnectionFactory::setConnectionNameStrategy);

            // The publisher factory was changed in place, so the main factory is returned and
            // still carries those changes.
            return cachingConnectionFactory;
        }
    }

    @Configuration
    public static class RabbitTemplateConfiguration extends RabbitAutoConfiguration.RabbitTemplateConfiguration {

        @Override
        @Bean
        @Primary
        public RabbitTemplateConfigurer rabbitTemplateConfigurer(RabbitProperties properties, ObjectProvider<MessageConverter> messageConverter, ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers) {
            return super.rabbitTemplateConfigurer(properties, messageConverter, retryTemplateCustomizers);
        }

        /**
         * This is a new three-argument bean method rather than an override, because it needs the
         * properties to read the publisher-connection flag.
         */
        @Bean
        @Primary
        public RabbitTemplate rabbitTemplate(RabbitTemplateConfigurer configurer, ConnectionFactory connectionFactory, RabbitProperties properties) {
            RabbitTemplate rabbitTemplate = super.rabbitTemplate(configurer, connectionFactory);
            if (properties instanceof IceRabbitProperties) {
                IceRabbitProperties rabbitProperties = (IceRabbitProperties) properties;
                // When the flag is true, the template sends through the publisher connection
                // factory that rabbitConnectionFactory tuned.
                rabbitTemplate.setUsePublisherConnection(rabbitProperties.getTemplate().isUsePublisherConnection());
            }
            return rabbitTemplate;
        }

        /**
         * Delegates unchanged, so the admin uses whichever ConnectionFactory is primary.
         */
        @Override
        @Bean
        @Primary
        public AmqpAdmin amqpAdmin(ConnectionFactory connectionFactory) {
            return super.amqpAdmin(connectionFactory);
        }
    }

    @Configuration
    public static class MessagingTemplateConfiguration extends RabbitAutoConfiguration.MessagingTemplateConfiguration {

        /**
         * Delegates unchanged and wraps the primary RabbitTemplate.
         */
        @Override
        @Bean
        @Primary
        public RabbitMessagingTemplate rabbitMessagingTemplate(RabbitTemplate rabbitTemplate) {
            return super.rabbitMessagingTemplate(rabbitTemplate);
        }
    }

}
