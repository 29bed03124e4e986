/*
 * Lets the user rename the current topic. The edit box is prefilled with the topic's title, and
 * the confirm button is disabled while the box is empty. Confirming writes the new name to the
 * in-memory Topic and to its topic_table row, keyed by topic id and the logged-in user id, then
 * moves to the topic detail state. checkCurState sends the engine to the topic list when the
 * current topic is no longer known to the message manager.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.ContentValues;
import android.content.Intent;
import android.os.Bundle;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.db.MSsqlite;
import com.obnolio.xiaoxuntong.bj.message.MessageManager;
import com.obnolio.xiaoxuntong.bj.message.Topic;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import net.sqlcipher.database.SQLiteDatabase;

public class ChangeTopicNameScreen extends ScreenBase {
	public static final String TAG = ChangeTopicNameScreen.class
			.getCanonicalName();

	TopBar topbar;
	EditText name;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.change_name, container, false);

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.change_topic_name);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				engine.backToLastState();
			}

		});
		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// The same text goes to the in-memory topic and to the database row, so both hold
				// the new name before the state switch to the detail screen.
				Topic t = MessageManager.getManager().getCurTopic();
				t.setTopicTilte(name.getText().toString());
				SQLiteDatabase db = MSsqlite.getDb();
				ContentValues cv = new ContentValues();
				cv.put("topic_name", name.getText().toString());
				long userId = UserManager.getInstance().getUserInfo()
						.getUserId();
				// The argument order must match the placeholders: topic id first, then user id.
				// Matching both keeps another user's row with the same topic id unchanged.
				String id[] = { t.mTopicId + "", userId + "" };
				db.update("topic_table", cv, "topic_id =?  and userId=? ", id);
				engine.setState(MS_STATE_TOPIC_DETAIL);
			}

		});
		topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);

		TextView tip = (TextView) v.findViewById(R.id.input_tip);
		tip.setText(R.string.change_topic_name_tip);

		name = (EditText) v.findViewById(R.id.input_name);
		name.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before,
					int count) {
				// Re-checks the confirm button on every edit, so the button tracks whether the box
				// is empty.
				cheakContent();

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
					int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {

			}
		});

		Topic topic = MessageManager.getManager().getCurTopic();
		// Prefilling with the current title means the confirm button starts enabled unless that
		// title is empty.
		name.setText(topic.getTopicTilte(name.getContext()));
		cheakContent();
		return v;
	}

	public void cheakContent() {
		// Only an exactly empty string disables confirm. A name made only of spaces is still
		// accepted and saved.
		if (name.getText().toString().equalsIgnoreCase("")) {
			topbar.getRightBtn().setEnabled(false);
		} else {
			topbar.getRightBtn().setEnabled(true);
		}

	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean slide) {

	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	@Override
	public void checkCurState() {
		Topic topic = MessageManager.getManager().getCurTopic();
		// If the manager no longer holds a topic with the current topic's id, this screen leaves
		// for the topic list without keeping a history entry.
		if (MessageManager.getManager().getTopic(topic.mTopicId) == null) {
			engine.setState(MS_STATE_TOPIC, false);
		}
	}
}
