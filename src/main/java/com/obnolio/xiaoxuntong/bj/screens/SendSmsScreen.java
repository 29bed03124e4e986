/*
 * Lets the user write the text of a message whose title and opening tag depend on the type held by
 * the SmsManager singleton: type 1 is a text message, 0 homework, 2 scores and 3 comments. A text
 * watcher keeps a character counter, an over-length warning and the send button's enabled state in
 * step with the input. Send checks the network, rejects blank input or more than
 * SMS_WORD_MAX_COUNT characters, and stores the text in SmsManager. Both send and cancel end in
 * hiddenKeyboard, which waits briefly for the keyboard to close and then posts to the handler,
 * which calls engine.backToLastState().
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.ResultReceiver;
import android.text.ClipboardManager;
import android.text.Editable;
import android.text.TextWatcher;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.message.SmsManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.MSEditText;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

public class SendSmsScreen extends ScreenBase {

	public static final String TAG = SendSmsScreen.class.getCanonicalName();

	private MSEditText input_content_tv;

	private TextView multi_send_tip;

	private TopBar topbar;

	private TextView word_cnt_tip;

	/**
	 * Send is refused above this length, while the counter turns red and the multi-send tip
	 * appears from this length up, so exactly 260 characters shows the warning and still sends.
	 */
	private final int SMS_WORD_MAX_COUNT = 260;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		View v = inflater.inflate(R.layout.message_send_sms, container, false);

		topbar = (TopBar) v.findViewById(R.id.top_bar);
		topbar.setMode(1);
		topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Cancel just closes the keyboard; the return to the previous state comes from the
				// handler that hiddenKeyboard posts to.
				hiddenKeyboard();
			}
		});
		topbar.getLeftBtn().setBackgroundResource(R.drawable.title_btn_cancel);

		topbar.getRightBtn().setOnClickListener(new View.OnClickListener() {
			@Override
        	public void onClick(View v) {  	        		
            	// When checkNetConnected() fails, nothing further happens here.
            	if(checkNetConnected()){
        			// 发送短信之前，先检查网络和数据内容
        			if (!checkInputNotEmpty(input_content_tv)) {
        				Toast.makeText(engine.getCurActivity(),
        						getString(R.string.tip_check_input_not_empty),
        						Toast.LENGTH_SHORT).show();
        				
        				return ;
        			}
        			if (input_content_tv.getText().length() > SMS_WORD_MAX_COUNT){
        				showWordMaxCountTip();
        				return ;
        			}
    				// The text is only handed to SmsManager here; going back to the previous
    				// screen comes afterwards through hiddenKeyboard.
    				SmsManager.getInstance().setSmsContent(input_content_tv.getText().toString());
        			hiddenKeyboard();
            	}
        		
        	}
        });
		topbar.getRightBtn().setText(R.string.btn_send);
		topbar.getRightBtn().setTextColor(getResources().getColor(R.color.white));
		int textSize = getResources().getDimensionPixelSize(R.dimen.title_btn_send_sms_text_size);
		topbar.getRightBtn().setTextSize(TypedValue.COMPLEX_UNIT_PX, textSize);
		topbar.getRightBtn().setBackgroundResource(R.drawable.default_btn_blue_standard);
		
		// The send button is sized to its text with a fixed height and equal left and right
		// padding, overriding the layout's own size for that button.
		RelativeLayout.LayoutParams lp = (RelativeLayout.LayoutParams) topbar.getRightBtn().getLayoutParams();  
		lp.width = RelativeLayout.LayoutParams.WRAP_CONTENT;
		lp.height = getResources().getDimensionPixelSize(R.dimen.title_btn_send_sms_height);
		int paddingLeft = getResources().getDimensionPixelSize(R.dimen.title_btn_send_sms_padding);
		topbar.getRightBtn().setLayoutParams(lp);
		topbar.getRightBtn().setPadding(paddingLeft, 0, paddingLeft, 0);

		input_content_tv = (MSEditText) v.findViewById(R.id.input_content_tv);
		multi_send_tip = (TextView) v.findViewById(R.id.multi_send_tip);
		word_cnt_tip = (TextView) v.findViewById(R.id.word_cnt_tip);

		if(SmsManager.getInstance().getType() == 1){
			topbar.getTilte().setText(R.string.title_msg_sms);
			input_content_tv.setText("【短信】");
		}else if(SmsManager.getInstance().getType() == 0){
			topbar.getTilte().setText(R.string.title_msg_homework);
			input_content_tv.setText("【作业】");
		}else if(SmsManager.getInstance().getType() == 2){
			topbar.getTilte().setText(R.string.title_msg_score);
			input_content_tv.setText("【成绩】");
		}else if(SmsManager.getInstance().getType() == 3){
			topbar.getTilte().setText(R.string.title_msg_comment);
			input_content_tv.setText("【评语】");
		}
		// Each prefix set above is four characters, so the cursor lands just after the tag and
		// typing follows it.
		input_content_tv.setSelection(4);
		
		// The first count already includes the four-character prefix, so an untouched screen shows
		// 4.
		word_cnt_tip.setText(getResources().getString(R.string.text_input_word_count, input_content_tv.getText().length()));
		MSEditText.onEditTextPasteListener listener = new MSEditText.onEditTextPasteListener() {
			
			@Override
			public void onPaste() {

		        if(hasClipboardData()){
					String content = getClipboard();
					// The clipboard text is always appended at the end, wherever the cursor is,
					// and the whole text is set again.
					input_content_tv.setText(input_content_tv.getText().append(content));
					int length = input_content_tv.getText().length();
					if(length > 0){
						// Moves the cursor past the pasted text; the length check stops a
						// selection call on empty text.
						input_content_tv.setSelection(length);
					}
		        }
			}
		};
		input_content_tv.setListener(listener);
		input_content_tv.addTextChangedListener(new TextWatcher() {
		     @Override
		     public void onTextChanged(CharSequence s, int start, int before, int count) {
		    	 // Runs on every edit so the send button follows the current text.
		    	 cheakContent();
		     }
		     @Override
		     public void beforeTextChanged(CharSequence s, int start, int count, int after) {
		     }
		     @Override
		     public void afterTextChanged(Editable s) {
		    	 word_cnt_tip.setText(getResources().getString(R.string.text_input_word_count, s.length()));
		    	 // At 260 characters or more the counter turns red and the multi-send tip is
		    	 // shown; below that the normal colour is restored and the tip is hidden but still
		    	 // takes up space.
		    	 if(s.length() >= SMS_WORD_MAX_COUNT){
		    		 word_cnt_tip.setTextColor(0xFFFF0000);
		    		 multi_send_tip.setVisibility(View.VISIBLE);
		    	 }else{
		    		 word_cnt_tip.setTextColor(getResources().getColor(R.color.forum_comment_author_color1));
		    		 multi_send_tip.setVisibility(View.INVISIBLE);
		    	 }
		     }
		 });
		
		// Sets the button state for the prefilled text, since setText above ran before the watcher
		// was attached.
		cheakContent();
			
		return v;
	}

	public void cheakContent(){
		// Only a completely empty field disables send; whitespace still enables it and is rejected
		// later by checkInputNotEmpty.
		if (input_content_tv.getText().toString().equalsIgnoreCase("")) {
			topbar.getRightBtn().setEnabled(false);
		} else {
			topbar.getRightBtn().setEnabled(true);
		}
	}
	
	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		InputMethodManager imm = (InputMethodManager) engine.getCurActivity().getSystemService(
    		      Context.INPUT_METHOD_SERVICE);
		// Toggles the soft keyboard as the screen is attached.
		imm.toggleSoftInput(0,InputMethodManager.HIDE_NOT_ALWAYS); 
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {

	}

	// 判断用户输入的内容不为null或空字符串或空格字符串
	private boolean checkInputNotEmpty(EditText et) {
		boolean ret = false;
		String input = et.getText().toString();
		// True only when something besides whitespace remains, so "   " counts as empty.
		if (input != null && !"".equals(input) && !"".equals(input.trim())) {
			ret = true;
		}
		return ret;
	}
	
	public boolean hasClipboardData(){
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		if(clipboard.hasText())            
			return true;
		else
			return false;

	}
	public String getClipboard(){
		ClipboardManager clipboard = (ClipboardManager) getActivity().getSystemService(Context.CLIPBOARD_SERVICE);
		return  clipboard.getText().toString();
	}

	@Override
	public void handleMessage(Bundle data) {

	}

	@Override
	public void refresh(boolean init) {

	}

	@Override
	public void refresh(boolean init, Object object) {
		AppLogger.i("dcc", "refreshed ");
	}
	
	@Override
	public void onResume() {
		super.onResume();
	
		if (input_content_tv != null) {
			input_content_tv.requestFocus();
		}
	}
	
	@Override
	public void hiddenKeyboard(){
		InputMethodManager imm = (InputMethodManager) engine.getCurActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
		try{
			IMMResult result = new IMMResult(); 
			// If no view has focus, getCurrentFocus() returns null; the exception is swallowed and
			// no back navigation is posted.
			imm.hideSoftInputFromWindow(engine.getCurActivity().getCurrentFocus().getWindowToken(), 
					InputMethodManager.HIDE_NOT_ALWAYS, result);
			// Blocks the calling thread for up to WAIT_MAX_TIME ms, then schedules the handler
			// that leaves the screen.
			result.getResult(); 
		}catch(Exception e){
			
		}
	}
	private Handler handler = new Handler(){
		@Override
		public void handleMessage(Message msg) {
			// Whatever the message code is, receiving it means go back one state.
			engine.backToLastState();
		}
	};
	/**
	 * Receives the keyboard-hide result, with -1 meaning none yet, and turns it into a delayed
	 * back-navigation message.
	 */
	private class IMMResult extends ResultReceiver{ 
        public int result = -1; 
        public final int WAIT_MAX_TIME = 300;
        public IMMResult(){ 
                // With a null handler, onReceiveResult is called on whichever thread delivers the
                // result, not through a Looper.
                super(null); 
        }
        public void onReceiveResult(int r, Bundle data){ 
                result = r; 
        }
        public int getResult(){
        	int count = 0; 
            try{ 
            	// Polls every 100 ms; count goes 0, 100, 200, 300, so at most three sleeps before
            	// giving up.
            	while((result == -1) && (count < WAIT_MAX_TIME)){
            		Thread.sleep(100); 
            		count += 100; 
            	}
            }catch(InterruptedException e){
            	AppLogger.i("dcc", e.getMessage());
            } 
            // With no result after 300 ms, back navigation is sent at once. If a result came, say
            // after 100 ms, it is sent 300 ms later, giving the keyboard time to close.
            if(count == WAIT_MAX_TIME){
            	handler.sendEmptyMessage(result);
            }else{
            	handler.sendEmptyMessageDelayed(result, WAIT_MAX_TIME); 
            }
            return result; 
        }
	}
	
	private void showWordMaxCountTip() {
		// Shows the length limit message; the button's listener does nothing, so it only closes
		// the dialog.
		new AlertDialog.Builder(engine.getCurActivity()).setMessage(
				R.string.tip_sms_input_word_count).setPositiveButton(
				R.string.yes, new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {

					}
				}).show();
	}
}
