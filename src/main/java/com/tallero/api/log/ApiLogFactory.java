/*
 * Factory that creates an ApiLoggingContext for each requested logger name.
 */
package com.tallero.api.log;

import com.sydatro.log.LoggingContext;

public class ApiLogFactory extends LoggingContext.Factory {
	public ApiLogFactory() { super(); }
	@Override
	public LoggingContext factoryCreate (String name, Object owner) {
		return new ApiLoggingContext(name, owner);
	}
}
