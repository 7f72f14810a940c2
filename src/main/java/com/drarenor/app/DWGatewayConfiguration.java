/*
 * Declares the gateway's permission and cross-origin beans. The three request context and resource
 * providers are registered under the bean names their interfaces fix, so anything that looks them
 * up by name gets these implementations. The API permission utility gets a permission config and
 * an authorization verifier of its own. Cross-origin mappings are built from every UrlPatterns
 * bean in the context.
 */
package com.drarenor.app;

import com.drarenor.gateway.filter.DWCrossDomainProperties;
import com.drarenor.gateway.service.permission.config.DWServicePermissionConfig;
import com.drarenor.gateway.service.permission.util.DWAPIPermissionUtil;
import com.drarenor.service.permission.auth.DWAuthorizationVerifier;
import com.obnenia.component.data.permission.api.DataPermissionRequestContextProvider;
import com.obnenia.component.data.permission.api.DataPermissionResourceProvider;
import com.obnenia.component.service.permission.api.ServicePermissionRequestContextProvider;

import dap.framework.service.component.data.permission.DapDataPermissionRequestContextProvider;
import dap.framework.service.component.data.permission.DapDataPermissionResourceProvider;
import dap.framework.service.component.service.permission.DapServicePermissionRequestContextProvider;

import org.springframework.beans.factory.ObjectProvider;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.servlet.config.annotation.CorsRegistry;
import org.springframework.web.servlet.config.annotation.WebMvcConfigurer;

/**
 * The gateway's parts: the API permission (checked by the service dispatcher), the providers of
 * the data permission routes, and the cross-origin answers of the UrlPatterns beans' paths.
 */
@Configuration
public class DWGatewayConfiguration {

    @Bean(ServicePermissionRequestContextProvider.BEAN_NAME)
    public ServicePermissionRequestContextProvider servicePermissionRequestContextProvider() {
        return new DapServicePermissionRequestContextProvider();
    }

    @Bean
    public DWAPIPermissionUtil dwAPIPermissionUtil() {
        // Its config and verifier are created here with new, not taken from the Spring context.
        return new DWAPIPermissionUtil(new DWServicePermissionConfig(), new DWAuthorizationVerifier());
    }

    @Bean(DataPermissionRequestContextProvider.BEAN_NAME)
    public DataPermissionRequestContextProvider dataPermissionRequestContextProvider() {
        return new DapDataPermissionRequestContextProvider();
    }

    @Bean(DataPermissionResourceProvider.BEAN_NAME)
    public DataPermissionResourceProvider dataPermissionResourceProvider() {
        return new DapDataPermissionResourceProvider();
    }

    /**
     * The patterns come through ObjectProvider, so a context without any UrlPatterns bean starts
     * normally and gets no cross-origin mappings.
     */
    @Bean
    public WebMvcConfigurer dwCrossDomainConfigurer(ObjectProvider<DWCrossDomainProperties.UrlPatterns> urlPatterns) {
        DWCrossDomainProperties properties = new DWCrossDomainProperties();
        return new WebMvcConfigurer() {
            @Override
            public void addCorsMappings(CorsRegistry registry) {
                // orderedStream follows the beans' order annotations or Ordered, and each pattern
                // of each bean becomes a mapping of its own.
                urlPatterns.orderedStream().forEach(patterns -> {
                    for (String pattern : patterns.getPatterns()) {
                        // Every mapping allows any HTTP method and the origin patterns of the
                        // DWCrossDomainProperties created in this method.
                        registry.addMapping(pattern).allowedOriginPatterns(properties.getAllowedOrigins()).allowedMethods("*");
                    }
                });
            }
        };
    }
}
