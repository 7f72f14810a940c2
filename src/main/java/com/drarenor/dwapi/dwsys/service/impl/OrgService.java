/*
 * Fetches organizations from an IAM service and returns them as a tree. getOrg calls the org
 * endpoint. getOrgData turns each JSON entry into an Organization, and with full data it loads
 * that organization's users through getUserInOrg, one extra IAM call per organization.
 * processParentMap groups the organizations by parentSid, then resortParentMap and findChild fold
 * each group into the children list of its parent organization. The group maps and Organization
 * objects are mutated in place, so the whole tree is built before getOrg reads the group stored
 * under parent key 0.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.container.exceptions.DWBusinessException;
import com.drarenor.dwapi.dwsys.model.Organization;
import com.drarenor.dwapi.dwsys.model.User;
import com.drarenor.dwapi.dwsys.service.IOrgService;
import com.drarenor.dwapi.dwsys.util.IAMInvokeService;
import com.drarenor.iam.HttpResponseModel;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;
import java.util.Set;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;
import org.json.JSONArray;
import org.json.JSONObject;

public class OrgService implements IOrgService {

	Log log = LogFactory.getLog(OrgService.class);

	// iam parameters
    static String iamOrgAspectPath = DWApplicationConfigUtils.getProperty("iamUrlOrgAspect");
    /**
     * Both endpoint paths are read from application config once, when the class loads.
     */
    static String iamOrgUserinorgPath = DWApplicationConfigUtils.getProperty("iamUrlOrgUserinorg");

    /**
     * Only the exact, case-sensitive dataType "full" adds users as children; any other value
     * yields organizations only.
     */
    static String fullDataType = "full";



	/**
	 * Exceptions never escape: any failure, including the 400 thrown below, becomes success false
	 * with a description, and datas stays null. A status other than 200 or 400 leaves success and
	 * description unset and datas null.
	 */
	@Override
	public Object getOrg(Map<String, Object> params) throws Exception {

		Map<String, Object> response = new HashMap<String, Object>();
		Object dataList = null;

		try {
			Map<String, Object> iamParam = (Map<String, Object>) params.get("param");

			Map<String, Object> conditionMap = (Map<String, Object>) params.get("condition");
			// A missing condition map fails here and is reported through the catch block; dataType
			// itself is only dereferenced when IAM returns at least one organization.
			String dataType = (String) conditionMap.get("dataType");


			// invoke IAM to get all organization data
			HttpResponseModel iamResponse = IAMInvokeService.invokeIAM(iamOrgAspectPath, iamParam);

			int httpStatusCode = iamResponse.getHttpStatusCode();
			if (httpStatusCode == 400) {
				throw new DWBusinessException(iamResponse.getResponseBody());
			}
			if (httpStatusCode == 200) {
				Map<Long, Object> resultRoot = new HashMap<Long, Object>();
				String responseBody = iamResponse.getResponseBody();
				JSONArray orgArray = new JSONArray(responseBody);
				// Top-level organizations are those whose parentSid is 0, and only their group is
				// returned after nesting. An empty array leaves resultRoot empty, so datas is an
				// empty collection with success true.
				if (orgArray.length() > 0) {
					Object userInOrgMap = getOrgData(orgArray, dataType);
					resultRoot = (Map<Long, Object>) ((Map<Long,Object>)userInOrgMap).get(0L);
				}

				dataList = resultRoot.values();

				response.put("success", true);
				response.put("description", "取得組織資訊");
			}
		} catch (Exception e) {
			response.put("success", false);
			String message = e.getMessage();
			// Known IAM error bodies, matched by their JSON prefix, are replaced with fixed
			// descriptions; any other message passes through unchanged.
			if (message != null && message.startsWith("{\"message\":\"無法找到 ")) {
				message = "找不到使用者資訊";
			} else if (message != null && message.startsWith("{\"message\":\"無法取得權限資料")) {
				message = "找不到組織路徑資訊";
			}

			response.put("description", message);

		}

		response.put("datas", dataList);
		return response;
	}


	/**
	 * Each entry must carry sid, parentSid, label and name, otherwise JSONObject throws. With full
	 * data, a 400 from any single user lookup aborts the whole call.
	 */
	private Object getOrgData(JSONArray orgArray, String dataType) throws Exception {

		Map<Long, Map<Long, Object>> parentMap = new HashMap<Long, Map<Long, Object>>();
		List<Object> children = null;
		for (int i=0; i < orgArray.length(); i++) {
			JSONObject orgSidObj = orgArray.getJSONObject(i);

			// set sid
			Long orgSid = orgSidObj.getLong("sid");
			log.debug("=====  Node: "+orgSid+" =============");

			Long orgParentSid = orgSidObj.getLong("parentSid");
			Organization iamOrg = new Organization();


			// process fullDataType
			children = new ArrayList<Object>();
			if ( dataType.equals(fullDataType) ){

				// handle user in org sid
				Map<Long, Object> usersInOrg = (Map<Long, Object>) getUserInOrg(orgSid);
				// Users come from a HashMap, so their order in children is unspecified.
				if (usersInOrg.size() > 0) {
					Iterator<Long> it = usersInOrg.keySet().iterator();
					while (it.hasNext()) {
						Long sid = it.next();
						User user = (User) usersInOrg.get(sid);
						children.add(user);
					}
					iamOrg.setChildren(children);
				}

			}
			// Set even when empty, because findChild appends sub-organizations to this list. A
			// fresh list per organization keeps siblings from sharing children.
			iamOrg.setChildren(children);
			iamOrg.setSid(orgSid);
			iamOrg.setId(orgSidObj.getString("label"));
			iamOrg.setTitle(orgSidObj.getString("name"));

			processParentMap(parentMap, orgParentSid, orgSid, iamOrg);

		}
		return resortParentMap(parentMap);
	}

	/**
	 * Users are keyed by userSid, so a repeated userSid keeps only the last entry. Status 400
	 * throws; any status other than 200 returns an empty map.
	 */
	public Object getUserInOrg(Long orgSid) throws Exception {

		Map<Long, Object> result = new HashMap<Long, Object>();
		// parameter
		Map<String, Object> iamParam = new HashMap<String, Object>();
		iamParam.put("orgSid", orgSid);

		log.debug("find org("+orgSid+") users...");
		HttpResponseModel iamResponse = IAMInvokeService.invokeIAM(iamOrgUserinorgPath, iamParam);
		int httpStatusCode = iamResponse.getHttpStatusCode();
		if (httpStatusCode == 400) {
			throw new DWBusinessException(iamResponse.getResponseBody());
		}
		if (httpStatusCode == 200) {
			String responseBody = iamResponse.getResponseBody();
			JSONArray usersArray = new JSONArray(responseBody);

			for (int i=0; i < usersArray.length(); i++) {
				JSONObject userSidObj = usersArray.getJSONObject(i);
				// set sid
				Long sid = userSidObj.getLong("userSid");
				User iamUser = new User();
				iamUser.setSid(sid);
				iamUser.setId(userSidObj.getString("userId"));
				iamUser.setTitle(userSidObj.getString("userName"));
				log.debug("org("+orgSid+")"+"has user:"+userSidObj.getString("userId"));
				result.put(sid, iamUser);
			}

		}

		return result;

	}

	/**
	 * Groups organizations by parent, e.g. orgs 1 (parent 0), 2 (parent 0) and 3 (parent 1) give
	 * {0:{1,2}, 1:{3}}.
	 */
	private void processParentMap(Map<Long, Map<Long, Object>> parentMap, Long orgParentSid, Long orgSid, Organization iamOrg) {
		Map<Long, Object> mapTemp;
		if (parentMap.containsKey(orgParentSid)) {
			mapTemp = parentMap.get(orgParentSid);
		} else {
			mapTemp = new HashMap<Long, Object>();
		}
		mapTemp.put(orgSid, iamOrg);
		parentMap.put(orgParentSid, mapTemp);
	}

	/**
	 * Returns the same map it was given, trimmed to the groups whose parent sid is not itself an
	 * organization. For {0:{1}, 1:{2}, 2:{3}}, visiting 0 nests 3 under 2 and 2 under 1, then
	 * removes keys 2 and 1, leaving {0:{1}}. Visiting 2 first only delays those removals, so the
	 * result does not depend on key order.
	 */
	private Object resortParentMap(Map<Long, Map<Long, Object>> source) {

		Map<Long, Object> output = new HashMap<Long, Object>();
		// The copy is shallow: the group maps are shared, so changes made through findChild show
		// up in source.
		Map<Long, Map<Long, Object>>sourceTemp = new HashMap<Long, Map<Long, Object>>();
		sourceTemp.putAll(source);

		// Loops over a copy of the keys because findChild removes entries from source during the
		// loop. Iterating source directly would throw ConcurrentModificationException.
		Set<Long> childKeys = sourceTemp.keySet();
		if (childKeys.size() > 0) {

			for (Long orgSid : childKeys) {

				log.debug("[resortParentMap] process orgSid:"+orgSid);

				if (source.containsKey(orgSid)) {

					Map<Long, Object> orgValue = source.get(orgSid);

					log.debug("[resortParentMap]   +:"+orgSid+",value:"+orgValue);

					findChild(source, orgValue);

				} else {
					log.debug("[resortParentMap]   +:"+orgSid+" not found, maybe processed");
				}

			}
		}

		return source;
	}

	/**
	 * Recurses depth-first. A child whose sid is also a parent key has its own group processed
	 * first; that group's organizations are then appended to the child's children list and the
	 * group is dropped from source, so it is attached only once. Parent links must form a tree; a
	 * cycle such as 1→2→1 recurses until the stack overflows.
	 */
	private Object findChild(Map<Long, Map<Long, Object>> source, Object child) {

		Map<Long, Object> childValue = (Map<Long, Object>)child;
		Set<Long> childKeys = childValue.keySet();
		if (childKeys.size() > 0) {
			log.debug("[processChild] child:"+childValue);
			for (Entry<Long, Object> orgEntry : childValue.entrySet()) {
				Long innerOrgSid= orgEntry.getKey();
				Organization orgValue = (Organization) orgEntry.getValue();
				log.debug("       + child inner:"+innerOrgSid+",original orgValue:"+orgValue);
				// if the children exist and it's from outer parentMap
				if (orgValue != null && source.containsKey(innerOrgSid)) {
					// go to deep to find more children
					Object innerOrgValue = findChild(source, source.get(innerOrgSid));
					// findChild returns the map it was passed, so this holds whenever source held
					// that key.
					if (innerOrgValue instanceof Map<?,?>) {
						orgValue.getChildren().addAll(((Map<Long, Object>)innerOrgValue).values());
					}

					// replace childValue
					childValue.replace(innerOrgSid, orgValue);
					log.debug("       + "+innerOrgSid+",new value:"+orgValue);
					// remove from source parent map
					source.remove(innerOrgSid);
				}

			}
		}
		return child;
	}



}
