/*
 * Gives the service-permission component two things: the reflected handler method for the current
 * HTTP request, and an auth secret key read from the current service context's request headers.
 */
package dap.framework.service.component.service.permission;

import com.obnenia.component.service.permission.api.ServicePermissionRequestContextProvider;
import com.drarenor.app.container.DWTargetAPI;
import com.drarenor.app.service.DWServiceContext;

import jakarta.servlet.http.HttpServletRequest;

import java.lang.reflect.Method;

public class DapServicePermissionRequestContextProvider implements ServicePermissionRequestContextProvider {

	@Override
	public Method getRequestMethod(HttpServletRequest request) {
      // Expects a DWTargetAPI stored under the targetAPI request attribute; without one, api is
      // null and the next line throws.
      DWTargetAPI api = (DWTargetAPI) request.getAttribute("targetAPI");
      Method method = api.getMethod().getMethod();

      return method;
	}

	@Override
	public String getAuthSecretKey() {
        String authSecretKey = (String) DWServiceContext.getContext().getRequestHeader().get("digi-middleware-auth-secret-key");
        return authSecretKey;
	}

}
