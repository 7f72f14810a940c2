/*
 * Every class in the two implementation packages becomes a bean, because the default filters are
 * off and the include regex matches any name. After all singletons exist, each DWService bean is
 * registered with DWContainerContext under the module that its package maps to in MODULES. The
 * configuration also supplies the Spring context utility, the Gson provider and the RocketMQ
 * config provider as beans.
 */
package com.drarenor.app;

import com.drarenor.app.container.DWContainerContext;
import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.app.module.spring.SpringContextUtils;
import com.drarenor.app.service.DWService;
import com.obnenia.component.rocketmq.api.config.DWRocketMQConfigProvider;

import dap.framework.service.component.rocketmq.DapRocketMQConfigProvider;

import java.util.Map;

import org.springframework.aop.support.AopUtils;
import org.springframework.beans.factory.ListableBeanFactory;
import org.springframework.beans.factory.SmartInitializingSingleton;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.ComponentScan;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.FilterType;

/**
 * Makes every class of the service modules' implementation packages a Spring bean, and registers
 * each in the container under its module and its service interface's simple name.
 */
@Configuration
@ComponentScan(basePackages = { "com.drarenor.dwapi.dwsys.service.impl", "com.drarenor.app.requesthelper.service.impl" }, useDefaultFilters = false,
        includeFilters = @ComponentScan.Filter(type = FilterType.REGEX, pattern = ".*"))
public class DWServiceConfiguration {

    /** Implementation package to module name. */
    static final Map<String, String> MODULES = Map.of("com.drarenor.dwapi.dwsys.service.impl", "DWSys",
            "com.drarenor.app.requesthelper.service.impl", "RequestHelper");

    @Bean
    public static SmartInitializingSingleton dwContainerRegistration(ListableBeanFactory beanFactory) {
        // A SmartInitializingSingleton runs once all singletons have been created, so every
        // service bean exists before registration starts.
        return () -> beanFactory.getBeansOfType(DWService.class).values().forEach(bean -> {
            // getTargetClass looks behind an AOP proxy, so the package lookup and the interface
            // scan in register see the implementation class.
            Class<?> implementationClass = AopUtils.getTargetClass(bean);
            // Only an exact package match counts: a service bean in a subpackage or in any other
            // package is not registered.
            String module = MODULES.get(implementationClass.getPackageName());
            if (module != null) {
                DWContainerContext.getInstance().register(module, bean, implementationClass);
            }
        });
    }

    @Bean("dw-spring-context-utils")
    public static SpringContextUtils springContextUtils() {
        return new SpringContextUtils();
    }

    @Bean("dw-json-config")
    public DWGsonProvider dwJsonConfig() {
        return new DWGsonProvider();
    }

    @Bean
    public DWRocketMQConfigProvider dwRocketMQConfigProvider() {
        return new DapRocketMQConfigProvider();
    }
}
