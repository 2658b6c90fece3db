/*
 * Activity that stops DaemonService as soon as it is created, clearing ProtectService.mPausePlay
 * first, and then finishes without setting any content.
 */
package com.cydalin.mobilego;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.cydalin.mobilego.daemon.util.TLog;

public class stopDaemon extends Activity {
    //通过该Activity退出守护服务
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        TLog.v("AndroidDaemon:MobileGo stop service");
        ProtectService.mPausePlay = false;
        Intent intent = new Intent(getBaseContext(), DaemonService.class);
        stopService(intent);
        this.finish();
    }

    protected void onDestroy() {
        super.onDestroy();
    }
}
