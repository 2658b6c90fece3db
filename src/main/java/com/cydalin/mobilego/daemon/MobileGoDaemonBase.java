/*
 * Shared base for the daemon classes. It holds the context, an optional connection listener, and a
 * binder created in the constructor whose callbacks route stop, connect-mode and is-connected
 * requests into the subclass's abstract methods. It also provides the connection-state broadcast
 * and a helper that stops the hosting DaemonService.
 */
package com.cydalin.mobilego.daemon;

import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.util.Log;

import com.cydalin.mobilego.DaemonService;

public abstract class MobileGoDaemonBase {
    /**
     * 唤醒的时间间隔
     */
    protected final int WAKE_INTERVAL_MS = 1000;

    protected MogileGoDaemonBinder mBinder;
    protected Context mContext;

    /**
     * initBinder runs before any subclass field is set; the binder callbacks reach subclass code
     * only when they are invoked later.
     */
    public MobileGoDaemonBase(Context context) {
        mContext = context;

        initBinder();
    }

    public abstract int init();

    public abstract void Stop();

    public abstract MobileGoGlobal.ConnectModeType getConnectMode();

    public abstract boolean isConnected();

    /**
     * getConnectMode_ and isConnected_ are needed because the anonymous listener declares methods
     * of the same names, where an unqualified call would call itself.
     */
    private void Stop_() {
        Stop();
    }

    private MobileGoGlobal.ConnectModeType getConnectMode_() {
        return getConnectMode();
    }

    private boolean isConnected_() {
        return isConnected();
    }

    public interface IConnectionListener {
        void onConnect(MobileGoGlobal.ConnectModeType mode, String deviceSN);
    }

    protected IConnectionListener mListener;

    public void setConnectionListener(IConnectionListener pConnectionListener) {
        mListener = pConnectionListener;
    }

    public Binder getBinder() {
        return mBinder;
    }

    private void initBinder() {
        mBinder = new MogileGoDaemonBinder();
        mBinder.setOnBinderListener(new MogileGoDaemonBinder.onBinderListener() {
            @Override
            public int stopConnect() {
                Stop_();
                stopService();

                return 0;
            }

            @Override
            public MobileGoGlobal.ConnectModeType getConnectMode() {
                return getConnectMode_();
            }

            @Override
            public boolean isConnected() {
                return isConnected_();
            }
        });
    }

    /**
     * The mode is sent as its enum ordinal (unknown 0, USB 1, WiFi 2), next to the state code,
     * under the shared ACTION.
     */
    protected void sendConChangeBroadcast(int connState, MobileGoGlobal.ConnectModeType connTyp) {
        Log.v("Con", "sendConChangeBroadcast, con type: " + connTyp.toString());
        Log.v("Con", "sendConChangeBroadcast, con type: " + String.valueOf(connTyp.ordinal()));

        Intent broadcast = new Intent();

        broadcast.putExtra(MobileGoGlobal.ACTION_VALUE_CONNECT_STATE, connState);
        broadcast.putExtra(MobileGoGlobal.ACTION_VALUE_CONNECT_MODE, connTyp.ordinal());

        broadcast.setAction(MobileGoGlobal.ACTION);
        mContext.sendBroadcast(broadcast);
    }

    protected void stopService() {
        Intent serviceIntent = new Intent(mContext, DaemonService.class);
        mContext.stopService(serviceIntent);
    }
}
