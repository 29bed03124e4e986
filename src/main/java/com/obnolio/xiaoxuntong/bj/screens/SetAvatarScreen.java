/*
 * Shows the current user's name and avatar and lets them pick a new avatar from the camera or the
 * gallery. The set button slides in a popup with camera, gallery and cancel buttons. Camera shots
 * are written to a new timestamped file whose path is kept in photoPath, and gallery picks are
 * resolved to a path through engine. Either way the path goes into engine.mPath before the screen
 * switches to the teacher or child clip state. Back always returns to MS_STATE_TOPIC.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

/**
 * 设置头像
 */
public class SetAvatarScreen extends ScreenBase {
	private ImageView avatar_iv;
	private TextView name_tv;	
	private Button set_avatar_btn;
	
	private LinearLayout popLayout;
	private Button cameraBtn;
	private Button photosBtn;
	private Button cancelBtn;
	/**
	 * Output Uri given to the camera, paired with photoPath below.
	 */
	private Uri fileUri;
	private Context context;
	/**
	 * Absolute path of the last file made for the camera, read when request 100 returns; null
	 * until one is made.
	 */
	private String photoPath = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.set_avatar, container, false);
		
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.contact_detail);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				doBack();
			}
		});
		
		context = v.getContext();
		
		avatar_iv = (ImageView) v.findViewById(R.id.avatar_iv);
		name_tv = (TextView) v.findViewById(R.id.name_tv);
		set_avatar_btn = (Button) v.findViewById(R.id.set_avatar_btn);
		set_avatar_btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// popLayout is assigned further down in this method; the listener only runs on a
				// later click, so it is set by then.
				popLayout.setVisibility(LinearLayout.VISIBLE);
				Animation anim = AnimationUtils.loadAnimation(engine.getCurActivity(),
						R.anim.popup_anim_in);
				popLayout.setAnimation(anim);
			}
		});
		

		popLayout = (LinearLayout) v.findViewById(R.id.pop_layout);
		cameraBtn = (Button) v.findViewById(R.id.avatar_camera_btn);
		cameraBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Util.checkSDExists()) {
					Toast.makeText(engine.getCurActivity(),
							getString(R.string.tip_sdcard_cannot_use),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
			        // Also records photoPath as a side effect; null when the picture folder can't
			        // be created.
			        fileUri = getOutputMediaFileUri(); // create a file to save the image
			        if (fileUri == null) {
			        	Toast.makeText(engine.getCurActivity(),
			        			getString(R.string.tip_sdcard_cannot_use),
			        			Toast.LENGTH_SHORT).show();
			        	return;
			        }
			        // The camera app writes the full image to this Uri, so the result intent's
			        // data is not needed later.
			        intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
			        // Request code 100 marks a camera capture in onActivityResult.
			        engine.startActivityForResult(intent, 100);	
				}
				
			}
		});
		photosBtn = (Button) v.findViewById(R.id.avatar_photos_btn);
		photosBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!Util.checkSDExists()) {
					Toast.makeText(engine.getCurActivity(),
							getString(R.string.tip_sdcard_cannot_use),
							Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent();
					intent.setType("image/*");
					intent.setAction(Intent.ACTION_GET_CONTENT);
					// Request code 200 marks a gallery pick.
					engine.startActivityForResult(intent, 200);
				}

			}
		});
		cancelBtn = (Button) v.findViewById(R.id.avatar_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Animation anim = AnimationUtils.loadAnimation(engine.getCurActivity(),R.anim.popup_anim_out);
				popLayout.setAnimation(anim);
				popLayout.setVisibility(LinearLayout.GONE);

			}
		});

		// Fills in the name and avatar right away, since init is not used by refresh.
		refresh(false);

		return v;
	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {
            	// The photo is already at photoPath, so only the path is passed on to the clip
            	// screen.
            	engine.mPath = photoPath;
                gotoPhotoClip();
            }
        } else if (requestCode == 200 && resultCode == Activity.RESULT_OK) {
        	Uri uri = data.getData();
        	// getUriPath may fail to turn the content Uri into a file path, and then an error
        	// dialog is shown instead of clipping.
        	engine.mPath = engine.getUriPath(uri);
        	if (engine.mPath == null) {
        		new AlertDialog.Builder(context).setTitle(R.string.tip)
    			.setMessage(R.string.pic_error)
    			.setPositiveButton(R.string.confirm, null).show();
        	} else {
        		gotoPhotoClip();
        	}
        }
	}
	
	private void gotoPhotoClip() {
		// Teacher and parent builds crop in different states; both read engine.mPath.
		if (engine.isTeacherVersion()) {
			engine.setState(MS_STATE_SETTING_PORTRAIT_CLIP);
		} else {
			engine.setState(MS_STATE_SETTING_PORTRAIT_CHILD_CLIP);
		}
	}
	/**
	 * Create a file Uri for saving an image or video
	 */
	private Uri getOutputMediaFileUri() {
		File file = getOutputMediaFile();
		if (file == null) {
			return null;
		}
		photoPath = file.getAbsolutePath();
		return Uri.fromFile(file);
	}

	/**
	 * Create a File for saving an image or video
	 */
	private File getOutputMediaFile() {
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			// If the folder can't be created, null goes back to the camera button, which shows the
			// storage-unavailable toast.
			if (!mediaStorageDir.mkdirs()) {
				AppLogger.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		// Names follow IMG_yyyyMMdd_HHmmss.jpg with second precision, so two shots in the same
		// second get the same path.
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {
		String name = "";
		// Teachers see their own name, other users their child's name.
		if (engine.isTeacherVersion()) {
			name = UserManager.getInstance().getUserInfo().getUserName();
		} else {
			name = UserManager.getInstance().getUserInfo().getChildName();
		}
		name_tv.setText(name);

		String avatarUrl = UserManager.getInstance().getUserInfo()
				.getAvatarUrl();

		avatarUrl = Util.getParsedAvatarUrl(true, avatarUrl); // 先只处理mid的头像
		setAvartar(avatarUrl, avatar_iv, R.drawable.avatar_default_mid);
	}

	private void doBack() {
		engine.backToLastState(MS_STATE_TOPIC);
	}

	@Override
	public void onBack() {
		doBack();
	}
}
