/*
 * Gives the data permission component the current call's user id, profile, token and headers from
 * DWServiceContext, the servlet request's URI, and two settings that are off unless set to "true":
 * cross-tenant access and multi-application mode. switchAppContext sets a per-thread application
 * code for the length of one callback and puts the caller's code back afterwards, even when the
 * callback throws. DapDataPermissionResourceProvider reads that code through getAppCode to choose
 * which application's files to load.
 */
package dap.framework.service.component.data.permission;

import com.obnenia.component.data.permission.api.DataPermissionRequestContextProvider;
import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceContext;

import org.springframework.web.context.request.RequestAttributes;
import org.springframework.web.context.request.RequestContextHolder;
import org.springframework.web.context.request.ServletRequestAttributes;

import java.util.Map;
import java.util.concurrent.Callable;

public class DapDataPermissionRequestContextProvider implements DataPermissionRequestContextProvider {

	/** The application whose context the current thread reads data permissions in (null: the default). */
	private static final ThreadLocal<String> APP_CODE = new ThreadLocal<>();

	public static String getAppCode() {
		return APP_CODE.get();
	}

	@Override
	public String getRequestUserId() {
		return (String) getProfile().get("userId");
	}

	@Override
	public Map<String, Object> getProfile() {
		return DWServiceContext.getContext().getProfile();
	}

	@Override
	public String getToken() {
		return DWServiceContext.getContext().getToken();
	}

	@Override
	public Map<String, Object> getRequestHeader() {
		return DWServiceContext.getContext().getRequestHeader();
	}

	@Override
	public boolean getAllowCrossTenant() {
		return Boolean.parseBoolean(DWApplicationConfigUtils.getProperty("dataPermission.allowCrossTenant", "false"));
	}

	@Override
	public String getRequestURI() {
		RequestAttributes attributes = RequestContextHolder.getRequestAttributes();
		// Outside a servlet request the answer is null rather than an exception: either no
		// attributes are bound to the thread, or they are of another kind.
		return attributes instanceof ServletRequestAttributes servlet ? servlet.getRequest().getRequestURI() : null;
	}

	@Override
	public boolean isMultipleAppEnv() {
		return Boolean.parseBoolean(DWApplicationConfigUtils.getProperty("dataPermission.multipleApp", "false"));
	}

	@Override
	public String switchAppContext(String appCode, Callable<String> callback) throws Exception {
		// The caller's code is saved so that nested switches unwind. After an outer switch to A
		// and an inner switch to B, A is back in place once the inner callback ends, and null once
		// the outer one ends.
		String callerAppCode = APP_CODE.get();
		APP_CODE.set(appCode);
		try {
			return callback.call();
		} finally {
			APP_CODE.set(callerAppCode);
		}
	}
}
