/*
 * Builds beans for several named RabbitMQ connections during bean-definition registry
 * post-processing. Connection properties are bound from the environment, from a list under
 * spring.rabbitmq.multiple.mqs and a map under spring.rabbitmq.multi. For each enabled entry it
 * calls the configuration methods of IceRabbitAutoConfiguration to build a connection factory, a
 * RabbitTemplate and a listener container factory. Each object is registered as a bean named with
 * a "-name" suffix. After the loop it registers three maps keyed by connection name that hold the
 * same instances. The application context must be injected before
 * postProcessBeanDefinitionRegistry runs, because that method uses it to look up beans and to read
 * the environment.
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
import org.springframework.boot.autoconfigure.amqp.RabbitAutoConfiguration;
import org.springframework.boot.autoconfigure.amqp.RabbitProperties;
import org.springframework.boot.autoconfigure.amqp.RabbitRetryTemplateCustomizer;
import org.springframework.boot.autoconfigure.amqp.RabbitTemplateConfigurer;
import org.springframework.boot.autoconfigure.amqp.SimpleRabbitListenerContainerFactoryConfigurer;
import org.springframework.boot.context.properties.bind.BindResult;
import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;
import org.springframework.context.ResourceLoaderAware;
import org.springframework.core.Ordered;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.PriorityOrdered;
import org.springframework.core.ResolvableType;
import org.springframework.core.io.ResourceLoader;

@AutoConfigureAfter({IceRabbitAutoConfiguration.class, RabbitAutoConfiguration.class})
public class IceRabbitBeanDefinitionRegistry implements BeanDefinitionRegistryPostProcessor, ApplicationContextAware, ResourceLoaderAware, PriorityOrdered {
    private static final Logger log = LoggerFactory.getLogger(IceRabbitBeanDefinitionRegistry.class);
    // Set through ApplicationContextAware before registry post-processing; it supplies both the
    // configuration beans and the Environment used for binding.
    private ApplicationContext applicationContext;
    private ResourceLoader resourceLoader;

    @Override
    public void postProcessBeanDefinitionRegistry(BeanDefinitionRegistry registry) throws BeansException {
        // These getBean calls create the configuration beans early, during registry
        // post-processing, so that their factory methods can be called by hand for each
        // connection.
        IceRabbitAutoConfiguration.RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator = applicationContext.getBean(IceRabbitAutoConfiguration.RabbitConnectionFactoryCreator.class);
        IceRabbitAutoConfiguration.RabbitTemplateConfiguration rabbitTemplateConfiguration = applicationContext.getBean(IceRabbitAutoConfiguration.RabbitTemplateConfiguration.class);
        // The providers are lazy and resolve beans only when a factory method asks for them, e.g.
        // a unique ConnectionNameStrategy.
        ObjectProvider<ConnectionNameStrategy> connectionNameStrategy = applicationContext.getBeanProvider(ConnectionNameStrategy.class);
        ObjectProvider<MessageConverter> messageConverter = applicationContext.getBeanProvider(MessageConverter.class);
        ObjectProvider<MessageRecoverer> messageRecoverer = applicationContext.getBeanProvider(MessageRecoverer.class);
        ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers = applicationContext.getBeanProvider(RabbitRetryTemplateCustomizer.class);
        Map<String, IceRabbitProperties> multipleMap = getMultipleMap();

        // Capacity counts every configured entry, including disabled ones, although disabled
        // entries never get a map entry.
        Map<String, CachingConnectionFactory> connectionFactoryMap = new HashMap<>(multipleMap.size());
        Map<String, RabbitTemplate> rabbitTemplateMap = new HashMap<>(multipleMap.size());
        Map<String, RabbitListenerContainerFactory<?>> rabbitListenerContainerFactoryMap = new HashMap<>(multipleMap.size());

        for (Map.Entry<String, IceRabbitProperties> propEntry : multipleMap.entrySet()) {
            String name = propEntry.getKey();
            IceRabbitProperties prop = propEntry.getValue();
            // A disabled connection is logged and skipped, so it gets no beans and is absent from
            // all three maps.
            if (!prop.isEnable()) {
                log.info("RabbitMQ指定连接未启用|{}", name);
                continue;
            }
            try {
                // connection factory
                CachingConnectionFactory connectionFactory = rabbitConnectionFactoryCreator.rabbitConnectionFactory(prop, connectionNameStrategy);
                // The supplier returns the instance already built, so the container hands out this
                // object instead of creating another; for name "orders" the bean is
                // "rabbitConnectionFactory-orders".
                BeanDefinition connectionFactoryBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(CachingConnectionFactory.class, () -> connectionFactory).getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitConnectionFactory-" + name, connectionFactoryBeanDefinition);
                connectionFactoryMap.put(name, connectionFactory);
                // rabbit template
                RabbitTemplateConfigurer configurer = rabbitTemplateConfiguration.rabbitTemplateConfigurer(prop, messageConverter, retryTemplateCustomizers);
                // The three-argument method is used so that this entry's usePublisherConnection
                // flag reaches its template.
                RabbitTemplate rabbitTemplate = rabbitTemplateConfiguration.rabbitTemplate(configurer, connectionFactory, prop);
                BeanDefinition rabbitTemplateBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(RabbitTemplate.class, () -> rabbitTemplate).getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitTemplate-" + name, rabbitTemplateBeanDefinition);
                rabbitTemplateMap.put(name, rabbitTemplate);
                // listener container factory
                RabbitListenerContainerFactory<?> rabbitListenerContainerFactory = createRabbitListenerContainerFactory(messageConverter, messageRecoverer, retryTemplateCustomizers, prop, connectionFactory);
                BeanDefinition rabbitListenerContainerFactoryBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(RabbitListenerContainerFactory.class, () -> rabbitListenerContainerFactory).getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitListenerContainerFactory-" + name, rabbitListenerContainerFactoryBeanDefinition);
                rabbitListenerContainerFactoryMap.put(name, rabbitListenerContainerFactory);
            } catch (Exception e) {
                throw new BeanCreationException("create rabbit multi bean failed.", e);
            }
        }

        // The maps are registered after the loop and hold only enabled connections; with nothing
        // configured or enabled, each is an empty map.
        BeanDefinition connectionFactoryMapBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(Map.class, () -> connectionFactoryMap).getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitConnectionFactoryMap", connectionFactoryMapBeanDefinition);
        BeanDefinition rabbitTemplateMapBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(Map.class, () -> rabbitTemplateMap).getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitTemplateMap", rabbitTemplateMapBeanDefinition);
        BeanDefinition rabbitListenerContainerFactoryMapBeanDefinition = BeanDefinitionBuilder.genericBeanDefinition(Map.class, () -> rabbitListenerContainerFactoryMap).getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitListenerContainerFactoryMap", rabbitListenerContainerFactoryMapBeanDefinition);
    }

    private Map<String, IceRabbitProperties> getMultipleMap() {
        // list
        @SuppressWarnings("Convert2Diamond")
        BindResult<List<IceRabbitProperties>> multipleListBindResult = Binder.get(applicationContext.getEnvironment())
                .bind("spring.rabbitmq.multiple.mqs", Bindable.of(ResolvableType.forType(new ParameterizedTypeReference<List<IceRabbitProperties>>() {
                })));
        // A missing property gives an empty list rather than an exception.
        List<IceRabbitProperties> multipleList = multipleListBindResult.orElseGet(LinkedList::new);
        // List entries are keyed by mqName; two entries with the same mqName make Collectors.toMap
        // throw IllegalStateException.
        Map<String, IceRabbitProperties> multipleMap = multipleList.stream().collect(Collectors.toMap(IceRabbitProperties::getMqName, Function.identity()));
        // map
        @SuppressWarnings("Convert2Diamond")
        BindResult<Map<String, IceRabbitProperties>> multipleMapBindResult = Binder.get(applicationContext.getEnvironment())
                .bind("spring.rabbitmq.multi", Bindable.of(ResolvableType.forType(new ParameterizedTypeReference<Map<String, IceRabbitProperties>>() {
                })));
        // In the map form the property key is the connection name, and an entry under it replaces
        // a list entry with the same mqName, e.g. multi.a wins over a list item whose mqName is
        // "a".
        multipleMap.putAll(multipleMapBindResult.orElseGet(HashMap::new));

        return multipleMap;
    }

    private RabbitListenerContainerFactory<?> createRabbitListenerContainerFactory(ObjectProvider<MessageConverter> messageConverter, ObjectProvider<MessageRecoverer> messageRecoverer, ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers, RabbitProperties properties, ConnectionFactory connectionFactory) {
        // A separate configuration object is made for each connection, so the configurers it
        // returns read only this entry's properties.
        IceRabbitAnnotationDrivenConfiguration configuration = new IceRabbitAnnotationDrivenConfiguration(messageConverter, messageRecoverer, retryTemplateCustomizers, properties);
        // Listener type SIMPLE gives a simple container factory and DIRECT a direct one; any other
        // value, including null, reaches the exception below.
        if (properties.getListener().getType() == RabbitProperties.ContainerType.SIMPLE) {
            SimpleRabbitListenerContainerFactoryConfigurer simpleRabbitListenerContainerFactoryConfigurer = configuration.simpleRabbitListenerContainerFactoryConfigurer();
            return configuration.simpleRabbitListenerContainerFactory(simpleRabbitListenerContainerFactoryConfigurer, connectionFactory);
        } else if (properties.getListener().getType() == RabbitProperties.ContainerType.DIRECT) {
            DirectRabbitListenerContainerFactoryConfigurer directRabbitListenerContainerFactoryConfigurer = configuration.directRabbitListenerContainerFactoryConfigurer();
            return configuration.directRabbitListenerContainerFactory(directRabbitListenerContainerFactoryConfigurer, connectionFactory);
        } else {
            throw new IllegalArgumentException("unknown rabbit listener type {" + properties.getListener().getType() + "}");
        }
    }

    // All registration happens in the registry phase, so there is nothing left to do on the bean
    // factory.
    @Override
    public void postProcessBeanFactory(ConfigurableListableBeanFactory beanFactory) throws BeansException {
        // nothing
    }

    @Override
    public int getOrder() {
        // PriorityOrdered post-processors run before Ordered and unordered ones, and
        // LOWEST_PRECEDENCE places this one last among the PriorityOrdered group.
        return Ordered.LOWEST_PRECEDENCE;
    }

    @Override
    public void setApplicationContext(ApplicationContext applicationContext) throws BeansException {
        this.applicationContext = applicationContext;
    }

    @Override
    public void setResourceLoader(ResourceLoader resourceLoader) {
        this.resourceLoader = resourceLoader;
    }
}
