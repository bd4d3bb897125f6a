package com.ellerix.mq;

/**
 * Reports failed sends by exchange and routing key, and failed consumption by queue.
 */
public interface IMQExceptionData {

    void sendException(String msg,String exchange,Object routingKey);

    void processException(String msg,String queueName);
}
