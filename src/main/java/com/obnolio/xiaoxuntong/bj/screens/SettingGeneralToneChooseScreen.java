/*
 * Lists the device's notification sounds for picking a message tone, previews a tapped tone, and
 * saves the choice when the confirm button is pressed. getRingtoneList reads RingtoneManager's
 * cursor into parallel name and URI arrays; the list shows the names, and a tap uses the same
 * index into the URIs. GeneralInfo has two tone slots. onResume reads and setToCache writes slot 1
 * when the parent tone was chosen or the engine is not the teacher version, and slot 2 otherwise.
 * lastRingTone holds the playing preview, so each exit and each new tap stops it first.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Intent;
import android.database.Cursor;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.BaseAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.RadioButton;
import android.widget.TextView;

import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.setting.GeneralInfo;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;

import java.io.File;
import java.util.List;

/**
 * 声音选择
 */

public class SettingGeneralToneChooseScreen extends ScreenBase implements View.OnClickListener {

    private ListView tone_listview = null;
    private ArrayAdapter adapter = null;
    // 铃声ring name, uri
    private String[] ringToneName = new String[0];
    /**
     * Once filled it has the same length and order as ringToneName, so one index selects matching
     * entries in both.
     */
    private String[] ringToneUri = null;
    /**
     * The preview currently playing, if any; it is stopped before a new preview starts or when the
     * screen is left.
     */
    private Ringtone lastRingTone = null;
    private GeneralInfo generalInfo = null;
    private RingtoneManager ringtoneManager = null;

    /**
     * -1 until a row is tapped on this visit (onCreateView resets it), so confirming without a tap
     * keeps the saved tone.
     */
    private int selectedPos = -1;
    /**
     * The title taken from the resolved Ringtone when a row is tapped, not from the list array.
     */
    private String selectedRingToneName = "";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.setting_general_tone_choose, container, false);

        generalInfo = GeneralInfo.getInstance();
        selectedPos = -1;

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.text_tone_setting);
        topbar.getRightBtn().setVisibility(View.VISIBLE);
        topbar.getLeftBtn().setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        // Back only stops the preview and leaves without writing anything.
                        if (lastRingTone != null) {
                            lastRingTone.stop();
                        }
                        engine.backToLastState();
                    }
                });
        topbar.getRightBtn().setBackgroundResource(R.drawable.title_btn_confirm);
        topbar.getRightBtn().setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View arg0) {
                        if (lastRingTone != null) {
                            lastRingTone.stop();
                        }
                        // Confirm stops the preview, writes a tapped choice into GeneralInfo, then
                        // persists it.
                        if (selectedPos >= 0) {
                            setToCache();
                        }
                        generalInfo.saveData();
                        engine.backToLastState();
                    }
                });

        tone_listview = (ListView) v.findViewById(R.id.tone_listview);

        // Must run before the adapter is built, because it fills the array the adapter shows. A
        // null or empty cursor leaves the names empty and the URIs null.
        getRingtoneList();
        // The adapter is given the array after it has been filled, so row i shows ringToneName[i].
        adapter = new ArrayAdapter(engine.getCurActivity(),
                android.R.layout.simple_list_item_single_choice,
                ringToneName);
        tone_listview.setAdapter(adapter);
        // Single-choice mode keeps one row checked, and onResume sets that row from the saved
        // position.
        tone_listview.setChoiceMode(ListView.CHOICE_MODE_SINGLE);
        tone_listview.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view,
                                    int pos, long id) {
                if (lastRingTone != null) {
                    lastRingTone.stop();
                }
                // The row position indexes ringToneUri directly; when the arrays were never filled
                // the list is empty, so no tap reaches this line.
                Ringtone rt = RingtoneManager.getRingtone(engine.getCurActivity(),
                        Uri.parse(ringToneUri[pos]));
                // A tone that cannot be resolved is not previewed and does not change the pending
                // selection.
                if (rt != null) {
                    lastRingTone = rt;
                    rt.play();
                    String toneName = rt.getTitle(engine.getCurActivity());
                    selectedPos = pos;
                    selectedRingToneName = toneName;
                }
            }
        });
        return v;
    }

    @Override
    public void onResume() {
        super.onResume();
        // show select state
        if (generalInfo.isClickSetParentTone() || !engine.isTeacherVersion()) {
            // Saved positions are indices in cursor order, so they point at the same tone only
            // while the device's notification list is unchanged.
            tone_listview.setItemChecked(generalInfo.getTone1Pos(), true);
        } else {
            tone_listview.setItemChecked(generalInfo.getTone2Pos(), true);
        }

    }

    /**
     * 把数据写入缓存
     */
    private void setToCache() {
        // Uses the same test as onResume, so the slot written is the one whose position was shown
        // checked.
        if (generalInfo.isClickSetParentTone() || !engine.isTeacherVersion()) {
            generalInfo.setTone1Pos(selectedPos);
            generalInfo.setTone1Name(selectedRingToneName);
            // selectedPos is at least 0 here because the confirm button checks it before calling.
            generalInfo.setTone1Uri(ringToneUri[selectedPos]);
        } else {
            generalInfo.setTone2Pos(selectedPos);
            generalInfo.setTone2Name(selectedRingToneName);
            generalInfo.setTone2Uri(ringToneUri[selectedPos]);
        }
    }

    @Override
    public void handleMessage(Bundle args) {

    }

    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {

    }

    public void getRingtoneList() {
        ringtoneManager = new RingtoneManager(engine.getCurActivity());
        // Restricts the cursor to notification sounds.
        ringtoneManager.setType(RingtoneManager.TYPE_NOTIFICATION);
        // 获得铃声列表
        Cursor cursor = ringtoneManager.getCursor();
        if (cursor != null) {
            // A count of zero keeps the empty name array from the field initializer and leaves the
            // URIs null.
            int count = cursor.getCount();
            if (count > 0) {
                ringToneName = new String[count];
                ringToneUri = new String[count];
                // 循环遍历
                int i = 0;
                while (cursor.moveToNext()) {
                    // 获得当前铃声的uri
                    String uri = cursor.getString(RingtoneManager.URI_COLUMN_INDEX);
                    String id = cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                    // Builds one playable URI per row. When the cursor URI does not contain the id
                    // as a substring, the id is appended after a separator, so a base ending in
                    // "/media" with id "12" gives one ending in "/media/12"; otherwise the URI is
                    // used as is.
                    if (!uri.contains(id)) {
                        ringToneUri[i] = uri + File.separator
                                + cursor.getString(RingtoneManager.ID_COLUMN_INDEX);
                    } else {
                        ringToneUri[i] = uri;
                    }

                    AppLogger.i("dcc", "uri=" + ringToneUri[i]);
                    // 获得铃声title
                    ringToneName[i] = cursor.getString(RingtoneManager.TITLE_COLUMN_INDEX);
                    AppLogger.i("dcc", "ringToneName=" + ringToneName[i]);
                    // i advances once per cursor row, so both arrays are filled in cursor order.
                    i++;
                }
            }
        }
    }

    /**
     * A BaseAdapter over Ringtone objects that shows each tone's title beside a radio button; temp
     * holds the id of the checked button and starts at -1. getCount returns 0 for a null list.
     */
    class ToneChooseAdapter extends BaseAdapter {
        private List<Ringtone> mList = null;
        private LayoutInflater mInflater = null;
        private int temp = -1;

        public ToneChooseAdapter(List<Ringtone> list, LayoutInflater inflater) {
            mList = list;
            mInflater = inflater;
        }

        @Override
        public int getCount() {
            return mList == null ? 0 : mList.size();
        }

        @Override
        public Object getItem(int arg0) {
            return mList.get(arg0);
        }

        @Override
        public long getItemId(int position) {
            return 0;
        }

        @Override
        public View getView(int position, View view, ViewGroup group) {
            if (view == null) {
                // Rows are inflated once and then reused by the list, so the title and radio state
                // are set again on every call.
                view = mInflater.inflate(R.layout.setting_general_tone_choose_item, null);
            }

            TextView toneTitle = (TextView) view.findViewById(R.id.tone_tv);
            Ringtone rt = (Ringtone) getItem(position);
            if (rt != null) {
                toneTitle.setText(rt.getTitle(engine.getCurActivity()));
            }

            RadioButton tone_rb = (RadioButton) view.findViewById(R.id.tone_rb);
            tone_rb.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {

                @Override
                public void onCheckedChanged(CompoundButton buttonView,
                                             boolean isChecked) {
                    if (isChecked) {
                        if (temp != -1) {// 如果temp不是初始值，就把之前记录的RadioButton设为选中
                            RadioButton tempRadioButton = (RadioButton) engine.getCurActivity().findViewById(
                                    temp);
                            if (tempRadioButton != null)
                                tempRadioButton.setChecked(true);
                            temp = buttonView.getId();// 更新被选中的RadioButton的Id
                        }
                    }
                }
            });
            if (position == temp) {
                tone_rb.setChecked(true);
            } else {
                tone_rb.setChecked(false);
            }
            return view;
        }
    }
}
