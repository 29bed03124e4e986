/*
 * Shows a read-only summary of the teacher's teaching assignments, plus a button that leads to the
 * screen for changing them. onCreateView inflates the page, wires the top bar and the button, then
 * calls addTeachInfoData. That method inflates one item view per TeachInfo from TeachInfoManager
 * and fills four fields, using checkIsEmpty to choose between the real text and a placeholder. The
 * screen is its own click listener and reacts only to the change button.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfo;
import com.obnolio.xiaoxuntong.bj.setting.TeachInfoManager;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.util.ArrayList;

/**
 * 教学信息显示
 *
 */
public class SettingTeachInfoScreen extends ScreenBase implements View.OnClickListener{	
	private Button btn_chg_teacher_info = null;
	private LinearLayout teach_info_ll = null;
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View v = inflater.inflate(R.layout.setting_teach_info, container, false);

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_teach_info);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
            	// The left button goes straight to MS_STATE_MYSELF rather than returning to the
            	// previous state.
            	engine.setState(MS_STATE_MYSELF);
            }
        });	

        btn_chg_teacher_info = (Button) v.findViewById(R.id.btn_chg_teacher_info);
        btn_chg_teacher_info.setOnClickListener(this);

        teach_info_ll = (LinearLayout) v.findViewById(R.id.teach_info_ll);        
        addTeachInfoData(inflater);
        
		return v;
	}
	
	//将数据加载到父容器中
	private void addTeachInfoData(LayoutInflater inflater) {
		ArrayList<TeachInfo> list = TeachInfoManager.getInstance().getInfoList();                
        String empty_str = getResources().getString(R.string.tip_empty);
        // Each item is inserted at index i, so items keep the list's order and sit ahead of any
        // children the layout already declares in teach_info_ll. An empty list adds nothing.
        for (int i = 0; i < list.size(); i++) {
        	TeachInfo info = list.get(i);        	
            View child = inflater.inflate(R.layout.setting_teach_info_item, null);
            
            TextView act_teachers_tv = (TextView) child.findViewById(R.id.act_teachers_tv);
            RelativeLayout act_teachers_rl = (RelativeLayout) child.findViewById(R.id.act_teachers_rl);
            //班级任课
            if (checkIsEmpty(info.getAct_teacher_classes())) {
            	// An empty value sets the placeholder and also hides this row; the subject row
            	// below follows the same rule. The head-teacher classes and school fields only
            	// show the placeholder and stay visible.
            	act_teachers_tv.setText(empty_str);
            	act_teachers_rl.setVisibility(View.GONE);            	
            } else {
            	act_teachers_tv.setText(info.getAct_teacher_classes());
            }
            
            //班主任班级
            TextView act_classes_tv = (TextView) child.findViewById(R.id.act_classes_tv);
            if (checkIsEmpty(info.getAct_course_classes())) {
            	act_classes_tv.setText(empty_str);
            } else {
            	act_classes_tv.setText(info.getAct_course_classes());
            }         
            
            //代课科目
            TextView act_subjects_tv = (TextView) child.findViewById(R.id.act_subjects_tv);
            RelativeLayout act_subject_rl = (RelativeLayout) child.findViewById(R.id.act_subject_rl);
            if (checkIsEmpty(info.getAct_subjects())) {
            	act_subjects_tv.setText(empty_str);
            	act_subject_rl.setVisibility(View.GONE);            	
            } else {
            	act_subjects_tv.setText(info.getAct_subjects());
            }      
             
            //代课学校
            TextView act_school_tv = (TextView) child.findViewById(R.id.act_school_tv);
            if (checkIsEmpty(info.getAct_school())) {
            	act_school_tv.setText(empty_str);
            } else {
            	act_school_tv.setText(info.getAct_school());
            }              
            
            teach_info_ll.addView(child,i);
        }
	}	
	
    @Override
	public void onClick(View v) {
		// Compared by reference with the stored button, because this listener is registered only
		// on btn_chg_teacher_info here.
		if (v==btn_chg_teacher_info){
			engine.setState(MS_STATE_SETTING_CHANGE_TEACH_INFO);
		}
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
	
    /**
     * Treats null, the empty string and whitespace-only text as empty. For example, "  " trims to
     * "" and returns true, while " 3 " returns false.
     */
    private boolean checkIsEmpty(String str) {
    	if (str==null ) return true;    	
    	if ("".equals(str)) return true;
    	if ("".equals(str.trim()))return true;    	
    	return false;
    }

}
