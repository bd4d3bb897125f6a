/*
 * Creates extra RabbitMQ beans for each named connection during bean definition registration,
 * before ordinary singletons are built. It merges connection settings bound from
 * spring.rabbitmq.mqs and spring.rabbitmq.multiple. For each enabled entry it builds a connection
 * factory, a RabbitTemplate and a listener container factory by calling the nested configuration
 * beans of RabbitAutoConfiguration. It registers each object as a bean whose supplier returns that
 * exact instance. It then registers three maps keyed by connection name; rabbitTemplateMap among
 * them feeds RabbitMultipleAutoConfiguration.
 */
package com.ellerix.mq.config;

import java.util.HashMap;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.function.Function;
import java.util.stream.Collectors;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.connection.CachingConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionFactory;
import org.springframework.amqp.rabbit.connection.ConnectionNameStrategy;
import org.springframework.amqp.rabbit.core.RabbitTemplate;
import org.springframework.amqp.rabbit.listener.RabbitListenerContainerFactory;
import org.springframework.amqp.rabbit.retry.MessageRecoverer;
import org.springframework.amqp.support.converter.MessageConverter;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.BeanCreationException;
import org.springframework.beans.factory.ObjectProvider;
import org.springframework.beans.factory.config.BeanDefinition;
import org.springframework.beans.factory.config.ConfigurableListableBeanFactory;
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
import org.springframework.beans.factory.support.BeanDefinitionRegistryPostProcessor;
import org.springframework.boot.autoconfigure.AutoConfigureAfter;
import org.springframework.boot.autoconfigure.amqp.DirectRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.autoconfigure.amqp.IceRabbitAnnotationDrivenConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.amqp.RabbitRetryTemplateCustomizer;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.core.Ordered;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.ResolvableType;

@AutoConfigureAfter(value = {
        RabbitAutoConfiguration.class,
        org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration.class
})
public class RabbitBeanDefinitionRegistry
        implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware, PriorityOrdered {

    private static final Logger log = LoggerFactory.getLogger(RabbitBeanDefinitionRegistry.class);

    // Set by the container when this processor is created, which comes before the registry
    // callback, so postProcessBeanDefinitionRegistry can rely on it for every lookup.
    private ApplicationContext applicationContext;

    // Fetching the nested configuration beans here makes the container create them at this early
    // registration stage rather than alongside the other singletons.
    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // 复用自动配置类
        RabbitAutoConfiguration.RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator = applicationContext
                .getBean(RabbitAutoConfiguration.RabbitConnectionFactoryCreator.class);
        RabbitAutoConfiguration.RabbitTemplateConfiguration rabbitTemplateConfiguration = applicationContext
                .getBean(RabbitAutoConfiguration.RabbitTemplateConfiguration.class);

        // Providers rather than beans, so a missing or ambiguous candidate does not fail at this
        // point; each consumer resolves them as it needs.
        ObjectProvider<ConnectionNameStrategy> connectionNameStrategy = applicationContext
                .getBeanProvider(ConnectionNameStrategy.class);
        ObjectProvider<MessageConverter> messageConverter = applicationContext.getBeanProvider(MessageConverter.class);
        ObjectProvider<MessageRecoverer> messageRecoverer = applicationContext.getBeanProvider(MessageRecoverer.class);
        ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers = applicationContext
                .getBeanProvider(RabbitRetryTemplateCustomizer.class);

        Map<String, IceRabbitProperties> multipleMap = getMultipleMap();

        // Sized by every configured entry, disabled ones included, although only enabled entries
        // are put into the three maps.
        Map<String, CachingConnectionFactory> connectionFactoryMap = new HashMap<>(multipleMap.size());
        Map<String, RabbitTemplate> rabbitTemplateMap = new HashMap<>(multipleMap.size());
        Map<String, RabbitListenerContainerFactory<?>> rabbitListenerContainerFactoryMap = new HashMap<>(multipleMap.size());

        // 创建Bean定义
        for (Map.Entry<String, IceRabbitProperties> propEntry : multipleMap.entrySet()) {
            String name = propEntry.getKey();
            IceRabbitProperties prop = propEntry.getValue();
            // A disabled entry gets no beans and no map entries.
            if (!prop.isEnable()) {
                log.info("RabbitMQ指定连接未启用|{}", name);
                continue;
            }
            // Any failure while building one connection aborts startup with a
            // BeanCreationException that wraps the cause.
            try {
                // rabbitConnectionFactory
                CachingConnectionFactory connectionFactory = rabbitConnectionFactoryCreator
                        .rabbitConnectionFactory(prop, connectionNameStrategy);
                // The supplier hands back the instance already built here, so the registered bean
                // and the map entry are the same object; for a connection named order the bean is
                // rabbitConnectionFactory-order.
                BeanDefinition connectionFactoryBeanDefinition = BeanDefinitionBuilder
                        .genericBeanDefinition(CachingConnectionFactory.class, () -> connectionFactory)
                        .getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitConnectionFactory-" + name, connectionFactoryBeanDefinition);
                connectionFactoryMap.put(name, connectionFactory);

                // rabbitTemplate
                RabbitTemplateConfigurer configurer = rabbitTemplateConfiguration
                        .rabbitTemplateConfigurer(prop, messageConverter, retryTemplateCustomizers);
                RabbitTemplate rabbitTemplate = rabbitTemplateConfiguration
                        .rabbitTemplate(configurer, connectionFactory, prop);
                BeanDefinition rabbitTemplateBeanDefinition = BeanDefinitionBuilder.
                        genericBeanDefinition(RabbitTemplate.class, () -> rabbitTemplate)
                        .getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitTemplate-" + name, rabbitTemplateBeanDefinition);
                rabbitTemplateMap.put(name, rabbitTemplate);

                // rabbitListenerContainerFactory
                RabbitListenerContainerFactory<?> rabbitListenerContainerFactory = createRabbitListenerContainerFactory(
                        messageConverter, messageRecoverer, retryTemplateCustomizers, prop, connectionFactory);
                BeanDefinition rabbitListenerContainerFactoryBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(
                        RabbitListenerContainerFactory.class,
                        () -> rabbitListenerContainerFactory).getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitListenerContainerFactory-" + name,
                        rabbitListenerContainerFactoryBeanDefinition);
                rabbitListenerContainerFactoryMap.put(name, rabbitListenerContainerFactory);
            } catch (Exception e) {
                throw new BeanCreationException("create rabbit multi bean failed.", e);
            }
        }
        // The three maps are registered even when empty, so the rabbitTemplateMap qualifier in
        // RabbitAutoConfiguration still resolves when no named connections exist.
        BeanDefinition connectionFactoryMapBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(
                Map.class,
                () -> connectionFactoryMap).getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitConnectionFactoryMap",
                connectionFactoryMapBeanDefinition);
        BeanDefinition rabbitTemplateMapBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(
                Map.class,
                () -> rabbitTemplateMap).getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitTemplateMap", rabbitTemplateMapBeanDefinition);
        BeanDefinition rabbitListenerContainerFactoryMapBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(
                Map.class,
                () -> rabbitListenerContainerFactoryMap).getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitListenerContainerFactoryMap",
                rabbitListenerContainerFactoryMapBeanDefinition);
    }

    // List entries are keyed by their mqName and map entries by their key, and a map entry
    // replaces a list entry of the same name. Each entry binds into a new IceRabbitProperties, so
    // values set directly under spring.rabbitmq are not inherited. Example: mqs holding mqName a
    // and b plus multiple holding b and c gives keys a, b and c, with b taken from multiple.
    private Map<String, IceRabbitProperties> getMultipleMap() {
        // 列表形式配置，以mqName作为键
        BindResult<List<IceRabbitProperties>> multipleListBindResult = Binder.get(applicationContext.getEnvironment())
                .bind("spring.rabbitmq.mqs",
                        Bindable.of(ResolvableType.forType(new ParameterizedTypeReference<List<IceRabbitProperties>>(){})));
        // An absent property yields an empty list instead of an unbound result.
        List<IceRabbitProperties> multipleList = multipleListBindResult.orElseGet(LinkedList::new);
        // Collectors.toMap throws IllegalStateException when two list entries share an mqName.
        Map<String, IceRabbitProperties> multipleMap = multipleList.stream().collect(
                Collectors.toMap(IceRabbitProperties::getMqName, Function.identity()));

        // Map形式配置，同名时覆盖列表配置
        BindResult<Map<String, IceRabbitProperties>> multipleMapBindResult = Binder.get(applicationContext.getEnvironment())
                .bind("spring.rabbitmq.multiple",
                        Bindable.of(ResolvableType.forType(new ParameterizedTypeReference<Map<String, IceRabbitProperties>>(){})));
        multipleMap.putAll(multipleMapBindResult.orElseGet(HashMap::new));
        return multipleMap;
    }

    // Builds a fresh IceRabbitAnnotationDrivenConfiguration from this connection's properties. It
    // then uses the simple or direct configurer, chosen by the listener type, to build the factory
    // on the given connection factory.
    private RabbitListenerContainerFactory<?> createRabbitListenerContainerFactory(
            ObjectProvider<MessageConverter> messageConverter,
            ObjectProvider<MessageRecoverer> messageRecoverer,
            ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers,
            RabbitProperties properties,
            ConnectionFactory connectionFactory) {
        IceRabbitAnnotationDrivenConfiguration configuration = new IceRabbitAnnotationDrivenConfiguration(
                messageConverter, messageRecoverer, retryTemplateCustomizers, properties);
        if (properties.getListener().getType() == RabbitProperties.ContainerType.SIMPLE) {
            SimpleRabbitListenerContainerFactoryConfigurer configurer =
                    configuration.simpleRabbitListenerContainerFactoryConfigurer();
            return configuration.simpleRabbitListenerContainerFactory(configurer, connectionFactory);
        }

        if (properties.getListener().getType() == RabbitProperties.ContainerType.DIRECT) {
            DirectRabbitListenerContainerFactoryConfigurer configurer =
                    configuration.directRabbitListenerContainerFactoryConfigurer();
            return configuration.directRabbitListenerContainerFactory(configurer, connectionFactory);
        }
        // Any other listener type, or a null one, ends here, and the caller wraps the exception in
        // BeanCreationException.
        throw new IllegalArgumentException("unknown rabbit listener type {" + properties.getListener().getType() + "}");
    }

    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // Do nothing
    }

    // As a PriorityOrdered processor this runs ahead of Ordered and unordered registry
    // post-processors, but last among the PriorityOrdered ones.
    @Override
    public int getOrder() {
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

}
