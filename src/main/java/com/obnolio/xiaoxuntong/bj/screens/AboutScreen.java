/*
 * Builds the About screen: a top bar whose left button returns to the previous engine state, a
 * label naming the teacher or parent edition, a legal-terms link and a three-row list. The list
 * rows come from the string resource ids in aboutListItem, and taps on the third row or on the
 * legal link move the engine to another screen state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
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
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class AboutScreen extends ScreenBase implements
		android.view.View.OnClickListener {
	public static final String TAG = AboutScreen.class.getCanonicalName();
	private TextView aboutVerison;
	private TextView aboutLaw;
	private ListView aboutList;
	ImageView img;
	/**
	 * The order here fixes the row positions that the item click handler below depends on.
	 */
	private int aboutListItem[] = { R.string.version,
			R.string.check_new_version, R.string.welcome_screen };

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.about, container, false);
		TopBar topbar = ((TopBar) v.findViewById(R.id.top_bar));

		topbar.setMode(1);
		topbar.getTilte().setText(R.string.about);

		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}
		});

		aboutVerison = ((TextView) v.findViewById(R.id.about_version));
		aboutVerison
				.setText(engine.isTeacherVersion() ? R.string.teachers_version
						: R.string.parents_version);

		aboutLaw = ((TextView) v.findViewById(R.id.about_law));
		aboutLaw.setOnClickListener(this);

		aboutList = ((ListView) v.findViewById(R.id.about_list));
		aboutList.setAdapter(new AboutListAdapter(container.getContext()));
		aboutList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// Position 2 is the third entry, welcome_screen, which opens the guide pages; the
				// first two rows do nothing when tapped, so reordering aboutListItem means
				// updating this index.
				if (position == 2) {
					engine.setState(MS_STATE_GUIDE_PAGE);
				}
			}
		});
		return v;
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void refresh(boolean canceled) {

	}

	@Override
	public void handleMessage(Bundle data) {

	}

	public class AboutListAdapter extends BaseAdapter {
		private LayoutInflater mInflater;

		public AboutListAdapter(Context context) {
			mInflater = LayoutInflater.from(context);
		}

		@Override
		public int getCount() {
			return aboutListItem.length;
		}

		@Override
		public Object getItem(int arg0) {
			return null;
		}

		@Override
		public long getItemId(int arg0) {
			return 0;
		}

		@Override
		public View getView(int position, View convertView, ViewGroup parent) {
			SettingListHolder holder = null;
			int[] settingsItem = aboutListItem;
			// A new row starts with its arrow and detail text hidden; a recycled row brings back
			// its holder from the view tag.
			if (convertView == null) {
				holder = new SettingListHolder();
				convertView = mInflater.inflate(R.layout.about_list_item,
						null);
				holder.icon = (ImageView) convertView
						.findViewById(R.id.about_icon_more);
				holder.settingDetail = (TextView) convertView
						.findViewById(R.id.about_item_detail);
				holder.settingTitle = (TextView) convertView
						.findViewById(R.id.about_item);
				holder.icon.setVisibility(View.GONE);
				holder.settingDetail.setVisibility(View.GONE);
				convertView.setTag(holder);
			} else {
				holder = (SettingListHolder) convertView.getTag();
			}

			holder.settingTitle.setText(settingsItem[position]);
			// Rows are told apart by their string resource id rather than by position; the version
			// row shows the app's version name and hides the arrow with INVISIBLE, which keeps the
			// arrow's space in the layout.
			if (settingsItem[position] == R.string.version) {
					holder.settingDetail.setVisibility(View.VISIBLE);
					holder.icon.setVisibility(View.INVISIBLE);
					holder.settingDetail.setText(Util
							.getVerName(engine.getCurActivity()));
			} else if (settingsItem[position] == R.string.welcome_screen) {
				holder.icon.setVisibility(View.VISIBLE);
			} else {
				holder.icon.setVisibility(View.VISIBLE);
			}

			return convertView;
		}

	}

	@Override
	public void onClick(View v) {
		// Only the legal-terms label is registered with this listener, so it is the one view
		// handled here.
		if (v == aboutLaw) {
			engine.setState(MS_STATE_SETTING_ABOUT_LAW);
		}

	}
}
