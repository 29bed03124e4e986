/*
 * Shows the forum images held by BrowserImageManager in a swipeable pager, one zoomable PhotoView
 * per page, with a row of dot indicators when there is more than one image. onCreateView builds
 * the dots and attaches the adapter and page listener, and onResume then jumps to the index stored
 * in the manager. Each page fetches its image through ImageFetcherLabour. Tapping a photo goes
 * back, while a long press stores the pressed view in tempImageView and opens a bottom popup whose
 * save button calls saveImage, which writes the shown bitmap to the camera folder and has the
 * media scanner index it.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.TransitionDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.BrowserImageManager;
import com.obnolio.xiaoxuntong.bj.forum.TopicImageInfo;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageWorker;
import com.obnolio.xiaoxuntong.bj.widget.MyViewPage;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoView;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.util.List;

/**
 * 论谈的大图浏览界面
 */
public class ForumBrowseImagesScreen extends ScreenBase {

	private MyViewPage image_pager = null;

	private LinearLayout dotGroup = null;

	/**
	 * One dot per image, filled only when there are at least two images; with zero or one image
	 * the array keeps its length but its slots stay null.
	 */
	private ImageView[] pageIndicatesArray = null;

	List<TopicImageInfo> imageList = null;
	private List<View> listViews;

	private LayoutInflater mInflater;

	private PopupWindow savePopupWindow = null;

	private View savePopupLayout = null;

	/**
	 * Set by the long-press listener just before the popup opens; saveImage reads the bitmap and
	 * loading state from this view.
	 */
	private View tempImageView = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.forum_browse_images, container, false);

		mInflater = inflater;

		image_pager = (MyViewPage) v.findViewById(R.id.image_pager);

		dotGroup = (LinearLayout) v.findViewById(R.id.dotGroup);

		// 初始化布局
		imageList = BrowserImageManager.getInstance().getImageList();
		// Sized from the list before the size check, so onPageSelected must test the length before
		// touching any slot.
		pageIndicatesArray = new ImageView[imageList.size()];

		// A single image gets no dots at all, so an empty or one-entry list leaves dotGroup empty.
		if (imageList.size() > 1) {
			for (int i = 0; i < imageList.size(); i++) {
				View dotRoot = inflater.inflate(R.layout.forum_dot, null);
				ImageView dot_iv = (ImageView) dotRoot.findViewById(R.id.dot_iv);
				dotGroup.addView(dotRoot);
				pageIndicatesArray[i] = dot_iv;
			}
			// 设置页面指示器指向第一个
			pageIndicatesArray[0].setBackgroundResource(R.drawable.page_indicator_focused);
		}

		image_pager.setAdapter(pagerAdapter);
		image_pager.setOnPageChangeListener(new GuidePageChangeListener()); // 设置页面监听事件
		
		AppLogger.i("dcc", "BrowserImageManager.getInstance().getImageIndex()=" + BrowserImageManager.getInstance().getImageIndex());
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();
		// Runs after onCreateView, so the adapter is already set. If the stored index is 0 the
		// pager stays put and no page-selected event fires, which is why dot 0 is focused up front
		// in onCreateView.
		image_pager.setCurrentItem(BrowserImageManager.getInstance().getImageIndex());
	}

	PagerAdapter pagerAdapter = new PagerAdapter() {

		@Override
		public boolean isViewFromObject(View arg0, Object arg1) {
			// instantiateItem returns the page view itself as the key, so identity comparison is
			// enough.
			return arg0 == arg1;
		}

		@Override
		public int getCount() {
			return imageList.size();
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {

			// Removes exactly the view that instantiateItem added, since that view is the key
			// object.
			container.removeView((View) object);
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {

			View v = null;
			// A position at or past the manager's list size inflates nothing, adds nothing and
			// returns null.
			if(position < BrowserImageManager.getInstance().getImageList().size() ){
				v = mInflater.inflate(R.layout.forum_image_paper, null);

				PhotoView image_iv = (PhotoView) v.findViewById(R.id.image_iv);
	
				ProgressBar progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
				progressBar.setVisibility(View.VISIBLE);
				// The progress bar rides in the tag so saveImage can tell whether this page is
				// still loading.
				image_iv.setTag(progressBar);
	
				image_iv.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {
					@Override
					public void onPhotoTap(View view, float x, float y) {
						onBack();
	
					}
				});
				
				image_iv.setOnLongClickListener( new View.OnLongClickListener() {
					@Override
					public boolean onLongClick(View view) {
						tempImageView = view;
						showImageSavePopupWindow();
						return true;
					}
				});
	
				// A new fetcher is created for every page; the -1 argument is passed through
				// unchanged.
				ImageFetcherLabour fetcher = new ImageFetcherLabour(engine.getCurActivity());
	 	 		fetcher.loadImage(BrowserImageManager.getInstance().getImageList().get(position).getImageUrl(), image_iv, -1);
	
				((ViewPager) container).addView(v);
			}
			return v;
		}
	};

	@Override
	public void handleMessage(Bundle data) {
	}

	@Override
	public void onBack() {
		engine.managerBackToStack();
	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	/**
	 * 页面切换时更新指示器
	 */
	class GuidePageChangeListener implements ViewPager.OnPageChangeListener {

		@Override
		public void onPageScrollStateChanged(int arg0) {
		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {
		}

		@Override
		public void onPageSelected(int pos) {
			// Guards the null slots left when there are fewer than two images. With five images
			// and pos 3, every dot is reset to the plain drawable and then dot 3 is set to the
			// focused one.
			if (pageIndicatesArray.length > 1) { // 显示引导点
				for (int i = 0; i < pageIndicatesArray.length; i++) {
					pageIndicatesArray[i].setBackgroundResource(R.drawable.page_indicator);
				}
				// 指示器指向当前页面
				pageIndicatesArray[pos].setBackgroundResource(R.drawable.page_indicator_focused);

				return;
			}
		}
	}

	/**
	 * Finds the page view at position in listViews, cancels any pending fetch tied to its
	 * PhotoView through ImageWorker, and clears the drawable.
	 */
	public void cancelWork(int position) {
		View v = listViews.get(position);
		PhotoView image_iv = (PhotoView) v.findViewById(R.id.image_iv);
		ImageWorker.cancelWork(image_iv);
		image_iv.setImageDrawable(null);
	}

	// 保存图片
	public void showImageSavePopupWindow() {
		// The popup is built once and reused, so later long presses only reshow it, and only when
		// it is not already on screen.
		if (savePopupWindow != null) {
			if (!savePopupWindow.isShowing()) {
				savePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			savePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(R.layout.save_image_pop_window, null);

			Button save_btn = (Button) savePopupLayout.findViewById(R.id.save_btn);
			save_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					saveImage();
					savePopupWindow.dismiss();
				}
			});

			Button cancleBtn = (Button) savePopupLayout.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					savePopupWindow.dismiss();
				}
			});

			savePopupWindow = new PopupWindow(engine.getCurActivity());
			savePopupWindow.setFocusable(true);
			// A background drawable is set so the focusable popup can be closed by touching
			// outside it or pressing back.
			savePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			savePopupWindow.setContentView(savePopupLayout);
			savePopupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			savePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			savePopupWindow.setAnimationStyle(R.style.popuStyle);

			savePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}

	/**
	 * 5 * 1024 * 1024 = 5,242,880 bytes of free space are required in the target folder.
	 */
	private static final long MIN_REST_SPACE_FOR_SAVE_IMAGE_IN_SDCARD = 5 * 1024 * 1024;

	private void saveImage() {
		// 使用系统图片的保存路径，方便把图片扫描到相册
		final String folder = Environment.getExternalStorageDirectory() + "/dcim/Camera/";

		// Without mounted external storage, a toast is shown and nothing is written.
		if (!Environment.getExternalStorageState().equals(Environment.MEDIA_MOUNTED)) {
			Toast.makeText(engine.getCurActivity(), this.getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT)
					.show();

		} else {

			File dirFile = new File(folder);
			if (!dirFile.exists()) {
				// The folder is created before its free space is measured, so the space query runs
				// on an existing path.
				dirFile.mkdirs();
			}

			long sdCardAvailSize = ImageUtils.getUsableSpace(new File(folder));
			// 判断SD卡容量是否足够
			if (sdCardAvailSize < MIN_REST_SPACE_FOR_SAVE_IMAGE_IN_SDCARD) {
				// toast 提示
				Toast.makeText(engine.getCurActivity(), R.string.tip_sdcard_nomore_space_for_save_image, Toast.LENGTH_SHORT)
						.show();

			} else {

				int index = image_pager.getCurrentItem();
				String fileName;

				View v = tempImageView;
				PhotoView image_iv = (PhotoView) v;

				ProgressBar progressBar = (ProgressBar) image_iv.getTag();
				// A still-visible progress bar means the image has not finished loading, so
				// nothing is saved.
				if (progressBar != null && progressBar.getVisibility() == View.VISIBLE) {

				} else {

					BitmapDrawable bitampDrawable;
					// A TransitionDrawable is unwrapped by taking its second layer as the bitmap.
					// Any other drawable type that is not a BitmapDrawable ends the save silently.
					if (image_iv.getDrawable() instanceof TransitionDrawable) {
						TransitionDrawable drawable = (TransitionDrawable) image_iv.getDrawable();
						bitampDrawable = (BitmapDrawable) drawable.getDrawable(1);
					} else if (image_iv.getDrawable() instanceof BitmapDrawable) {
						bitampDrawable = (BitmapDrawable) image_iv.getDrawable();
					} else {
						return;
					}

					// The name comes from the URL at the pager's current item, not from
					// tempImageView, so it follows the page showing at save time.
					fileName = Util.formatName(BrowserImageManager.getInstance().getImageList().get(index).getImageUrl());

					// Everything from the first dot on is cut off and replaced with .jpg, so
					// "abc.png" becomes "abc.jpg" and "a.b.png" becomes "a.jpg". A name with no
					// dot is kept as it is.
					if (fileName.indexOf(".") >= 0) {
						fileName = fileName.substring(0, fileName.indexOf("."));
						fileName += ".jpg";
					}

					if (bitampDrawable != null && bitampDrawable.getBitmap() != null) {
						String filePath = folder + fileName;
						File f = new File(filePath);
						// An existing file is never overwritten; a tip toast is shown instead.
						if (!f.exists()) {
							ImageTool.save(bitampDrawable.getBitmap(), filePath, 90);

							// 通知系统图片库更新--从而把图片显示到相册里
							Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
							// The scan broadcast for the new file makes it show up in the system
							// gallery.
							Uri uri = Uri.fromFile(new File(filePath));
							intent.setData(uri);
							engine.getCurActivity().sendBroadcast(intent);

							Toast.makeText(engine.getCurActivity(), this.getString(R.string.tip_save_image_path, folder),
									Toast.LENGTH_SHORT).show();
						} else {
							Toast.makeText(engine.getCurActivity(), R.string.tip_file_exist, Toast.LENGTH_SHORT)
									.show();
						}
					}
				}
			}
		}
	}
}
