/*
 * Shows a contact's portrait full screen in a zoomable PhotoView, using the URL and account kind
 * held by the PortraitBrowserManager singleton. An http URL is fetched asynchronously with the
 * progress bar visible; otherwise a default avatar is shown. A tap goes back, and a long press
 * opens a bottom popup whose save button writes the shown bitmap to the camera folder on external
 * storage. Download completions from onDownloadFinish go through downloadHandler, which loads the
 * file into the view and hides the progress bar. saveImage treats that bar's visibility as "still
 * loading".
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.graphics.PointF;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.media.ExifInterface;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.os.Handler;
import android.os.Message;
import android.util.FloatMath;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.PopupWindow;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.db.SQL_DEF;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MediaDownloadThread;
import com.obnolio.xiaoxuntong.bj.setting.PortraitBrowserManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.ImageTool;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageUtils;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoView;
import com.obnolio.xiaoxuntong.bj.widget.photoview.PhotoViewAttacher;

import java.io.File;
import java.io.IOException;

public class PortraitBrowserScreen extends ScreenBase
		implements SQL_DEF, MediaDownloadThread.DownloadFinishListener {
	private static final String TAG = "PortraitBrowserScreen";

	PhotoView srcPic;
	View v;
	ProgressBar progressBar;
	Matrix matrix = new Matrix();
	Matrix savedMatrix = new Matrix();
	private PortraitBrowserManager mPortraitBrowserManager;
	// For Zooming
	int mode = NONE;
	PointF start = new PointF();
	PointF mid = new PointF();
	float oldDist = 1f;

	static final int NONE = 0;
	static final int ZOOM = 2;
	static final int DRAG = 1;

	private PopupWindow savePopupWindow = null;
	private View savePopupLayout = null;

	int statusBarHeight = 0;
	int titleBarHeight = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		v = inflater.inflate(R.layout.portrait_browser, container, false);
		srcPic = (PhotoView) v.findViewById(R.id.src_pic);
		progressBar = (ProgressBar) v.findViewById(R.id.progressBar);
		
		mPortraitBrowserManager = PortraitBrowserManager.getInstance();
		String url = mPortraitBrowserManager.getPortraitUrl();
		// Public accounts get their own fallback image, used only when the URL is not an http one.
		int defaultAvatarResource = R.drawable.avatar_default_big;
		if (mPortraitBrowserManager.isPubAccount()) {
			defaultAvatarResource = R.drawable.pub_account_4x;
		}

		// The progress bar rides along as the view's tag; while it stays visible, saveImage
		// refuses to save.
		srcPic.setTag(progressBar);
		// Null, empty or non-http URLs show the fallback immediately with no spinner.
		if (url != null && !"".equals(url) && url.startsWith("http")) {

			ImageFetcherLabour imageFetcher = new ImageFetcherLabour(
					engine.getCurActivity());
			imageFetcher.loadImage(url, srcPic, -1);
		} else {
			progressBar.setVisibility(View.GONE);
			srcPic.setImageResource(defaultAvatarResource);
		}
		
		
		// 轻触PhotoView返回上一步
		srcPic.setOnPhotoTapListener(new PhotoViewAttacher.OnPhotoTapListener() {

			@Override
			public void onPhotoTap(View view, float x, float y) {
				engine.backToLastState();
			}
		});
		
		srcPic.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				
				showImageSavePopupWindow();
				// Returning false leaves the long click unconsumed.
				return false;
			}
		});
		
		return v;
	}

	@Override
	public void onResume() {
		super.onResume();

	}

	public Bitmap getImageBitmap(String path) {    
	    Bitmap bitmap = null;
	    try {
	    	AppLogger.i("dcc", "getImageBitmap path="+path);
		    BitmapFactory.Options opts = new BitmapFactory.Options();
		    // 置为true只返回图片大小而不分配内存
		    opts.inJustDecodeBounds = true;

		    // With inJustDecodeBounds set, this returns null and only fills outWidth and
		    // outHeight.
		    bitmap = BitmapFactory.decodeFile(path, opts);
		    
		    int width = getResources().getDisplayMetrics().widthPixels;
		    
			int sampleSize = 1;
			// Screen width bounds both sides: a 3000x4000 photo on a 1080-pixel-wide screen gives
			// max(2, 3) = 3, and an image within the width keeps 1.
			if (opts.outWidth > width || opts.outHeight > width) {
				sampleSize = Math.max(opts.outWidth / width, opts.outHeight / width);
			}
			AppLogger.e("dcc", "GET_CAMERA_PICTURE: sampleSize = " + sampleSize);

			opts.inJustDecodeBounds = false;
			opts.inPreferredConfig = Bitmap.Config.ARGB_8888;
			opts.inPurgeable = true;// 同时设置才会有效
			opts.inInputShareable = true;// 当系统内存不够时候图片自动被回收
			opts.inSampleSize = sampleSize;
			// The EXIF rotation is applied after decoding. On any exception the method returns the
			// bitmap last assigned, which is null if the full decode failed.
			Matrix matrix = getMatrix(path);
			bitmap = BitmapFactory.decodeFile(path, opts);
			bitmap = Bitmap.createBitmap(bitmap, 0, 0, bitmap.getWidth(), bitmap.getHeight(),
					matrix, false);
		} catch (Exception e) {
			e.printStackTrace();
		}
	    return bitmap;
	}
	public Matrix getMatrix(String fillPath){
		Matrix matrix = new Matrix();
		ExifInterface exif = null;
		try {
			exif = new ExifInterface(fillPath);
			int orientation = exif.getAttributeInt(
					ExifInterface.TAG_ORIENTATION,
					-1);

			// Only the three pure rotations are handled; a missing tag (-1), normal or mirrored
			// orientation and an unreadable file all keep the identity matrix.
			if (orientation != ExifInterface.ORIENTATION_NORMAL) {
			    if (orientation == ExifInterface.ORIENTATION_ROTATE_90) {
				matrix.postRotate(90);
			    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_180) {
				matrix.postRotate(180);
			    } else if (orientation == ExifInterface.ORIENTATION_ROTATE_270) {
				matrix.postRotate(270);
			    }
			}
		} catch (IOException e) {
			e.printStackTrace();
		}
		return matrix;
	}
	

	/**
	 * Coarsens the initial estimate: up to 8 it rounds up to a power of two (3 gives 4, 5 gives
	 * 8), above 8 up to a multiple of 8 (13 gives 16).
	 */
	public int computeSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        int initialSize = computeInitialSampleSize(options, minSideLength,
                maxNumOfPixels);

        int roundedSize;
        if (initialSize <= 8) {
            roundedSize = 1;
            while (roundedSize < initialSize) {
                roundedSize <<= 1;
            }
        } else {
            roundedSize = (initialSize + 7) / 8 * 8;
        }

        return roundedSize;
    }
	/**
	 * lowerBound keeps the decoded pixel count within maxNumOfPixels, and upperBound keeps the
	 * shorter side at least minSideLength; -1 disables either. For 4000x3000 with 1,000,000 pixels
	 * and a 500 minimum side, lowerBound is ceil(sqrt(12)) = 4 and upperBound is min(8, 6) = 6.
	 * That returns 6, which computeSampleSize raises to 8.
	 */
	private int computeInitialSampleSize(BitmapFactory.Options options,
            int minSideLength, int maxNumOfPixels) {
        double w = options.outWidth;
        double h = options.outHeight;
        
        int lowerBound = (maxNumOfPixels == -1) ? 1 :
                (int) Math.ceil(Math.sqrt(w * h / maxNumOfPixels));
        int upperBound = (minSideLength == -1) ? 128 :
                (int) Math.min(Math.floor(w / minSideLength),
                Math.floor(h / minSideLength));
        
        if (upperBound < lowerBound) {
            // return the larger one when there is no overlapping zone.
            return lowerBound;
        }
        
        if ((maxNumOfPixels == -1) && (minSideLength == -1)) {
            return 1;
        } else if (minSideLength == -1) {
            return lowerBound;
        } else {
            return upperBound;
        }
    }
	private void getBarHeight() {
		Rect frame = new Rect();

		getActivity().getWindow().getDecorView().getWindowVisibleDisplayFrame(frame);

		// The visible frame's top is the status bar height; both values are meaningful only after
		// the window has been laid out.
		statusBarHeight = frame.top;

		int contenttop = getActivity().getWindow().findViewById(android.R.id.content).getTop();
		// The content view's top is measured from the window top, so subtracting the status bar
		// leaves the title bar height.
		titleBarHeight = contenttop - statusBarHeight;
		AppLogger.v(TAG, "statusBarHeight = "+statusBarHeight+", titleBarHeight = "+titleBarHeight );
	}

	/** Determine the space between the first two fingers */
	private float spacing(MotionEvent event) {
		// Needs at least two pointers; index 1 throws on a single-touch event.
		float x = event.getX(0) - event.getX(1);
		float y = event.getY(0) - event.getY(1);
		return FloatMath.sqrt(x * x + y * y);
	}

	/** Calculate the mid point of the first two fingers */
	private void midPoint(PointF point, MotionEvent event) {
		float x = event.getX(0) + event.getX(1);
		float y = event.getY(0) + event.getY(1);
		point.set(x / 2, y / 2);
	}

	@Override
	public void refresh(boolean enter) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void handleMessage(Bundle b) {

	}

	@Override
	public void onDownloadFinish(String drawableUrl) {
		AppLogger.i("dcc", "onDownloadFinish fileName="+drawableUrl);
		// The callback may run on the download thread, so the path is handed to downloadHandler,
		// which uses the looper of the thread that constructed this screen.
		Message msg = new Message();
		msg.what = 0;
		msg.obj = drawableUrl;
		downloadHandler.sendMessage(msg);
	}
	
	private Handler downloadHandler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			String fileName = (String) msg.obj;
			// A null path leaves the spinner showing, which keeps saveImage blocked.
			if (fileName != null) {
				Bitmap bitmap = ImageTool.load(fileName,
						768);
				srcPic.setImageBitmap(bitmap);
				progressBar.setVisibility(View.GONE);
			}
		}
	};
	

	public void showImageSavePopupWindow() {
		// The popup is built once and reused; later long presses only reshow it when it is not
		// already on screen.
		if (savePopupWindow != null) {
			if (!savePopupWindow.isShowing())
				savePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(),
						Gravity.BOTTOM, 0, 0);

		} else {
			savePopupLayout = LayoutInflater.from(engine.getCurActivity())
					.inflate(R.layout.save_image_pop_window, null);

			Button save_btn = (Button) savePopupLayout
					.findViewById(R.id.save_btn);
			save_btn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					saveImage();
					savePopupWindow.dismiss();
				}
			});
			Button cancleBtn = (Button) savePopupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					savePopupWindow.dismiss();
				}
			});

			savePopupWindow = new PopupWindow(engine.getCurActivity());
			savePopupWindow.setFocusable(true);
			// An empty background drawable, together with focus, lets touches outside and the back
			// key dismiss the popup.
			savePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			savePopupWindow.setContentView(savePopupLayout);
			savePopupWindow.setWidth(ViewGroup.LayoutParams.FILL_PARENT);
			savePopupWindow.setHeight(ViewGroup.LayoutParams.WRAP_CONTENT);
			savePopupWindow.setAnimationStyle(R.style.popuStyle);
			savePopupWindow.showAtLocation(
					engine.getCurActivity().getWindow().getDecorView(),
					Gravity.BOTTOM, 0, 0);
		}
	}

	private void saveImage() {
		String folder = Environment.getExternalStorageDirectory()
				+ "/dcim/Camera/";
		// Each guard below returns early, with a toast or silently while loading. Nothing is
		// written unless storage is mounted, at least 5 MiB (5,242,880 bytes) is free and the
		// image has finished loading.
		if (Environment.getExternalStorageState().equals(
				Environment.MEDIA_MOUNTED) == false) { // 判断外部存储卡是否存在
			Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT)
			.show();
			return;
		}
		
		// 新建该路径对应的文件夹
		File dirFile = new File(folder);
		if (!dirFile.exists()) {
			dirFile.mkdirs();
		}

		long useAbleSize = ImageUtils
				.getUsableSpace(new File(folder));
		if (useAbleSize < (5 * 1024 * 1024)) {
			Toast.makeText(engine.getCurActivity(), R.string.tip_sdcard_nomore_space_for_save_image,
					Toast.LENGTH_SHORT).show();
			return;
		}
		
		if (progressBar != null) {
			if (progressBar.getVisibility() == View.VISIBLE) {
				return; // 图片在下载中
			}
		}
		
		BitmapDrawable bitampDrawable = (BitmapDrawable) srcPic
				.getDrawable();

		String fileName = Util.formatName(mPortraitBrowserManager.getPortraitUrl());
		// Everything from the first dot on is replaced, so "a.b.png" becomes "a.jpg"; a name with
		// no dot falls back to the contact id.
		if (fileName.indexOf(".") >= 0) {
			fileName = fileName.substring(0, fileName.indexOf("."));
			fileName += ".jpg";
		} else {
			fileName = mPortraitBrowserManager.getContactId() + ".jpg";
		}

		if (bitampDrawable != null
				&& bitampDrawable.getBitmap() != null) {
			String filePath = folder
					+ fileName;
			File f = new File(filePath);
			// With a URL set, an existing file is never overwritten; the user is told it exists
			// instead.
			if (mPortraitBrowserManager.getPortraitUrl() != null
					&& !"".equals(mPortraitBrowserManager.getPortraitUrl())
					&& f.exists()) {
				Toast.makeText(engine.getCurActivity(), R.string.tip_file_exist, Toast.LENGTH_SHORT)
				.show();
			} else {
				ImageTool.save(bitampDrawable.getBitmap(), filePath, 90);
										
				// A media-scan broadcast lets the gallery index the new file.
				Intent intent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
				Uri uri = Uri.fromFile(new File(filePath));
				intent.setData(uri);
				engine.getCurActivity().sendBroadcast(intent);
				
				Toast.makeText(engine.getCurActivity(), getString(R.string.tip_save_image_path, folder), Toast.LENGTH_SHORT)
				.show();
            }
		}
	}
}
