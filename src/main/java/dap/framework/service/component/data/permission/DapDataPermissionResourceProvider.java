/*
 * Supplies the data permission component with its schema JSON and value JSON, each read as UTF-8
 * text from the file that a setting names. Which settings are read depends on the application code
 * that DapDataPermissionRequestContextProvider holds for the current thread.
 */
package dap.framework.service.component.data.permission;

import com.obnenia.component.data.permission.api.DataPermissionResourceProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;

import org.springframework.util.ResourceUtils;
import org.springframework.util.StringUtils;

import java.io.IOException;
import java.io.InputStream;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;

public class DapDataPermissionResourceProvider implements DataPermissionResourceProvider {

	@Override
	public String getDataPermissionSchemasJson() {
		return read("schemasFile");
	}

	@Override
	public String getDataPermissionValueJson() {
		return read("valuesFile");
	}

	/**
	 * The file (a path, or classpath:...) of the setting dataPermission.schemasFile / valuesFile, or
	 * dataPermission.{app}.schemasFile / valuesFile in an application's context; none named: {}.
	 */
	private static String read(String kind) {
		String appCode = DapDataPermissionRequestContextProvider.getAppCode();
		// With app code "erp" and kind "valuesFile" the key is dataPermission.erp.valuesFile, and
		// with no code it is dataPermission.valuesFile. An application's context never falls back
		// to the default key.
		String location = DWApplicationConfigUtils.getProperty("dataPermission." + (appCode == null ? "" : appCode + ".") + kind);
		if (!StringUtils.hasText(location)) {
			return "{}";
		}
		try (InputStream in = ResourceUtils.getURL(location).openStream()) {
			return new String(in.readAllBytes(), StandardCharsets.UTF_8);
		} catch (IOException e) {
			throw new UncheckedIOException("the data permission file cannot be read: " + location, e);
		}
	}
}
