/*
 * Shows the installed version and checks the server for a newer one, either silently when the view
 * is built or on demand when the version row is tapped. checkNewVersion sends the request, and
 * handleMessage handles the NewVersionCheckProtocol reply. isClickCheckVersion decides whether a
 * reply opens the upgrade dialog or "no update" toast, or only relabels the row. isCheckReturn is
 * shared by checkNewVersion, handleMessage, handleCancelInProgress and a 25-second timeout
 * runnable, so the timeout dismisses the progress dialog only when nothing else has ended the
 * check.
 */
package com.obnolio.xiaoxuntong.bj.screens;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.obnolio.microschool.protocol.AbstractProtocol;
import com.obnolio.microschool.protocol.CMD;
import com.obnolio.microschool.protocol.NewVersionCheckProtocol;
import com.obnolio.xiaoxuntong.bj.R;
import com.obnolio.xiaoxuntong.bj.contact.UserManager;
import com.obnolio.xiaoxuntong.bj.screens.base.ScreenBase;
import com.obnolio.xiaoxuntong.bj.service.MSPackage;
import com.obnolio.xiaoxuntong.bj.util.AppLogger;
import com.obnolio.xiaoxuntong.bj.util.Util;
import com.obnolio.xiaoxuntong.bj.widget.NewDataToast;
import com.obnolio.xiaoxuntong.bj.widget.TopBar;
import com.obnolio.xiaoxuntong.bj.widget.UpdateAppVersionDialog;

public class SettingAboutScreen extends ScreenBase implements View.OnClickListener {
    public static final String TAG = SettingAboutScreen.class.getCanonicalName();
    private RelativeLayout chk_version_rl;
    private TextView version_item_detail;
    private ImageView verison_icon;
    ImageView img;
    private boolean isClickCheckVersion = false; //是否点击了版本更新按钮（上次版本检查是否是手动触发）
    private TextView newVersionNum;
    private TextView check_version_item;
    private Context context;
    private NewDataToast newDataToast;
    /**
     * Set false each time a request is sent, and true when a version reply arrives or the progress
     * dialog is cancelled; the delayed runnable in checkNewVersion reads it.
     */
    private boolean isCheckReturn = false;
    private RelativeLayout setting_about_vip_btn;
    private TextView vip_tip_tv;
    private RelativeLayout welcome_rl;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Kept for building the toast, the upgrade dialog and the version-name lookup in
        // checkNewVersion.
        context = container.getContext();
        View v = inflater.inflate(R.layout.setting_about, container, false);

        TopBar topbar = (TopBar) v.findViewById(R.id.top_bar);
        topbar.setMode(1);
        topbar.getTilte().setText(R.string.about);
        topbar.getRightBtn().setVisibility(View.GONE);
        topbar.getLeftBtn().setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                engine.backToLastState();
            }
        });

        // The parent icon is the default, and teacher builds swap in the teacher icon.
        int drawable = R.drawable.app_icon_parent_large;
        verison_icon = (ImageView)v.findViewById(R.id.verison_icon);
        if(engine.isTeacherVersion())
            drawable = R.drawable.app_icon_teacher_large;

        verison_icon.setImageDrawable(engine.getCurActivity().getResources().getDrawable(drawable));
        chk_version_rl = (RelativeLayout) v.findViewById(R.id.chk_version_rl);
        chk_version_rl.setOnClickListener(this);
        welcome_rl = (RelativeLayout)v.findViewById(R.id.welcome_rl);
        welcome_rl.setOnClickListener(this);
        version_item_detail = (TextView) v.findViewById(R.id.version_item_detail);
        version_item_detail.setText(Util.getVerName(engine.getCurActivity()));
        newVersionNum = (TextView) v.findViewById(R.id.newVersionNum);
        check_version_item = (TextView) v.findViewById(R.id.check_version_item);
        // Cleared so that the automatic check at the end of this method counts as silent, even if
        // an earlier view of this screen had been clicked.
        isClickCheckVersion = false;

        setting_about_vip_btn = (RelativeLayout) v.findViewById(R.id.setting_about_vip_btn);
        if (engine.isTeacherVersion()){
            setting_about_vip_btn.setVisibility(View.GONE);

            // Padding is read before setBackgroundResource and reapplied after it, because a new
            // background drawable can replace the view's padding; with the VIP row gone, the
            // version row takes the last-item background.
            int paddingLeft = chk_version_rl.getPaddingLeft() ;
            int paddingRight = chk_version_rl.getPaddingRight();
            int paddingTop = chk_version_rl.getPaddingTop();
            int paddingBottom = chk_version_rl.getPaddingBottom();
            chk_version_rl.setBackgroundResource(R.drawable.is_preference_last_item);
            chk_version_rl.setPadding(paddingLeft,paddingTop,paddingRight,paddingBottom);

        }else {
            setting_about_vip_btn.setVisibility(View.VISIBLE);
            setting_about_vip_btn.setOnClickListener(this);
            vip_tip_tv = (TextView) v.findViewById(R.id.vip_tip_tv);
            // A VIP state of 0 gets the VIP colour, icon and txt_vip text; any other value gets
            // the non-VIP colour and text with no icon.
            if (UserManager.getInstance().getUserInfo().getVipState() == 0) {
                vip_tip_tv.setTextColor(getResources().getColor(R.color.vip_tip_text_color));
                vip_tip_tv.setCompoundDrawablesWithIntrinsicBounds(getResources().getDrawable(R.drawable.vip_version), null, null, null);
                vip_tip_tv.setCompoundDrawablePadding(getResources().getDimensionPixelSize(R.dimen.preference_item_text_margin_top));
                vip_tip_tv.setText(R.string.txt_vip);
            } else {
                vip_tip_tv.setTextColor(getResources().getColor(R.color.nonvip_tip_text_color));
                vip_tip_tv.setText(R.string.txt_nonvip);
            }
        }
        // The toast is built once and reused, so a repeated manual check can test whether it is
        // already on screen instead of stacking another.
        newDataToast = NewDataToast.makeToast(context,context.getString(R.string.update_noupdate), Toast.LENGTH_SHORT);
        // Silent check: isClickCheckVersion is false here, so no progress dialog is shown and a
        // positive reply only marks the row.
        checkNewVersion();
        return v;
    }

    @Override
    public void handleMessage(Bundle data) {
        // Runs for every packet, not only version replies, so any incoming message dismisses a
        // pending progress dialog.
        cancelInProgress();
        AbstractProtocol pack = (AbstractProtocol) data.get("pack");
        if (pack instanceof NewVersionCheckProtocol) {
            NewVersionCheckProtocol protocol = (NewVersionCheckProtocol) pack;
            if (protocol.bUpgrade) {
                // A manual check opens the upgrade dialog; an automatic one only changes the row
                // label and shows the latest version number.
                if (isClickCheckVersion) {
                    UpdateAppVersionDialog myVersionDialog = new UpdateAppVersionDialog(context, protocol);
                    myVersionDialog.show();
                } else {
                    check_version_item.setText(R.string.version_update);
                    newVersionNum.setText(protocol.lastVesionNum);
                    newVersionNum.setVisibility(View.VISIBLE);
                }
            } else {
                if (isClickCheckVersion) {
                    // The isShown test keeps repeated taps from queueing toasts; if the view
                    // lookup throws, the toast is shown anyway.
                    try {
                        if(!newDataToast.getView().isShown()){
                            newDataToast.show();
                        }
                    }catch (Exception e){
                        e.printStackTrace();
                        newDataToast.show();
                    }
                }
            }
            isCheckReturn = true;
        }
    }

    @Override
    public void refresh(boolean init) {

    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {

    }

    @Override
    public void onClick(View v) {
        // The flag is set before the call so both the progress dialog and the reply handling treat
        // this check as user-triggered; nothing resets it until onCreateView runs again.
        if (v == chk_version_rl) {
            isClickCheckVersion = true;
            checkNewVersion();
        } else if(v  == welcome_rl ){
            engine.setState(MS_STATE_GUIDE_PAGE);
        }else if (v == setting_about_vip_btn){
            engine.setState(MS_STATE_VIP_UPGRADE);

        }
    }

    /**
     * Builds the request from the engine version and the app's version name, and sends it only if
     * clientPack produced bytes; the request goes out before any network test, which only gates
     * the progress dialog and its timeout.
     */
    private void checkNewVersion() {
        isCheckReturn = false;
        NewVersionCheckProtocol protocol = new NewVersionCheckProtocol();
        protocol.command = CMD.USER_REQ_SETING_CHECK_NEWVERSION;
        protocol.version = engine.getVersion();
        protocol.vesionNum = Util.getVerName(context);
        AppLogger.i("vsersion:" + Util.getVerName(context));
        byte[] data = protocol.clientPack();
        if (data != null) {
            engine.sendPack(new MSPackage(1, 0, data));
        }
        if (isClickCheckVersion) {
            if (checkNetConnected(true)) {
                showInProgress(R.string.update_getting_updateinfo, true, true);
                //定时检测这个更新过程在25s之后仍然没有返回，则取消该dialog显示
                Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        if (!isCheckReturn) { //如果还是没有返回，那么就取消该加载条目
                            cancelInProgress();
                        }
                    }
                }, 1000 * 25);
            }
        }
    }


    /**
     * Treats a cancelled progress dialog as a finished check, so the pending timeout skips its own
     * cancel.
     */
    @Override
    public void handleCancelInProgress() {
        isCheckReturn = true;
    }
}
