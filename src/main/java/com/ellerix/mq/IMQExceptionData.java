/*
 * Declares two callbacks: one given send details, one given queue-side details.
 */
package com.ellerix.mq;

public interface IMQExceptionData {

    void sendException(String exchange,String routingKey,Object msg);

    void processException(String queueName,String msg);
}
