/*
 * Holds per-connection RabbitMQ settings: everything RabbitProperties binds, plus a name, an
 * on/off switch and a template section with extra fields.
 */
package com.ellerix.mq.config;

import org.springframework.boot.autoconfigure.amqp.RabbitProperties;

public class IceRabbitProperties extends RabbitProperties {

    /**
     * The registry keys list-bound entries by this value; map-bound entries are keyed by their map
     * key instead.
     */
    @Deprecated
    private String mqName;

    /**
     * Defaults to true, so an entry is built unless its configuration sets enable to false.
     */
    protected boolean enable = true;

    protected Template template = new Template();

    @Deprecated
    public String getMqName() {
        return mqName;
    }

    @Deprecated
    public void setMqName(String mqName) {
        this.mqName = mqName;
    }

    public boolean isEnable() {
        return enable;
    }

    public boolean getEnable() {
        return enable;
    }

    public void setEnable(boolean enable) {
        this.enable = enable;
    }

    /**
     * Returns this class's own Template field, so callers of getTemplate get the subclass carrying
     * the fields below.
     */
    @Override
    public Template getTemplate() {
        return template;
    }

    public static class Template extends RabbitProperties.Template {

        protected boolean usePublisherConnection = true;

        /**
         * Stays null until it is set.
         */
        protected Cache cache;

        public boolean isUsePublisherConnection() {
            return usePublisherConnection;
        }


        public boolean getUsePublisherConnection() {
            return usePublisherConnection;
        }

        public void setUsePublisherConnection(boolean usePublisherConnection) {
            this.usePublisherConnection = usePublisherConnection;
        }

        public Cache getCache() {
            return cache;
        }

        public void setCache(Cache cache) {
            this.cache = cache;
        }
    }
}
