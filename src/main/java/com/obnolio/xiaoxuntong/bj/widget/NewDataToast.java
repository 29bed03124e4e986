package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;

/**
 * 自定义样式的提示（布局 new_data_toast），显示在屏幕上方，可选提示音。
 */
public class NewDataToast extends Toast {

	private final Context mContext;
	private boolean mSound;

	public NewDataToast(Context context) {
		this(context, false);
	}

	public NewDataToast(Context context, boolean sound) {
		super(context);
		mContext = context;
		mSound = sound;
	}

	@Override
	public void show() {
		super.show();
		if (mSound) {
			// 播放系统默认的通知音
			Ringtone ringtone = RingtoneManager.getRingtone(mContext,
					RingtoneManager.getDefaultUri(RingtoneManager.TYPE_NOTIFICATION));
			if (ringtone != null) {
				ringtone.play();
			}
		}
	}

	/** 下拉取消息后的提示，sound 为 true 时同时响提示音 */
	public static NewDataToast makeText(Context context, CharSequence text, boolean sound) {
		NewDataToast toast = makeToast(context, text, Toast.LENGTH_SHORT);
		toast.mSound = sound;
		return toast;
	}

	public static NewDataToast makeToast(Context context, CharSequence text, int duration) {
		NewDataToast toast = new NewDataToast(context);
		View v = LayoutInflater.from(context).inflate(R.layout.new_data_toast, null);
		((TextView) v.findViewById(R.id.new_data_toast_message)).setText(text);
		toast.setView(v);
		toast.setDuration(duration);
		int yOffset = (int) (60 * context.getResources().getDisplayMetrics().density);
		toast.setGravity(Gravity.TOP | Gravity.CENTER_HORIZONTAL, 0, yOffset);
		return toast;
	}

	public static NewDataToast makeToast(Context context, int resId, int duration) {
		return makeToast(context, context.getText(resId), duration);
	}
}
