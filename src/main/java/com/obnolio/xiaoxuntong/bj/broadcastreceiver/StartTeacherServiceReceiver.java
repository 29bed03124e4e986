/*
 * Starts MessageServiceTeacher on any broadcast it receives, unless a service with that class name
 * is already running. The intent's action and extras are not read, so every broadcast this
 * receiver is registered for leads to the same check. The check scans the running services and
 * compares their class names to the fully qualified name.
 */
package com.obnolio.xiaoxuntong.bj.broadcastreceiver;

import android.app.ActivityManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher;

import java.util.List;

public class StartTeacherServiceReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // The name is matched exactly and case-sensitively, so it must stay equal to the service
        // class's full name or the service would be started again each time.
        boolean isServiceRunning = isServiceRunning(context,"com.obnolio.xiaoxuntong.bj.service.MessageServiceTeacher");
        if(!isServiceRunning){
            Intent serviceTeacher = new Intent(context, MessageServiceTeacher.class);
            context.startService(serviceTeacher);
        }
    }

    public boolean isServiceRunning(Context mContext,String serviceName){
        boolean isRunning = false;
        ActivityManager am = (ActivityManager) mContext.getSystemService(Context.ACTIVITY_SERVICE);
        // Integer.MAX_VALUE as the limit asks for every running service; the loop stops at the
        // first match.
        List<ActivityManager.RunningServiceInfo> runServices = am.getRunningServices(Integer.MAX_VALUE);
        for(ActivityManager.RunningServiceInfo runningServiceInfo : runServices){
            String serviceRunningName = runningServiceInfo.service.getClassName();
            if(serviceRunningName.equals(serviceName)){
                isRunning =  true;
                break;
            }
        }
        return isRunning;
    }
}
