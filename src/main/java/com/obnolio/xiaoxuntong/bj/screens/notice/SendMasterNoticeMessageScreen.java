/*
 * Runs the screen where a notice is written before preview: a text field with a
 * remaining-character counter, plus an image grid backed by the shared UploadImageManager list.
 * The camera and gallery buttons start activities with request codes 100 and 200. onActivityResult
 * puts the chosen file path in engine.mPath and switches the engine to the photo-save state. The
 * preview button stores the text in NoticeMessageManager and moves to the preview state. Text
 * survives pauses because onPause writes it into the upload manager and onResume reads it back.
 * sendMessage turns the checked contact-tree nodes into a receiver JSON and sends it, with the
 * images, as one protocol packet.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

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
import android.text.ClipboardManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.GridView;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.notice.SendNoticeMessageProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessageManager;
import com.obnolio.xiaoxuntong.bj.notice.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.notice.adapter.NoticePublishImagesAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.SimpleTextWatcher;
import com.obnolio.xiaoxuntong.bj.util.StringUtils;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.google.gson.Gson;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * Screen state lives mostly in the two singletons, so a maintainer changing the image list or text
 * must keep onResume, onPause and doBack in step.
 */
public class SendMasterNoticeMessageScreen extends ScreenBase {
    private NoticeMessageManager mNoticeMessageManager;
    private LinearLayout add_pic_view;
    private MSEditText content_ed;
    private GridView uploadImagesGv;

    private NoticePublishImagesAdapter adapter;
    /**
     * Shared singleton holding the picked images and the saved draft text; both the grid adapter
     * and the send path read from it.
     */
    private UploadImageManager manager = null;

    /**
     * Used only to compute the counter shown in mTvClear, as this limit minus the current text
     * length.
     */
    private int MAX_TEXT_LENGTH = 2000;
    private TextView mTvClear;
    private Button clear_btn;

    /**
     * Set on each camera tap to the file the camera app is asked to write into.
     */
    private Uri fileUri;
    /**
     * Absolute path behind fileUri; onActivityResult hands it to the engine for request code 100,
     * because the camera writes to this file rather than returning the image in the result Intent.
     */
    private String photoPath;
    private Context context;
    private SharedPreferences prefs;
    ScreenBase self;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        self = this;
        View v = inflater.inflate(R.layout.notice_send_layout, container,
                false);
        mNoticeMessageManager = NoticeMessageManager.getInstance();

        manager = UploadImageManager.getInstance();

        context = v.getContext();
        TopBar topbar = ((TopBar) v.findViewById(R.id.top_bar));
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.master_notice_title);

        content_ed = (MSEditText) v
                .findViewById(R.id.msg_content_edittext);
        uploadImagesGv = (GridView) v.findViewById(R.id.uploadImagesGv);
        add_pic_view = (LinearLayout) v.findViewById(R.id.addreview_pic_view);

        mTvClear = (TextView)  v.findViewById(R.id.tv_clear);
        // Starts the counter at the full limit, matching the empty field; the text watcher keeps
        // it current after that.
        mTvClear.setText(MAX_TEXT_LENGTH + "");

        // Tapping the counter asks for confirmation before wiping the text; cancelling leaves the
        // text untouched.
        mTvClear.setOnClickListener(new View.OnClickListener() {	
            @Override
            public void onClick(View v) {
                new AlertDialog.Builder(getActivity())
                .setMessage("清空通知内容吗？")
                .setPositiveButton(R.string.tip_dialog_confirm, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                content_ed.setText("");
                                arg0.dismiss();
                            }
                        })
                .setNegativeButton(R.string.tip_dialog_cancel, new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).show();

            }
        });

        RelativeLayout.LayoutParams params = new RelativeLayout.LayoutParams(
                RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        params.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
        topbar.getRightBtn().setLayoutParams(params);
        topbar.getRightBtn().setText(
                context.getString(R.string.notice_send_notice_preview_btn));

        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                onBack();
            }
        });
        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Whitespace is stripped before the emptiness test, so a field holding only spaces
                // or newlines counts as empty. An image list of one entry or fewer also counts as
                // empty, since the list can hold the placeholder slot that onResume adds.
                if (StringUtils
                        .replaceBlank(content_ed.getText().toString())
                        .equals("")
                        && manager.getImageList().size() <= 1) {
                    Toast.makeText(
                            engine.getCurActivity(),
                            getString(R.string.input_text_or_image_tip), Toast.LENGTH_SHORT)
                            .show();
                } else {
                    // The raw text, whitespace included, is handed over; the preview screen reads
                    // it from NoticeMessageManager, not from this field.
                    mNoticeMessageManager.setNoticeMessage(content_ed.getText()
                            .toString());
                    // go to the notice preview screen
                    engine.setState(MS_STATE_NOTICE_MESSAGE_SEND_PREVIEW);
                }
            }
        });
        AppLogger.i("dcc", "content_ed.getText()=" + content_ed.getText());
        // Clears the field at creation; onResume later overwrites this with the draft kept in the
        // upload manager.
        content_ed.setText("");

        // Gaining focus toggles the soft keyboard rather than forcing it open, so the keyboard's
        // current state decides the result.
        content_ed.setOnFocusChangeListener(new View.OnFocusChangeListener() {
            @Override
            public void onFocusChange(View arg0, boolean hasFocus) {

                if (hasFocus) {
                    showSoftInput();
                }
            }
        });
        content_ed.addTextChangedListener( new SimpleTextWatcher() {
        	
        	@Override
        	public void onTextChanged(CharSequence s, int start,
        			int before, int count) {
        		
        		// Shows how many characters are left. For example, 15 typed characters display
        		// 1985.
        		mTvClear.setText((MAX_TEXT_LENGTH - s.length()) + "");
        		
        	}
        	
        });
        
        // A paste is handled by appending the whole clipboard text to the end of the current text,
        // whatever the cursor position. setText then fires the watcher, so the counter updates
        // too.
        MSEditText.onEditTextPasteListener listener = new MSEditText.onEditTextPasteListener() {
            public void onPaste() {
                // getClipboard is only reached after this check, so it never runs on a clipboard
                // with no text.
                if(!hasClipboardData()){
                    return;//没有数据
                }
                String text = getClipboard();

                content_ed.setText(content_ed.getText().append(text));
            }
        };
        content_ed.setListener(listener);
        // The adapter gets the manager's own list, so any change made through the manager appears
        // after notifyDataSetChanged.
        adapter = new NoticePublishImagesAdapter(engine.getCurActivity(),
                manager.getImageList());
        uploadImagesGv.setAdapter(adapter);

        ImageButton cameraBtn = (ImageButton) v.findViewById(R.id.camera_btn);
        cameraBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                    if (!Util.checkSDExists()) {
                        Toast.makeText(engine.getCurActivity(),
                                getString(R.string.tip_sdcard_cannot_use),
                                Toast. LENGTH_SHORT).show();
                    } else {
                        // The camera may start when the list holds up to nine entries, counting
                        // the placeholder slot.
                        if (manager.getImageList().size() <= 9) {
                            Intent intent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);

                            // create a file to save the image
                            fileUri = getOutputMediaFileUri();
                            if (fileUri == null) {
                                Toast.makeText(engine.getCurActivity(),
                                        getString(R.string.tip_sdcard_cannot_use),
                                        Toast. LENGTH_SHORT).show();
                                return;
                            }
                            // set the image file name
                            intent.putExtra(MediaStore.EXTRA_OUTPUT, fileUri);

                            // Request code 100 marks a camera result in onActivityResult.
                            engine.startActivityForResult(intent,
                                    100);
                        } else {
                            Toast.makeText(engine.getCurActivity(), getString(R.string.tip_can_not_publish_image_more),
                                    Toast. LENGTH_SHORT).show();
                        }
                    }
            }
        });

        ImageButton photosBtn = (ImageButton) v.findViewById(R.id.pic_btn);
        photosBtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                if (!Util.checkSDExists()) {
                    Toast.makeText(engine.getCurActivity(),
                            getString(R.string.tip_sdcard_cannot_use),
                            Toast. LENGTH_SHORT).show();
                } else {
                    // The gallery opens only while the list holds fewer than nine entries; request
                    // code 200 marks a gallery result.
                    if (manager.getImageList().size() < 9) {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        engine.startActivityForResult(
                                intent,
                                200);
                    } else {
                        Toast.makeText(engine.getCurActivity(), getString(R.string.tip_can_not_publish_image_more),
                                Toast. LENGTH_SHORT).show();
                    }
                }
            }
        });

        // Called when a grid cell is tapped. Positions below nine are handled, and the tapped
        // index is stored in the manager first so later screens know which slot is meant.
        adapter.setShowPopupWindowListener(new NoticePublishImagesAdapter.ShowPopupWindowListener() {

            @Override
            public void showPopupWindow(final int pos, ImageView thumbnailIv) {
                if (pos < 9) {
                    manager.setIndex(pos);
                    // A cell that already holds a picked image opens the browse state. Any other
                    // cell, such as the placeholder, opens the gallery like the picture button
                    // does.
                    if (((UploadImageInfo) manager.getImageList().get(pos))
                            .isPickedImage()) {
                        // show the picked image
                        engine.setState(MS_STATE_FORUM_PUBLISH_BROWSE_IMAGE);
                        return;
                    }

                    if (!Util.checkSDExists()) {
                        Toast.makeText(engine.getCurActivity(),
                                getString(R.string.tip_sdcard_cannot_use),
                                Toast. LENGTH_SHORT).show();
                    } else {
                        Intent intent = new Intent();
                        intent.setType("image/*");
                        intent.setAction(Intent.ACTION_GET_CONTENT);
                        engine.startActivityForResult(
                                intent,
                                200);
                    }
                } else {
                    Toast.makeText(engine.getCurActivity(),
                            getString(R.string.tip_can_not_publish_image_more),
                            Toast. LENGTH_SHORT).show();
                }
            }
        });

        // Private preferences file used by onPause to keep the last camera path under the key
        // "path".
        prefs = v.getContext().getSharedPreferences(
                "data", Context.MODE_PRIVATE);

        return v;
    }

    /**
     * Builds the receiver list from the contact tree, then sends text, image bytes and suffixes in
     * one packet. Without a network it only shows a toast and sends nothing.
     */
    private void sendMessage(String context) {
        AppLogger.i("zzy", "sendMessage()");

        if (!Util.isOpenNetwork(engine.getCurActivity())) {
            Toast.makeText(engine.getCurActivity(),
                    getString(R.string.network_disable), Toast. LENGTH_SHORT)
                    .show();
        } else {
            // The progress indicator is shown before the packet is built; nothing in this method
            // hides it.
            showInProgress(R.string.notice_msg_sending, true, true);

            Map<String, Object> recMap = new HashMap<String, Object>();
            List<Long> classes = new ArrayList<Long>();
            List<Long> members = new ArrayList<Long>();

            // Walks the top-level groups. A checked group of node type 1 adds only its checked
            // members. A checked group of any other type adds its own id to classIds and ignores
            // its members. An unchecked group adds its checked members. Example: unchecked group
            // with member 5 checked, checked type-1 group with member 7 checked, checked group 3
            // of another type: the result is classIds [3], members [5, 7].
            if (NoticeMessageManager.getInstance().getTreeNode() != null) {
                for (ContactTreeNode group : NoticeMessageManager.getInstance()
                        .getTreeNode().getChildren()) {
                    if (group.isChecked()) {
                        if (group.getNodeType() == 1) {
                            for (ContactTreeNode member : group.getChildren()) {
                                // Member ids are deduplicated, because the same person can sit
                                // under several groups; group ids are added without such a check.
                                if (member.isChecked()
                                        && !members.contains(member.getId()))
                                    members.add(member.getId());
                            }
                        } else
                            classes.add(group.getId());
                    }

                    // Because of the isChecked test, this loop only adds members of groups left
                    // unchecked; checked groups were handled above.
                    for (ContactTreeNode member : group.getChildren()) {
                        if (!group.isChecked() && member.isChecked()
                                && !members.contains(member.getId()))
                            members.add(member.getId());
                    }
                }
            }

            recMap.put("classIds", classes);
            recMap.put("members", members);

            // Gson writes the map as a JSON object with the two keys classIds and members, each
            // holding an array of ids, possibly empty.
            String receiver = new Gson().toJson(recMap);
            AppLogger.i("zzy", "receiver:" + receiver);

            SendNoticeMessageProtocol protocol = new SendNoticeMessageProtocol();
            protocol.command = CMD.NOTICE_REQ_SEND_MSG;
            protocol.text = context;
            protocol.image = manager.getImageData();
            protocol.imageSuffixs = manager.getSuffixArray();
            protocol.receiverIDs = receiver;

            // A null result from clientPack means packing failed, and then no packet is sent.
            byte[] data = protocol.clientPack();
            if (data != null) {
                MSPackage pkg = new MSPackage(1, 0L,
                        data);
                engine.sendPack(pkg);
            }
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
        // The path is kept as a side effect, so onActivityResult can find the captured image
        // later.
        photoPath = file.getAbsolutePath();
        return Uri.fromFile(file);
    }

    /**
     * Create a File for saving an image or video
     */
    private File getOutputMediaFile() {
        // Files go into a fixed subfolder of the shared public pictures directory, which is
        // created on first use.
        File mediaStorageDir = new File(
                Environment
                        .getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES),
                "MyCameraApp");

        // Create the storage directory if it does not exist
        if (!mediaStorageDir.exists()) {
            // A failed mkdirs returns null, which callers report as unusable storage.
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
    public void handleMessage(Bundle arg0) {

    }

    @Override
    public void refresh(boolean arg0) {
        // Re-reads the manager's image list into the grid, for example after an image is added or
        // removed elsewhere.
        adapter.notifyDataSetChanged();
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        AppLogger.i("zzy", "notice onActivityResult requestCode=" + requestCode);
        // Camera result: on success the path saved at launch is passed on and the photo-save state
        // takes over. Cancel and other results are only logged.
        if (requestCode == 100) {
            if (resultCode == Activity.RESULT_OK) {// 路径ok
                engine.mPath = photoPath;
                engine.setState(MS_STATE_NOTICE_PHOTO_SAVE);
            } else if (resultCode == Activity.RESULT_CANCELED) {
                AppLogger.i("dcc", "get capture cancel");
            } else {
                AppLogger.e("dcc", "get capture error");
            }
        } else if (requestCode == 200) {
            if (resultCode == Activity.RESULT_OK) {
                // A gallery result carries the chosen image as a content Uri, which the engine
                // resolves to a file path.
                Uri originalUri = data.getData();

                engine.mPath = engine.getUriPath(originalUri);
                // A Uri that cannot be resolved to a path gets an error dialog, and the state does
                // not change.
                if (engine.mPath == null) {
                    new AlertDialog.Builder(context).setTitle(R.string.tip)
                            .setMessage(R.string.pic_error)
                            .setPositiveButton(R.string.confirm, null).show();
                } else {// 判断是否选择相同图片
                    // Choosing an image already in the list is refused with a toast, so the same
                    // file is never added twice.
                    if (manager.isExistImage(engine.mPath)) {
                        Toast.makeText(engine.getCurActivity(), getString(R.string.select_same_image_tip),
                                Toast. LENGTH_SHORT).show();
                    } else {
                        engine.setState(MS_STATE_NOTICE_PHOTO_SAVE);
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
    public void onPause() {
        // photoPath stays null until the first camera tap, so nothing is written before then.
        if (photoPath != null) {
            SharedPreferences.Editor ed = prefs.edit();
            AppLogger.i("dcc", "onPause: photoPath 2" + photoPath);

            ed.putString("path", photoPath);
            ed.commit();
        }
        // Keeps the draft in the shared manager, so onResume can restore it after another screen
        // (preview, photo save, browse) has been shown.
        manager.setContent(content_ed.getText().toString());
        super.onPause();

    }

    @Override
    public void onResume() {
        super.onResume();
        AppLogger.i("dcc", "onResume()");
        // Restores the draft saved in onPause, replacing whatever the field showed.
        content_ed.setText(manager.getContent());

        // Adds the placeholder slot only when the list holds between one and eight entries and has
        // none yet. An empty list stays empty, and a list of nine gets no placeholder.
        if (!manager.isHaveDefault()
                && manager.getImageList().size() > 0 && manager.getImageList().size() < 9) {
            manager.addDefaultImage();
        }       
        if (adapter != null) {
            adapter.notifyDataSetChanged();
        }
    }

    /**
     * The field is cleared before the manager data, so any later onPause stores an empty draft
     * instead of the discarded text.
     */
    private void doBack() {
        content_ed.setText("");
        manager.clearData();
        engine.backToLastState();
    }

    @Override
    public void onBack() {
        // Uses the same emptiness test as the preview button: an empty screen leaves at once,
        // while anything typed or picked needs confirmation first.
        if (StringUtils
                .replaceBlank(content_ed.getText().toString())
                .equals("")
                && manager.getImageList().size() <= 1) {
            doBack();
        } else {
            showConfirmDialog();
        }
    }

    /**
     * Only the confirm button discards the draft and images via doBack; cancel keeps the screen as
     * it is.
     */
    public void showConfirmDialog() {
        new AlertDialog.Builder(getActivity())
                .setMessage(getString(R.string.tip_dialog_confirm_back))
                .setPositiveButton(R.string.tip_dialog_confirm,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                                doBack();
                            }
                        })
                .setNegativeButton(R.string.tip_dialog_cancel,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface arg0, int arg1) {
                                arg0.dismiss();
                            }
                        }).show();
    }

    private void hiddenSoftInput() {
        InputMethodManager imm = (InputMethodManager) engine.getCurActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);

        imm.hideSoftInputFromWindow(content_ed.getWindowToken(), 0);
    }

    private void showSoftInput() {
        InputMethodManager imm = (InputMethodManager) engine.getCurActivity()
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        // toggleSoftInput flips the keyboard's current state, so it can hide a keyboard that is
        // already shown.
        imm.toggleSoftInput(0, InputMethodManager.HIDE_NOT_ALWAYS);
    }

    public boolean hasClipboardData() {
        // Uses the older text-only clipboard service, which exposes just hasText and getText.
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        return clipboard.hasText();
    }

    public String getClipboard() {
        ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
        // Safe to call only after hasClipboardData returned true; otherwise getText can have no
        // text to convert.
        return clipboard.getText().toString();
    }
}
