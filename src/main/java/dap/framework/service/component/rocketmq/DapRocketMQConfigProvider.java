/*
 * Answers RocketMQ component property lookups from the application configuration.
 */
package dap.framework.service.component.rocketmq;

import com.obnenia.component.rocketmq.api.config.DWRocketMQConfigProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;

import org.springframework.util.StringUtils;

public class DapRocketMQConfigProvider implements DWRocketMQConfigProvider {
	@Override
	public String getApplicationProperty(String propertyName) {
		// Null, empty or whitespace-only names return an empty string without consulting the
		// configuration.
		if(!StringUtils.hasText(propertyName)) {
			return "";
		}
		return DWApplicationConfigUtils.getProperty(propertyName);
	}
}
