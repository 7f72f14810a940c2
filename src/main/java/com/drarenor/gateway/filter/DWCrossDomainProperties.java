package com.drarenor.gateway.filter;

import com.drarenor.app.common.DWApplicationConfigUtils;

import java.util.Arrays;

/**
 * The cross-origin settings: the origins (patterns such as http://*.example.com or *) of the
 * setting crossDomainAllowedOrigins, comma separated. The paths of every {@link UrlPatterns} bean
 * answer cross-origin requests, preflights included, from these origins.
 */
public class DWCrossDomainProperties {

    public String[] getAllowedOrigins() {
        return Arrays.stream(DWApplicationConfigUtils.getProperty("crossDomainAllowedOrigins", "").split(","))
                .map(String::trim).filter(origin -> !origin.isEmpty()).toArray(String[]::new);
    }

    /** Paths (Spring MVC path patterns) that answer cross-origin requests. */
    public static class UrlPatterns {

        private final String[] patterns;

        public UrlPatterns(String... patterns) {
            this.patterns = patterns;
        }

        public String[] getPatterns() {
            return patterns;
        }
    }
}
