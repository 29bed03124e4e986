/*
 * Shows the images picked for a forum post in a swipeable pager, with a row of dots and an "n /
 * total" title tracking the current page, and lets the user delete the shown image. The page count
 * comes from the UploadImageManager singleton's picked-image count, and each page decodes that
 * image's stored bytes into a bitmap. Deleting removes the entry and its dot, then rebuilds every
 * page; once the manager reports no picked images the screen goes back. onResume moves to the
 * index the manager holds.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.MyViewPage;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoView;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoViewAttacher;

import java.util.ArrayList;
import java.util.List;

public class ForumPublishBrowseImagesScreen extends ScreenBase {
	private MyViewPage image_pager=null;
	private LinearLayout dotGroup=null;
	private LayoutInflater mInflater;
	private ImageView[] pageIndicatesArray = null;
	/**
	 * Filled only when more than one image is picked; it stays empty otherwise, which both the
	 * delete and page-select handlers check through its size.
	 */
	private List<ImageView> pageIndicatesList;
	/**
	 * Position of the page now shown, set by onPageSelected and reset after each delete.
	 */
	private int slideIndex = 0;
	private List<UploadImageInfo> imageList;
	private TopBar topbar;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.forum_publish_browse_images, container, false);
		mInflater = inflater;
		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		// The stored index is zero-based, so index 0 of 3 images reads "1/3".
		topbar.getTilte().setText(manager.getIndex()+1 + "/"
				+ manager.getPickedImageCount());
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_del);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				onBack();
			}
		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (manager.getPickedImageCount() > 0) {
					if (pageIndicatesList.size() >= 1) {
						// The dot and the image are removed at the same slideIndex, keeping this
						// list aligned with the views in dotGroup.
						pageIndicatesList.remove(slideIndex);
						dotGroup.removeViewAt(slideIndex);
					}
					imageList.remove(slideIndex);
					// getCount reads the manager's count, so the selection jumps to the last
					// remaining page rather than a neighbour: with three pages left it becomes 2,
					// and with none left it is -1 and the pager is not moved.
					slideIndex = pagerAdapter.getCount() - 1;
					if(slideIndex >= 0) {
						image_pager.setCurrentItem(slideIndex);
					}
					// A lone remaining dot is hidden instead of highlighted.
					if (pageIndicatesList.size() > 1) {
						for (int i = 0; i < pageIndicatesList.size(); i++) {
							pageIndicatesList.get(i).setBackgroundResource(R.drawable.page_indicator);
						}
						pageIndicatesList.get(slideIndex).setBackgroundResource(R.drawable.page_indicator_focused);
					} else if (pageIndicatesList.size() == 1) {
						pageIndicatesList.get(0).setVisibility(View.GONE);
					}
					// Must run after the removal, since POSITION_NONE makes the pager rebuild
					// every page from the shortened data.
					pagerAdapter.notifyDataSetChanged();
					topbar.getTilte().setText(slideIndex+1 + " / "+ manager.getPickedImageCount());

					if (manager.getPickedImageCount() == 0) {
						onBack();
					}
				}
			}
		});

		image_pager = (MyViewPage)v.findViewById(R.id.image_pager);
		dotGroup = (LinearLayout)v.findViewById(R.id.dotGroup);
		
		imageList = UploadImageManager.getInstance().getImageList();
		int imageListSize = manager.getPickedImageCount();
		pageIndicatesArray = new ImageView[imageListSize];
		pageIndicatesList = new ArrayList<ImageView>();
		
		// The first dot is focused to match page 0; if onResume moves to another index,
		// onPageSelected refocuses it.
		if(imageListSize > 1){
			for (int i = 0; i < imageListSize; i++) {
				View dotRoot = inflater.inflate(R.layout.forum_dot, null);
				ImageView dot_iv = (ImageView)dotRoot.findViewById(R.id.dot_iv);
				dotGroup.addView(dotRoot);
				pageIndicatesList.add(dot_iv);
			}
			pageIndicatesList.get(0).setBackgroundResource(R.drawable.page_indicator_focused);
		}
		image_pager.setAdapter(pagerAdapter);
		image_pager.setOnPageChangeListener(new GuidePageChangeListener());
		
		return v;
	}
	
	@Override
	public void onResume() {
		super.onResume();
		// Moving to a page other than the current one fires onPageSelected, which updates the
		// title and dots.
		image_pager.setCurrentItem(UploadImageManager.getInstance().getIndex());
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void handleMessage(Bundle data) {
		
	}

	@Override
	public void onBack() {
		engine.backToLastState();
	}

	@Override
	public void refresh(boolean init) {
		
	}
	
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int pos) {
			slideIndex = pos;
			topbar.getTilte().setText(slideIndex+1  + " / "+ manager.getPickedImageCount());

			// With fewer than two images no dots exist, so only the title changes.
			if (pageIndicatesList.size() > 1) {
				for (int i = 0; i < pageIndicatesList.size(); i++) {
					pageIndicatesList.get(i).setBackgroundResource(R.drawable.page_indicator);
				}
				pageIndicatesList.get(pos).setBackgroundResource(R.drawable.page_indicator_focused);
			}
		}
	}
	
	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// Each page is keyed by its own root view, the object instantiateItem returns.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return manager.getPickedImageCount();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			View v = null;
			// A position at or beyond the suffix array's length returns null and adds no view.
			if(position < UploadImageManager.getInstance().getSuffixArray().length) {
				v = mInflater.inflate(R.layout.forum_image_paper,null);
				PhotoView image_iv = (PhotoView) v.findViewById(R.id.image_iv);
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.GONE);
				// Tapping the photo leaves the screen, like the left top-bar button.
				image_iv.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						onBack();
					}
				});
				byte[] data = UploadImageManager.getInstance().getImageList().get(position).getData();
				// decodeByteArray returns null for bytes it cannot decode, which leaves the image
				// view empty.
				Bitmap bm = BitmapFactory.decodeByteArray(data, 0, data.length);
				image_iv.setImageBitmap(bm);
				((ViewPager) container).addView(v);
			}
			return v;
		}

		// Forces every page to be rebuilt after an image is deleted
		@Override
		public int getItemPosition(Object object) {
			return POSITION_NONE;
		}
	};
	
	/**
	 * Field initializers run at construction, so this is set before onCreateView or any adapter
	 * callback reads it, though declared last.
	 */
	private UploadImageManager manager = UploadImageManager.getInstance();
}
