/*
 * EditText that diverts paste to a listener and swaps emoji for a text marker as the user types.
 * Paste menu actions never reach the default handler, so nothing is pasted unless the listener
 * inserts it itself, and with no listener paste does nothing. Every text change is checked with
 * EmojiFilter; when emoji are found, the filtered text replaces the content and the cursor moves
 * to its end.
 */
package com.obnolio.xiaoxuntong.bj.widget;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.widget.EditText;

import com.obnolio.xiaoxuntong.bj.util.EmojiFilter;

public class MSEditText extends EditText {

	/**
	 * Optional; when null, choosing paste has no effect.
	 */
	private onEditTextPasteListener listener;
	
	private static final int ID_COPY = android.R.id.copy;//复制
    private static final int ID_PASTE = android.R.id.paste;//粘贴
	
	
	public void setListener(onEditTextPasteListener listener) {
        this.listener = listener;
    }

	public MSEditText(Context context) {
		this(context, null);
	}

	public MSEditText(Context context, AttributeSet attrs) {
		this(context, attrs, 0);
	}

	public MSEditText(Context context, AttributeSet attrs, int defStyle) {
		super(context, attrs, defStyle);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		super.onMeasure(widthMeasureSpec, heightMeasureSpec);

	}
	
	//重写了粘贴事件的监听
	@Override
    public boolean onTextContextMenuItem(int id) {
        boolean consumed;
        switch (id) {
            case ID_PASTE:
            	if(listener!=null){
            		listener.onPaste();
            	}
            	// Reported as consumed so the default paste never runs.
            	consumed = true;
            	break;
            default:
            	consumed = super.onTextContextMenuItem(id);
                break;
        }
        return consumed;
    }
	
	public interface onEditTextPasteListener {
        void onPaste();
    }
	
	@Override
	protected void onTextChanged(CharSequence text, int start, int lengthBefore,
			int lengthAfter) {  
	        // Runs on every change, including the one caused by setText below, which re-enters
	        // this method with the filtered text.
	        if (EmojiFilter.containsEmoji(text.toString())) {  
	            String s = EmojiFilter.filterEmoji(text.toString(), "[表情]");  
	            setText(s);  
	          
	            try {  
	                // Puts the cursor after the last character of the replaced text; for a
	                // 6-character result the cursor goes to position 6.
	                setSelection(s.length());//设置光标位置失败时忽略
	            } catch (Exception e) {  
	            }       	          
	        }    
	        super.onTextChanged(text, start, lengthBefore, lengthAfter);

	}
}
