/*
 * Lists apps fetched as JSON over HTTP. onCreateView starts a background thread that downloads and
 * parses the list into listInfo, sorts it by appPin, then posts a message to operateHandler, which
 * builds the adapter on the handler's thread. Each row shows a name, a description and an icon
 * loaded through ImageFetcher2. Tapping a row opens its download URL with an ACTION_VIEW intent
 * when one is present. listInfo is the state shared by the download thread, the handler and the
 * click listener.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.AppDetailInfo;
import com.obnolio.xiaoxuntong.bj.setting.AppListInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcher2;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.lang.reflect.Type;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.HttpStatus;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class SettingAppScreen extends ScreenBase {

	private String uri;
	private Context context;
	private ListView setting_apps_list;
	/**
	 * This default in pixels is replaced in onCreateView by the forum_avatar_thumb_dimen dimension
	 * before any row is drawn.
	 */
	private int iconSize = 40;
	private SettingAppsAdapter adapter;

	// 获取App列表的信息，用以交互
	public final int MESSAGE_FINISH_GET_APP_INFO = 1;
	/**
	 * Written on the download thread and used on the handler's side only after
	 * MESSAGE_FINISH_GET_APP_INFO is posted. Its data list is sorted in place before that message
	 * is sent.
	 */
	private AppListInfo listInfo;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View v = inflater.inflate(R.layout.setting_apps_list, container, false);
		// The view's context is kept for the adapter's inflater and for ImageFetcher2.
		context = v.getContext();

		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		TextView tv = topbar.getRightBtn();
		tv.setVisibility(View.GONE);

		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				engine.backToLastState();
			}
		});

		setting_apps_list = (ListView) v.findViewById(R.id.setting_apps_list);

		iconSize = getResources().getDimensionPixelSize(
				R.dimen.forum_avatar_thumb_dimen);

		uri = "http://app-list.example/platform/rapp.json";
		// The download runs on its own thread because Android does not allow network access on the
		// main thread. The result comes back through operateHandler.
		Thread t = new Thread(getAppInfoRunnable);
		t.start();

		setting_apps_list.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// The position indexes listInfo.data directly, which is the same sorted list the
				// adapter shows, so the tapped row and the entry match.
				AppDetailInfo appInfo = listInfo.data.get(position);

				// Rows with a null or empty appDownloadUrl ignore the tap.
				if (appInfo.appDownloadUrl == null
						|| "".equals(appInfo.appDownloadUrl)) {

				} else {
					Intent intent = new Intent("android.intent.action.VIEW", Uri.parse(appInfo.appDownloadUrl));
					startActivity(intent);
				}
			}
		});

		return v;
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}
	
	/**
	 * Orders apps by appPin, largest first; e.g. pins 1, 3, 2 sort to 3, 2, 1. A null element
	 * compares equal to anything.
	 */
	private Comparator<AppDetailInfo> pinComparetor = new Comparator<AppDetailInfo>() {

		@Override
		public int compare(AppDetailInfo lhs, AppDetailInfo rhs) {
			int result = 0;
			
			if (lhs == null || rhs == null)
				return result;
			
			if (lhs.appPin.compareTo(rhs.appPin) > 0) {
				result = -1;
			} else if (lhs.appPin.compareTo(rhs.appPin) < 0) {
			    result = 1;
			}
			
			return result;
		}
		
	};
	
	/**
	 * Created as a field, so it is bound to the Looper of the thread that builds this screen.
	 * Setting the adapter here keeps view changes off the download thread.
	 */
	private Handler operateHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			if (msg.what == MESSAGE_FINISH_GET_APP_INFO) {
				adapter = new SettingAppsAdapter(listInfo.data);
				setting_apps_list.setAdapter(adapter);
			}
		}
	};

	private Runnable getAppInfoRunnable = new Runnable() {

		@Override
		public void run() {
			try {
				// 获取HttpGet连接对象
				HttpGet httpRequest = new HttpGet(uri);
				// 获取HttpClient对象
				HttpClient httpclient = new DefaultHttpClient();
				// 获取HttpResponse
				HttpResponse httpResponse = httpclient.execute(httpRequest);
				// 判断是否请求成功
				if (httpResponse.getStatusLine().getStatusCode() == HttpStatus.SC_OK) {
					// 获取返回的数据
					HttpEntity entity = httpResponse.getEntity();
					InputStream ins = entity.getContent();
					// The body is collected in 1024-byte chunks and decoded as UTF-8 only once it
					// is complete, so a multi-byte character split across two chunks is not
					// broken.
					byte[] buffer = new byte[1024];
					int len = 0;

					ByteArrayOutputStream baos = new ByteArrayOutputStream();

					while ((len = ins.read(buffer)) != -1) {
						baos.write(buffer, 0, len);
					}
					String json = new String(baos.toByteArray(), "UTF-8");
					// The anonymous TypeToken subclass gives Gson the AppListInfo type to build
					// from the JSON.
					Type type = new TypeToken<AppListInfo>() {
					}.getType();

					Gson gson = new Gson();
					listInfo = gson.fromJson(json, type);

					AppLogger.i("dcc", "listInfo=" + listInfo.data.size());
					Collections.sort(listInfo.data, pinComparetor);
					baos.close();
					ins.close();
					
					// Only a 200 response that parsed and sorted without an exception reaches this
					// line. Any other status, or any exception, leaves the list unset on screen
					// and posts nothing.
					operateHandler.sendEmptyMessage(MESSAGE_FINISH_GET_APP_INFO);
				}
			} catch (Exception e) {
				e.printStackTrace();
			}
		}

	};

	public class SettingAppsAdapter extends BaseAdapter {
		private List<AppDetailInfo> appList;

		private LayoutInflater inflater;

		public SettingAppsAdapter(List<AppDetailInfo> data) {
			appList = data;

			// The inflater comes from the context saved in onCreateView.
			inflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return appList.size();

		}

		@Override
		public Object getItem(int position) {
			// Items are never looked up through the adapter; the click listener reads
			// listInfo.data itself.
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingAppListHolder holder;
			// Recycled rows reuse the holder stored in their tag, so findViewById runs only when a
			// row is first inflated.
			if (convertView == null) {
				holder = new SettingAppListHolder();
				
				convertView = inflater.inflate(R.layout.setting_apps_list_item, null);
				holder.appIcon = (ImageView) convertView.findViewById(R.id.app_icon);
				holder.appName = (TextView) convertView.findViewById(R.id.app_name);
				holder.description = (TextView) convertView.findViewById(R.id.app_desc);
				convertView.setTag(holder);
				
			} else {
				holder = (SettingAppListHolder) convertView.getTag();
			}
			
			holder.appName.setText(appList.get(position).appDisplayName);
			holder.description.setText(appList.get(position).appDescription);

			// The icon is requested at iconSize by iconSize pixels, with avatar_default_mid passed
			// as the default drawable.
			ImageFetcher2.getInstance(context).loadImage(
					appList.get(position).appIconUrl,
					holder.appIcon, iconSize, iconSize, R.drawable.avatar_default_mid);
			
			return convertView;
		}

	}


}
