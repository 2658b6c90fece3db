/*
 * A Binder that answers three transaction codes by calling the listener that MobileGoDaemonBase
 * installs. Code 1 writes the connect-mode ordinal to the reply, code 2 stops the connection and
 * writes nothing, and code 3 writes 1 for connected or 0 otherwise. Any other code is ignored, and
 * onTransact always returns true.
 */
package com.cydalin.mobilego.daemon;

import android.os.Binder;
import android.os.Parcel;
import android.os.RemoteException;

import com.cydalin.mobilego.daemon.util.TLog;

public class MogileGoDaemonBinder extends Binder {
    public static final int MOGILEGO_DAEMON_BINDER_CODE_GET_CONNECT_MODE = 1;
    public static final int MOBILEGO_DAEMON_BINDER_CODE_STOP_CONNECT = 2;
    public static final int MOBILEGO_DAEMON_BINDER_CODE_IS_CONNECTED = 3;

    public interface onBinderListener {
        MobileGoGlobal.ConnectModeType getConnectMode();

        int stopConnect();

        boolean isConnected();
    }

    private onBinderListener mListener;

    public MogileGoDaemonBinder() {
    }

    @Override
    protected boolean onTransact(int code, Parcel data, Parcel reply,
                                 int flags) throws RemoteException {
        TLog.v("MogileGoDaemonBinder::onTransact, code: " + String.valueOf(code));

        // The listener has to be set before any transaction arrives; MobileGoDaemonBase sets it
        // right after creating this binder.
        switch (code) {
            case MOGILEGO_DAEMON_BINDER_CODE_GET_CONNECT_MODE:
                MobileGoGlobal.ConnectModeType mode = mListener.getConnectMode();
                TLog.v("MogileGoDaemonBinder::onTransact, Mode:" + String.valueOf(mode.ordinal()));

                // Example: a WiFi mode is written as 2 and unknown as 0.
                reply.writeInt(mode.ordinal());
                break;
            case MOBILEGO_DAEMON_BINDER_CODE_STOP_CONNECT:
                TLog.v("MogileGoDaemonBinder::onTransact, stop connect");

                mListener.stopConnect();

                break;
            case MOBILEGO_DAEMON_BINDER_CODE_IS_CONNECTED:
                boolean connect = mListener.isConnected();

                TLog.v("MogileGoDaemonBinder::onTransact, is connected:" + String.valueOf(connect));

                if (connect) {
                    reply.writeInt(1);
                } else {
                    reply.writeInt(0);
                }
                break;
            default:
                break;
        }
        return true;
    }

    public void setOnBinderListener(onBinderListener pListener) {
        mListener = pListener;
    }
}
