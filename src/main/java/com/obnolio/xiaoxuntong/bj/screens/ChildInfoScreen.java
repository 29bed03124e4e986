/*
 * Shows and edits the logged-in user's child profile: avatar, name, sex, birthday, signature,
 * flower count and class entries, all read from UserManager's user info. refresh sends a
 * flower-count request through the engine and repaints the fields; handleMessage takes the
 * SafflowerCountProtocol reply and shows the count. The avatar popup starts either camera capture
 * (request 100, into a timestamped file under the public Pictures directory) or a gallery pick
 * (request 200). onActivityResult puts the chosen path in engine.mPath and moves to the clip
 * state. Sex is picked in a dialog, sent to the server, saved locally and re-rendered; the other
 * rows switch engine states.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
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

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.SafflowerCountProtocol;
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
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Vector;

public class ChildInfoScreen extends ScreenBase {
	public static final String TAG = ChildInfoScreen.class.getCanonicalName();
	

	private ImageView childAvatar;
	private TextView childName;
	private TextView childSex;
	private TextView childBirthday;
	private TextView flowerCount;
	private TextView user_info_child_signature_tv;
	private LinearLayout popLayout;
	private Context context;
	private Button cameraBtn;
	private Button photosBtn;
	private Button cancelBtn;
	/**
	 * Output URI handed to the camera app, pointing at the file named by photoPath.
	 */
	private Uri fileUri;
	private SharedPreferences prefs;
	/**
	 * Absolute path of the file the camera was asked to write. It is set when a capture starts,
	 * copied to engine.mPath on a successful result, and saved under "path" in onPause.
	 */
	private String photoPath = null;
	/**
	 * Labels for the sex dialog, rebuilt each time the dialog opens.
	 */
	CharSequence[] items;
	/**
	 * Sex picked in the dialog: 1 for the first item, 2 for the second. savUserSex compares it
	 * with the stored value and does nothing when they are equal.
	 */
	private byte selSex = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.user_info_child, container, false);

		context = v.getContext();

		TopBar topBar = (TopBar) v.findViewById(R.id.top_bar);
		topBar.setMode(1);
		topBar.getTilte().setText(
				UserManager.getInstance().getUserInfo().getChildName());
		topBar.getRightBtn().setVisibility(View.GONE);
		topBar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				doBack();
			}

		});

		RelativeLayout alterClassBtn = (RelativeLayout) v
				.findViewById(R.id.user_info_child_avatar_btn);
		alterClassBtn.setOnClickListener(new UserInfoClickListener());

		RelativeLayout addonBtn = (RelativeLayout) v
				.findViewById(R.id.user_info_addon_btn);
		addonBtn.setOnClickListener(new UserInfoClickListener());

		RelativeLayout changeSignatureBtn = (RelativeLayout) v
				.findViewById(R.id.user_info_child_signature_btn);
		changeSignatureBtn.setOnClickListener(new UserInfoClickListener());

		childAvatar = (ImageView) v.findViewById(R.id.user_info_child_avatar);
		childAvatar.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				browserPortrait();
			}

		});
		childName = (TextView) v.findViewById(R.id.user_info_child_name);
		childSex = (TextView) v.findViewById(R.id.user_info_child_sex);
		RelativeLayout sexBtn = (RelativeLayout) v
				.findViewById(R.id.user_info_child_sex_btn);
		sexBtn.setOnClickListener(new UserInfoClickListener());
		childBirthday = (TextView) v
				.findViewById(R.id.user_info_child_birthday);
		RelativeLayout birthdayBtn = (RelativeLayout) v
				.findViewById(R.id.user_info_child_birthday_btn);
		birthdayBtn.setOnClickListener(new UserInfoClickListener());

		flowerCount = (TextView) v.findViewById(R.id.user_info_flower_num);
		// Shows a count of 0 until the reply to the request sent from refresh reaches
		// handleMessage.
		flowerCount
				.setText(String.format(
						context.getString(R.string.get_flower_num), 0));
		user_info_child_signature_tv = (TextView) v
				.findViewById(R.id.user_info_child_signature_tv);
		Button changeChildInfoBtn = (Button) v
				.findViewById(R.id.user_info_change_child_info_btn);
		changeChildInfoBtn.setOnClickListener(new UserInfoClickListener());

		LinearLayout childClassBox = (LinearLayout) v
				.findViewById(R.id.user_info_child_class_box);
		// One row is inflated and added per class entry; a null vector adds no rows.
		Vector<String> childClassInfo = UserManager.getInstance().getUserInfo()
				.getChildClassInfos();
		if (childClassInfo != null) {
			for (int i = 0; i < childClassInfo.size(); i++) {
				LinearLayout item = (LinearLayout) inflater.inflate(
						R.layout.user_info_child_class_info_item,
						container, false);
				RelativeLayout bg = (RelativeLayout) item
						.findViewById(R.id.child_class_info_bg);
				TextView title = (TextView) item
						.findViewById(R.id.child_class_info_title);
				TextView info = (TextView) item
						.findViewById(R.id.child_class_info);
				TextView info2 = (TextView) item
						.findViewById(R.id.child_class_info_2);

				int paddingLeft = bg.getPaddingLeft();

				// One entry gets the single rounded background, and otherwise the first and last
				// rows get end shapes. For example, with three entries the rows get first, layout
				// default, last.
				if (childClassInfo.size() == 1) {
					bg.setBackgroundResource(R.drawable.is_item_single_normal);
				} else if (i == 0) {
					bg.setBackgroundResource(R.drawable.is_item_first_normal);
				} else if (i == childClassInfo.size() - 1) {
					bg.setBackgroundResource(R.drawable.is_item_last_normal);
				}
				// Setting a background resource can replace the view's padding, so the left
				// padding read before is reapplied to both sides with zero vertical padding.
				bg.setPadding(paddingLeft, 0, paddingLeft, 0);

				// An entry containing a hyphen is split across two lines, e.g. "A-B" shows "A"
				// then "B". With more hyphens only the first two pieces are shown, and an entry
				// without one fills the first line only.
				if (childClassInfo.get(i) != null
						&& childClassInfo.get(i).indexOf("-") >= 0) {
					String[] classArray = childClassInfo.get(i).split("-");
					info.setText(classArray[0]);
					info2.setText(classArray[1]);
					info2.setVisibility(View.VISIBLE);
				} else {
					info.setText(childClassInfo.get(i));
				}

				childClassBox.addView(item);
			}
		}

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
					// create Intent to take a picture and return control to the
					// calling
					// application
					Intent intent = new Intent(
							MediaStore.ACTION_IMAGE_CAPTURE);
					// A null URI means the Pictures subdirectory could not be created. The same
					// toast as for a missing card is shown, and the camera is not started.
					fileUri = getOutputMediaFileUri(); // create a file to save
														// the image
					if (fileUri == null) {
						Toast.makeText(engine.getCurActivity(),
								getString(R.string.tip_sdcard_cannot_use),
								Toast.LENGTH_SHORT).show();
						return;
					}
					intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);
					// Request code 100 marks a camera capture in onActivityResult; 200 marks a
					// gallery pick.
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
					/* 打开相册只显示图片 */
					intent.setType("image/*");
					/* 使用Intent.ACTION_GET_CONTENT */
					intent.setAction(Intent.ACTION_GET_CONTENT);
					engine.startActivityForResult(intent, 200);
				}
			}

		});
		cancelBtn = (Button) v.findViewById(R.id.avatar_cancel_btn);
		cancelBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				popLayout.setAnimation(AnimationUtils.loadAnimation(
						engine.getCurActivity(), R.anim.popup_anim_out));
				popLayout.setVisibility(View.GONE);
			}

		});
		// Preferences file that onPause writes photoPath into.
		prefs = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		// Fills every field and sends the first flower-count request.
		refresh(false);
		return v;
	}

	public void savUserSex() {
		byte curSex = UserManager.getInstance().getUserInfo().getChildSex();
		// Returns early when the dialog left sex unchanged or there is no network. In both cases
		// the local value is not touched either.
		if (selSex == curSex) {
			return;
		}
		if (!checkNetConnected()) {
			return;
		}
		UserInfoUpdateNewProtocol pack = new UserInfoUpdateNewProtocol();
		pack.command = CMD.USER_REQ_INFO_UPDATE_NEW;

		// Only type and sex are set on this update request.
		pack.type = 4;
		pack.sex = selSex;
		byte[] data = pack.clientPack();
		// If packing yields null, no request is sent, but the local value below is still changed
		// and saved.
		if (data != null) {
			engine.sendPack(new MSPackage(1, 0L, data));
		}
		UserInfo userInfo = UserManager.getInstance().getUserInfo();
		userInfo.setChildSex(selSex);
		userInfo.saveUserInfo(MSsqlite.getDb(),false);
		// Repaints the sex label; this also sends another flower-count request.
		this.refresh(false);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Check which request we're responding to
		if (requestCode == 100) {
			// Make sure the request was successful
			if (resultCode == Activity.RESULT_OK) {
				// The camera result carries no path here. The path comes from photoPath, recorded
				// when the capture was started.
				engine.mPath = photoPath;
				engine.setState(MS_STATE_SETTING_PORTRAIT_CHILD_CLIP);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				AppLogger.i("dev_a", "get capture cancel");
			} else {
				AppLogger.e("dev_a", "get capture error");
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {
				Uri uri = data.getData();
				// Resolves the picked content URI to a file path. A null result shows an error
				// dialog and leaves the screen unchanged.
				engine.mPath = engine.getUriPath(uri);
				if (engine.mPath == null) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(R.string.pic_error)
							.setPositiveButton(R.string.confirm, null).show();
				} else {
					engine.setState(MS_STATE_SETTING_PORTRAIT_CHILD_CLIP);
				}
			} else if (resultCode == Activity.RESULT_CANCELED) {
				AppLogger.i("dev_a", "get pic cancel");
			} else {
				AppLogger.e("dev_a", "get pic error");
			}
		}
	}

	private Uri getOutputMediaFileUri() {
		File file = getOutputMediaFile();
		if (file == null) {
			return null;
		}
		photoPath = file.getAbsolutePath();
		return Uri.fromFile(file);
	}

	/** Create a File for saving an image */
	private File getOutputMediaFile() {
		// Returns a File object for the camera to write; the image file itself is not created
		// here, only its directory.
		File mediaStorageDir = new File(
				Environment
						.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");

		// Create the storage directory if it does not exist
		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				AppLogger.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// Create a media file name
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}

	@Override
	public void handleMessage(Bundle data) {

		// Only flower-count replies are acted on; any other pack is ignored.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		AppLogger.i("dev_b", "handle get flower count");
		if (pack instanceof SafflowerCountProtocol) {
			int count = ((SafflowerCountProtocol) pack).totalCount;
			UserInfo userInfo = UserManager.getInstance().getUserInfo();
			// The cached count is what the flower row's click handler later checks to decide
			// between the detail screen and the "no flower" dialog.
			userInfo.setFlowerNum(count);
			flowerCount.setText(String.format(
					context.getString(R.string.get_flower_num), count));
			cancelInProgress();
		} 
	}

	/**
	 * refresh view by accord to current state
	 */
	@Override
	public void refresh(boolean slide) {
		// request flower count
		SafflowerCountProtocol pro = new SafflowerCountProtocol();
		pro.command = CMD.MSG_REQ_QUERY_SAFFLOWER_COUNT;
		pro.parentID = UserManager.getInstance().getUserInfo().getUserId();
		// Every refresh sends a new count request; its reply arrives asynchronously in
		// handleMessage.
		engine.sendPack(new MSPackage(1, 0L, pro.clientPack()));

		String avatarUrl = Util.getParsedAvatarUrl(true, UserManager
				.getInstance().getUserInfo().getAvatarUrl());
		setAvartar(avatarUrl, childAvatar, R.drawable.avatar_default_mid);

		// A vipState of 0 shows the VIP badge, and any other value hides it. The cast requires the
		// layout's avatar view to be a RoundCornerImageView.
		if (UserManager.getInstance().getUserInfo().getVipState() == 0) {
			((RoundCornerImageView) childAvatar).setShowVipIcon(true);
		} else {
			((RoundCornerImageView) childAvatar).setShowVipIcon(false);
		}

		String childCurName = UserManager.getInstance().getUserInfo()
				.getChildName();
		childName.setText(childCurName);

		byte sex = UserManager.getInstance().getUserInfo().getChildSex();
		// Stored sex 1 shows the men label and 2 the women label. Any other value, such as 0,
		// shows the input prompt.
		if (sex == 1 || sex == 2) {
			childSex.setText((sex == 1) ? R.string.men : R.string.women);
		} else {
			childSex.setText(getString(R.string.input_content_tip));
		}

		String birthday = UserManager.getInstance().getUserInfo().getBirthday();
		// A null or empty birthday shows the input prompt; the signature below follows the same
		// rule.
		if (birthday == null || "".equals(birthday)) {
			childBirthday.setText(getString(R.string.input_content_tip));
		} else {
			childBirthday.setText(birthday);
		}

		String signature = UserManager.getInstance().getUserInfo()
				.getSignature();
		if (signature == null || "".equals(signature)) {
			user_info_child_signature_tv
					.setText(getString(R.string.input_content_tip));
		} else {
			user_info_child_signature_tv.setText(signature);
		}

	}

	/**
	 * One listener class serves every row; each click is dispatched on the clicked view's id.
	 */
	class UserInfoClickListener implements View.OnClickListener {

		@Override
		public void onClick(View v) {

			if (v.getId() == R.id.user_info_child_avatar_btn) {
				// The avatar row toggles the photo popup, playing the out animation when hiding
				// and the in animation when showing.
				if (popLayout.getVisibility() == LinearLayout.VISIBLE) {
					popLayout.setAnimation(AnimationUtils.loadAnimation(
							engine.getCurActivity(), R.anim.popup_anim_out));
					popLayout.setVisibility(View.GONE);
				} else {
					popLayout.setVisibility(LinearLayout.VISIBLE);
					popLayout.setAnimation(AnimationUtils.loadAnimation(
							engine.getCurActivity(), R.anim.popup_anim_in));
				}
			} else if (v.getId() == R.id.user_info_change_child_info_btn) {
				engine.setState(MS_STATE_SETTING_CHANGE_CHILD_INFO);
			} else if (v.getId() == R.id.user_info_addon_btn) {
				int flowerCount = UserManager.getInstance().getUserInfo()
						.getFlowerNum();
				// Uses the count cached by handleMessage. Zero shows a dialog instead of opening
				// the flower detail state.
				if (flowerCount == 0) {
					AlertDialog.Builder dialog = new AlertDialog.Builder(v
							.getContext());
					dialog.setTitle(R.string.tip)
							.setMessage(R.string.no_flower)
							.setNegativeButton(R.string.yes, null).show();
				} else {
					engine.setState(MS_STATE_CHILD_FLOWER_DETAIL);
				}

			} else if (v.getId() == R.id.user_info_child_signature_btn) {
				engine.setState(MS_STATE_CHANGE_SIGNATRUE);
			} else if (v.getId() == R.id.user_info_child_sex_btn) {
				// Hides the photo popup first so it is not left open behind the sex dialog.
				if (popLayout.getVisibility() == LinearLayout.VISIBLE) {
					popLayout.setAnimation(AnimationUtils.loadAnimation(
							engine.getCurActivity(), R.anim.popup_anim_out));
					popLayout.setVisibility(View.GONE);
				}
				showSexSelectDialog(v);
			} else if (v.getId() == R.id.user_info_child_birthday_btn) {
				engine.setState(MS_STATE_PICK_DATE_YMD);
			}

		}
	}

	private void doBack() {
		// Shared by the top-bar back button and the system back path in onBack, so both leave the
		// screen the same way, passing MS_STATE_MYSELF to backToLastState.
		engine.backToLastState(MS_STATE_MYSELF);
	}

	@Override
	public void onBack() {
		doBack();
	}

	private void browserPortrait() {
		if (!Util.checkSDExists()) {
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.tip_sdcard_cannot_use),
					Toast.LENGTH_SHORT).show();
			return;
		}

		// Passes false to getParsedAvatarUrl, where refresh passes true. The path, URL and user id
		// are stored in PortraitBrowserManager before the state switch so the browser screen can
		// read them.
		UserInfo user = UserManager.getInstance().getUserInfo();
		String url = Util.getParsedAvatarUrl(false, user.getAvatarUrl());
		String path = Util.buildAvatarAdresses(url);
		PortraitBrowserManager.getInstance().setPortraitPath(path);
		PortraitBrowserManager.getInstance().setPortraitUrl(url);
		PortraitBrowserManager.getInstance().setContactId(user.getUserId());
		engine.setState(MS_STATE_PORTRAIT_BROWSER);
	}

	@Override
	public void onPause() {

		// Once a capture has been started, its target path is written to preferences each time the
		// screen pauses, such as when the camera app opens.
		if (photoPath != null) {
			SharedPreferences.Editor ed = prefs.edit();
			AppLogger.i("dev_c", "onPause: photoPath=" + photoPath);
			ed.putString("path", photoPath);
			ed.commit();
		}

		super.onPause();
	}

	private void showSexSelectDialog(View v) {
		Context c = v.getContext();

		items = new CharSequence[] { c.getString(R.string.men),
				c.getString(R.string.women) };
		// Resetting selSex to the stored value means confirming without tapping an item leaves it
		// equal, so savUserSex returns without sending anything.
		selSex = UserManager.getInstance().getUserInfo().getChildSex();
		// Maps stored sex to a list index: 1 becomes 0 and 2 becomes 1. An unset 0 gives -1, which
		// is clamped so the first item is preselected.
		int defaultSex = selSex - 1;
		if (defaultSex < 0) {
			defaultSex = 0;
		}

		AlertDialog.Builder dialog = new AlertDialog.Builder(v.getContext());
		dialog.setTitle(R.string.sex)
				.setSingleChoiceItems(items, defaultSex,
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Index 0 maps back to sex 1; any other index maps to 2.
								if (which == 0) {
									selSex = (byte) 1;
								} else {
									selSex = (byte) 2;
								}
							}

						}).setPositiveButton(R.string.confirm, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						 AppLogger.i("dev_c", "which="+which);
						 // Saving happens only on confirm; tapping an item alone just updates
						 // selSex.
						 savUserSex();
					}
				}).show();
	}
}
