/*
 * Fetches report (kanban) metadata from one or more remote report endpoints over HTTP and reshapes
 * it into plain maps for callers. The "frUrl" property holds a comma-separated list of base URLs,
 * and each one is joined with a suffix read once from "frUrlKanbanUrlInfo" to form the request
 * address. getListLanguage queries every endpoint and merges all entries, while get stops at the
 * first endpoint that yields a result. Both build a fresh single-connection HTTP client per
 * endpoint, parse the JSON reply with Gson into a map and read its "Kanban_Info" array; the
 * one-argument overloads take the product from the "appId" property.
 */
package com.drarenor.dwapi.dwsys.service.impl;

import com.drarenor.app.common.DWApplicationConfigUtils;
import com.drarenor.app.dao.DWServiceResultBuilder;
import com.drarenor.dwapi.dwsys.service.IReportService;
import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.InputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Map.Entry;

import org.apache.commons.io.IOUtils;
import org.apache.http.client.config.RequestConfig;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.impl.conn.PoolingHttpClientConnectionManager;

public class ReportService implements IReportService {
	/**
	 * Read once when the class loads, so later changes to the property are not seen here; every
	 * endpoint shares this same suffix.
	 */
	private static String frUrlKanbanUrlInfo;
	static {
		frUrlKanbanUrlInfo = DWApplicationConfigUtils.getProperty("frUrlKanbanUrlInfo");
	}

    /**
     * Uses the configured "appId" as the product, so the result depends on configuration as well
     * as the argument.
     */
    public Object getListLanguage(String language) throws Exception {
    	String product = DWApplicationConfigUtils.getProperty("appId");
        return getListLanguage(language, product);
    }
    
    public Object getListLanguage(String language, String product) throws Exception {
		String  reportApiUrl = DWApplicationConfigUtils.getProperty("frUrl");
		List<Object> res = new ArrayList<Object>();
		// With no endpoints configured the caller still gets a wrapped empty list, not null.
		if (reportApiUrl == null || reportApiUrl.isEmpty()) {
			return DWServiceResultBuilder.build(res);
		}
		
		// Each comma-separated entry is one endpoint, so "a,b" gives two requests in that order
		// with both replies appended to the same list. An exception from any endpoint propagates,
		// so the endpoints after it are not queried.
		String[] reportApiArray = reportApiUrl.split(",");
		for (String reportApi: reportApiArray) {
			Gson gson = new GsonBuilder().create();
			CloseableHttpClient httpClient = null;
			Map<String, Object> responseObject = null;
			
			try {
				// The pool is capped at one connection per route and one in total, because each
				// client sends a single request and is closed right after.
				PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
				connectionManager.setDefaultMaxPerRoute(1);
				connectionManager.setMaxTotal(1);
				
				// Connecting and leasing a pooled connection each time out after 100 ms and
				// reading the reply after 3000 ms, so an unreachable endpoint fails fast while a
				// slow one gets three seconds.
				RequestConfig config = RequestConfig.custom()
										.setSocketTimeout(3000)
										.setConnectTimeout(100)
										.setConnectionRequestTimeout(100)
										.build();
				
				httpClient = HttpClients.custom()
							.setDefaultRequestConfig(config)
							.setConnectionManager(connectionManager)
							.build();
		
				StringBuilder url = new StringBuilder();
				String frUrlKanbanUrl = getKanbanUrl(reportApi);
				// Each value is URL-encoded as UTF-8, so a language of "zh TW" is sent as "zh+TW".
				url.append(frUrlKanbanUrl)
					.append("?")
					.append("infoType")
					.append("=")
					.append(URLEncoder.encode("lang", "UTF-8"))
					.append("&language")
					.append("=")
					.append(URLEncoder.encode(language, "UTF-8"))
					.append("&appId")
					.append("=")
					.append(URLEncoder.encode(product, "UTF-8"));
		
				HttpGet getMethod = new HttpGet(url.toString());
				// The response and its stream are closed by try-with-resources before the client
				// itself is closed in the finally block.
				try(CloseableHttpResponse response = httpClient.execute(getMethod);
						InputStream responseStream = response.getEntity().getContent()) {
			
					if (responseStream != null) {
						String responseBody = IOUtils.toString(responseStream, "UTF-8");
						// Gson with Map.class turns JSON objects into maps, arrays into lists and
						// numbers into Double, so a numeric id of 5 comes back as 5.0.
						responseObject = gson.fromJson(responseBody, Map.class);
					}
				}
			} finally {
				if (httpClient != null) {
					httpClient.close();
				}
			}
			
			// A reply without "Kanban_Info" adds nothing; the casts require it to be an array of
			// objects and "language" to be an object keyed by language code.
			if (responseObject != null && responseObject.get("Kanban_Info") != null) {
				List<Map<String, Object>> objs = (List<Map<String, Object>>)responseObject.get("Kanban_Info");
				for (Map<String, Object> obj : objs) {
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("code", obj.get("id"));
					info.put("module", obj.get("module"));
					Map<String, Object> lang = (Map<String, Object>)obj.get("language");
					// The name is the label stored under exactly the requested language key; a
					// missing key or language map gives a null name.
					info.put("name", lang == null ? null : lang.get(language));
					res.add(info);
				}
			}
		}

		return DWServiceResultBuilder.build(res);
    }

    public Object get(String code) throws Exception {
    	String product = DWApplicationConfigUtils.getProperty("appId");
        return get(code, product);
    }
    
    public Object get(String code, String product) throws Exception {
		String  reportApiUrl = DWApplicationConfigUtils.getProperty("frUrl");
		Object res = null;
		// Here an empty configuration returns null directly, without going through the result
		// builder.
		if (reportApiUrl == null || reportApiUrl.isEmpty()) {
			return res;
		}
		
		String[] reportApiArray = reportApiUrl.split(",");
		for (String reportApi: reportApiArray) {
			// Stops at the first endpoint that produced a result; a reply with no "Kanban_Info" or
			// an empty array leaves res null, so the next endpoint is tried.
			if (res != null) {
				break;
			}
			
			Gson gson = new GsonBuilder().create();
			CloseableHttpClient httpClient = null;
			Map<String, Object> responseObject = null;
			
			try {
				PoolingHttpClientConnectionManager connectionManager = new PoolingHttpClientConnectionManager();
				connectionManager.setDefaultMaxPerRoute(1);
				connectionManager.setMaxTotal(1);
				
				RequestConfig config = RequestConfig.custom()
										.setSocketTimeout(3000)
										.setConnectTimeout(100)
										.setConnectionRequestTimeout(100)
										.build();
				
				httpClient = HttpClients.custom()
							.setDefaultRequestConfig(config)
							.setConnectionManager(connectionManager)
							.build();
				
				StringBuilder url = new StringBuilder();
				
				String frUrlKanbanUrl = getKanbanUrl(reportApi);
				// Only the report id and product are sent; no info type is added here.
				url.append(frUrlKanbanUrl)
					.append("?")
					.append("id")
					.append("=")
					.append(URLEncoder.encode(code, "UTF-8"))
					.append("&appId")
					.append("=")
					.append(URLEncoder.encode(product, "UTF-8"));
		
				HttpGet getMethod = new HttpGet(url.toString());
				try(CloseableHttpResponse response = httpClient.execute(getMethod);
						InputStream responseStream = response.getEntity().getContent()) {
			
					if (responseStream != null) {
						String responseBody = IOUtils.toString(responseStream, "UTF-8");
						responseObject = gson.fromJson(responseBody, Map.class);
					}
				}
			} finally {
				if (httpClient != null) {
					httpClient.close();
				}
			}
			
			if (responseObject != null && responseObject.get("Kanban_Info") != null) {
				List<Map<String, Object>> objs = (List<Map<String, Object>>)responseObject.get("Kanban_Info");
				// Every entry overwrites res, so when one endpoint returns several entries only
				// the last is kept.
				for (Map<String, Object> obj : objs) {
					Map<String, Object> info = new HashMap<String, Object>();
					info.put("code", obj.get("id"));
					info.put("fixparam", GetParameter(obj, "fixparam"));
					info.put("from", obj.get("from"));
					List<Object> lstLang = new ArrayList<Object>();
					// The language object becomes a list of {language, name} pairs, e.g.
					// {"en":"Sales"} gives [{language:"en", name:"Sales"}]; a missing object gives
					// an empty list.
					Map<String, Object> lang = (Map<String, Object>)obj.get("language");
					if (lang != null) {
						Iterator<Entry<String, Object>> iterator = lang.entrySet().iterator();
						while (iterator.hasNext()) {
							Entry<String, Object> entry = iterator.next();
							Map<String, Object> language = new HashMap<String, Object>();
							language.put("language", entry.getKey());
							language.put("name", entry.getValue());
							lstLang.add(language);
						}
					}
					info.put("languages", lstLang);
					info.put("module", obj.get("module"));
					info.put("name", obj.get("name"));
					info.put("parameter", GetParameter(obj, "parameter"));
					info.put("type", obj.get("type"));
					res = info;
				}
			}
		}

		return DWServiceResultBuilder.build(res);
    }
    
    // Flattens a list of name/value maps into a list of {name, value} entries
    private Object GetParameter(Map<String, Object> obj, String name) {
    	// Example: [{"a":1,"b":2},{"c":3}] gives three entries a/1, b/2 and c/3, each map's
    	// entries added in its own iteration order; a missing key yields an empty list, not null.
    	List<Object> lstP = new ArrayList<Object>();
    	List<Map<String, Object>> lstPara = (List<Map<String, Object>>)obj.get(name);
		if (lstPara != null) {
			for (Map<String, Object> p : lstPara) {
				Iterator<Entry<String, Object>> iterator = p.entrySet().iterator();
				while (iterator.hasNext()) {
					Entry<String, Object> entry = iterator.next();
					Map<String, Object> para = new HashMap<String, Object>();
					para.put("name", entry.getKey());
					para.put("value", entry.getValue());
					lstP.add(para);
				}
			}
		}		
		return lstP;
    }
    
    /**
     * Plain concatenation with no separator, so any slash between base URL and suffix must come
     * from the configured values.
     */
    private String getKanbanUrl(String reportApi) {
		return reportApi + frUrlKanbanUrlInfo;
	}
}
