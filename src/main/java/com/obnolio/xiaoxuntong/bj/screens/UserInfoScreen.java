/*
 * Shows the signed-in user's profile from UserManager and sends each row tap either to another
 * engine state or to an inline editor. The layout and the bound rows depend on
 * engine.isTeacherVersion(). The teacher version binds the avatar and birthday rows, and the
 * parent version binds the child-name row. Views bound only in one branch stay null in the other,
 * so refresh must follow the same split. Avatar changes go through a popup offering camera or
 * gallery, and onActivityResult puts the chosen path in engine.mPath before switching to the clip
 * state. Sex is edited in a single-choice dialog that sends an update packet, writes the local
 * record and redraws.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AnimationUtils;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.UserInfoUpdateNewProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserInfo;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.setting.PortraitBrowserManager;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class UserInfoScreen extends ScreenBase
{
	public static final String TAG = UserInfoScreen.class.getCanonicalName();

	private ImageView userAvatar;
	private TextView userName;
	private TextView userSignature;
	private TextView userBirthday;
	private TextView userLevel;
	private TextView userSex;
	private TextView userChildName;

	private LinearLayout popLayout;
	private Button cameraBtn;
	private Button photosBtn;
	private Button cancelBtn;
	/**
	 * Set by getOutputMediaFileUri just before the camera is launched; photoPath is the file the
	 * camera writes into, and onActivityResult hands it to the engine while onPause stores it in
	 * prefs.
	 */
	private Uri fileUri;
	private String photoPath = null;
	private SharedPreferences prefs;
	CharSequence[] items;
	/**
	 * Pending sex choice from the dialog, using the mapping shown in refresh: 1 is men, 2 is
	 * women, and any other value means unset.
	 */
	private byte selSex = 0;
	private Context context;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState)
	{
		View v;
		if (engine.isTeacherVersion())
		{
			v = inflater.inflate(R.layout.user_info, container, false);
		} else
			v = inflater.inflate(R.layout.user_info_parent, container, false);
		// Kept so that onActivityResult can build the gallery error dialog.
		context = v.getContext();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		if (engine.isTeacherVersion())
		{
			topbar.getTilte().setText(R.string.my_user_info_txt);
		} else
			topbar.getTilte().setText(R.string.my_identity_txt);
		topbar.getRightBtn().setVisibility(View.GONE);
		// Left button listener
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View view)
			{
				doBack();
			}
		});

		// The avatar row and image exist only in the teacher layout: tapping the row toggles the
		// photo popup, while tapping the image itself opens the portrait browser.
		if (engine.isTeacherVersion())
		{
			RelativeLayout avatarLayout = (RelativeLayout) v
					.findViewById(R.id.user_info_avatar_btn);
			avatarLayout.setOnClickListener(new UserInfoClickListener());
			userAvatar = (ImageView) v.findViewById(R.id.user_info_avatar);
			userAvatar.setOnClickListener(new View.OnClickListener()
			{
				@Override
				public void onClick(View view)
				{
					browserPortrait();
				}
			});
		}

		RelativeLayout nameLayout = (RelativeLayout) v
				.findViewById(R.id.user_info_name_btn);
		nameLayout.setOnClickListener(new UserInfoClickListener());
		userName = (TextView) v.findViewById(R.id.user_info_name);

		RelativeLayout levelLayout = (RelativeLayout) v
				.findViewById(R.id.user_info_level_btn);
		levelLayout.setOnClickListener(new UserInfoClickListener());
		userLevel = (TextView) v.findViewById(R.id.user_info_level);

		// userBirthday is assigned only here, so refresh must read it only when this branch ran.
		if (engine.isTeacherVersion())
		{
			RelativeLayout bdLayout = (RelativeLayout) v
					.findViewById(R.id.user_info_birthday_btn);
			bdLayout.setOnClickListener(new UserInfoClickListener());
			userBirthday = (TextView) v.findViewById(R.id.user_info_birthday);
		}

		RelativeLayout sexLayout = (RelativeLayout) v
				.findViewById(R.id.user_info_sex_btn);
		sexLayout.setOnClickListener(new UserInfoClickListener());
		userSex = (TextView) v.findViewById(R.id.user_info_sex);

		RelativeLayout signLayout = (RelativeLayout) v
				.findViewById(R.id.user_info_sign_btn);
		signLayout.setOnClickListener(new UserInfoClickListener());
		userSignature = (TextView) v.findViewById(R.id.user_info_sign);

		// userChildName is bound only for the parent version; refresh uses it in its matching else
		// branch.
		if (!engine.isTeacherVersion())
		{
			RelativeLayout childLayout = (RelativeLayout) v
					.findViewById(R.id.user_info_child_btn);
			childLayout.setOnClickListener(new UserInfoClickListener());
			userChildName = (TextView) v.findViewById(R.id.user_info_child_name);
		}

		// The same popup is toggled by the avatar row, hidden by the cancel button and hidden
		// before the sex dialog opens.
		popLayout = (LinearLayout) v.findViewById(R.id.pop_layout);
		cameraBtn = (Button) v.findViewById(R.id.avatar_camera_btn);
		cameraBtn.setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View arg0)
			{
				if (!Util.checkSDExists())
				{
					Toast.makeText(
							engine.getCurActivity(),
							getString(R.string.tip_sdcard_cannot_use),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent intent = new Intent(
						android.provider.MediaStore.ACTION_IMAGE_CAPTURE);
				// getOutputMediaFileUri also records photoPath as a side effect, and it returns
				// null when the picture directory cannot be created.
				fileUri = getOutputMediaFileUri();
				if (fileUri == null)
				{
					Toast.makeText(
							engine.getCurActivity(),
							getString(R.string.tip_sdcard_cannot_use),
							Toast.LENGTH_SHORT).show();
					return;
				}
				// With EXTRA_OUTPUT set, the camera writes the image into the prepared file, so
				// the request-100 branch of onActivityResult uses photoPath rather than the result
				// intent.
				intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
				// Request code 100 marks a camera capture in onActivityResult.
				engine.startActivityForResult(intent, 100);
			}
		});
		photosBtn = (Button) v.findViewById(R.id.avatar_photos_btn);
		photosBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				if (!Util.checkSDExists())
				{
					Toast.makeText(
							engine.getCurActivity(),
							getString(R.string.tip_sdcard_cannot_use),
							Toast.LENGTH_SHORT).show();
					return;
				}
				Intent i = new Intent();
				i.setType("image/*");
				i.setAction(Intent.ACTION_GET_CONTENT);
				// Request code 200 marks a gallery pick; the selected content Uri comes back in
				// the result intent.
				engine.startActivityForResult(i, 200);
			}
		});
		cancelBtn = (Button) v.findViewById(R.id.avatar_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener()
		{

			@Override
			public void onClick(View arg0)
			{
				popLayout.setAnimation(AnimationUtils.loadAnimation(engine.getCurActivity(), R.anim.popup_anim_out));
				popLayout.setVisibility(View.GONE);
			}
		});
		// Private "data" preferences, written by onPause under the key "path".
		prefs = (v.getContext()).getSharedPreferences("data",
				Context.MODE_PRIVATE);
		// Fills every bound view from the current UserInfo as soon as the views exist.
		refresh(false);
		return v;
	}

	/**
	 * Returns without doing anything when the choice equals the stored sex or when
	 * checkNetConnected fails. Otherwise it packs and sends the update, then always stores selSex
	 * locally, saves it to the database and redraws. The local save happens even when clientPack
	 * returns null.
	 */
	public void savUserSex()
	{
		byte curSex = UserManager.getInstance().getUserInfo().getSex();
		if (selSex == curSex)
			return;
		if (!checkNetConnected())
			return;
		UserInfoUpdateNewProtocol data = new UserInfoUpdateNewProtocol();
		data.command = CMD.USER_REQ_INFO_UPDATE_NEW;
		data.type = 4;
		data.sex = selSex;
		byte[] out = data.clientPack();
		if (out != null)
		{
			MSPackage sendPack = new MSPackage(1, 0L, out);
			engine.sendPack(sendPack);
		}

		UserInfo info = UserManager.getInstance().getUserInfo();
		info.setSex(selSex);

		info.saveUserInfo(MSsqlite.getDb(), false);
		refresh(false);
	}

	/**
	 * resultCode -1 and 0 are the Activity RESULT_OK and RESULT_CANCELED values; any other code is
	 * only logged as an error.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		AppLogger.i("dcc", "UserInfoScreen onActivityResult resultCode="
				+ resultCode);
		if (requestCode == 100)
		{
			// Camera capture
			if (resultCode == -1)
			{
				AppLogger.i("dcc", "get capture ok");
				// The clip state reads engine.mPath, so it must be set before setState.
				engine.mPath = photoPath;
				engine.setState(MS_STATE_SETTING_PORTRAIT_CLIP);

			} else if (resultCode == 0)
				AppLogger.i("dcc", "get capture cancel");
			else
				AppLogger.e("dcc", "get capture error");

		} else if (requestCode == 200)
		{
			// Gallery pick
			if (resultCode == -1)
			{
				Uri uri = data.getData();
				// getUriPath turns the picked Uri into a file path; a null path shows an error
				// dialog and leaves the screen unchanged.
				engine.mPath = engine.getUriPath(uri);
				if (engine.mPath == null)
				{
					new AlertDialog.Builder(context).setTitle(R.string.tip)
							.setMessage(R.string.pic_error)
							.setPositiveButton(R.string.confirm, null).show();
				} else
					engine.setState(MS_STATE_SETTING_PORTRAIT_CLIP);

			} else if (resultCode == 0)
				AppLogger.i("dcc", "get pic cancel");
			else
				AppLogger.e("dcc", "get pic error");
		}
	}

	private Uri getOutputMediaFileUri() {
        File file = getOutputMediaFile();
        if (file == null)
            return null;
        photoPath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    /**
     * Builds a path under the public Pictures directory in a "MyCameraApp" folder, creating the
     * folder if needed, and returns null only when mkdirs fails. The name follows
     * IMG_yyyyMMdd_HHmmss.jpg, so two captures in the same second get the same path. The file
     * itself is not created here.
     */
    private File getOutputMediaFile() {
        File mediaStorageDir = new File(Environment
                .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraApp");

        if (!mediaStorageDir.exists()) {
            if (!mediaStorageDir.mkdirs()) {
                AppLogger.d("MyCameraApp", "failed to create directory");
                return null;
            }
        }

        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        File mediaFile = new File(mediaStorageDir.getPath() + File.separator
                + "IMG_" + timeStamp + ".jpg");
        return mediaFile;
    }
	@Override
	public void handleMessage(Bundle data)
	{
	}

	/**
	 * The init flag is ignored. An unset value such as sex 0 or an empty or null signature or
	 * birthday shows the input prompt instead of a value.
	 */
	@Override
	public void refresh(boolean init)
	{
		if (engine.isTeacherVersion())
		{
			String avatarUrl = Util.getParsedAvatarUrl(true,
					UserManager.getInstance().getUserInfo().getAvatarUrl());
			setAvartar(avatarUrl, userAvatar, R.drawable.avatar_default_mid);
		}

		String name = UserManager.getInstance().getUserInfo().getUserName();
		userName.setText(name);

		int level = UserManager.getInstance().getUserInfo().getLevel();
		userLevel.setText("LV " + level);

		int sex = UserManager.getInstance().getUserInfo().getSex();
		if (sex != 1 && sex != 2)
		{
			userSex.setText(getString(R.string.input_content_tip));
		} else
			userSex.setText(sex == 1 ? R.string.men
					: R.string.women);

		String signature = UserManager.getInstance().getUserInfo()
				.getSignature();
		if (signature == null || "".equals(signature))
		{
			userSignature.setText(getString(R.string.input_content_tip));
		} else
			userSignature.setText(signature);

		if (engine.isTeacherVersion())
		{
			String birthday = UserManager.getInstance().getUserInfo()
					.getBirthday();
			if ((birthday == null) || ("".equals(birthday)))
			{
				userBirthday.setText(getString(R.string.input_content_tip));
			} else
				userBirthday.setText(birthday);

		} else
		{
			String cname = UserManager.getInstance().getUserInfo()
					.getChildName();
			// The child name is shown as stored, with no empty check or placeholder.
			userChildName.setText(cname);
		}
	}

	/**
	 * Shared by the top bar back button and onBack, so both leave through engine.backToLastState
	 * with MS_STATE_MYSELF.
	 */
	private void doBack()
	{
		engine.backToLastState(MS_STATE_MYSELF);
	}

	@Override
	public void onBack()
	{
		doBack();
	}

	 /**
	  * Computes the non-parsed-for-display form of the avatar URL and its derived address, and
	  * stores both plus the user id in the PortraitBrowserManager singleton. This must happen
	  * before setState, because the browser state reads them from there.
	  */
	 private void browserPortrait() {
	    if(!Util.checkSDExists()){
	      Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();
	      return;
	    }
	    UserInfo userInfo=UserManager.getInstance().getUserInfo();
	    String newUrlString=Util.getParsedAvatarUrl(false, userInfo.getAvatarUrl());
	    String newAddress =Util.buildAvatarAdresses(newUrlString);
	    PortraitBrowserManager.getInstance().setPortraitPath(newAddress);
	    PortraitBrowserManager.getInstance().setPortraitUrl(newUrlString);
	    PortraitBrowserManager.getInstance().setContactId(userInfo.getUserId());
	    engine.setState(MS_STATE_PORTRAIT_BROWSER);
	  }

	/**
	 * One listener type serves every row and dispatches on the clicked view's id; onCreateView
	 * creates a separate instance per row.
	 */
	class UserInfoClickListener implements View.OnClickListener
	{
		@Override
		public void onClick(View v)
		{
			if (v.getId() == R.id.user_info_avatar_btn)
			{
				// Tapping the avatar row a second time closes the popup, so the row acts as a
				// toggle with out and in animations.
				if (popLayout.getVisibility() == View.VISIBLE)
				{
					popLayout.setAnimation(AnimationUtils.loadAnimation(engine.getCurActivity(), R.anim.popup_anim_out));
					popLayout.setVisibility(View.GONE);
				} else
				{
					popLayout.setVisibility(View.VISIBLE);
					popLayout.setAnimation(AnimationUtils.loadAnimation(engine.getCurActivity(), R.anim.popup_anim_in));
				}
			} else if (v.getId() == R.id.user_info_name_btn)
			{
				engine.setState(MS_STATE_CHANGE_NAME);
			} else if (v.getId() == R.id.user_info_birthday_btn)
			{
				engine.setState(MS_STATE_PICK_DATE);
			}
			else if (v.getId() == R.id.user_info_sex_btn)
			{
				// Hides an open photo popup so that it does not stay visible behind the sex
				// dialog.
				if (popLayout.getVisibility() == View.VISIBLE)
				{
					popLayout.setAnimation(AnimationUtils.loadAnimation(engine.getCurActivity(), R.anim.popup_anim_out));
					popLayout.setVisibility(View.GONE);
				}
				showSexSelectDialog(v);
			} else if (v.getId() == R.id.user_info_sign_btn)
			{
				engine.setState(MS_STATE_CHANGE_SIGNATRUE);
			} else if (v.getId() == R.id.user_info_child_btn)
			{
				engine.setState(MS_STATE_CHILD_INFO);
			}

		}
	}

	@Override
	public void onPause()
	{
		// Writes only after a camera path has been generated; commit stores it synchronously
		// before the base class pauses.
		if (photoPath != null)
		{
			SharedPreferences.Editor ed = prefs.edit();
			AppLogger.i("dcc", "onPause: photoPath=" + photoPath);
			ed.putString("path", photoPath);
			ed.commit();
		}
		super.onPause();
	}

	/**
	 * Maps the stored sex to a list index: sex 1 gives index 0 and sex 2 gives index 1, while 0
	 * stays at index 0. Example: with a stored 0, men is preselected but selSex stays 0 until a
	 * tap, so Confirm without a tap makes savUserSex return early. Dismissing without Confirm
	 * leaves selSex changed but unsaved, and it is reset the next time the dialog opens.
	 */
	private void showSexSelectDialog(View view)
	{
		int defaultSex = 0;
		Context c = view.getContext();
		items = new CharSequence[] { c.getString(R.string.men), c.getString(R.string.women) };
		selSex = UserManager.getInstance().getUserInfo().getSex();
		if (selSex - 1 >= 0)
			defaultSex = selSex - 1;
		new AlertDialog.Builder(view.getContext())
				.setTitle(R.string.sex)
				.setSingleChoiceItems(items, defaultSex, new DialogInterface.OnClickListener()
				{

					public void onClick(DialogInterface dialog, int which)
					{
						if (which == 0)
							selSex = 1;
						else
							selSex = 2;
					}
				}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener()
		{

			public void onClick(DialogInterface dialog, int which)
			{
				AppLogger.i("dcc", "which=" + which);
				savUserSex();
			}
		}).show();
	}
}
