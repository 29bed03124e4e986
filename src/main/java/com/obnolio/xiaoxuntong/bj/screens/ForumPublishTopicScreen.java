/*
 * A compose screen for a new forum topic, made of text plus up to nine picked images. The draft
 * text and image list live in the shared UploadImageManager singleton. onPause saves the text into
 * it and onResume reads it back, so the draft survives trips to the camera, gallery, photo-save
 * and image-browse states. Picking an image goes through a bottom popup. The popup starts the
 * camera or gallery with request codes 100 and 200, which onActivityResult matches. Publishing
 * builds a ForumPublishTopicProtocol packet and hands it to the engine, and handleMessage reacts
 * to the reply by clearing the draft or keeping it.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
import android.text.ClipboardManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnFocusChangeListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.ForumPublishTopicProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.TopicListManager;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.forum.adapter.TopicPublishImagesAdapter;
import com.obnolio.xiaoxuntong.bj.forum.adapter.TopicPublishImagesAdapter.ShowPopupWindowListener;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.Date;

public class ForumPublishTopicScreen extends ScreenBase {

	private GridView uploadImagesGv = null;
	private TopicPublishImagesAdapter adapter = null;
	private PopupWindow popupWindow = null;
	private View popupLayout = null;
	/**
	 * Camera output location passed as EXTRA_OUTPUT; it is set only when the camera button
	 * succeeds in naming a file.
	 */
	private Uri fileUri;
	/**
	 * Absolute path of the pending camera file. It is copied into engine.mPath when the capture
	 * returns RESULT_OK, and it is saved to preferences in onPause while non-null.
	 */
	private String photoPath = null;
	private MSEditText content_ed = null;
	private UploadImageManager manager = null;
    private PopupWindow deletePopupWindow = null;
    private View deletePopupLayout = null;
    /**
     * Image position chosen for deletion. It is -1 until showDeleteImageUploadWindow is first
     * called, and the shared delete listener reads whatever value was stored last.
     */
    private int deletePos = -1;
    private SharedPreferences prefs;
    private Context context;
    
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		AppLogger.i("dcc", "ForumPublishTopicScreen onCreateView");
		
		View v = inflater.inflate(R.layout.forum_publish_topic, container,false);
		manager = UploadImageManager.getInstance();
		context = v.getContext();
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.text_forum);
		topbar.getRightBtn().setVisibility(View.VISIBLE);
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// A blank text (after replaceBlank) and at most one list entry count as an empty
				// draft, so back leaves at once. Otherwise the user must confirm losing the draft.
				if(StringUtils.replaceBlank(content_ed.getText().toString()).equals("") && manager.getImageList().size() <= 1){
					doBack();
				}else{
					showConfirmDialog();
				}
			}
		});
		topbar.getRightBtn().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The same emptiness test as the back button: with no text and at most one entry,
				// only a tip toast is shown and nothing is sent.
				if(StringUtils.replaceBlank(content_ed.getText().toString()).equals("") && manager.getImageList().size() <= 1){
					Toast.makeText(engine.getCurActivity(), getString(R.string.input_text_or_image_tip), Toast.LENGTH_SHORT).show();
				}else{
					doPublishTopic();					
				}

			}
		});

		content_ed = (MSEditText) v.findViewById(R.id.content_ed);
		AppLogger.i("dcc", "content_ed.getText()=" + content_ed.getText());
		// Clears any text the view may hold on creation; the real draft text is put back from the
		// manager in onResume.
		content_ed.setText("");

		content_ed.setOnFocusChangeListener(new OnFocusChangeListener() {
			
			@Override
			public void onFocusChange(View v, boolean hasFocus) {
				if (hasFocus) {
					showSoftInput();
				}
			}
		});
		// A paste appends the clipboard text to the end of the current text rather than at the
		// cursor, by rebuilding the whole text with setText.
		MSEditText.onEditTextPasteListener listener = new MSEditText.onEditTextPasteListener() {
			@Override
			public void onPaste() {
				if (hasClipboardData()) {
					String content = getClipboard();
					content_ed.setText(content_ed.getText().append(content));
				}
			}
		};
		content_ed.setListener(listener);

		uploadImagesGv = (GridView) v.findViewById(R.id.uploadImagesGv);

		// The adapter shares the manager's list object, so later changes to that list only need
		// notifyDataSetChanged to appear.
		adapter = new TopicPublishImagesAdapter(engine.getCurActivity(), manager.getImageList());

		uploadImagesGv.setAdapter(adapter);
		adapter.setShowPopupWindowListener(new ShowPopupWindowListener() {

			@Override
			public void showPopupWindow(int pos, ImageView thumbnailIv) {
				hiddenSoftInput();
				// Positions 0 to 8 are usable. Tapping a picked image sets the manager index and
				// opens the browse state, while tapping a non-picked slot opens the upload popup.
				// Position 9 or more only shows the too-many-images toast.
				if(pos < 9){
					manager.setIndex(pos);
					if (((UploadImageInfo) manager.getImageList().get(pos)).isPickedImage()) {
						engine.setState(MS_STATE_FORUM_PUBLISH_BROWSE_IMAGE);
					} else {
						showUploadWindow();
					} 
				}else {
					Toast.makeText(engine.getCurActivity(),
							getString(R.string.tip_can_not_publish_image_more),
							Toast.LENGTH_SHORT).show();	
				}
			}
		});
		prefs = v.getContext().getSharedPreferences("data", Context.MODE_PRIVATE);
		
		return v;
	}
	
	@Override
	public void onPause() {
		// The path goes into the "data" preferences under "path" while the camera activity is in
		// front. commit writes it synchronously before the screen pauses.
		if(photoPath != null){
			SharedPreferences.Editor ed = prefs.edit();  
			AppLogger.i("dcc", "onPause: photoPath 2" +  photoPath);
	    	ed.putString("path",photoPath);
	    	ed.commit(); 
			
		}
		// Saves the draft text into the manager before pausing, because onResume overwrites the
		// edit box from the manager.
		manager.setContent(content_ed.getText().toString());
		super.onPause();
	}
	
	@Override
	public void onResume() {
		super.onResume();
		AppLogger.i("dcc", "onResume()");
		content_ed.setText(manager.getContent());
		// Adds the default slot back only when the list has none and fewer than nine entries. For
		// example, eight picked images plus no default get a ninth default slot, but nine picked
		// images get nothing.
		if(!manager.isHaveDefault() && manager.getImageList().size() < 9){
			manager.addDefaultImage();
		}
		if(adapter != null){
			adapter.notifyDataSetChanged();
		}
	}

	private void doPublishTopic() {
		// The progress dialog is shown, with indeterminate and cancelable both set to true, only
		// when the network check passes. handleMessage later dismisses it when the reply arrives.
		if (Util.isOpenNetwork(engine.getCurActivity())) {
			this.showInProgress(R.string.data_publishing, true, true);
			pubishTopic();
		} else {
			Toast.makeText(engine.getCurActivity(),
					getString(R.string.network_disable), Toast.LENGTH_SHORT)
					.show();
		}

	}
	private void pubishTopic(){
		AppLogger.i("dcc", "pubishTopic()");
		   	ForumPublishTopicProtocol protocol = new ForumPublishTopicProtocol();
	    	protocol.command = CMD.FORUM_REQ_PUBLISH_TOPIC;
	    	protocol.forumId = TopicListManager.getInstance().getForumId();
	    	protocol.text = content_ed.getText().toString();
	    	// The image bytes and their suffixes both come from the manager, which keeps the two
	    	// in step.
	    	protocol.image = manager.getImageData();
	    	protocol.imageSuffixs = manager.getSuffixArray();
	    	protocol.type = 1;
		    
	    	byte[] data = protocol.clientPack();
	    	// The packet is sent only when clientPack returns bytes; otherwise nothing goes to the
	    	// engine.
	    	if (data != null) {
	    		engine.sendPack(new MSPackage(1, 0L, data));
	    	}
	}
	private void dismissPopupWindow() {
		if (popupWindow != null && popupWindow.isShowing()) {
			popupWindow.dismiss();
		}
	}
	public void showUploadWindow() {
		// The popup is built once and reused. Later calls only show it again if it is not already
		// showing.
		if (popupWindow != null) {
			if (!popupWindow.isShowing()) {

				popupWindow.showAtLocation(engine.getCurActivity().getWindow()
						.getDecorView(), Gravity.BOTTOM, 0, 0);

			}
		} else {
			popupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(
					R.layout.upload_pop_window, null);

			Button cameraBtn = (Button) popupLayout
					.findViewById(R.id.camera_btn);
			cameraBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!Util.checkSDExists()){
						Toast.makeText(engine.getCurActivity(),
								getString(R.string.tip_sdcard_cannot_use),
								Toast.LENGTH_SHORT).show();
					}else{
						dismissPopupWindow();
						Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
						// Naming the file also sets photoPath as a side effect. A null result
						// means the Pictures subdirectory could not be created, so the camera is
						// not started.
						fileUri = getOutputMediaFileUri();
						if (fileUri == null) {
							Toast.makeText(engine.getCurActivity(),
									getString(R.string.tip_sdcard_cannot_use),
									Toast.LENGTH_SHORT).show();
							return;
						}
						intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

						// Request code 100 marks a camera capture in onActivityResult.
						engine.startActivityForResult(intent, 100);
					}

				}
			});

			Button photosBtn = (Button) popupLayout
					.findViewById(R.id.photos_btn);
			photosBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					if(!Util.checkSDExists()){
						Toast.makeText(engine.getCurActivity(), getString(R.string.tip_sdcard_cannot_use), Toast.LENGTH_SHORT).show();					
					}else{
						dismissPopupWindow();
						Intent intent = new Intent();
						intent.setType("image/*");
						intent.setAction(Intent.ACTION_GET_CONTENT);
						// Request code 200 marks a gallery pick in onActivityResult.
						engine.startActivityForResult(intent, 200);	
					}

				}
			});

			Button cancleBtn = (Button) popupLayout
					.findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {

				@Override
				public void onClick(View v) {
					popupWindow.dismiss();
				}
			});

			popupWindow = new PopupWindow(engine.getCurActivity());
			popupWindow.setFocusable(true);
			// A background drawable is set along with focusable, so the popup can be dismissed by
			// touching outside it or by pressing back.
			popupWindow.setBackgroundDrawable(new BitmapDrawable());
			popupWindow.setContentView(popupLayout);
			popupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			popupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			popupWindow.showAtLocation(engine.getCurActivity().getWindow()
					.getDecorView(), Gravity.BOTTOM, 0, 0);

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

	private File getOutputMediaFile() {

		// Files go in a MyCameraApp folder under the public Pictures directory, which is created
		// on first use.
		File mediaStorageDir = new File(Environment
				.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
				"MyCameraApp");

		if (!mediaStorageDir.exists()) {
			if (!mediaStorageDir.mkdirs()) {
				AppLogger.d("MyCameraApp", "failed to create directory");
				return null;
			}
		}

		// The name has the form IMG_yyyyMMdd_HHmmss.jpg, so it is only as fine as one second. Two
		// captures within the same second get the same path.
		String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss")
				.format(new Date());
		File mediaFile;
		mediaFile = new File(mediaStorageDir.getPath() + File.separator
				+ "IMG_" + timeStamp + ".jpg");

		return mediaFile;
	}
	/**
	 * Discards the whole draft: text, images and popup. It then returns to the topic list state.
	 */
	private void doBack(){
		dismissPopupWindow();
		content_ed.setText("");
		manager.clearData();
		engine.setState(MS_STATE_FORUM_TOPIC_LIST);
	}
	@Override
	public void onBack() {
		if (StringUtils.replaceBlank(content_ed.getText().toString()).equals("") && manager.getImageList().size() <= 1) {
			doBack();
		} else {
			showConfirmDialog();
		}

	}

	@Override
	public void handleMessage(Bundle data) {
		// The reply packet arrives in the bundle under "pack", and only publish replies are
		// handled here.
		AbstractProtocol pack = (AbstractProtocol) data.get("pack");
		if (pack instanceof ForumPublishTopicProtocol) {
			ForumPublishTopicProtocol protocol = (ForumPublishTopicProtocol) pack;
			AppLogger.i("dcc", "ForumPublishTopicScreen handleMessage protocol.errorCode="  + protocol.errorCode + ", protocol.errorInfo=" + protocol.errorInfo);
			// The progress dialog is dismissed for both outcomes. A non-zero errorCode keeps the
			// draft so the user can retry.
			cancelInProgress();
			if(protocol.errorCode == 0){
				Toast.makeText(engine.getCurActivity(), "发布成功", Toast.LENGTH_SHORT).show();
				content_ed.setText("");
				manager.clearData();
				engine.setState(MS_STATE_FORUM_TOPIC_LIST);
			}else{
				Toast.makeText(engine.getCurActivity(), "发布失败", Toast.LENGTH_SHORT).show();
			}
		}

	}

	@Override
	public void refresh(boolean init) {
		adapter.notifyDataSetChanged();
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		AppLogger.i("dcc", "forum onActivityResult requestCode=" + requestCode);
		dismissPopupWindow();
		if (requestCode == 100) {
			if (resultCode == Activity.RESULT_OK) {
				// The camera path is handed to the photo-save state through engine.mPath. It is
				// not checked for duplicates, unlike gallery picks.
				engine.mPath = photoPath;
				engine.setState(MS_STATE_FORUM_PHOTO_SAVE);
			} else if (resultCode == Activity.RESULT_CANCELED) {
				AppLogger.i("dcc", "get capture cancel");
			} else {
				AppLogger.e("dcc", "get capture error");
			}
		} else if (requestCode == 200) {
			if (resultCode == Activity.RESULT_OK) {

				Uri uri = data.getData();
				// getUriPath turns the content URI into a file path. A null result shows an error
				// dialog and leaves the state unchanged.
				this.engine.mPath = this.engine.getUriPath(uri);
				if (engine.mPath == null) {
					new AlertDialog.Builder(context)
							.setTitle(R.string.tip)
							.setMessage(R.string.pic_error)
							.setPositiveButton(R.string.confirm, null)
							.show();
				} else {
					// A path already in the image list is rejected with a toast, so the same file
					// is never added twice.
					if(manager.isExistImage(engine.mPath)){
						Toast.makeText(engine.getCurActivity(), getString(R.string.select_same_image_tip), Toast.LENGTH_SHORT).show();
					}else{
						engine.setState(MS_STATE_FORUM_PHOTO_SAVE);
					}
				}

			} else if (resultCode == Activity.RESULT_CANCELED) {
				AppLogger.i("dcc", "get pic cancel");
			} else {
				AppLogger.e("dcc", "get pic error");
			}
		} 

	}

	@Override
	public void showInProgress(int text_id, boolean bIndeterminate,
			boolean bCancelable) {
		// Resolves the string resource and passes it on to the String overload of showInProgress.
		String text = this.getString(text_id);
		this.showInProgress(text, bIndeterminate, bCancelable);
		
	}
	private void hiddenSoftInput() {
		InputMethodManager imm = (InputMethodManager) engine.getCurActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		imm.hideSoftInputFromWindow(content_ed.getWindowToken(), 0);
	}
	private void showSoftInput(){
		InputMethodManager imm = (InputMethodManager) engine.getCurActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		// This toggles the keyboard rather than forcing it open, so the effect depends on whether
		// the keyboard is already visible.
		imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
	}
	public void showDeleteImageUploadWindow(int pos) {
		AppLogger.i("dcc", "showDeleteImageUploadWindow pos=" + pos);
		// The position is stored before the popup is shown, because the delete button's listener
		// is created only once and reads this field.
		deletePos = pos;
		if (deletePopupWindow != null) {
			if (!deletePopupWindow.isShowing()) {
				deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow()
						.getDecorView(), Gravity.BOTTOM, 0, 0);
			}
		} else {
			deletePopupLayout = LayoutInflater.from(engine.getCurActivity()).inflate(
					R.layout.delete_image_pop_window, null);
			Button delete_btn = (Button) deletePopupLayout.findViewById(R.id.delete_btn);
			delete_btn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					AppLogger.i("dcc", "showDeleteImageUploadWindow deletePos=" + deletePos);
					manager.getImageList().remove(deletePos);
					// After a removal the default slot is put back if the list has dropped below
					// nine entries and holds no default. For example, removing one of nine picked
					// images leaves eight, plus a new empty UploadImageInfo.
					if(manager.getImageList().size() < 9 && !manager.isHaveDefault()){
						manager.getImageList().add(new UploadImageInfo());
					}
					
					if(adapter != null){
						adapter.notifyDataSetChanged();
					}
					deletePopupWindow.dismiss();
				}
			});
			Button cancleBtn = (Button) deletePopupLayout .findViewById(R.id.cancel_btn);
			cancleBtn.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					deletePopupWindow.dismiss();
				}
			});
			deletePopupWindow = new PopupWindow(engine.getCurActivity());
			deletePopupWindow.setFocusable(true);
			deletePopupWindow.setBackgroundDrawable(new BitmapDrawable());
			deletePopupWindow.setContentView(deletePopupLayout);
			deletePopupWindow.setWidth(LinearLayout.LayoutParams.MATCH_PARENT);
			deletePopupWindow.setHeight(LinearLayout.LayoutParams.WRAP_CONTENT);
			deletePopupWindow.setAnimationStyle(R.style.popuStyle);
			deletePopupWindow.showAtLocation(engine.getCurActivity().getWindow().getDecorView(), Gravity.BOTTOM, 0, 0);
		}
	}
	public boolean hasClipboardData() {
		// Uses the older text-only ClipboardManager from android.text.
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.hasText();
	}
	public String getClipboard() {
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		return clipboard.getText().toString();
	}
	public void showConfirmDialog(){
		new AlertDialog.Builder(getActivity())
		.setMessage(getString(R.string.tip_dialog_confirm_back))
		.setPositiveButton(R.string.tip_dialog_confirm,	new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog,int which) {
								dialog.dismiss();
								doBack();
							}
						})
		.setNegativeButton(R.string.tip_dialog_cancel,new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog,int which) {
				dialog.dismiss();
			}})
		.show();
	}

}
