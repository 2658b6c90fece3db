/*
 * Single-channel daemon. The constructor chains a CmdManager, XMLConverter and CmdChannel. init
 * wires the manager's callbacks so that written commands go out on the channel, a session start
 * starts the channel's session, and a session end stops the daemon and the service. It then
 * negotiates a port through DefaultServer, whose callback records the global connect mode and
 * creates the channel's server on that port, and it starts the connection. The connect mode lives
 * in MobileGoGlobal, not in this object, and Stop resets it to unknown.
 */
package com.cydalin.mobilego.daemon;

import android.content.Context;

import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.connection.CmdChannel;
import com.cydalin.mobilego.daemon.connection.DefaultServer;
import com.cydalin.mobilego.daemon.converter.XMLConverter;
import com.cydalin.mobilego.daemon.util.TLog;

public class MobileGoDaemon extends MobileGoDaemonBase {
    private CmdManager mCmdMgr;
    private CmdChannel mCmdChannel;
    private XMLConverter mConverter;
    private boolean mbSend = false;

    public MobileGoDaemon(Context context) {
        super(context);

        mCmdMgr = new CmdManager(mContext);
        mConverter = new XMLConverter(mCmdMgr);
        mCmdChannel = new CmdChannel(mConverter);
    }

    /**
     * Returns the result of startCmdChannel. A negative result stops the service with no
     * broadcast. A result of 0 notifies the listener and broadcasts Cmd_CONNECTED with the mode
     * recorded during negotiation.
     */
    @Override
    public int init() {
    	
        mCmdMgr.init();
        mCmdMgr.setonWriteXml(new CmdManager.onWriteXml() {
            @Override
            public void onWrite(ICmd pCmd) {
                mCmdChannel.writeCmd(pCmd);
            }

            @Override
            public void onStartSession(String sdk_version, String host_os) {
                if (mCmdChannel.startSession() < 0) {
                    TLog.e("MobileGoDaemon::init, startSession() failed. ");
                }
            }

            @Override
            public void onEndSession() {
                // Stop runs before stopService, so the channel and manager are closed and the
                // session-end broadcast is sent first.
                Stop();
                stopService();
            }
        });

        int ret = startCmdChannel();
        if (ret < 0) {
            TLog.e("MobileGoDaemon::init, startCmdChannel() failed. ");
            stopService();
        } else {
            if (mListener != null) {
                mListener.onConnect(getConnectMode(), null);
            }

            TLog.v("MobileGoDaemon, sendBroadcast: cmd contected");
            sendConChangeBroadcast(MobileGoGlobal.Cmd_CONNECTED, getConnectMode());
        }

        return ret;
    }

    /**
     * Every failure path stops the channel's connection before returning the negative code, so
     * init only has to stop the service.
     */
    private int startCmdChannel() {
        TLog.v("MobileGoDaemon::startCmdChanne, start default server");
        DefaultServer aServer = new DefaultServer(new DefaultServer.onPortListener() {
            @Override
            public int onPort(int port, String mode) {
                // Example: "usb" maps to USB, "Wifi" to WiFi and anything else to unknown. The
                // global is set before the server is created, so getConnectMode already reports it
                // once negotiation is done.
                MobileGoGlobal.ConnectModeType aMode = MobileGoGlobal.ConnectModeType.valueOfIgnoreCase(mode);
                MobileGoGlobal.setConnectionModeType(aMode);

                // The channel's createServer result is returned to DefaultServer as the callback's
                // answer.
                return mCmdChannel.createServer(port);
            }
        });

        int ret = aServer.negotiatePort();
        if (ret < 0) {
            mCmdChannel.stopConnection();
            TLog.e("MobileGoDaemon::startCmdChannel, negotiatePort() failed. ");
            return ret;
        }

        TLog.v("MobileGoDaemon::startCmdChanne, negotiatePort succeeded");
        ret = mCmdChannel.startConnection();
        if (ret < 0) {
            mCmdChannel.stopConnection();
            TLog.e("MobileGoDaemon::startCmdChannel, startConnection() failed. ");
            return ret;
        }

        TLog.v("MobileGoDaemon::startCmdChanne, startConnection succeeded");
        return 0;
    }

    @Override
    public synchronized void Stop() {
        if (mCmdChannel != null) {
            mCmdChannel.endSession();
            mCmdChannel.stopConnection();
        }

        if (mCmdMgr != null) {
            mCmdMgr.close();
        }

        TLog.v("MobileGoDaemon, sendBroadcast: session end");

        if (!mbSend) {
            sendConChangeBroadcast(MobileGoGlobal.CMD_SESSION_EDN, MobileGoGlobal.ConnectModeType.unknown);
        }
        mbSend = true;
        MobileGoGlobal.setConnectionModeType(MobileGoGlobal.ConnectModeType.unknown);
    }

    @Override
    public MobileGoGlobal.ConnectModeType getConnectMode() {
        return MobileGoGlobal.getConnectionModeType();
    }

    @Override
    public boolean isConnected() {
        return null != mCmdChannel && mCmdChannel.IsRunning();
    }
}
