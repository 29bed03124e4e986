/*
 * Shows a preview of a notice before it is sent: the chosen recipients, the notice text and
 * thumbnails of the attached images. The text, images and contact tree are read from the shared
 * NoticeMessageManager and UploadImageManager instances that earlier screens filled. The confirm
 * button builds a JSON receiver list from the same contact tree and sends a
 * SendNoticeMessageProtocol pack through the engine. The server reply arrives in handleMessage,
 * which closes the progress dialog and, on success, clears the cached images and switches to the
 * sent-message list state.
 */
package com.obnolio.xiaoxuntong.bj.screens.notice;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.notice.SendNoticeMessageProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.notice.ContactTreeNode;
import com.obnolio.xiaoxuntong.bj.notice.NoticeMessageManager;
import com.obnolio.xiaoxuntong.bj.notice.UploadImageManager;
import com.obnolio.xiaoxuntong.bj.notice.adapter.NoticePreviewImagesAdapter;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.ThumbnailImagesGridView;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.google.gson.Gson;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class SendNoticeMessagePreviewScreen extends ScreenBase {
    private Context context;
    ScreenBase self;
    TopBar topbar;
    private ImageButton contacts_select_image;
    private TextView mSelectExpandText;
    private TextView content_tv;
    // 调用添加附件布局
    ThumbnailImagesGridView mGridView;
    NoticePreviewImagesAdapter mAdapter;
    
    UploadImageManager mUploadImageManager;
    NoticeMessageManager mNoticeMessageManager;
    
    List<UploadImageInfo> imageList;
    
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        self = this;

        View v = inflater.inflate(R.layout.notice_send_preview_layout, container, false);

        mUploadImageManager = UploadImageManager.getInstance();
        mNoticeMessageManager = NoticeMessageManager.getInstance();
        
        // initView must run first, because setListener and initData use the top bar and text views
        // it looks up.
        initView(v);
        setListener();
        initData();
        
        return v;
    }

    private void initData() {
        
        // Builds the recipient summary from two levels of the contact tree. A checked group shows
        // only its name. An unchecked group shows each of its checked members, and the members
        // list makes sure a member is shown only once. Example: group A is checked and has members
        // m1 and m2; group B is unchecked, with m2 checked and m3 not. The result is "A m2 ".
        List<Long> members = new ArrayList<Long>();
        StringBuilder sb = new StringBuilder();
        // With no tree set, the summary stays an empty string.
        if (NoticeMessageManager.getInstance().getTreeNode() != null) {
            for (ContactTreeNode group : NoticeMessageManager.getInstance().getTreeNode().getChildren()) {
                if (group.isChecked()) {
                    sb.append(group.getNodeName()).append(" ");
                }
                for (ContactTreeNode member : group.getChildren()) {
                    if (!group.isChecked()) {
                        if (member.isChecked() && !members.contains(member.getId())) {
                            members.add(member.getId());
                            sb.append(member.getNodeName()).append(" ");
                        }
                    }
                }
            }
        }

        mSelectExpandText.setText(sb.toString());
        
        content_tv.setText(mNoticeMessageManager.getNoticeMessage());
        
        // The grid gets an adapter only when there are images, so a notice without images leaves
        // the grid empty.
        if (mUploadImageManager.getImageList() != null && mUploadImageManager.getImageList().size() > 0) {
            mAdapter = new NoticePreviewImagesAdapter(engine.getCurActivity(), mUploadImageManager.getImageList());
            mGridView.setAdapter(mAdapter);
            
        }
    }

    private void initView(View v) {
        context = v.getContext();
        topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.master_notice_title);
        topbar.getRightBtn().setVisibility(View.VISIBLE);
        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
        
        content_tv = (TextView) v.findViewById(R.id.content);
        mGridView = (ThumbnailImagesGridView) v.findViewById(R.id.imagesGv);
        
        contacts_select_image = (ImageButton) v.findViewById(R.id.contacts_teacher_select_image);
        mSelectExpandText = (TextView) v.findViewById(R.id.contacts_select_view);
        
        // The flag starts true, matching the single-line state set after this listener. Each click
        // flips it: the first click shows every line without an ellipsis and the close arrow, and
        // the next click returns to one line ending in an ellipsis with the open arrow.
        contacts_select_image.setOnClickListener(new View.OnClickListener() {
            Boolean flag = true;
            
            @Override
            public void onClick(View v) {
                if (flag) {
                    flag = false;
                    mSelectExpandText.setSingleLine(false);
                    mSelectExpandText.setEllipsize(null);
                    contacts_select_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_close));
                } else {
                    flag = true;
                    mSelectExpandText.setSingleLine(true);
                    mSelectExpandText.setEllipsize(TextUtils.TruncateAt.END);
                    contacts_select_image.setBackgroundDrawable(getResources().getDrawable(R.drawable.arrow_open));
                }
            }
        });
        mSelectExpandText.setMinLines(1);
        mSelectExpandText.setSingleLine(true);

    }

    private void setListener() {
        topbar.getRightBtn().setVisibility(View.VISIBLE);
        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                onBack();
            }

        });

        topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                sendMessage();
            }

        });
    }
    
    private void sendMessage() {
        AppLogger.i("zzy", "sendMessage()");
        
        // The network is checked before the progress dialog appears, so an offline tap only shows
        // a toast.
        if (!Util.isOpenNetwork(engine.getCurActivity())) {
    		Toast.makeText(engine.getCurActivity(), getString(R.string.network_disable), Toast.LENGTH_SHORT).show();
    		return;
    	} else {
        	showInProgress(R.string.notice_msg_sending, true, true);
    	}
		
    	// The receivers are split differently from the on-screen summary. A checked group with
    	// node type 1 is expanded into its checked members, and any other checked group is sent as
    	// a class id. Unchecked groups add their checked members, with no duplicates. Example:
    	// checked type-1 group with member 5 checked; checked other-type group with id 9;
    	// unchecked group with 5 and 7 checked. The result is classIds [9] and members [5, 7].
    	Map<String, Object> recMap = new HashMap<String, Object>();
    	List<Long> classes = new ArrayList<Long>();
    	List<Long> members = new ArrayList<Long>();
    	
    	if (NoticeMessageManager.getInstance().getTreeNode() != null) {
			for (ContactTreeNode group : NoticeMessageManager.getInstance().getTreeNode().getChildren()) {
				if (group.isChecked()) {
					if (group.getNodeType() == 1) {
						for (ContactTreeNode member : group.getChildren()) {
							if (member.isChecked() && !members.contains(member.getId())) {
								members.add(member.getId());
							}
						}
					} else {
						classes.add(group.getId());
					}
				}
				for (ContactTreeNode member : group.getChildren()) {
					if (!group.isChecked()) {
						if (member.isChecked() && !members.contains(member.getId())) {
							members.add(member.getId());
						}
					}
				}
			}
		}
		
    	recMap.put("classIds", classes);
    	recMap.put("members", members);
    	
    	// The map is serialized to a JSON object with "classIds" and "members" arrays and is
    	// carried as a string in receiverIDs.
    	Gson gson = new Gson();
    	String receiver = gson.toJson(recMap);
    	
    	AppLogger.i("zzy", "receiver:" + receiver);
    	
		// 发送消息数据拼包，要发给已选接受者
        SendNoticeMessageProtocol protocol = new SendNoticeMessageProtocol();
        protocol.command = CMD.NOTICE_REQ_SEND_MSG;
        protocol.text = mNoticeMessageManager.getNoticeMessage();
        protocol.image = mUploadImageManager.getImageData();
        protocol.imageSuffixs = mUploadImageManager.getSuffixArray();
        protocol.receiverIDs = receiver;
        // The pack is sent only when clientPack returns data. The result comes back later through
        // handleMessage.
        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1, 0L, data));
        }
    }
    
    
    
	@Override
	public void handleMessage(Bundle data) {
		// Only SendNoticeMessageProtocol replies are handled, and any other pack in the bundle is
		// ignored.
		AbstractProtocol pack = (AbstractProtocol)data.get("pack");
		if (pack instanceof SendNoticeMessageProtocol) {
            SendNoticeMessageProtocol protocol = (SendNoticeMessageProtocol)pack;
            
            AppLogger.i("zzy", "pro.errorCode=" + (int) protocol.errorCode + ", pro.errorInfo=" + protocol.errorInfo);
            
            // The sending dialog is closed before the error code is checked, so it closes on both
            // success and failure.
            cancelInProgress();
            // Error code 0 means success. On failure the images and text are left in place and the
            // screen stays open.
            if (protocol.errorCode == 0) {
                Toast.makeText(engine.getCurActivity(), "发布成功", Toast.LENGTH_SHORT).show();
                
    			// 清理上传图片缓存
    			mUploadImageManager.clearData();
    			
                engine.setState(MS_STATE_NOTICE_SENDED_NESSAGE_LIST);
                
            } else {
                Toast.makeText(engine.getCurActivity(), "发布失败", Toast.LENGTH_SHORT).show();
            }
        }
	}


	/**
	 * Left empty: this screen takes no action on activity results or refresh requests.
	 */
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void refresh(boolean init) {
		
	}
}
