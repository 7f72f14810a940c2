/*
 * Pauses and resumes the dw_schedule jobs of the configured application's tenants, using IAM and
 * CAC to find tenants whose licence has lapsed. postStop() asks IAM for the application's tenants.
 * It returns early when IAM reports the app as inside. Otherwise it asks CAC for each tenant's
 * expiredTime and passes the sids whose time has already passed to appScheduleStop().
 * appScheduleStop() and scheduleStart() switch the tenant sid in the shared DWServiceContext
 * profile before each tenant's SQL runs. They set or clear is_off_by_schedule so that only jobs
 * paused by this batch are resumed later. The post* entry points wrap the per-tenant result maps
 * in a DWServiceResult.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.app.container.exceptions.DWRuntimeException;
import com.drarenor.app.dao.DWDao;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.app.schedule.context.DWScheduleContext;
import com.drarenor.app.service.DWServiceContext;
import com.drarenor.app.service.DWServiceResult;
import com.drarenor.app.service.restful.DWRequestMethod;
import com.drarenor.dwapi.dwsys.service.ITenantScheduleBatchService;
import com.drarenor.iam.HttpConnectionManager;
import com.drarenor.iam.HttpRequestModel;
import com.drarenor.iam.HttpResponseModel;
import com.drarenor.iam.IAMHttpRequester;
import com.drarenor.iam.IAMService;
import com.drarenor.iam.ServiceModel;
import com.drarenor.utils.DWTenantUtils;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;
import java.io.InputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.apache.commons.io.IOUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.json.JSONObject;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.MessageSource;

public class TenantScheduleBatchService implements ITenantScheduleBatchService {
	Log _log = LogFactory.getLog(TenantScheduleBatchService.class);
	@Autowired
	private MessageSource messageSource;

//	[來自設定檔的參數]
	private static final String _CLASSTAG = "[TenantScheduleBatchService]";
	/**
	 * Read once at class load. It is the appId in the IAM tenants path and the goodsCode in each
	 * CAC authorization lookup.
	 */
	private static final String _App_Id = DWApplicationConfigUtils.getProperty("appId");
	/**
	 * Defaults to an empty string. getCACAuthorization() refuses to call CAC while it is blank,
	 * even though _CAC_PATH_AUTHORIZED_TENANT_APP is still built from it.
	 */
	private static final String _CAC_URL = DWApplicationConfigUtils.getProperty("cacUrl", "");
	/**
	 * Profile key that holds the current tenant sid. appScheduleStop() and scheduleStart()
	 * overwrite it for each tenant, and postStop() puts the original value back.
	 */
	private static final String _key_IAM_TenantSid = DWTenantUtils.getIAMTenantSidKey();
	/**
	 * getCACAuthorization() fills the placeholders with literal String.replace, so tenant ids are
	 * inserted exactly as given.
	 */
	private static final String _CAC_PATH_AUTHORIZED_TENANT_APP = _CAC_URL
			+ "/api/cac/v4/authorizations/tenants/{tenantId}/goods/{goodsCode}";
	/**
	 * getSourceTenants() fills {appId} with replaceAll, which takes a regex, so the braces are
	 * escaped there.
	 */
	private static final String _IAM_PATH_APP_TENANT = "/api/iam/v2/app/{appId}/tenants";
	private static final String _IAM_PATH_TENANT_AP = "/api/iam/v2/user/tenant/application";
	/**
	 * These four statements work as a pair. Stopping marks running jobs with is_off_by_schedule =
	 * 'Y' before switching them off. Starting selects and clears only jobs that are both disabled
	 * and marked, so jobs disabled some other way stay off. Each statement ends with the
	 * DWTenantUtils tenant fragment, and callers set the profile's tenant sid before running them.
	 */
	private static final String _SQL_schedule_select_of_enabled = " select schedule_id" // 取tenant目前正在運行中排程
			+ " from dw_schedule WHERE enable_status ='Y' " + DWTenantUtils.getTenantTagByColumnName();
	private static final String _SQL_schedule_select_of_disabled = " select schedule_id" // 取tenant目前被暫停的排程
			+ " from dw_schedule WHERE enable_status ='N' and is_off_by_schedule = 'Y' "
			+ DWTenantUtils.getTenantTagByColumnName();
	private static final String _SQL_is_off_by_schedule = "UPDATE dw_schedule SET is_off_by_schedule= 'Y' WHERE "
			+ "enable_status = 'Y' " + DWTenantUtils.getTenantTagByColumnName();
	private static final String _SQL_enable_schedule = "UPDATE dw_schedule SET is_off_by_schedule = 'N' WHERE "
			+ "enable_status = 'N' AND is_off_by_schedule = 'Y'" + DWTenantUtils.getTenantTagByColumnName();
	/**
	 * Expected format of the CAC expiredTime string. In postStop(), any other format makes parse()
	 * throw ParseException, which ends the whole run.
	 */
	private static final SimpleDateFormat _scheduleDateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
	/**
	 * Scheduler singleton. The value its setScheduleStatus() returns is reported as each tenant's
	 * stop or start status.
	 */
	DWScheduleContext scheduleContext = DWScheduleContext.getInstance();
//	[DW refs]
	private static final String _key_ExpiredTime = "expiredTime";
	private static final String _key_map_tenantSid = "tenantSid";
	/**
	 * Optional injection, used for every select and update in appScheduleStop() and
	 * scheduleStart().
	 */
	@Autowired(required = false)
	@Qualifier("dw-dao")
	private DWDao dao;

	/**
	 * Builds one {tid, tsid, expiredTime} map per tenant of _App_Id. When IAM marks the
	 * application as inside, no CAC lookup happens and the list is empty. tsid is normalised
	 * through Number.longValue(), which postStop() relies on when it casts tsid to Long.
	 * expiredTime is null when CAC gave no usable answer.
	 */
	@Override
	/**
	 * 用此使用者目前的profile去取得此APP有被那些租戶使用,並回覆需要的資訊.
	 */
	public Object getAppList() throws Exception {

		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> tenantsList = (List<Map<String, Object>>) getTenantList();

		Map<String, Object> appTemp = new HashMap<String, Object>();
		Map<String, Object> authInfo = new HashMap<String, Object>();
		Map<String, Object> appInfo = (Map<String, Object>) getAppInfo(_App_Id);
		boolean isInnerApp = (boolean) appInfo.get("inside");
		if (!isInnerApp) // 非內部APP
		{

			for (Map<String, Object> tenantInfoTemp : tenantsList) {
				String tenantId = (String) tenantInfoTemp.get("id");
				authInfo = getAuth(tenantId, _App_Id); // 去CAC取得此租戶的APP授權
				// Each tenant gets a fresh map; reusing appTemp would make every list entry the
				// same object.
				appTemp = new HashMap<String, Object>();
				appTemp.put("tid", tenantId);
				appTemp.put("tsid", ((Number) tenantInfoTemp.get("sid")).longValue());
				appTemp.put(_key_ExpiredTime, authInfo.getOrDefault(_key_ExpiredTime, null));
				result.add(appTemp);
			}
		}
		return result;
	}

	/**
	 * 取得此APP的資訊.
	 */
	public Object getAppInfo() throws Exception {
		// Same lookup as getAppInfo(String), fixed to the configured _App_Id.
		Map<String, Object> appInfo = (Map<String, Object>) getAppInfoById(_App_Id);
		return appInfo;
	}

	@Override
	public Object getAppInfo(String appId) throws Exception {

		Map<String, Object> appInfo = (Map<String, Object>) getAppInfoById(appId);
		return appInfo;
	}

	/**
	 * Uses the token of the current DWServiceContext. The map is empty when IAM answers with a
	 * status other than 200 or lists no application with this id.
	 */
	public Object getAppInfoById(String appId) throws Exception {
		String userToken = DWServiceContext.getContext().getToken();
		List<Map<String, Object>> appList = (List<Map<String, Object>>) this.getSourceAppList(appId, userToken);
		Map<String, Object> appInfo = getAppInfo(appList, appId);
		// appInfo <key:"id" ;value : appId> <key: expiredTime> <key:expired>
		// <key:inside>
		return appInfo;
	}

	/**
	 * Same as getAppInfoById(), but takes the token from the caller instead of the context.
	 */
	public Object getAppInfo(String appId, String userToken) throws Exception {
		List<Map<String, Object>> appList = (List<Map<String, Object>>) this.getSourceAppList(appId, userToken);
		Map<String, Object> appInfo = getAppInfo(appList, appId);
		return appInfo;
	}

	/**
	 * 取Tenant的Sid與Tenant的ID清單.
	 */
	public Object getTenantList() throws Exception {
		// A non-200 IAM answer yields an empty source list, so the result is an empty list rather
		// than an error.
		Object result = new ArrayList<Map<String, Object>>();
		List<Map<String, Object>> tenantsList = (List<Map<String, Object>>) this.getSourceTenants(); // 向IAM取得使用此APP的租戶
		result = (List<Map<String, Object>>) getTenantInfo(tenantsList, _App_Id); // 只保留需要的租戶欄位
		return result;
	}

	/**
	 * 用目前的token向IAM取得使用此APP的租戶清單
	 */
	@SuppressWarnings("unchecked")
	private Object getSourceTenants() throws Exception {
		// When the token is blank the request goes out without one. Any status other than 200
		// returns the empty list created here, and the body is ignored.
		Object result = new ArrayList<Map<String, Object>>();
		String token = DWServiceContext.getContext().getToken();
		ServiceModel serviceModel = new ServiceModel();
		String invokeURL = _IAM_PATH_APP_TENANT.replaceAll("\\{appId\\}", _App_Id);
		serviceModel.setInvokeURL(invokeURL);
		serviceModel.setParams(new HashMap<String, String>());
		serviceModel.setRequestMethod(DWRequestMethod.GET);
		if (StringUtils.isNotBlank(token)) {
			serviceModel.setToken(token); // 用此使用者目前的token去取得有使用此APP的所有tenants
		}

		HttpResponseModel responseModel = (HttpResponseModel) IAMService.invoke(serviceModel);
		int responseStatusCode = responseModel.getHttpStatusCode();
		if (responseStatusCode == 200) {
			String responseStr = responseModel.getResponseBody();
			// Jackson maps the JSON array to a list of untyped maps, so numeric fields such as sid
			// may arrive as Integer or Long. Later code reads them through Number.
			ArrayList<Map<String, Object>> readValue = new ObjectMapper().readValue(responseStr, ArrayList.class);
			result = readValue;
		}
		return result;
	}

	/**
	 * Copies only id, sid, name and isConfirm from each IAM tenant entry, keeping IAM's order.
	 * isOpen is also filled from isConfirm, so both keys always hold the same value.
	 */
	@SuppressWarnings("unchecked")
	private Object getTenantInfo(List<Map<String, Object>> tenantsList, String appId) {
		List<Map<String, Object>> result = new ArrayList<Map<String, Object>>();
		for (Map<String, Object> tenantInfoTemp : tenantsList) { // tenantsList是前一個函式已用去IAM取回APP的租戶清單
			Map<String, Object> tenant = new HashMap<>();
			tenant.put("id", tenantInfoTemp.get("id"));
			tenant.put("sid", tenantInfoTemp.get("sid")); // 租戶的Sid
			tenant.put("name", tenantInfoTemp.get("name"));
			tenant.put("isConfirm", tenantInfoTemp.get("isConfirm")); // 租戶是否確認使用
			tenant.put("isOpen", tenantInfoTemp.get("isConfirm")); // 租戶是否確認使用
			result.add(tenant);
		}
		return result;
	}

	/**
	 * Fetches the current user's tenant applications through getTenantApplication(). The IAM path
	 * there does not contain appId, so getAppInfo(List, String) does the filtering by id
	 * afterwards.
	 */
	@SuppressWarnings("unchecked")
	private Object getSourceAppList(String appId, String token) throws Exception {
		Object result = new ArrayList<Map<String, Object>>();
		HttpResponseModel responseModel = this.getTenantApplication(appId, token);
		int responseStatusCode = responseModel.getHttpStatusCode();
		if (responseStatusCode == 200) {
			String responseStr = responseModel.getResponseBody();
			ArrayList<Map<String, Object>> readValue = new ObjectMapper().readValue(responseStr, ArrayList.class);
			result = readValue;
		}
		return result;
	}

	/**
	 * 從APP清單中找出指定appId的資訊(到期時間、是否過期、是否為內部APP).
	 */
	private Map<String, Object> getAppInfo(List<Map<String, Object>> appList, String appId) {
		// Returns an empty map when no entry matches. Entries with a blank id are skipped. Only
		// the first entry whose id equals appId is copied, and the break ignores any later
		// duplicates.
		Map<String, Object> result = new HashMap<String, Object>();
		String iamAppId = "";
		for (Map<String, Object> appInfoTemp : appList) {
			iamAppId = (String) appInfoTemp.get("id"); // 取出目前APP的ID
			if (StringUtils.isNotBlank(iamAppId) && iamAppId.equals(appId)) { // 若取到的APP_ID資訊, 存入
				result.put("id", appId);
				result.put(_key_ExpiredTime, appInfoTemp.get(_key_ExpiredTime)); // 存入APP到期時間
				result.put("expired", appInfoTemp.get("expired")); // 存入APP是否過期
				result.put("inside", appInfoTemp.get("inside")); // 存入是否為內部APP
				_log.debug("Find id(" + appId + "), get id(" + iamAppId + ") expired=" + appInfoTemp.get("expired"));
				break; // 找到後即中斷
			}
		}
		return result;
	}

	/**
	 * 此租戶有購買此APP, 取得授權的狀態與資訊 至CAC網址中取得資訊
	 *
	 */
	@SuppressWarnings("unchecked")
	public Map<String, Object> getAuth(String tenantId, String appId) throws IOException, DWBusinessException {
		// Returns {expiredTime} only for a 200 status with a non-blank body. Any other status or
		// an empty body gives an empty map, which getAppList() turns into a null expiredTime that
		// postStop() then skips. JSONObject.getString throws JSONException when the body has no
		// expiredTime.
		Map<String, Object> result = new HashMap<String, Object>();
		HttpResponseModel authModel = getCACAuthorization(tenantId, appId);
		int statusCode = authModel.getHttpStatusCode();
		if (statusCode == 200) {
			String responseBody = authModel.getResponseBody();
			if (StringUtils.isNotBlank(responseBody)) {
				JSONObject responseObject = new JSONObject(responseBody);
				String expiredTime = responseObject.getString(_key_ExpiredTime); // 使用許可過期時間
				result.put(_key_ExpiredTime, expiredTime);
			} else {
				_log.debug(_CLASSTAG + "[getAuth] find auth:tenantId=" + tenantId + ",responseBody no data(iam code:"
						+ statusCode + ")");
			}
		} else {
			_log.debug(_CLASSTAG + "[getAuth] find auth:tenantId=" + tenantId + ",no data(iam code:" + statusCode + ")");
		}
		return result;
	}

	/**
	 * 向CAC查詢此租戶對此APP的授權資訊
	 *
	 */
	private HttpResponseModel getCACAuthorization(String tenantId, String appId) throws IOException, DWBusinessException {
		HttpResponseModel result = null;

		// Checked before the URL is built, so a missing setting fails with DWRuntimeException
		// before any request is made.
		if (StringUtils.isBlank(_CAC_URL)) {
			throw new DWRuntimeException("missing cacUrl setting");
		}
		String cacFullAuthUrl = _CAC_PATH_AUTHORIZED_TENANT_APP.replace("{tenantId}", tenantId).replace("{goodsCode}",
				appId);
		HttpRequestModel requestModel = IAMHttpRequester.getHttpRequestModel();
		// The client comes from HttpConnectionManager, configured from the IAM request model. Only
		// the response and its stream are closed here, not the client.
		CloseableHttpClient httpClient = HttpConnectionManager.getHttpClient(requestModel);
		HttpGet get = new HttpGet(cacFullAuthUrl); // 到CAC的網址取值.
		String responseBody = "";
		int httpStatusCode = -1;

		// try-with-resources closes the stream and then the response, even when reading fails. A
		// null stream leaves the body empty. The status code is kept whatever the body holds.
		try (CloseableHttpResponse response = httpClient.execute(get)) {
			httpStatusCode = response.getStatusLine().getStatusCode();
			try (InputStream responseStream = response.getEntity().getContent()) {
				if (null != responseStream) {
					responseBody = IOUtils.toString(responseStream, "UTF-8");
				}
			}
		}
		// Returned in the same HttpResponseModel type as IAM answers; getAuth() reads only its
		// status code and body.
		result = new HttpResponseModel(httpStatusCode, responseBody);
		return result;
	}

	/**
	 * Compares each tenant's expiredTime with the current time and stops the schedules of those
	 * already past. Afterwards it puts the user's original tenant sid back into the profile,
	 * because appScheduleStop() leaves it set to the last tenant processed. The data in the
	 * returned result is null when no tenant has expired or no tenant uses the app.
	 */
	public Object postStop() throws Exception {
		Object result = null;
		List<Map<String, Object>> appList = (List<Map<String, Object>>) this.getAppList(); // 取得使用此APP的租戶與到期時間

		if (appList.size() > 0) // 有租戶使用此APP
		{
			Map<String, Object> profile = DWServiceContext.getContext().getProfile();
			// Saved before anything runs, because appScheduleStop() overwrites this key once per
			// tenant.
			Long orgTenSid = (Long) profile.getOrDefault(_key_IAM_TenantSid, ""); // 此使用者現有租戶的SID
			String expiredTimeTemp = "";
			// Taken once, so every tenant is compared against the same moment. calApp is reused
			// across iterations, and setTime() fully resets it each time.
			Calendar calNow = Calendar.getInstance();
			String logStr = _CLASSTAG + " [appScheduleStop] tenantsid=%d(%s) ";
			Calendar calApp = Calendar.getInstance();
			List<Object> expiredTenantList = new ArrayList<Object>();

			for (Map<String, Object> tenantInfoTemp : appList) {
				_log.debug("tsid=" + tenantInfoTemp.get("tsid"));
				Long tenantSid = (Long) tenantInfoTemp.get("tsid");
				expiredTimeTemp = (String) tenantInfoTemp.getOrDefault(_key_ExpiredTime, "");
				// Tenants without an expiredTime, for example those CAC gave no answer for, are
				// neither stopped nor logged.
				if (StringUtils.isNotBlank(expiredTimeTemp)) {
					calApp.setTime(_scheduleDateFormat.parse(expiredTimeTemp));
					if (calApp.before(calNow)) // 已過期
					{
						expiredTenantList.add(tenantSid); // 租戶的APP授權已過期
						_log.debug(String.format(logStr + " is stopped", tenantSid, expiredTimeTemp));
					} else {
						_log.debug(String.format(logStr + " is not exprired", tenantSid, expiredTimeTemp));
					}
				}
			}

			if (expiredTenantList.size() > 0) {
				Map<String, Object> expiredTenant = new HashMap<String, Object>();
				expiredTenant.put(_key_map_tenantSid, expiredTenantList); // key:"tenantSid", value
																			// ArrayList<Object> of "tenantSid"
				result = this.appScheduleStop(expiredTenant);
			}

			// Runs even when nothing was stopped. setProfile() is called again so the context
			// holds the restored map.
			profile.put(_key_IAM_TenantSid, orgTenSid); // 最後回復原有的租戶.
			DWServiceContext.getContext().setProfile(profile);
		}
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
	}

	/**
	 * 依傳入的租戶SID清單停止排程
	 */
	public Object postStop(Object params) throws Exception {
		_log.debug(_CLASSTAG + " postStop(Object params)");
		Object result = this.appScheduleStop(params);
		// A DWServiceResult from appScheduleStop() means params was null, and it is returned
		// unchanged. Otherwise the per-tenant list is wrapped as a success with msg001.
		if (result instanceof DWServiceResult) {
			return result;
		}
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
	}

	/**
	 * For each sid under params.tenantSid, switches the context profile to that tenant and
	 * collects the ids of its enabled schedules. It then marks them is_off_by_schedule = 'Y' and
	 * disables them through DWScheduleContext. Returns {tenantSid, ScheduleStopStatus,
	 * scheduleCount} maps in input order, or a failed DWServiceResult with msg011 when params is
	 * null. The profile is not restored afterwards.
	 */
	@SuppressWarnings("unchecked")
	public Object appScheduleStop(Object params) throws Exception {
		_log.debug(_CLASSTAG + " appScheduleStop(List tenantList)");

// 取tenant目前正在運行中的排程
		if (params == null) {
			return DWServiceResultBuilder.build(false, messageSource.getMessage("msg011", null, null), null);
		}
		Map<String, Object> paramsMap = (Map<String, Object>) params; // paramsMap key:"tenantSid", value
																		// ArrayList<Object> of "tenantSid"
		List<Object> tenantList = (ArrayList<Object>) paramsMap.getOrDefault(_key_map_tenantSid, null);
		List<Object> result = new ArrayList<Object>();
		Map<String, Object> profile = DWServiceContext.getContext().getProfile(); // 把傳入值套入profile
		List<String> scheduleIdList = new ArrayList<String>(); // List<ScheduleID>
		List<Map<String, Object>> dbResult = new ArrayList<Map<String, Object>>();
		String logStr = _CLASSTAG + "[appScheduleStop] tenantsid=%d ";

		for (Object obj : tenantList) {
			Map<String, Object> resultDetail = new HashMap<String, Object>();
			// Accepts numbers of any width. For example, an Integer 42 from JSON becomes 42L,
			// which suits the %d log format and the Long stored in the profile.
			Long tenantSid = ((Number) obj).longValue();
			_log.debug(String.format(logStr + " --> processing...", tenantSid));
			profile.put(_key_IAM_TenantSid, tenantSid);
			DWServiceContext.getContext().setProfile(profile);

			// Selected before the update, so the ids are of jobs that are still enabled. The
			// update then marks exactly the rows that meet the same enable_status = 'Y' condition.
			dbResult = this.dao.select(_SQL_schedule_select_of_enabled); // 找出可用排程, 暫停後要重START 的
			int count = dbResult.size();
			Object success;
			// When there are no enabled jobs, nothing is written and the tenant is reported as
			// successful with scheduleCount 0.
			if (count > 0) {
				scheduleIdList = getScheduleList(dbResult);
				// Marking comes before the status change. scheduleStart() later finds these jobs
				// only by enable_status = 'N' together with this mark.
				this.dao.update(_SQL_is_off_by_schedule); // 標記為被批次停止
				success = scheduleContext.setScheduleStatus("N", scheduleIdList); // 停止排程
				_log.debug(String.format(logStr + " --> stopped", tenantSid));
			} else {
				success = true;
				_log.debug(String.format(logStr + " --> no schedule", tenantSid));
			}

			resultDetail.put(_key_map_tenantSid, tenantSid);
			resultDetail.put("ScheduleStopStatus", success);
			resultDetail.put("scheduleCount", count);
			result.add(resultDetail);
		}
		return result;
	}

	@Override
	public Object postStart(Object params) throws Exception {
		_log.debug(_CLASSTAG + " postStart(Object params)");
		Object result = this.scheduleStart(params);
		if (result instanceof DWServiceResult) {
			return result;
		}
		return DWServiceResultBuilder.build(true, messageSource.getMessage("msg001", null, null), result);
	}

	/**
	 * Mirror of appScheduleStop(): for each sid it selects marked, disabled jobs, clears the mark
	 * and re-enables them. tenantIdList is optional and is copied into the profile by index only
	 * when its length equals tenantSidList's. For example, sids [101, 102] with ids ["t1", "t2"]
	 * give t1 for 101 and t2 for 102. With unequal lengths, the tenant id key keeps whatever value
	 * the profile already held.
	 */
	@SuppressWarnings("unchecked")
	public Object scheduleStart(Object params) throws Exception {
		_log.debug(_CLASSTAG + " scheduleStart(List tenantList)");

		// 取tenant目前被暫停的排程
		if (params == null) {
			return DWServiceResultBuilder.build(false, messageSource.getMessage("msg011", null, null), null);
		}
		Map<String, Object> paramsMap = (Map<String, Object>) params;
		List<Object> tenantIdList = (ArrayList<Object>) paramsMap.getOrDefault("tenantIdList", null);
		List<Object> tenantSidList = (ArrayList<Object>) paramsMap.getOrDefault(_key_map_tenantSid, null);

		List<Object> result = new ArrayList<Object>();
		Map<String, Object> profile = DWServiceContext.getContext().getProfile();
		List<String> scheduleIdList = new ArrayList<String>();
		List<Map<String, Object>> dbResult = new ArrayList<Map<String, Object>>();
		String logStr = _CLASSTAG + "[scheduleStart] tenantsid=%d ";

		for (int i = 0; i < tenantSidList.size(); i++) {
			Object tenantSidObject = tenantSidList.get(i);
			Map<String, Object> resultDetail = new HashMap<String, Object>();
			Long tenantSid = ((Number) tenantSidObject).longValue();
			_log.debug(String.format(logStr + " --> processing...", tenantSid));
			profile.put(_key_IAM_TenantSid, tenantSid);
			if (tenantIdList != null && tenantIdList.size() == tenantSidList.size()) {
				profile.put(DWTenantUtils.getIamTenantIdKey(), tenantIdList.get(i));
			}
			DWServiceContext.getContext().setProfile(profile);

			// Must run before the update, because the update clears is_off_by_schedule and these
			// rows would then no longer match.
			dbResult = this.dao.select(_SQL_schedule_select_of_disabled); // 找出暫停後要重START 的
			int count = dbResult.size();
			Object success;
			if (count > 0) {
				scheduleIdList = getScheduleList(dbResult);
				// The mark is cleared first, and then DWScheduleContext sets the collected ids
				// back to "Y".
				this.dao.update(_SQL_enable_schedule);
				success = scheduleContext.setScheduleStatus("Y", scheduleIdList);
				_log.debug(String.format(logStr + " --> started", tenantSid));
			} else {
				success = true;
				_log.debug(String.format(logStr + " --> no schedule", tenantSid));
			}

			resultDetail.put(_key_map_tenantSid, tenantSid);
			resultDetail.put("ScheduleStartStatus", success);
			resultDetail.put("scheduleCount", count);
			result.add(resultDetail);
		}
		return result;
	}

	/**
	 * 包裝成List<ScheduleID字串>
	 */
	private List<String> getScheduleList(List<Map<String, Object>> dataList) {
		// Keeps row order and removes no duplicates. A row without schedule_id adds null to the
		// list.
		List<String> scheduleIdList = new ArrayList<String>();
		String scheduleId = "";

		for (Map<String, Object> dataRow : dataList) {
			scheduleId = (String) dataRow.get("schedule_id");
			scheduleIdList.add(scheduleId);
		}

		return scheduleIdList;
	}

	/**
	 * @param appId 未使用
	 * @see com.drarenor.dwapi.dwsys.service.ITenantScheduleBatchService#getTenantApplication(java.lang.String,
	 *      java.lang.String)
	 */
	public HttpResponseModel getTenantApplication(String appId, String token) throws Exception {
		// Calls IAM's user tenant-application list with the given token, or with none when it is
		// blank. The raw response is returned, and getSourceAppList() checks the status.
		ServiceModel serviceModel = new ServiceModel();
		serviceModel.setInvokeURL(_IAM_PATH_TENANT_AP);
		serviceModel.setParams(new HashMap<String, String>());
		serviceModel.setRequestMethod(DWRequestMethod.GET);
		if (StringUtils.isNotBlank(token)) {
			serviceModel.setToken(token);
		}

		HttpResponseModel iamResponse = (HttpResponseModel) IAMService.invoke(serviceModel);
		return iamResponse;
	}
}
