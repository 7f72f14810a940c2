/*
 * Defines Spring beans for the data permission feature, active only when
 * DWDataPermissionController is on the classpath. It registers a Gson deserializer for row
 * permission elements and exposes the schemas and values paths as cross-domain URL patterns. It
 * builds the controller and binds its getSchemas (GET) and getValues (POST) methods to those paths
 * at runtime. A JSON-file metadata provider is supplied unless another one is defined.
 */
package com.drarenor.app.autoconfigure.data.permission;

import com.drarenor.app.json.gson.DWGsonProvider;
import com.drarenor.data.permission.DWRowPermissionElement;
import com.drarenor.data.permission.DWRowPermissionElementDeserializer;
import com.drarenor.data.permission.controller.DWDataPermissionController;
import com.drarenor.data.permission.controller.DWDataPermissionMetadataJsonFileProvider;
import com.drarenor.data.permission.controller.DWDataPermissionSchemasParameters;
import com.drarenor.data.permission.controller.DWDataPermissionValuesParameters;
import com.drarenor.data.permission.controller.IDWDataPermissionMetadataProvider;
import com.drarenor.gateway.filter.DWCrossDomainProperties;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.boot.autoconfigure.condition.ConditionalOnClass;
import org.springframework.boot.autoconfigure.condition.ConditionalOnMissingBean;
import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.DependsOn;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.servlet.mvc.method.RequestMappingInfo;
import org.springframework.web.servlet.mvc.method.annotation.RequestMappingHandlerMapping;
import org.springframework.web.util.pattern.PathPatternParser;

/**
 * DependsOn forces the four named beans to be created before this class, so their setup is already
 * done when these beans are built.
 */
@ConditionalOnClass({DWDataPermissionController.class})
@DependsOn({"dataPermissionRequestContextProvider", "dataPermissionResourceProvider",
        "dw-json-config", "dw-spring-context-utils"})
public class DWDataPermissionAutoConfiguration {

    // The base ends with '/', so the two constants below become "/api/permission/data/schemas" and
    // "/api/permission/data/values".
    public static final String PATH_BASE = "/api/permission/data/";
    public static final String PATH_SCHEMAS = PATH_BASE + "schemas";
    public static final String PATH_VALUES = PATH_BASE + "values";

    @DependsOn({"dw-json-config"})
    @Bean("dw-rowPermissionElementDeserializer")
    public DWRowPermissionElementDeserializer getRowPermissionElementDeserializer() {
        DWRowPermissionElementDeserializer adapter = new DWRowPermissionElementDeserializer();
        // Registration with DWGsonProvider is a side effect of creating this bean, and the
        // dw-json-config dependency makes it run after that bean exists.
        DWGsonProvider.registerTypeAdapter(DWRowPermissionElement.class, adapter);
        return adapter;
    }

    @Bean
    public DWCrossDomainProperties.UrlPatterns dwDataPermissionControllerUrlPatterns(){
        // Uses the same constants as the mappings below, so cross-domain handling covers the two
        // registered endpoints.
        return new DWCrossDomainProperties.UrlPatterns(DWDataPermissionAutoConfiguration.PATH_SCHEMAS,
                DWDataPermissionAutoConfiguration.PATH_VALUES);
    }

    @Bean("dw-data-permission-controller")
    public DWDataPermissionController createDWIAMDataPermissionController(
            @Qualifier("requestMappingHandlerMapping") RequestMappingHandlerMapping reqMappingHandlerMapping) throws Exception {
        // The controller is built here rather than found by scanning, and its handlers exist only
        // through the registerMapping calls below.
        DWDataPermissionController controller = new DWDataPermissionController();

        //处理路径末尾的'/'
        RequestMappingInfo.BuilderConfiguration config = new RequestMappingInfo.BuilderConfiguration();
        config.setTrailingSlashMatch(true);
        // Routes match by path pattern, so the trailing '/' is matched by the parser.
        PathPatternParser parser = new PathPatternParser();
        // Together with trailing-slash match, this lets "/api/permission/data/schemas/" reach the
        // same handler.
        parser.setMatchOptionalTrailingSeparator(true);
        config.setPatternParser(parser);
        //配置Schemas endpoint
        RequestMappingInfo schemasMappingInfo = RequestMappingInfo.paths(PATH_SCHEMAS)
                .methods(RequestMethod.GET)
                .produces("application/json;charset=UTF-8")
                .options(config)
                .build();

        // getDeclaredMethod throws NoSuchMethodException if getSchemas is renamed or its parameter
        // type changes, and that exception fails bean creation.
        reqMappingHandlerMapping.registerMapping(schemasMappingInfo, controller,
                DWDataPermissionController.class.getDeclaredMethod("getSchemas", DWDataPermissionSchemasParameters.class));

        //配置Values endpoint
        RequestMappingInfo valuesMappingInfo = RequestMappingInfo.paths(PATH_VALUES)
                .methods(RequestMethod.POST)
                .produces("application/json;charset=UTF-8")
                .options(config)
                .build();

        // Mapped to POST only, so a GET on the values path does not match this handler.
        reqMappingHandlerMapping.registerMapping(valuesMappingInfo, controller,
                DWDataPermissionController.class.getDeclaredMethod("getValues", DWDataPermissionValuesParameters.class));

        return controller;
    }

    // With no type given, the condition checks the return type, so any other
    // IDWDataPermissionMetadataProvider bean replaces this default.
    @ConditionalOnMissingBean
    @Bean("dw-data-permission-metadata-provider")
    public IDWDataPermissionMetadataProvider createMetadataProvider() {
        return new DWDataPermissionMetadataJsonFileProvider();
    }
}
