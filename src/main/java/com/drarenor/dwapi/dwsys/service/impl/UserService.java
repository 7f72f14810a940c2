/*
 * Fetches the current user's name from the IAM user endpoint configured as iamUrlUser, using the
 * userId from the request profile. It returns a map with datas, success and description. Only HTTP
 * 200 and 400 fill the map; any other status returns it empty.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.dwapi.dwsys.service.IUserService;
import com.drarenor.dwapi.dwsys.util.IAMInvokeService;
import com.drarenor.iam.HttpResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONObject;

public class UserService implements IUserService{

	public UserService() {
		super();
	}

	@Override
	public Object getInfo() throws Exception {
		Log log = LogFactory.getLog(UserService.class);
		 
		// If the profile has no userId, the empty string is still sent to IAM as the id.
		String userId = "";

		Map<String,Object> profileMap = DWServiceContext.getContext().getProfile();
		if (profileMap.containsKey("userId")) 
			userId = (String)DWServiceContext.getContext().getProfile().get("userId");
				
		String iamUserPath = DWApplicationConfigUtils.getProperty("iamUrlUser");
		log.debug("DEUOB"+iamUserPath);
		log.error("ERROR"+iamUserPath);

    	Map<String,Object> params = new HashMap<>();
    	params.put("id", userId);
    	
    	HttpResponseModel iamResponse = IAMInvokeService.invokeIAM(iamUserPath,params);
    	int httpStatusCode = iamResponse.getHttpStatusCode();
    	
    	Map<String, Object> response = new HashMap<>();
    	List<Object> datas = new ArrayList<>();
    	
		if (httpStatusCode == 200) {
			String responseBody = iamResponse.getResponseBody();
			JSONObject responseJson = new JSONObject(responseBody);
			
			Map<String, Object> dataMap = new HashMap<>();
			// JSONObject.get throws when the body has no name field, and the cast expects a string
			// value.
			String userName = (String)responseJson.get("name");
			dataMap.put("userId", userId);
			dataMap.put("userName", userName);
			datas.add(dataMap);
			
			response.put("datas", datas);
			response.put("success", true);
			response.put("description", "取得使用者資訊");
		}
		
		else if (httpStatusCode == 400) {
			response.put("datas", datas );
			response.put("success", false);
			response.put("description", "找不到使用者資訊");
		}

		// For statuses other than 200 and 400, this map has no success, datas or description keys.
		return response;
	}
}
