/*
 * Loads the DWSys module's properties into a static cache on first use and answers key lookups
 * from it through a lazily created shared instance.
 */
package com.drarenor.dwapi.dwsys.util;

import com.drarenor.app.module.utils.DWModuleResourceUtils;

import java.util.Properties;

@Deprecated
public class DWSysConfig {
	
	private static DWSysConfig config = null;
	private static Properties properties = null;

	public DWSysConfig() {
		// An empty or missing cache triggers a reload, so each new construction retries an empty
		// load.
		if(properties == null || properties.size() == 0) {
			properties = DWModuleResourceUtils.getProperties("DWSys", "DWSys.properties");
		}
	}
	
	public static DWSysConfig getInstance() {
		if(config == null) {
			config = new DWSysConfig();
		}
		return config;
	}
	
	public static String getValue(String key) {
		// Called for its side effect: the first call loads the properties before the lookup.
		config = getInstance();
		return properties.getProperty(key);
	}
	

}
