package com.obnolio.xiaoxuntong.bj.util.imagecache;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.util.LruCache;
import android.view.View;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.obnolio.xiaoxuntong.bj.util.AppLogger;

import java.util.Map;
import java.util.WeakHashMap;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * 异步加载图片到 ImageView：后台线程取图（由子类的 processBitmap 实现），内存缓存，主线程显示。
 * <ul>
 * <li>加载结束（成功或失败）时，ImageView 的 tag 若是 ProgressBar，就把它隐藏；</li>
 * <li>新取到的图片淡入显示：淡入期间 ImageView 的图是 TransitionDrawable，图片是第 1 层；
 * 淡入结束后换成图片本身的 BitmapDrawable，再隐藏 ProgressBar；</li>
 * <li>每个 ImageView 同时只绑定一个加载任务，新的请求或 cancelWork 会取消旧的任务。</li>
 * </ul>
 * 只能在主线程调用。
 */
public class ImageWorker {
	private static final String TAG = "ImageWorker";

	/** 淡入时间（毫秒） */
	private static final int FADE_IN_TIME = 200;

	/** 所有实例共用的内存缓存，占可用内存的 1/8，单位 KB */
	private static final LruCache<String, Bitmap> sMemoryCache = new LruCache<String, Bitmap>(
			(int) Math.min(Integer.MAX_VALUE, Runtime.getRuntime().maxMemory() / 1024 / 8)) {
		@Override
		protected int sizeOf(String key, Bitmap bitmap) {
			return Math.max(1, bitmap.getRowBytes() * bitmap.getHeight() / 1024);
		}
	};

	private static final ExecutorService sExecutor = Executors.newFixedThreadPool(3,
			new ThreadFactory() {
				private int count = 0;

				@Override
				public synchronized Thread newThread(Runnable r) {
					Thread t = new Thread(r, "ImageWorker-" + (++count));
					t.setDaemon(true);
					t.setPriority(Thread.NORM_PRIORITY - 1);
					return t;
				}
			});

	private static final Handler sHandler = new Handler(Looper.getMainLooper());

	/** ImageView 与其当前加载任务，只在主线程读写 */
	private static final Map<ImageView, LoadTask> sTasks = new WeakHashMap<ImageView, LoadTask>();

	protected Resources mResources;

	protected ImageWorker(Context context) {
		mResources = context.getResources();
	}

	/**
	 * 加载图片，解码到大约 width x height（不小于该尺寸的最小 2 的幂缩小）
	 * @param data 图片的 URL 或本地路径
	 * @param imageView 显示的控件
	 * @param width 宽，不大于 0 时以屏幕宽为限
	 * @param height 高，不大于 0 时以屏幕高为限
	 * @param loadingResId 加载中和加载失败时显示的图片资源，-1 表示不设置
	 */
	public void loadImage(String data, ImageView imageView, int width, int height, int loadingResId) {
		if (imageView == null) {
			return;
		}
		if (width <= 0 || height <= 0) {
			width = mResources.getDisplayMetrics().widthPixels;
			height = mResources.getDisplayMetrics().heightPixels;
		}

		if (data == null || data.trim().length() == 0) {
			cancelWork(imageView);
			setLoadingImage(imageView, loadingResId);
			hideProgressBar(imageView);
			return;
		}

		String key = data + "@" + width + "x" + height;
		Bitmap cached = sMemoryCache.get(key);
		if (cached != null && !cached.isRecycled()) {
			cancelWork(imageView);
			imageView.setImageDrawable(new BitmapDrawable(mResources, cached));
			hideProgressBar(imageView);
			return;
		}

		LoadTask running = sTasks.get(imageView);
		if (running != null) {
			if (running.key.equals(key)) {
				// 同一张图已经在加载
				return;
			}
			running.cancelled = true;
		}
		setLoadingImage(imageView, loadingResId);
		LoadTask task = new LoadTask(this, imageView, data, key, width, height, loadingResId);
		sTasks.put(imageView, task);
		sExecutor.execute(task);
	}

	/**
	 * 加载图片，不指定尺寸（以屏幕大小为限）
	 * @see #loadImage(String, ImageView, int, int, int)
	 */
	public void loadImage(String data, ImageView imageView, int loadingResId) {
		loadImage(data, imageView, 0, 0, loadingResId);
	}

	/**
	 * 取消与该 ImageView 绑定的加载任务
	 */
	public static void cancelWork(ImageView imageView) {
		if (imageView == null) {
			return;
		}
		LoadTask task = sTasks.remove(imageView);
		if (task != null) {
			task.cancelled = true;
			AppLogger.v(TAG, "cancelWork " + task.data);
		}
	}

	/**
	 * 在后台线程取得图片，子类实现
	 * @return 失败时返回 null
	 */
	protected Bitmap processBitmap(String data, int width, int height) {
		return null;
	}

	private void setLoadingImage(ImageView imageView, int loadingResId) {
		if (loadingResId > 0) {
			imageView.setImageResource(loadingResId);
		}
	}

	private static void hideProgressBar(ImageView imageView) {
		Object tag = imageView.getTag();
		if (tag instanceof ProgressBar) {
			((ProgressBar) tag).setVisibility(View.GONE);
		}
	}

	/** 主线程：显示取到的图片（淡入） */
	private void onLoaded(final LoadTask task, Bitmap bitmap) {
		final ImageView imageView = task.imageView;
		if (task.cancelled || sTasks.get(imageView) != task) {
			return;
		}
		sTasks.remove(imageView);
		if (bitmap == null) {
			hideProgressBar(imageView);
			return;
		}
		final BitmapDrawable bitmapDrawable = new BitmapDrawable(mResources, bitmap);
		Drawable first = null;
		if (task.loadingResId > 0) {
			try {
				first = mResources.getDrawable(task.loadingResId);
			} catch (Resources.NotFoundException e) {
				first = null;
			}
		}
		if (first == null) {
			first = new ColorDrawable(Color.TRANSPARENT);
		}
		final TransitionDrawable td = new TransitionDrawable(new Drawable[] { first, bitmapDrawable });
		imageView.setImageDrawable(td);
		td.startTransition(FADE_IN_TIME);
		sHandler.postDelayed(new Runnable() {
			@Override
			public void run() {
				// 淡入结束：换成图片本身，除非这期间控件已换了别的图
				if (imageView.getDrawable() == td) {
					imageView.setImageDrawable(bitmapDrawable);
				}
				if (sTasks.get(imageView) == null) {
					hideProgressBar(imageView);
				}
			}
		}, FADE_IN_TIME);
	}

	/** 后台加载任务 */
	private static class LoadTask implements Runnable {
		final ImageWorker worker;
		final ImageView imageView;
		final String data;
		final String key;
		final int width;
		final int height;
		final int loadingResId;
		volatile boolean cancelled = false;

		LoadTask(ImageWorker worker, ImageView imageView, String data, String key,
				int width, int height, int loadingResId) {
			this.worker = worker;
			this.imageView = imageView;
			this.data = data;
			this.key = key;
			this.width = width;
			this.height = height;
			this.loadingResId = loadingResId;
		}

		@Override
		public void run() {
			if (cancelled) {
				return;
			}
			Bitmap bitmap = null;
			try {
				bitmap = worker.processBitmap(data, width, height);
			} catch (Throwable e) {
				// 包括 OutOfMemoryError：当作加载失败
				AppLogger.e(TAG, "load " + data + " failed: " + e);
			}
			if (bitmap != null) {
				sMemoryCache.put(key, bitmap);
			}
			final Bitmap result = bitmap;
			sHandler.post(new Runnable() {
				@Override
				public void run() {
					worker.onLoaded(LoadTask.this, result);
				}
			});
		}
	}
}
