/*
 * Extends Spring Boot's RabbitMQ auto-configuration. It registers a primary IceRabbitProperties
 * bound to spring.rabbitmq, uses that object to tune the publisher connection factory and the
 * template's use of it, and imports RabbitBeanDefinitionRegistry for named connections. That
 * registry calls the nested RabbitConnectionFactoryCreator and RabbitTemplateConfiguration methods
 * once per enabled named connection, so those methods build both the default beans and the named
 * ones. @Primary keeps injection by type pointing at the default beans once the named
 * CachingConnectionFactory and RabbitTemplate beans also exist.
 */
package com.ellerix.mq.config;

import com.ellerix.mq.sender.RabbitSender;

import java.time.Duration;
import java.util.Map;

import org.springframework.amqp.core.AmqpAdmin;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionNameStrategy;
import org.springframework.amqp.rabbit.core.RabbitMessagingTemplate;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.amqp.RabbitRetryTemplateCustomizer;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.context.properties.ConfigurationProperties;
import org.springframework.boot.context.properties.PropertyMapper;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Import;
import org.springframework.context.annotation.Primary;

@Configuration
@Import(RabbitBeanDefinitionRegistry.class)
public class RabbitAutoConfiguration extends org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration {

    /**
     * Primary so that any RabbitProperties parameter resolves to this extended instance; the
     * instanceof checks in the nested classes depend on receiving it.
     */
    @Bean
    @Primary
    @ConfigurationProperties(prefix = "spring.rabbitmq")
    public IceRabbitProperties rabbitProperties() {
        return new IceRabbitProperties();
    }

    /**
     * Binds the same spring.rabbitmq keys again into a second, separate object.
     */
    @Bean
    @ConfigurationProperties(prefix = "spring.rabbitmq")
    public RabbitDeclareProperties rabbitDeclareProperties() {
        return new RabbitDeclareProperties();
    }

    /**
     * Static so the container can create this processor without first instantiating the enclosing
     * configuration class.
     */
    @Bean
    public static IceRabbitDeclareBeanPostProcessor iceRabbitDeclareBeanPostProcessor() {
        return new IceRabbitDeclareBeanPostProcessor();
    }

    /**
     * Built from the rabbitTemplateMap bean that RabbitBeanDefinitionRegistry registers, keyed by
     * connection name, holding enabled connections only and empty when none are configured.
     */
    @Bean
    public RabbitMultipleAutoConfiguration rabbitMultipleAutoConfiguration(
            @Qualifier("rabbitTemplateMap") Map<String, RabbitTemplate> rabbitTemplateMap) {
        return new RabbitMultipleAutoConfiguration(rabbitTemplateMap);
    }

    /**
     * The multiple-connection configuration is passed as an ObjectProvider, which leaves its
     * resolution to RabbitSender.
     */
    @Bean
    public RabbitSender rabbitSender(RabbitTemplate rabbitTemplate,
            ObjectProvider<RabbitMultipleAutoConfiguration> rabbitMultipleAutoConfiguration) {
        return new RabbitSender(rabbitTemplate, rabbitMultipleAutoConfiguration);
    }

    @Configuration
    public static class RabbitConnectionFactoryCreator
            extends org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration.RabbitConnectionFactoryCreator {

        @Bean
        @Primary
        @Override
        public CachingConnectionFactory rabbitConnectionFactory(RabbitProperties properties,
                ObjectProvider<ConnectionNameStrategy> connectionNameStrategy) throws Exception {
            CachingConnectionFactory cachingConnectionFactory = super.rabbitConnectionFactory(properties, connectionNameStrategy);
            ConnectionFactory connectionFactory = cachingConnectionFactory.getPublisherConnectionFactory();
            // With plain RabbitProperties or a publisher factory that is not caching, the factory
            // is returned as the superclass built it; without a template cache section it is also
            // left unchanged.
            if (connectionFactory instanceof CachingConnectionFactory && properties instanceof IceRabbitProperties) {
                IceRabbitProperties rabbitProperties = (IceRabbitProperties) properties;
                if (rabbitProperties.getTemplate().getCache() != null) {
                    CachingConnectionFactory publisherConnectionFactory = (CachingConnectionFactory) connectionFactory;
                    PropertyMapper map = PropertyMapper.get();
                    RabbitProperties.Cache.Channel channel = rabbitProperties.getTemplate().getCache().getChannel();
                    // Each mapping writes only non-null values, so unset keys keep the factory's
                    // current setting; the checkout timeout is converted to milliseconds, e.g. a
                    // Duration of 2 seconds becomes 2000.
                    map.from(channel::getSize).whenNonNull().to(publisherConnectionFactory::setChannelCacheSize);
                    map.from(channel::getCheckoutTimeout).whenNonNull().as(Duration::toMillis)
                            .to(publisherConnectionFactory::setChannelCheckoutTimeout);
                    RabbitProperties.Cache.Connection connection = rabbitProperties.getTemplate().getCache().getConnection();
                    map.from(connection::getMode).whenNonNull().to(publisherConnectionFactory::setCacheMode);
                    map.from(connection::getSize).whenNonNull().to(publisherConnectionFactory::setConnectionCacheSize);
                    // getIfUnique gives null unless exactly one or a primary
                    // ConnectionNameStrategy bean exists, and in that case the publisher factory's
                    // strategy is left unchanged.
                    map.from(connectionNameStrategy::getIfUnique).whenNonNull()
                            .to(publisherConnectionFactory::setConnectionNameStrategy);
                }
            }
            return cachingConnectionFactory;
        }

    }

    @Configuration
    public static class RabbitTemplateConfiguration
            extends org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration.RabbitTemplateConfiguration {

        private RabbitProperties properties;

        @Bean
        @Primary
        @Override
        public RabbitTemplateConfigurer rabbitTemplateConfigurer(RabbitProperties properties,
                ObjectProvider<MessageConverter> messageConverter,
                ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers) {
            return super.rabbitTemplateConfigurer(properties, messageConverter, retryTemplateCustomizers);
        }

        /**
         * The extra properties parameter lets RabbitBeanDefinitionRegistry apply a named
         * connection's usePublisherConnection flag to that connection's template; for the default
         * bean the primary IceRabbitProperties is injected.
         */
        @Bean
        @Primary
        public RabbitTemplate rabbitTemplate(RabbitTemplateConfigurer configurer, ConnectionFactory connectionFactory,
                RabbitProperties properties) {
            RabbitTemplate rabbitTemplate = super.rabbitTemplate(configurer, connectionFactory);
            //设置模板是否使用发布者连接
            if (properties instanceof IceRabbitProperties) {
                IceRabbitProperties rabbitProperties = (IceRabbitProperties) properties;
                rabbitTemplate.setUsePublisherConnection(rabbitProperties.getTemplate().isUsePublisherConnection());
            }
            return rabbitTemplate;
        }

        @Bean
        @Primary
        @Override
        public AmqpAdmin amqpAdmin(ConnectionFactory connectionFactory) {
            return super.amqpAdmin(connectionFactory);
        }

    }

    @Configuration
    public static class MessagingTemplateConfiguration
            extends org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration.MessagingTemplateConfiguration {

        @Bean
        @Primary
        @Override
        public RabbitMessagingTemplate rabbitMessagingTemplate(RabbitTemplate rabbitTemplate) {
            return super.rabbitMessagingTemplate(rabbitTemplate);
        }

    }

}
