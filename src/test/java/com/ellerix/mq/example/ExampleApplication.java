/*
 * Boots the example application. Only when started through main does it send two messages through
 * the default exchange to example.listen.queue, one that gets logged and one that fails.
 */
package com.ellerix.mq.example;

import com.ellerix.mq.sender.RabbitSender;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;

@SpringBootApplication
public class ExampleApplication {

    public static void main(String[] args) {
        RabbitSender rabbitSender = SpringApplication.run(ExampleApplication.class, args).getBean(RabbitSender.class);
        rabbitSender.sendMessage("", "example.listen.queue", "hello");
        rabbitSender.sendMessage("", "example.listen.queue", "fail");
    }
}
