/*
 * Posts form parameters to a URL and parses the JSON reply into AdvertisementInfo. run() sends the
 * map as UTF-8 form fields with a 15-second connect timeout and reads the whole body. It decodes
 * the body as UTF-8, parses it with Gson and reports the outcome to the listener on the same
 * thread that ran it. The caller's operateType is returned unchanged with every callback, so one
 * listener can tell requests apart.
 */
package com.obnolio.xiaoxuntong.bj.ad;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.CoreConnectionPNames;

public class GetAdvertisementRunnable implements Runnable {

	/**
	 * With success the listener gets the parsed info, which may still be null; with the exception
	 * code it always gets null.
	 */
	public static final int RESPONSE_CODE_SUCCESS = 1;
	public static final int RESPONSE_CODE_EXCEPITON = 0;

	private HttpPostCallbackListener mListener;
	private String mUrl = null;
	private TreeMap<String, String> mParamsMap = null;
	private int mOperateType;

	public interface HttpPostCallbackListener {
		public void httpCallback(int responseCode, int operateType, AdvertisementInfo adv);
	}

	public GetAdvertisementRunnable(String url, TreeMap<String, String> paramsMap, int operateType,
			HttpPostCallbackListener listener) {
		mUrl = url;
		mParamsMap = paramsMap;
		mOperateType = operateType;
		mListener = listener;
	}

	@Override
	public void run() {
		HttpPost httpPost = new HttpPost(mUrl);
		List<BasicNameValuePair> params = new ArrayList<BasicNameValuePair>();
		if (mParamsMap != null) {
			Set<String> keys = mParamsMap.keySet();
			// TreeMap iterates in key order, so fields go out sorted: {"b":"2","a":"1"} is posted
			// as a=1&b=2.
			for (String key : keys) {
				params.add(new BasicNameValuePair(key, mParamsMap.get(key)));
			}
		}
		try {
			// A null or empty map leaves the POST with no body at all.
			if (params.size() > 0) {
				httpPost.setEntity(new UrlEncodedFormEntity(params, "UTF-8"));
			}

			HttpClient httpClient = new DefaultHttpClient();
			// 15000 ms applies to opening the connection.
			httpClient.getParams().setParameter(CoreConnectionPNames.CONNECTION_TIMEOUT, 15000);
			HttpResponse httpResponse = httpClient.execute(httpPost);

			// For any status other than 200 no callback is made, so the listener hears nothing for
			// that request.
			if (httpResponse.getStatusLine().getStatusCode() == HttpURLConnection.HTTP_OK) {
				// 读取返回数据， 并将其转成字符串格式（json格式）
				InputStream is = httpResponse.getEntity().getContent();
				ByteArrayOutputStream baos = new ByteArrayOutputStream();
				byte[] buffer = new byte[1024];
				int length = 0;
				// Copies the body in 1024-byte chunks until read returns -1 at end of stream.
				while ((length = is.read(buffer)) != -1) {
					baos.write(buffer, 0, length);
				}
				String json = new String(baos.toByteArray(), "utf-8");
				
				AppLogger.i("dcc", "json=" + json);
				
				Gson gson = new Gson();
				// Gson returns null for an empty body, which is then passed to the listener with
				// the success code.
				AdvertisementInfo adv = gson.fromJson(json, new TypeToken<AdvertisementInfo>(){}.getType());
				
				if(adv!=null){
					AppLogger.i("dcc", "info.imageUrl=" + adv.imageUrl);
				}else{
					AppLogger.i("dcc", "json parse error.");
				}
				
				if (baos != null) {
					baos.close();
				}
				if (is != null) {
					is.close();
				}
	
				// 回调返回结果
				if (mListener != null) {
					mListener.httpCallback(RESPONSE_CODE_SUCCESS, mOperateType, adv);
				}
			}
		} catch (ClientProtocolException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.httpCallback(RESPONSE_CODE_EXCEPITON, mOperateType, null);
			}
		} catch (IOException e) {
			e.printStackTrace();
			if (mListener != null) {
				mListener.httpCallback(RESPONSE_CODE_EXCEPITON, mOperateType, null);
			}
		} catch(Exception e){
			e.printStackTrace();
			if (mListener != null) {
				mListener.httpCallback(RESPONSE_CODE_EXCEPITON, mOperateType, null);
			}
		}
	}
}
