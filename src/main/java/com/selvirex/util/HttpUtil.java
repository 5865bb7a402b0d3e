/*
 * Sends GET requests against a server base address from the config table, adds the stored user
 * token to the parameters and returns the response stream. getStringData reads that stream as
 * UTF-8 and getMapData parses the text with Jackson into a Map, so callers pick the layer they
 * need. The parameter map works both ways: a "header" entry supplies request headers instead of
 * query parameters, and after the stream opens "contentLength" is written back for the caller. A
 * failed status or stream open gives null, "" or null from the three layers.
 */
package com.selvirex.util;

import android.content.Context;
import android.util.Log;

import com.fasterxml.jackson.databind.ObjectMapper;
import org.apache.commons.lang3.StringUtils;
import com.selvirex.database.dao.ConfigDao;
import com.selvirex.database.dao.UserDao;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;

public class HttpUtil {

	private static final String TAG = "HttpUtil";

	/**
	 * 以GET方式获取输入流
	 * 
	 * @return
	 */
	public static InputStream getHttpInputStream(Context context, String strurl, Map<String, Object> params) throws Exception {
		InputStream is = null;
		// With no network, returns null without connecting.
		if (!PhoneUtil.isNetworkAvailable(context)) {
			showNetworkError(context, 0);
		} else {

			// Without a config row baseurl stays null, so makeUrl accepts only absolute URLs and
			// throws for relative ones.
			Map<String, Object> cfg = getSysConfig(context);
			String baseurl = null;
			if (cfg != null) {
				// 基地址
				baseurl = cfg.get("server").toString();
				UserDao userDao = new UserDao(context);
				Map<String, Object> user = userDao.findOne();
				if (user != null) {
					if (!user.get("token").equals("")) {
						if (params != null) {
							// Writes into the caller's own map, so the token is still there after
							// the call.
							params.put("token", user.get("token"));
						}
					}
				}
			}
			strurl = makeUrl(baseurl, strurl, params);
			URL url = new URL(strurl);
			HttpURLConnection urlConn = (HttpURLConnection) url.openConnection();
			// HTTPS connections get a fresh TLS socket factory; plain HTTP skips this.
			if (urlConn instanceof HttpsURLConnection) {
				// 如果是https请求，设置SSL属性
				setHttpsProperty(context, urlConn);
			}

			urlConn.setRequestMethod("GET");
			urlConn.setDoInput(true);
			urlConn.setRequestProperty("Accept-Charset", "UTF-8");
			urlConn.setRequestProperty("User-Agent", "app_android");
			// 设置其他属性，比如range
			if (params != null && params.containsKey("header")) {
				// Entries become request headers, such as the Range header from DownloadService;
				// makeStringParams skips this key so it never enters the query.
				Map<String, String> header = (Map<String, String>) params.get("header");
				for (String key : header.keySet()) {
					urlConn.setRequestProperty(key, header.get(key));
				}
			}
			urlConn.setUseCaches(false);
			urlConn.setConnectTimeout(5 * 1000);
			urlConn.setReadTimeout(5 * 1000);
			// If getResponseCode throws, 999 stays, which is at least 400, so the method returns
			// null.
			int responsecode = 999;
			try {
				responsecode = urlConn.getResponseCode();
			} catch (Exception ex) {
				Log.e(TAG, "网络超时", ex);
				// 服务器没响应
				showNetworkError(context, 1);
			}
			// Any 4xx or 5xx status returns null, while a 206 partial reply to a Range request
			// passes.
			if (responsecode >= 400) {
				// 请求失败,异常退出
				return null;
			}
			try {
				is = urlConn.getInputStream();
				// 应答的长度，供调用者使用（如下载时的文件大小）
				if (params != null) {
					// getContentLengthLong gives -1 when the server sends no length.
					params.put("contentLength", urlConn.getContentLengthLong());
				}
			} catch (Exception ex) {
				Log.e(TAG, "网络超时", ex);
				// 服务器没响应
				showNetworkError(context, 1);
			}
		}
		return is;
	}

	/**
	 * Https自定义属性
	 * 
	 * @param context
	 * @param urlConn
	 */
	private static void setHttpsProperty(Context context,
			URLConnection urlConn) {
		try {
			// 使用系统默认的证书校验
			SSLContext sslContext = SSLContext.getInstance("TLS");
			// Null key managers, trust managers and random source select the platform defaults.
			sslContext.init(null, null, null);
			((HttpsURLConnection) urlConn).setSSLSocketFactory(sslContext.getSocketFactory());
		} catch (NoSuchAlgorithmException e) {
			e.printStackTrace();
		} catch (KeyManagementException e) {
			e.printStackTrace();
		}
	}

	/**
	 * 网络请求失败
	 * 
	 * @param context
	 *            上下文
	 * @param nType
	 *            0：未连接 1：超时
	 */
	private static void showNetworkError(Context context, int nType) {

	}

	/**
	 * 获取json数据
	 * 
	 * @param url
	 * @return
	 */
	public static String getStringData(Context context, String url, Map<String, Object> params)throws Exception {
		InputStream is = getHttpInputStream(context, url, params);
		if (is != null) {
			String result = null;
			try {
				result = HttpUtil.readUTF8Stream(is);
				Log.d(TAG, "request path is --->:" + url);
				if (params != null) {
					// The copy means removing the token affects only the log line, not the
					// caller's map.
					Map<String, Object> logParams = new HashMap<String, Object>(params);
					// 不在日志中输出token
					logParams.remove("token");
					Log.d(TAG, "request params is --->:" + logParams);
				}
				Log.d(TAG, "request result is --->:" + result);
				is.close();
				return result;
			} catch (Exception e) {
				Log.e(TAG, "网络超时", e);
				// 服务器没响应
				showNetworkError(context, 1);
			}
		}
		// Returned when there is no stream or reading fails; getMapData treats it as no data.
		return "";
	}

	/**
	 * map数据
	 * 
	 * @param strurl
	 * @param params
	 * @return
	 */
	public static Map<String, Object> getMapData(Context context, String strurl, Map<String, Object> params) throws Exception {
		Map<String, Object> result = null;
		String strjson = getStringData(context, strurl, params);
		// Jackson turns a JSON object into a Map, and nested objects arrive as Maps too, such as
		// "book" in DownloadService.
		if (StringUtils.isNoneBlank(strjson)) {
			ObjectMapper objectMapper = new ObjectMapper();
			result = objectMapper.readValue(strjson, Map.class);
		}
		return result;
	}

	/**
	 * 参数
	 * 
	 * @param params
	 * @param encode 值是否逐个编码（整串另行编码时不编码）
	 * @return
	 */
	private static String makeStringParams(Map<String, Object> params, boolean encode) throws Exception {
		List<String> paramsStr = new ArrayList<String>();
		Iterator<String> iterator = params.keySet().iterator();
		String key = "";
		while (iterator.hasNext()) {
			key = iterator.next();
			// Skips "header" regardless of case, because it carries request headers.
			if (!key.equalsIgnoreCase("header")) {
				// With encode true, {id="4 2"} gives "id=4+2"; the key order follows the map's
				// iteration order.
				paramsStr.add(key + "=" + (encode ? URLEncoder.encode(String.valueOf(params.get(key)), "UTF-8") : params.get(key)));
			}
		}
		return StringUtils.join(paramsStr, "&");
	}

	/**
	 * 生成URL
	 * 
	 * @param strbaseurl
	 * @param strsuburl
	 * @param params
	 * @return
	 * @throws Exception 
	 */
	private static String makeUrl(String strbaseurl, String strsuburl,Map<String, Object> params) throws Exception {
		String url = null;
		// An absolute URL gets all parameters joined unencoded and then encoded as one "info"
		// value, e.g. {id=5} gives "?info=id%3D5".
		if (strsuburl.startsWith("http://") || strsuburl.startsWith("https://")) {
			url = strsuburl;
			if (params != null && params.size() > 0) {
				String paramsStr = URLEncoder.encode(makeStringParams(params, false),"UTF-8");
				url = url + "?info=" + paramsStr;
			}
		} else {
			if(StringUtils.isNotBlank(strbaseurl) && StringUtils.isNotBlank(strsuburl)){
				if(!strbaseurl.startsWith("http://") && !strbaseurl.startsWith("https://")){
					strbaseurl = "http://" + strbaseurl;
				}
				if(!strbaseurl.endsWith("/")){
					strbaseurl += "/";
				}
				if(strsuburl.startsWith("/")){
					strsuburl = strsuburl.substring(1);
				}
				url = strbaseurl + strsuburl;
				if (params != null && params.size() > 0) {
					String paramsStr = null;
					// Paths starting with "login" drop the token, which also removes it from the
					// caller's map; both branches encode the same way.
					if(strsuburl.startsWith("login")){
						if(params.containsKey("token")){
							params.remove("token");
						}
						paramsStr = makeStringParams(params, true);
					}else {
						paramsStr = makeStringParams(params, true);
					}
					url = url + "?" + paramsStr;
				}
			} else {
				// Reached when the base address is blank, e.g. with no config row, or the sub path
				// is blank.
				throw new Exception("parameter error");
			}
		}
		return url;
	}

	/**
	 * 获取系统配置
	 * 
	 * @return
	 */
	private static Map<String, Object> getSysConfig(Context context) {
		ConfigDao configdao = new ConfigDao(context);
		Map<String, Object> configmap = configdao.findOne();
		return configmap;
	}

	/**
	 * 获取数据库基地址
	 * 
	 * @param context
	 * @return
	 */
	public static String getBaseUrl(Context context) {
		String strbaseurl = null;
		Map<String, Object> configmap = getSysConfig(context);
		if (configmap != null) {
			strbaseurl = configmap.get("server").toString();
			if (StringUtils.isNoneBlank(strbaseurl)) {
				if (!strbaseurl.startsWith("http://") && !strbaseurl.startsWith("https://")) {
					strbaseurl = "http://" + strbaseurl;
				}
				if (strbaseurl.endsWith("/")) {
					strbaseurl = strbaseurl.substring(0, strbaseurl.length() - 1);
				}
			}
		}
		return strbaseurl;
	}

	/**
	 * 解析输入流
	 * 
	 * @param is
	 * @return
	 */
	public static String readStream(InputStream is, String charset) throws Exception {
		// Buffers the whole body in memory and decodes it once at the end, so multi-byte
		// characters split across 1 KB reads still decode correctly. The finally block closes the
		// stream even when reading fails.
		ByteArrayOutputStream bos = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		int len = 0;
		try {
			while ((len = is.read(buf)) != -1) {
				bos.write(buf, 0, len);
			}
		} finally {
			is.close();
		}
		byte[] data = bos.toByteArray();
		return new String(data, charset);
	}

	/**
	 * 解析输入流
	 * 
	 * @param is
	 * @return
	 */
	public static String readUTF8Stream(InputStream is) throws Exception {
		return readStream(is, "UTF-8");
	}
}
