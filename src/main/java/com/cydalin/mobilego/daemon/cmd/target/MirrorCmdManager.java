/*
 * Handles mirror set commands that switch a screen wake lock and adjust screen brightness through
 * the mirror provider. Both settings are turned off again when USB disconnects or when the manager
 * closes. The constructor registers a receiver for the USB state broadcast. close unregisters that
 * receiver, resets both screen settings and then closes the base.
 */
package com.cydalin.mobilego.daemon.cmd.target;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;

import com.cydalin.mobilego.daemon.cmd.impl.Action;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.QueryElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

public class MirrorCmdManager extends TargetCmdManager {
    private static final String TAG = "MobileGoMirror";
    /**
     * Set to null in close, so the null check there skips the unregister on a later call.
     */
    private MirrorUsbReceiver mUsbReceiver = null;
    private Context mContext;
    
    public MirrorCmdManager(Context context) {
        super(context);
        mContext = context;
        mUsbReceiver = new MirrorUsbReceiver();
        
        IntentFilter filter = new IntentFilter();
        filter.addAction("android.hardware.usb.action.USB_STATE");
        // Registered against mContext for the life of this instance, so close must run to
        // unregister it.
        mContext.registerReceiver(mUsbReceiver, filter);
    }
    
    protected ITargetAction.IMirrorAction getTargetMgr() {
        // Returns null while no provider is set; the USB receiver checks for that before using the
        // result.
        if (targetProvider == null) return null;
        return targetProvider.getMirrorProvider();
    }

    @Override
    protected TargetType getTargetType() {
        return TargetType.mirror;
    }

    @Override
    protected void reponseGet(ICmd cmd) throws Exception { 
        QueryElement qe = (QueryElement)cmd.getNS();
        Action action = qe.getExeAction();
        ITargetAction.IMirrorAction mirrorMgr = getTargetMgr();
    }

    @Override
    protected void reponseSet(ICmd cmd, QueryElement qe, Action action) throws Exception {
        // Only the first target is read. Actions other than these two write no response.
        ITarget.TMirrorInfo t = (ITarget.TMirrorInfo) qe.getFirstTarget();
        ITargetAction.IMirrorAction mirrorMgr = getTargetMgr();
        if (action == Action.set_screen_always_light) {
            mirrorMgr.setScreenWakeLock(t.getScreenAlwaysLightFlag());
            responseSetSuccess(cmd, getTargetType());
        } else if (action == Action.adjust_screen_brightness) {
            mirrorMgr.adjustScreenBrightness(t.getAdjustScreenBrightnessFlag());
            responseSetSuccess(cmd, getTargetType());
        }
    }
    
    private class MirrorUsbReceiver extends BroadcastReceiver {

        @Override
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();
            if (action.equals("android.hardware.usb.action.USB_STATE")) {
                // getBoolean defaults to false, so a USB_STATE broadcast without the "connected"
                // extra is handled as a disconnect.
                boolean connected = intent.getExtras().getBoolean("connected");
                if (!connected) {
                    ITargetAction.IMirrorAction mirrorMgr = getTargetMgr();
                    if (mirrorMgr != null) {
                        // Brightness is reset before the wake lock is released, in the same order
                        // close uses.
                        mirrorMgr.adjustScreenBrightness(false);
                        mirrorMgr.setScreenWakeLock(false);
                    }
                }
            }
        }
    }
    
    @Override
    public void close() {
        // Unregistering a receiver that is not registered throws IllegalArgumentException;
        // clearing the field prevents a second unregister.
        if (mUsbReceiver != null) {
            mContext.unregisterReceiver(mUsbReceiver);
            mUsbReceiver = null;
        }
        ITargetAction.IMirrorAction mirrorMgr = getTargetMgr();
        mirrorMgr.adjustScreenBrightness(false);
        mirrorMgr.setScreenWakeLock(false);
        super.close();
    }  
}
