package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.dwapi.dwsys.service.IHealthCheckingService;

public class HealthCheckingService implements IHealthCheckingService {
	/**
	 *	echo the welcome message with a given name.
	 *
	 *	@param name:String specify a name.
	 *  @return welcome message with a given name.
	 *  @throws Exception unexpected error in processing.
	 */
	public Object get(String name) throws Exception {
		String defaultName = "Anonymous";
		if( name != null && name.trim().length() > 0){
			return "Hello, " + name;
		} else {
			return "Hello, " + defaultName;
		}
	}

	/**
	 * echo the welcome message with a default name.
	 * @return welcome message with a default name.
	 * @throws Exception unexpected error in processing.
	 */
	public Object get() throws Exception {
		return "Hello, Anonymous";
	}
}
