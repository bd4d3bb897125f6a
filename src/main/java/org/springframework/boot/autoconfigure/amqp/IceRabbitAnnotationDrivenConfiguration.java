/*
 * Lets code in another package build simple or direct listener container factories from settings
 * it supplies, by constructing this subclass of RabbitAnnotationDrivenConfiguration directly with
 * new. It sits in Spring Boot's package, and each override only delegates to the superclass while
 * being declared public, which is how the registry in com.ellerix.mq.config calls them.
 */
package org.springframework.boot.autoconfigure.amqp;

import org.springframework.amqp.rabbit.config.DirectRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.config.SimpleRabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.factory.ObjectProvider;

public class IceRabbitAnnotationDrivenConfiguration extends RabbitAnnotationDrivenConfiguration {

    public IceRabbitAnnotationDrivenConfiguration(ObjectProvider<MessageConverter> messageConverter, ObjectProvider<MessageRecoverer> messageRecoverer, ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers, RabbitProperties properties) {
        // The supplied properties go to the superclass, so each instance serves the settings of
        // one connection.
        super(messageConverter, messageRecoverer, retryTemplateCustomizers, properties);
    }

    @Override
    public SimpleRabbitListenerContainerFactoryConfigurer simpleRabbitListenerContainerFactoryConfigurer() {
        return super.simpleRabbitListenerContainerFactoryConfigurer();
    }

    /**
     * Pass a configurer obtained from simpleRabbitListenerContainerFactoryConfigurer on the same
     * instance so the factory reflects the same properties.
     */
    @Override
    public SimpleRabbitListenerContainerFactory simpleRabbitListenerContainerFactory(SimpleRabbitListenerContainerFactoryConfigurer configurer, ConnectionFactory connectionFactory) {
        return super.simpleRabbitListenerContainerFactory(configurer, connectionFactory);
    }

    @Override
    public DirectRabbitListenerContainerFactoryConfigurer directRabbitListenerContainerFactoryConfigurer() {
        return super.directRabbitListenerContainerFactoryConfigurer();
    }

    /**
     * As with the simple variant, the configurer should come from
     * directRabbitListenerContainerFactoryConfigurer on this same instance.
     */
    @Override
    public DirectRabbitListenerContainerFactory directRabbitListenerContainerFactory(DirectRabbitListenerContainerFactoryConfigurer configurer, ConnectionFactory connectionFactory) {
        return super.directRabbitListenerContainerFactory(configurer, connectionFactory);
    }
}
