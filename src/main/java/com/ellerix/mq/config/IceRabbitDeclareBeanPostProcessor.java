/*
 * Once a RabbitDeclareProperties bean is initialized, this post-processor merges queue, exchange
 * and binding entries from a JSON file into that bean's maps. It then declares the entries through
 * the context's RabbitAdmin. Exchanges and queues are declared before bindings, so every binding
 * names broker objects declared earlier in the same pass. The application context is stored by
 * setApplicationContext and used later, for the config path, the environment and the RabbitAdmin
 * lookup.
 */
package com.ellerix.mq.config;

import com.alibaba.fastjson.JSON;
import com.ellerix.common.utils.FileUtil;

import java.io.IOException;
import java.util.Collections;
import java.util.List;
import java.util.Optional;

import org.apache.commons.lang3.StringUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.amqp.rabbit.core.RabbitAdmin;
import org.springframework.aop.support.AopUtils;
import org.springframework.beans.BeansException;
import org.springframework.beans.factory.config.BeanPostProcessor;
import org.springframework.context.ApplicationContext;
import org.springframework.context.ApplicationContextAware;

/**
 * @description: mqcs.json 的JSON配置文件读取,默认读取config/mqcs.json
 */
public class IceRabbitDeclareBeanPostProcessor implements BeanPostProcessor, ApplicationContextAware {

    private static final Logger log = LoggerFactory.getLogger(IceRabbitDeclareBeanPostProcessor.class);

    /**
     * Set by Spring before this processor handles other beans; both declare and readJson read it.
     */
    private ApplicationContext applicationContext;

    @Override
    public Object postProcessAfterInitialization(final Object bean, final String beanName) throws BeansException {
        // Unwraps AOP proxies, so a proxied properties bean is still recognised by its real class.
        Class<?> targetClass = AopUtils.getTargetClass(bean);
        // A bean whose target class is RabbitDeclareProperties or a subclass of it is declared.
        if (!Object.class.equals(targetClass)) {
            if (RabbitDeclareProperties.class.isAssignableFrom(targetClass)) {
                RabbitDeclareProperties properties = (RabbitDeclareProperties) bean;
                this.declare(properties);
            }
        }
        // The bean is returned unchanged; declaring is only a side effect.
        return bean;
    }

    /**
     * Order matters: the file is merged first so its entries are declared too, then exchanges,
     * queues and bindings. getBean throws if the context holds no RabbitAdmin.
     */
    protected void declare(final RabbitDeclareProperties properties) {
        readJson(properties);
        final RabbitAdmin rabbitAdmin = applicationContext.getBean(RabbitAdmin.class);

        //声明交换机
        properties.getExchange().entrySet().stream().map(entry -> {
            RabbitDeclareProperties.ExchangeInfo info = entry.getValue();
            // An exchange with a blank name takes its map key as the name, and the map entry is
            // updated in place.
            if (StringUtils.isBlank(info.getName())) {
                info.setName(entry.getKey());
            }
            return info;
        }).filter(RabbitDeclareProperties.ExchangeInfo::isDeclare)
                .map(RabbitDeclareProperties.ExchangeInfo::buildExchange)
                .forEach(exchange -> {
                    rabbitAdmin.declareExchange(exchange);
                    log.info("RabbitMQ 交换机创建成功|{}", exchange.getName());
                });

        //声明队列
        properties.getQueue().entrySet().stream()
                .map(entry -> {
                    RabbitDeclareProperties.QueueInfo info = entry.getValue();
                    // Queues follow the same rule: a blank name falls back to the map key.
                    if (StringUtils.isBlank(info.getName())) {
                        info.setName(entry.getKey());
                    }
                    return info;
                }).filter(RabbitDeclareProperties.QueueInfo::isDeclare)
                .map(RabbitDeclareProperties.QueueInfo::buildQueue)
                .forEach(queue -> {
                    rabbitAdmin.declareQueue(queue);
                    log.info("RabbitMQ 队列创建成功|{}", queue.getName());
                });

        //绑定交换机
        properties.getBinding().values().stream()
                .filter(RabbitDeclareProperties.BindingInfo::isDeclare)
                .map(RabbitDeclareProperties.BindingInfo::buildBinding)
                .forEach(binding -> {
                    rabbitAdmin.declareBinding(binding);
                    log.info("RabbitMQ 队列绑定交换机成功|{}|{}|{}", binding.getDestination(), binding.getExchange(), binding.getRoutingKey());
                });
    }


    /**
     * 读取mqcs.json文件，格式见 {@link RabbitBean}
     */
    private void readJson(RabbitDeclareProperties properties) {
        // Falls back to config/mqcs.json when spring.rabbitmq.configPath is unset.
        String configPath = applicationContext.getEnvironment().getProperty("spring.rabbitmq.configPath", "config/mqcs.json");
        // A blank path skips the file and yields an empty list. A read failure aborts startup with
        // a RuntimeException that wraps the IOException.
        List<RabbitBean> rabbitBeans = Optional.of(configPath)
                .filter(StringUtils::isNotBlank)
                .map(path -> {
                    try {
                        // 读取mq配置文件内容
                        return FileUtil.getReadFile(path);
                    } catch (IOException e) {
                        throw new RuntimeException("mq 配置文件异常，请检查配置的json 数据", e);
                    }
                })
                .map(json -> JSON.parseArray(json, RabbitBean.class))
                .orElse(Collections.emptyList());

        for (RabbitBean rabbitBean : rabbitBeans) {
            // computeIfAbsent keeps any queue already configured under that name, so properties
            // win over the file, and a repeated queue in the file keeps its first entry.
            properties.getQueue().computeIfAbsent(rabbitBean.getQueue(), key -> {
                RabbitDeclareProperties.QueueInfo info = new RabbitDeclareProperties.QueueInfo()
                        .setName(rabbitBean.getQueue())
                        .setDurable(rabbitBean.isDurable())
                        .setExclusive(rabbitBean.isExclusive())
                        .setAutoDelete(rabbitBean.isAutoDelete())
                        .setTtl(rabbitBean.getTtl());
                if (rabbitBean.isDeadQueue()) {
                    // With exchange "order", dead letters go to "dead-order" using the same
                    // routing key.
                    info.setDeadLetterExchange("dead-" + rabbitBean.getExchange())
                            .setDeadLetterRoutingKey(rabbitBean.getRouting());
                }
                return info;
            });
            // An entry without exchange or routing only declares its queue; no exchange or binding
            // is added.
            if(StringUtils.isAnyBlank(rabbitBean.getExchange(), rabbitBean.getRouting())){
                continue;
            }
            properties.getExchange().computeIfAbsent(rabbitBean.getExchange(), key -> new RabbitDeclareProperties.ExchangeInfo()
                    .setName(rabbitBean.getExchange())
                    .setDelayed(rabbitBean.isDelayed()));
            // The composite key, e.g. "order&orderQueue&create", collapses identical exchange,
            // queue and routing triples into a single binding.
            String bindingKey = rabbitBean.getExchange() + "&" + rabbitBean.getQueue() + "&" + rabbitBean.getRouting();
            properties.getBinding().computeIfAbsent(bindingKey, key -> new RabbitDeclareProperties.BindingInfo()
                    .setExchange(rabbitBean.getExchange())
                    .setDestination(rabbitBean.getQueue())
                    .setRoutingKey(rabbitBean.getRouting()));
        }
    }

    @Override
    public void setApplicationContext(ApplicationContext context) throws BeansException {
        this.applicationContext = context;
    }
}
