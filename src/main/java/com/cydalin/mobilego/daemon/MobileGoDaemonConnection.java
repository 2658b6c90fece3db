/*
 * Handles one accepted socket. The constructor chains a CmdManager, XMLConverter and CmdChannel,
 * and init registers callbacks, then starts the channel on the socket and returns the channel's
 * result. A session start records the mode and, only if the channel's session starts, tells the
 * owner's ISessionListener. A session end closes this connection and then hands it to the
 * listener. close ends the channel session, stops the connection and closes the manager; the owner
 * also calls it after a failed init and in Stop.
 */
package com.cydalin.mobilego.daemon;

import android.content.Context;

import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.connection.CmdChannel;
import com.cydalin.mobilego.daemon.converter.XMLConverter;
import com.cydalin.mobilego.daemon.util.TLog;

public class MobileGoDaemonConnection {
    private MobileGoGlobal.ConnectModeType mConMode = MobileGoGlobal.ConnectModeType.unknown;

    private CmdManager mCmdMgr;
    private CmdChannel mCmdChannel;
    private XMLConverter mConverter;
    private ISessionListener mSessionList;
    private Context mContext;

    public MobileGoDaemonConnection(Context context) {
        mContext = context;
        mCmdMgr = new CmdManager(mContext);
        mConverter = new XMLConverter(mCmdMgr);
        mCmdChannel = new CmdChannel(mConverter);
    }

    public int init(DaemonSocket socket) {
        mCmdMgr.init();
        mCmdMgr.setonWriteXml(new CmdManager.onWriteXml() {
            @Override
            public void onWrite(ICmd pCmd) {
                mCmdChannel.writeCmd(pCmd);
            }

            @Override
            public void onStartSession(String bind, String mode) {
                // The mode is recorded even when startSession fails; a string that matches no mode
                // gives unknown.
                mConMode = MobileGoGlobal.ConnectModeType.valueOfIgnoreCase(bind);
                if (mCmdChannel.startSession() < 0) {
                    TLog.e("MobileGoDaemon::init, startSession() failed. ");
                } else {
                    if (mSessionList != null) {
                        mSessionList.onStart(bind);
                    }
                }
            }

            @Override
            public void onEndSession() {
                // Closing comes before notifying, so this connection is shut down before the owner
                // removes it and checks the ones that remain.
                close();

                if (mSessionList != null) {
                    mSessionList.onEnd(MobileGoDaemonConnection.this);
                }
            }
        });

        return mCmdChannel.startConnection(socket);
    }

    public boolean isConnected() {
        return null != mCmdChannel && mCmdChannel.IsRunning();
    }

    public void close() {
        TLog.v("MobileGoDaemonConnection::close");
        if (mCmdChannel != null) {
            mCmdChannel.endSession();
            mCmdChannel.stopConnection();
        }

        if (mCmdMgr != null) {
            mCmdMgr.close();
        }
    }

    /**
     * Stays unknown until a session starts on this connection.
     */
    public MobileGoGlobal.ConnectModeType connectionType() {
        return mConMode;
    }


    interface ISessionListener {
        void onStart(String mode);

        void onEnd(MobileGoDaemonConnection pMobileGoDaemonConnection);
    }

    void SetSessionListener(ISessionListener pSessionListener) {
        mSessionList = pSessionListener;
    }
}
