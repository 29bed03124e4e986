/*
 * Binds a list of message receivers to rows that show each receiver's avatar and alias, plus a
 * quick-reply icon for receivers whose msgState is 5. getView inflates a row or reuses a recycled
 * one, keeping its views in a TopicContactHolder stored as the row's tag. It looks the receiver up
 * by uid through MSContact and loads the avatar asynchronously with ImageFetcherLabour.
 * showVipIcon sets the VIP badge on the RoundCornerImageView avatar for that contact.
 */
package com.obnolio.xiaoxuntong.bj.message.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.Contact;
import com.obnolio.xiaoxuntong.bj.contact.MSContact;
import com.obnolio.xiaoxuntong.bj.contact.Parent;
import com.obnolio.xiaoxuntong.bj.message.MSMessageRecevier;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.util.imagecache.ImageFetcherLabour;
import com.obnolio.xiaoxuntong.bj.widget.RoundCornerImageView;

import java.util.List;

public class ContactListAdapter extends ArrayAdapter<MSMessageRecevier> {
	private Context mContext;

	private LayoutInflater mInflater;
	/**
	 * Rows are read from this reference by position in getView.
	 */
	private List<MSMessageRecevier> mList;
	/**
	 * Quick-reply texts from R.array.quick_message_list; getView compares against indices 0 and 1
	 * only, so the array needs at least two entries.
	 */
	private String[] replyContentArray = null;
	/**
	 * Pixel size used as both width and height of requested avatar thumbnails; the constructor
	 * replaces the 100 default with the forum_image_thumb_dimen resource.
	 */
	private int thumbDimen = 100;

	public ContactListAdapter(Context ctx, List<MSMessageRecevier> items) {
		super(ctx, 0, items);
		mContext = ctx;
		mInflater = LayoutInflater.from(mContext);
		mList = items;
		replyContentArray = mContext.getResources().getStringArray(R.array.quick_message_list);
		thumbDimen =ctx.getResources().getDimensionPixelSize(R.dimen.forum_image_thumb_dimen);
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		TopicContactHolder holder;

		if (convertView == null) {
			holder = new TopicContactHolder();
			convertView = (View) mInflater.inflate(R.layout.topic_detail_contact_item, null);
			holder.avatar = (ImageView) convertView.findViewById(R.id.topic_contact_avatar);
			holder.name = (TextView) convertView.findViewById(R.id.topic_contact_name);
			holder.replied_iv = (ImageView)convertView.findViewById(R.id.replied_iv);
			convertView.setTag(holder);
		} else {
			holder = (TopicContactHolder) convertView.getTag();
		}
		((RoundCornerImageView)holder.avatar).setShowVipIcon(false);
		MSMessageRecevier receiver = mList.get(position);
		if (receiver != null) {
			// When no contact matches the uid, the avatar, name and reply icon updates below are
			// all skipped.
			Contact c = MSContact.getContact().getAContact(receiver.receiverUid);
			showVipIcon(c, holder.avatar);
			if (null != c) {
				ImageFetcherLabour labour = new ImageFetcherLabour(
						mContext);
				// The avatar URL goes through Util.getParsedAvatarUrl, and avatar_default_mid is
				// the fallback drawable for the thumbnail request.
				labour.loadImage(Util.getParsedAvatarUrl(true, c.getAvatarAdressURL()),
						holder.avatar, thumbDimen, thumbDimen, R.drawable.avatar_default_mid);
				holder.name.setVisibility(View.VISIBLE);
				holder.name.setText(MSContact.getContact().getAContact(receiver.receiverUid).getAlias());

				//显示回复的内容 
				if (receiver.msgState == 5) {

					// Reply text equal to the first array entry picks reply_type_1 and the second
					// picks reply_type_2. Any other text, including null, picks reply_type_3.
					if (replyContentArray[0].equals(receiver.quickReplyContent)) {
						holder.replied_iv.setImageResource(R.drawable.reply_type_1);
					} else if (replyContentArray[1].equals(receiver.quickReplyContent)) {
						holder.replied_iv.setImageResource(R.drawable.reply_type_2);
					} else {
						holder.replied_iv.setImageResource(R.drawable.reply_type_3);
					}
					holder.replied_iv.setVisibility(View.VISIBLE);
				} else {
					holder.replied_iv.setVisibility(View.GONE);
				
				}


			}

		}
		return convertView;
	}

	public class TopicContactHolder {
		public ImageView avatar;
		public TextView name;
		public ImageView replied_iv;
	}

	/**
	 * Shows the badge only for a Parent contact whose vip state is 0; null or non-Parent contacts
	 * get it hidden. A view that is not a RoundCornerImageView is left untouched.
	 */
	public void showVipIcon(Contact c,ImageView avatarIv){
		if(avatarIv != null && avatarIv instanceof RoundCornerImageView){
			
			RoundCornerImageView rImageView =(RoundCornerImageView)avatarIv; 
			if(c != null && c instanceof Parent){
				if(c instanceof Parent  &&  c.getVipState() == 0){
					rImageView.setShowVipIcon(true);
				}else{
					rImageView.setShowVipIcon(false);
				}
			}else{
				rImageView.setShowVipIcon(false);
			}
		}
	}
}
