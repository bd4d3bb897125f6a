/*
 * Builds one connection factory, RabbitTemplate and listener container factory for each named
 * RabbitMQ connection found in configuration, and registers each one as its own bean along with
 * name-keyed maps. The single @Bean method reads the settings through getMultipleMap. For each
 * enabled entry it builds the connection factory first, because the template and the container
 * factory are both built on it. Each object is created here and wrapped in a bean definition whose
 * supplier hands back that same instance. The container factory map is the returned bean, while
 * the connection factory and template maps are put straight into the registry.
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
import org.springframework.beans.factory.support.BeanDefinitionBuilder;
import org.springframework.beans.factory.support.BeanDefinitionRegistry;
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
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Bean;
import org.springframework.core.ParameterizedTypeReference;
import org.springframework.core.ResolvableType;

@AutoConfigureAfter(value = {IceRabbitAutoConfiguration.class, RabbitAutoConfiguration.class})
public class IceRabbitBeanRegistry {

    private static final Logger log = LoggerFactory.getLogger(IceRabbitBeanRegistry.class);

    // Returns the container factory map and, along the way, registers the per-name beans; with no
    // entries configured the loop does nothing and all three maps are still registered, empty.
    @Bean("rabbitListenerContainerFactoryMap")
    public Map<String, RabbitListenerContainerFactory<?>> rabbitListenerContainerFactoryMap(
            IceRabbitAutoConfiguration.RabbitConnectionFactoryCreator rabbitConnectionFactoryCreator,
            IceRabbitAutoConfiguration.RabbitTemplateConfiguration rabbitTemplateConfiguration,
            ObjectProvider<ConnectionNameStrategy> connectionNameStrategy,
            ObjectProvider<MessageConverter> messageConverter,
            ObjectProvider<MessageRecoverer> messageRecoverer,
            ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers,
            ConfigurableApplicationContext context) throws BeansException {


        // Registering definitions requires the context's bean factory to also be a
        // BeanDefinitionRegistry; if it is not, this cast throws ClassCastException.
        BeanDefinitionRegistry registry = (BeanDefinitionRegistry) context.getBeanFactory();


        // With spring.rabbitmq.multi.orders.host set, the key is orders and the loop below
        // registers rabbitConnectionFactory-orders, rabbitTemplate-orders and
        // rabbitListenerContainerFactory-orders.
        Map<String, IceRabbitProperties> multipleMap = getMultipleMap(context);
        // 注册bean
        Map<String, CachingConnectionFactory> connectionFactoryMap = new HashMap<>(multipleMap.size());
        Map<String, RabbitTemplate> rabbitTemplateMap = new HashMap<>(multipleMap.size());
        Map<String, RabbitListenerContainerFactory<?>> rabbitListenerContainerFactoryMap = new HashMap<>(multipleMap.size());

        for (Map.Entry<String, IceRabbitProperties> propEntry : multipleMap.entrySet()) {

            String name = propEntry.getKey();
            // Entries with enable set to false are skipped before anything is built, so their
            // names are missing from all three maps and no beans exist for them.
            IceRabbitProperties prop = propEntry.getValue();
            // 判断是否开启
            if (!prop.isEnable()) {
                log.info("RabbitMQ指定连接未启用|{}", name);
                continue;
            }

            try {
                // 注册connectionFactory
                CachingConnectionFactory connectionFactory = rabbitConnectionFactoryCreator.rabbitConnectionFactory(
                        prop, connectionNameStrategy);

                // The supplier returns the instance already built above instead of letting the
                // container construct a new one, so the registered bean and the map entry are the
                // same object.
                BeanDefinition connectionFactoryBeanDefinition =
                        BeanDefinitionBuilder.genericBeanDefinition(CachingConnectionFactory.class,
                                () -> connectionFactory)
                                .getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitConnectionFactory-" + name, connectionFactoryBeanDefinition);
                connectionFactoryMap.put(name, connectionFactory);


                // 注册template
                RabbitTemplateConfigurer configurer = rabbitTemplateConfiguration.rabbitTemplateConfigurer(
                        prop, messageConverter, retryTemplateCustomizers);

                // The template is given this entry's own connection factory and properties, which
                // ties it to this entry and not to any other connection.
                RabbitTemplate rabbitTemplate =
                        rabbitTemplateConfiguration.rabbitTemplate(configurer, connectionFactory, prop);
                BeanDefinition rabbitTemplateBeanDefinition =
                        BeanDefinitionBuilder.genericBeanDefinition(RabbitTemplate.class,
                                () -> rabbitTemplate)
                                .getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitTemplate-" + name, rabbitTemplateBeanDefinition);
                rabbitTemplateMap.put(name, rabbitTemplate);


                // 注册container
                RabbitListenerContainerFactory<?> rabbitListenerContainerFactory =
                        createRabbitListenerContainerFactory(messageConverter, messageRecoverer, retryTemplateCustomizers, prop, connectionFactory);
                // The factory type comes from this entry's listener type in
                // createRabbitListenerContainerFactory; an unsupported type is thrown there and
                // wrapped by the catch below.
                BeanDefinition rabbitListenerContainerFactoryBeanDefinition =
                        BeanDefinitionBuilder.genericBeanDefinition(RabbitListenerContainerFactory.class,
                                () -> rabbitListenerContainerFactory)
                                .getRawBeanDefinition();
                registry.registerBeanDefinition("rabbitListenerContainerFactory-" + name, rabbitListenerContainerFactoryBeanDefinition);
                rabbitListenerContainerFactoryMap.put(name, rabbitListenerContainerFactory);


            } catch (Exception e) {
                // Any failure, such as a rejected bean definition or an unsupported listener type,
                // stops the whole loop; definitions registered for earlier entries stay in the
                // registry.
                throw new BeanCreationException("create rabbit multi bean failed.", e);
            }
        }



        /// 将现有 connectionFactory,rabbitTemplate,rabbitListenerContainerFactory map化
        BeanDefinition connectionFactoryMapBeanDefinition =
                BeanDefinitionBuilder.genericBeanDefinition(Map.class,
                        () -> connectionFactoryMap)
                        .getRawBeanDefinition();
        // Registered only after the loop so the map already holds every enabled entry; the
        // supplier hands back the same HashMap the loop filled.
        registry.registerBeanDefinition("rabbitConnectionFactoryMap", connectionFactoryMapBeanDefinition);
        BeanDefinition rabbitTemplateMapBeanDefinition =
                BeanDefinitionBuilder.genericBeanDefinition(Map.class,
                        () -> rabbitTemplateMap)
                        .getRawBeanDefinition();
        registry.registerBeanDefinition("rabbitTemplateMap", rabbitTemplateMapBeanDefinition);
        // The container factory map needs no manual registration because returning it makes it the
        // rabbitListenerContainerFactoryMap bean.
        return rabbitListenerContainerFactoryMap;
    }




    // Merges two configuration styles: a list under spring.rabbitmq.multiple.mqs keyed by each
    // item's mqName, and a map under spring.rabbitmq.multi keyed by its own map keys.
    private Map<String, IceRabbitProperties> getMultipleMap(ApplicationContext context) {
        BindResult<List<IceRabbitProperties>> multipleListBindResult = Binder.get(context.getEnvironment())
                .bind("spring.rabbitmq.multiple.mqs", Bindable.of(ResolvableType.forType(new ParameterizedTypeReference<List<IceRabbitProperties>>() {
                })));
        // An unbound key gives an empty list, so the stream below yields an empty map instead of
        // failing.
        List<IceRabbitProperties> multipleList = multipleListBindResult.orElseGet(LinkedList::new);
        // Collectors.toMap throws IllegalStateException when two list items share the same mqName.
        Map<String, IceRabbitProperties> multipleMap = multipleList.stream()
                .collect(Collectors.toMap(IceRabbitProperties::getMqName, Function.identity()));

        BindResult<Map<String, IceRabbitProperties>> multipleMapBindResult = Binder.get(context.getEnvironment()).bind("spring.rabbitmq.multi",
                Bindable.of(ResolvableType.forType(new ParameterizedTypeReference<Map<String, IceRabbitProperties>>() {
                })));
        // Map-style entries go in last, so a name present in both forms takes the map's settings;
        // a list item with mqName orders is replaced by spring.rabbitmq.multi.orders.
        multipleMap.putAll(multipleMapBindResult.orElseGet(HashMap::new));
        return multipleMap;
    }



    // A fresh configuration is built for each entry from that entry's properties, so the
    // configurers it returns read those settings.
    private RabbitListenerContainerFactory<?> createRabbitListenerContainerFactory(
            ObjectProvider<MessageConverter> messageConverter,
            ObjectProvider<MessageRecoverer> messageRecoverer,
            ObjectProvider<RabbitRetryTemplateCustomizer> retryTemplateCustomizers,
            RabbitProperties properties,
            ConnectionFactory connectionFactory) {
        IceRabbitAnnotationDrivenConfiguration configuration = new IceRabbitAnnotationDrivenConfiguration(messageConverter, messageRecoverer,
                retryTemplateCustomizers, properties);
        // Only SIMPLE and DIRECT listener types are handled; any other type falls through to the
        // IllegalArgumentException at the end.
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
        throw new IllegalArgumentException("unknown rabbit listener type {" + properties.getListener().getType() + "}");
    }
}
