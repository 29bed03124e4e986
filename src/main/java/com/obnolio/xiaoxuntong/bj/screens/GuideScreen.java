/*
 * Runs the first-launch guide: a full-screen ViewPager over four pages built from one layout with
 * different backgrounds, plus dot indicators taken from the children of dotGroup.
 * GuidePageChangeListener focuses the dot of the selected page and hides the dot row on the last
 * page. Only the last page shows its start button, which clears the guide preference and moves the
 * engine to the login state.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;

import java.util.ArrayList;
import java.util.List;

public class GuideScreen extends ScreenBase {

	private ViewPager guide_pager = null;
	private LinearLayout dotGroup = null;
	private ImageView[] pageIndicatesArray = null;

    private List<View> listViews; // 引导页列表

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		// Applied to the hosting activity's window, not only to this view.
		getActivity().getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,   
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		
		View v = inflater.inflate(R.layout.guide, container, false);
		
		guide_pager = (ViewPager) v.findViewById(R.id.guide_pager);
		dotGroup = (LinearLayout) v.findViewById(R.id.dotGroup);
		// onPageSelected indexes this array by page position, so it relies on dotGroup having one
		// ImageView child per page; any other child type fails the cast.
		pageIndicatesArray = new ImageView[dotGroup.getChildCount()];
		for (int i = 0; i < dotGroup.getChildCount(); i++) {
			pageIndicatesArray[i] = (ImageView) dotGroup.getChildAt(i);
		}
		
		listViews = new ArrayList<View>();
		
		// Inflated with no parent because the pager adds and removes these views itself.
		View guide1 = inflater.inflate(R.layout.guide_paper, null);
		guide1.setBackgroundResource(R.drawable.guide_1);
		
		View guide2 = inflater.inflate(R.layout.guide_paper,null);
		guide2.setBackgroundResource(R.drawable.guide_2);
		
		View guide3 = inflater.inflate(R.layout.guide_paper,null);
		guide3.setBackgroundResource(R.drawable.guide_3);
		
		
		View guide4 = inflater.inflate(R.layout.guide_paper,null);
		guide4.setBackgroundResource(R.drawable.guide_4);
		View start_app_btn = guide4.findViewById(R.id.start_app_btn);
		
		// Every page from guide_paper has a start button, but only the fourth one is made visible.
		start_app_btn.setVisibility(View.VISIBLE);
        

		listViews.add(guide1);
		listViews.add(guide2);
		listViews.add(guide3);
		listViews.add(guide4);
		
		
		// pagerAdapter is a field initializer, so it already exists here; it reads listViews only
		// when the pager calls it.
		guide_pager.setAdapter(pagerAdapter);
		guide_pager.setOnPageChangeListener(new GuidePageChangeListener());
		
		
		start_app_btn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				// The guide preference is cleared before the screen leaves for login.
				engine.setGuidePreference(false);
				engine.setState(MS_STATE_LOGIN,false);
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
	 * Pages are the prebuilt views themselves: instantiateItem adds the view for the position and
	 * returns it as the key, so isViewFromObject compares by identity and destroyItem removes that
	 * same view.
	 */
	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return listViews.size();
		}

		@Override
		public void destroyItem(View container, int position, Object object) {
			((ViewPager) container).removeView(listViews.get(position));
		}

		@Override
		public Object instantiateItem(View container, int position) {

			((ViewPager) container).addView(listViews.get(position));
			return listViews.get(position);
		}
	};


	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		public void onPageScrollStateChanged(int state) {

		}

		public void onPageScrolled(int position, float positionOffset,
				int positionOffsetPixels) {

		}

		public void onPageSelected(int pos) {

			// All dots are reset first, then the selected one is focused; pos 1 focuses the second
			// dot.
			for (int i = 0; i < pageIndicatesArray.length; i++) {
				pageIndicatesArray[i]
						.setBackgroundResource(R.drawable.page_indicator);
			}
			pageIndicatesArray[pos]
					.setBackgroundResource(R.drawable.page_indicator_focused);
			

			// With four dots, selecting page 3, the last, hides the whole row; any other page
			// shows it.
			if (pos == (pageIndicatesArray.length - 1)) {
				dotGroup.setVisibility(View.GONE);
			} else {
				dotGroup.setVisibility(View.VISIBLE);
			}
		}

	}
	


}
