package com.obnenia.component.rocketmq.api.config;

/**
 * Gives the RocketMQ component the program's settings.
 */
public interface DWRocketMQConfigProvider {

    String getApplicationProperty(String propertyName);
}
