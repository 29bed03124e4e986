/*
 * A read-only screen that shows one topic's full text, taken once from the TopicContentParam
 * singleton when the view is created. A long press on the text opens a context menu with a single
 * copy entry, which puts the whole text on the clipboard. The top-bar back button and the system
 * back both return through the engine's screen stack.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.text.ClipboardManager;
import android.view.ContextMenu;
import android.view.ContextMenu.ContextMenuInfo;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.forum.TopicContentParam;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class ForumTopicContentScreen extends ScreenBase {
	private TextView content_tv = null;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.forum_topic_content, container, false);
		TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getTilte().setText(R.string.content_detail);
		topbar.getRightBtn().setVisibility(View.GONE);
		topbar.getLeftBtn().setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				engine.managerBackToStack();
			}
		});
		content_tv = (TextView) v.findViewById(R.id.content_tv);
		content_tv.setText(TopicContentParam.getInstance().getContent());
		// Registering the text view lets a long press on it open the menu built in
		// onCreateContextMenu.
		registerForContextMenu(content_tv);
		return v;
	}

	@Override
	public void handleMessage(Bundle data) {
		
	}

	@Override
	public void refresh(boolean init) {
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		
	}

	@Override
	public void onBack() {		
		engine.managerBackToStack();
	}
	@Override
	public void onCreateContextMenu(ContextMenu menu, View v,
			ContextMenuInfo menuInfo) {
		super.onCreateContextMenu(menu, v, menuInfo);
		menu.setHeaderTitle(getString(R.string.copy_text));
		// Adds a single item with id 1, in group 0 and order 0; it is the only item this screen
		// adds.
		menu.add(0, 1, 0, getString(R.string.copy));
	}
	@Override
	public boolean onContextItemSelected(MenuItem item) {
		// Any item selected here triggers the copy without checking the id, which works because
		// this screen adds only the one menu item.
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(
				Context.CLIPBOARD_SERVICE);
		// The whole displayed text is copied, not a selection.
		clipboard.setText(content_tv.getText().toString());
		return super.onContextItemSelected(item);
	}

}
