/*
 * Adapter for the thumbnail grid on the notice publish screen. Picked images show their bitmap and
 * a delete icon, while an unpicked entry shows the add-image drawable. A tap on any thumbnail goes
 * to ShowPopupWindowListener with the position and the ImageView, and deletion, after a confirm
 * dialog, edits UploadImageManager's list.
 */
package com.obnolio.xiaoxuntong.bj.notice.adapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.UploadImageInfo;
import com.obnolio.xiaoxuntong.bj.notice.UploadImageManager;

import java.util.List;

public class NoticePublishImagesAdapter extends BaseAdapter {
	
	private Context context = null;
	private LayoutInflater inflater = null;
	private List<UploadImageInfo> list = null;
	private ShowPopupWindowListener popupListener;
	
	public NoticePublishImagesAdapter(Context ctx,List<UploadImageInfo> lt) {
		this.context = ctx;
		this.list = lt;
		inflater = LayoutInflater.from(ctx);
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	@Override
	public View getView(final int pos, View convertView, ViewGroup parent) {
		ViewHodler holder;
		if(null == convertView){
			holder = new ViewHodler();
			convertView = inflater.inflate(R.layout.notice_message_send_item_thumbnail, null);
			holder.thumbnailIv = (ImageView)convertView.findViewById(R.id.thumbnailIv);
			holder.delete_icon = (ImageView)convertView.findViewById(R.id.image_delete);
			convertView.setTag(holder);
		}else{
			holder = (ViewHodler)convertView.getTag();
		}
		final int poss = pos;
		final UploadImageInfo images = list.get(pos);
		if(images.isPickedImage()){
			holder.thumbnailIv.setImageBitmap(images.getThumbnailBitmap());
			holder.delete_icon.setVisibility(View.VISIBLE);
			holder.delete_icon.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View arg0) {
					new AlertDialog.Builder(context)
					.setMessage(context.getString(R.string.delete_pic_confirm_tip))
					.setPositiveButton(R.string.tip_dialog_confirm,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									// With more than two entries only the tapped one is removed;
									// at two or fewer, such as one picked image plus the
									// placeholder, both lists are cleared, placeholder included.
									// Removal goes through UploadImageManager's list, so the grid
									// changes only if this adapter was built on that same list.
									if(list.size() > 2){
										UploadImageManager.getInstance().getImageList().remove(poss);
									}else{
										UploadImageManager.getInstance().getImageList().clear();
										list.clear();
									}
									notifyDataSetChanged();
								}
							}).setNegativeButton(R.string.tip_dialog_cancel,
							new DialogInterface.OnClickListener() {
								@Override
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
								}
							}).show();
					
				}
			});
		}else{
			// Unpicked entries get no delete icon, so only picked images can be removed here.
			holder.thumbnailIv.setImageResource(R.drawable.post_image_btn);
			holder.delete_icon.setVisibility(View.GONE);
		}
		final ImageView iv = holder.thumbnailIv;
		// The listener is read at tap time, so setShowPopupWindowListener must be called before
		// any thumbnail is tapped.
		holder.thumbnailIv.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				popupListener.showPopupWindow(pos,iv);
			}
		});
		
		return convertView;
	}
	
	class ViewHodler{
		private ImageView thumbnailIv;
		private ImageView delete_icon;
	}
	
	public void setShowPopupWindowListener(ShowPopupWindowListener popupListener) {
		this.popupListener = popupListener;
	}

	public interface ShowPopupWindowListener {
		public void showPopupWindow(int position,ImageView imageView);
	}

}
