/*
 * Holds RabbitMQ declaration settings for exchanges, queues and bindings, each kept in a
 * string-keyed map, and turns each entry into a Spring AMQP Exchange, Queue or Binding through its
 * build method. The setters merge incoming maps into the existing final maps instead of replacing
 * them, so entries from several calls add up. Each nested info class stores a declare flag and an
 * admin name next to its broker properties. The build methods never read those two fields. They
 * copy only the broker settings onto the matching builder or constructor, and optional settings
 * are applied only when set.
 */
package com.ellerix.mq.config;

import java.util.LinkedHashMap;
import java.util.Map;

import lombok.Getter;
import lombok.Setter;
import lombok.ToString;
import lombok.experimental.Accessors;
import org.apache.commons.collections4.MapUtils;
import org.apache.commons.lang3.StringUtils;
import org.springframework.amqp.core.AbstractExchange;
import org.springframework.amqp.core.Binding;
import org.springframework.amqp.core.Exchange;
import org.springframework.amqp.core.ExchangeBuilder;
import org.springframework.amqp.core.ExchangeTypes;
import org.springframework.amqp.core.Queue;
import org.springframework.amqp.core.QueueBuilder;

/**
 * @Description rabbit声明参数
 */
public class RabbitDeclareProperties {

    /**
     * The maps are LinkedHashMaps, so iteration follows the order in which keys were first put.
     * The fields are final, so the getters always hand out the same map instances that the setters
     * fill.
     */
    protected final Map<String, ExchangeInfo>                exchange = new LinkedHashMap<>();
    protected final Map<String, QueueInfo>                   queue    = new LinkedHashMap<>();
    protected final Map<String, BindingInfo>                 binding  = new LinkedHashMap<>();

    /**
     * Merges rather than replaces. A key already present is overwritten, and other keys stay. Null
     * or empty input leaves the map as it is. For example, calling with {a} and then with {b}
     * leaves both a and b.
     */
    public void setExchange(Map<String, ExchangeInfo> exchange) {
        if (MapUtils.isNotEmpty(exchange)) {
            this.exchange.putAll(exchange);
        }
    }

    /**
     * Same merge rule as setExchange: a repeated key takes the newer QueueInfo, and null or empty
     * input is ignored.
     */
    public void setQueue(Map<String, QueueInfo> queue) {
        if (MapUtils.isNotEmpty(queue)) {
            this.queue.putAll(queue);
        }
    }

    /**
     * Same merge rule as setExchange, applied to the binding entries.
     */
    public void setBinding(Map<String, BindingInfo> binding) {
        if (MapUtils.isNotEmpty(binding)) {
            this.binding.putAll(binding);
        }
    }

    /**
     * Returns the live map, not a copy, so a caller that edits it changes this object's
     * configuration.
     */
    public Map<String, ExchangeInfo> getExchange() {
        return exchange;
    }

    public Map<String, QueueInfo> getQueue() {
        return queue;
    }

    public Map<String, BindingInfo> getBinding() {
        return binding;
    }

    @Override
    public String toString() {
        // Reads through the getters, so the text shows the merged contents of all three maps.
        return "RabbitDeclareProperties(exchange=" + this.getExchange() + ", queue=" + this.getQueue() + ", binding=" + this.getBinding() + ")";
    }

    /**
     * 交换机声明参数
     */
    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    public static class ExchangeInfo {
        /**
         * 是否进行声明
         */
        private boolean             declare     = true;
        /**
         * 执行声明的admin
         */
        private String              admin;
        /**
         * exchange名称
         */
        private String              name;
        /**
         * exchange类型: {@link ExchangeTypes}
         */
        private String              type        = ExchangeTypes.DIRECT;
        /** 是否持久化: true:reboot persist
         * 注意：如果存在不同属性的同名exchange则启动报错
         * */
        private boolean             durable     = true;
        /**
         * 没有绑定时是否自动删除: true:delete
         * 注意：如果存在不同属性的同名exchange则启动报错
         */
        private boolean             autoDelete  = false;
        /**
         * 设置当前exchange是否用于rabbitmq内部
         */
        private boolean             internal    = false;
        /**
         * 是否延迟消息exchange
         */
        private boolean             delayed     = false;
        /**
         * 设置一个备用交换机，以防当前交换机无法路由消息发送到队列。
         * 如果既不存在队列绑定，也不存在与指定路由键匹配的队列，则可以使用备用交换机
         */
        private String              alternate;
        /**
         * 其它属性参数
         */
        private Map<String, Object> arguments;

        /**
         * Durability is always passed from the flag. autoDelete, alternate and arguments are added
         * only when true, non-blank or non-empty, so the builder's own defaults apply otherwise.
         * Type defaults to direct, and name is passed unchecked.
         */
        public Exchange buildExchange() {
            ExchangeBuilder builder = new ExchangeBuilder(name, type)
                .durable(durable);
            if (autoDelete) {
                builder.autoDelete();
            }
            if (StringUtils.isNotBlank(alternate)) {
                builder.alternate(alternate);
            }
            if (MapUtils.isNotEmpty(arguments)){
                builder.withArguments(arguments);
            }
            // The cast is needed because setInternal and setDelayed live on AbstractExchange, not
            // on the Exchange interface. Setting them after build means these two flags always
            // come from this object.
            AbstractExchange exchange = (AbstractExchange) builder.build();
            exchange.setInternal(internal);
            exchange.setDelayed(delayed);
            return exchange;
        }

    }

    /**
     * 队列声明参数
     */
    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    public static class QueueInfo {
        /**
         * 是否进行声明
         */
        private boolean                declare                 = true;
        /**
         * 执行声明的admin
         */
        private String                 admin;
        /**
         * 队列名称
         */
        private String                 name;

        /** 是否持久化: true:reboot persist
         * 注意：如果存在不同属性的同名queue则启动报错
         * */
        private boolean                durable                 = true;

        /** 是否排他队列：仅声明它的连接可用，连接关闭后自动删除 */
        private boolean                exclusive               = false;

        /**
         * 没有消费者个数时是否自动删除: true:delete
         * 注意：如果存在不同属性的同名queue则启动报错
         */
        private boolean                autoDelete              = false;

        /**
         * 消息存活时间 消息超过这个时间没有被消费则会被自动清除 x-message-ttl:360000
         */
        private int                    ttl                     = -1;
        /**
         * 队列自删除过期时间：队列创建后指定时间内没有消费者连接则会被自动删除。 x-expires:360000
         */
        private int                    expires                 = -1;
        /**
         * 队列拥有消息的最大数量，如果超过这个数量，新添加的消息在队列前段（最早的位置）
         * 将会被删除，然后将处理的消息加到队列中。 x-max-length:10
         */
        private int                    maxLength               = -1;
        /**
         * 队列数据内容占用的空间大小，当队列数据大于等于这个上限时，有新的数据被添加到队列时，
         * 队列最前端的数据将会被丢弃。不过，队列数据的大小包括消息内容属性和属性占用的空间，
         * 因此即使队列数据内容大小达不到这个设置的上限，也可能会大于内存限制，Rabbit将会在它
         * 的内部做一些内存数据的调整，例如，将队列数据移动到磁盘上.x-max-length-bytes:20
         */
        private int                    maxLengthBytes          = -1;
        /**
         * 队列超过长度限制时的处理方式。
         *
         * DROP_HEAD = 丢弃/死信（如果已配置）队列前面的消息。
         * REJECT_PUBLISH-拒绝发布当前消息;
         * REJECT_PUBLISH_DLX-发布当前消息到死信交换机（如果已配置）;
         */
        // 默认'DROP_HEAD'
        private QueueBuilder.Overflow  overflow;

        /**
         * 死信exchange
         */
        private String                 deadLetterExchange;

        /**
         * 死信routing_key
         */
        private String                 deadLetterRoutingKey;

        // maxPriority > 0 == x-max-priority
        /**
         * 为队列添加单独的priority, 序号越大优先级越高
         */
        private int                    maxPriority             = -1;

        /**
         * 决定了消息是存储在磁盘上还是内存中，无论是否开启惰性队列，持久化的消息都存放在
         * 磁盘中，非持久化的消息都存放在内存中，但是开启惰性队列之后消息无论是否持久化，
         * 都存放在磁盘中
         */
        private boolean                lazy                    = false;

        /**
         * 队列主节点定位策略，相当于x-queue-master-locator值
         */
        private QueueBuilder.MasterLocator masterLocator;

        /**
         * 是否单活跃消费者（同一时间只有一个消费者接收消息）
         */
        private boolean                singleActiveConsumer    = false;

        // 这些在声明后不能直接修改
        /** 搭配 durable = true，增加队列可靠性 */
        private boolean                quorum                  = false;

        /**
         * 消息重新发送次数，（超过，则可以进入死信队列）
         * 相当于x-delivery-limit值
         */
        private int                    deliveryLimit           = -1;

        /**
         * 其它属性参数
         */
        private Map<String, Object>    arguments;

        /**
         * Chooses a durable or non-durable builder from the flag, then adds each optional setting.
         * The numeric fields default to -1, meaning unset, and only values above zero are passed,
         * so 0 is treated as unset too. For example, ttl = 360000 adds x-message-ttl 360000, while
         * ttl = 0 adds nothing.
         */
        public Queue buildQueue() {
            QueueBuilder builder = durable
                    ? QueueBuilder.durable(name)
                    : QueueBuilder.nonDurable(name);
            if (exclusive) {
                builder.exclusive();
            }
            if (autoDelete) {
                builder.autoDelete();
            }
            if (ttl > 0) {
                builder.ttl(ttl);
            }
            // expires works like ttl: a positive value such as 360000 adds x-expires, and 0 or the
            // default -1 leaves the queue without an expiry.
            if (expires > 0) {
                builder.expires(expires);
            }
            // maxLength and maxLengthBytes are independent. Either or both may be added, and each
            // is passed only when it is positive.
            if (maxLength > 0){
                builder.maxLength(maxLength);
            }
            if (maxLengthBytes > 0){
                builder.maxLengthBytes(maxLengthBytes);
            }
            // A null overflow adds no x-overflow argument, so the broker's default behaviour
            // applies.
            if (overflow != null){
                builder.overflow(overflow);
            }
            // The dead-letter exchange is passed once either value is non-blank. An unset routing
            // key is left out, so dead-lettered messages keep their own routing key.
            if (!StringUtils.isAllBlank(deadLetterExchange, deadLetterRoutingKey)){
                builder.deadLetterExchange(deadLetterExchange);
                if (deadLetterRoutingKey != null) {
                    builder.deadLetterRoutingKey(deadLetterRoutingKey);
                }
            }
            // maxPriority is passed only above zero. For example, 10 adds x-max-priority 10, and
            // the default -1 leaves the queue without priorities.
            if (maxPriority > 0){
                builder.maxPriority(maxPriority);
            }
            if (lazy){
                builder.lazy();
            }
            // masterLocator, like overflow, is an enum from QueueBuilder, and null means no
            // x-queue-master-locator argument.
            if (masterLocator != null){
                builder.masterLocator(masterLocator);
            }
            if (singleActiveConsumer){
                builder.singleActiveConsumer();
            }
            // quorum only adds the queue-type argument. It does not turn off other flags such as
            // exclusive or lazy, so the whole combination goes to the broker as configured.
            if (quorum){
                builder.quorum();
            }
            // deliveryLimit follows the positive-only rule. For example, 3 adds x-delivery-limit
            // 3.
            if (deliveryLimit > 0){
                builder.deliveryLimit(deliveryLimit);
            }
            // The free-form arguments are applied last. An entry here whose key matches one set
            // above, such as x-message-ttl, replaces the earlier value.
            if (MapUtils.isNotEmpty(arguments)){
                builder.withArguments(arguments);
            }
            return builder.build();
        }

    }

    /**
     * exchange与queue绑定声明参数
     */
    @Getter
    @Setter
    @ToString
    @Accessors(chain = true)
    public static class BindingInfo {
        /**
         * 是否进行声明
         */
        private boolean                       declare         = true;
        /**
         * 执行声明的admin
         */
        private String                        admin;
        /** 绑定目标名称 */
        private String                        destination;
        /** 交换机名称 */
        private String                        exchange;
        /** 设置路由key */
        private String                        routingKey;
        /** 绑定目标类型 */
        private Binding.DestinationType       destinationType = Binding.DestinationType.QUEUE;
        /**
         * 其它属性参数
         */
        private Map<String, Object>           arguments;

        /**
         * Passes every field directly to the Binding constructor, with no null or blank checks.
         * The destination type defaults to QUEUE, and arguments may be null when none are
         * configured.
         */
        public Binding buildBinding(){
            return new Binding(destination,destinationType, exchange, routingKey, arguments);
        }

    }
    
}
