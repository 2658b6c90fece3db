/*
 * Accepts connections in a blocking loop, either on a local server named by a number or on a
 * network port, and wraps each accepted socket in a MobileGoDaemonConnection that joins a shared
 * list once its init succeeds. Every connection gets a session listener. A session start
 * broadcasts a connected state and takes the wake lock once more. A session end releases the lock
 * and removes the connection, and once no listed connection is connected the daemon stops and the
 * hosting service is stopped. Stop closes the server, deletes the files in FileManager.pathList,
 * closes every connection and sends one session-end broadcast.
 */
package com.cydalin.mobilego.daemon;

import android.content.Context;
import android.os.PowerManager;
import android.util.Log;

import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.connection.TcpServer;
import com.cydalin.mobilego.daemon.target.android.FileManager;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class MGCDaemon extends MobileGoDaemonBase {
    public static final String LocalServerNumber = "LocalServerNumber";
    public static final String NetworkPort = "NetworkPort";

    /**
     * -1 means unset; any other value makes init hand this number, as a string, to TcpServer
     * instead of a port.
     */
    public static int LocalServerFileNumber = -1;
    /**
     * -1 means unset, so init falls back to this object's DEFAULT_PORT of 8373.
     */
    public static int NetworkServerPort = -1;
    public int DEFAULT_PORT = 8373;

    /**
     * Set by the first Stop, so the session-end broadcast goes out at most once for this daemon.
     */
    private boolean mbSend = false;
    private PowerManager.WakeLock mWakeLock;
    /**
     * Holds only connections whose init returned 0; it is touched only inside synchronized methods
     * of this object.
     */
    private List<MobileGoDaemonConnection> mConnections;
    private Context context;
    TcpServer mCmdserver;

    public MGCDaemon(Context context) {
        super(context);
        this.context = context;
        mConnections = new ArrayList<MobileGoDaemonConnection>();
    }
    
    /**
     * Blocks the calling thread for the life of the daemon. It returns 0 only when
     * acceptConnection yields null and the server reports it has exited; a null without exit just
     * retries. Example: LocalServerFileNumber 5 gives TcpServer("5"), and with both statics at -1
     * it gives TcpServer(8373).
     */
    @Override
    public int init() {
        if (LocalServerFileNumber != -1) {
            mCmdserver = new TcpServer(String.valueOf(LocalServerFileNumber));
        } else {
            mCmdserver = new TcpServer(NetworkServerPort == -1 ? DEFAULT_PORT : NetworkServerPort);
        }

        while (true) {
            Log.d("MGCDaemon", "begin mCmdserver.acceptConnection()");
            DaemonSocket socket = mCmdserver.acceptConnection();

            if (socket == null) {
                if (mCmdserver.isExit()) {
                    Log.d("Con", "CmdServer exit.");
                    CloseCmdServer();
                    Log.d("Con", "MGCDaemon::init() exit.");
                    return 0;
                }
                continue;
            }

            // A failed connection is only logged, and the loop goes on accepting.
            if (CreateNewConnection(socket) == 0) {
                Log.d("Con", "CreateNewConnection succeeded, socket: " + socket.toString());
            } else {
                Log.e("Con", "CreateNewConnection failed, socket: " + socket.toString());
            }
        }

    }

    private void CloseCmdServer() {
        if (mCmdserver != null) {
            mCmdserver.close();
        }
    }

    /**
     * Runs under this object's lock, so adding to the list cannot interleave with RemoveConnection
     * or Stop. The listener is set before init, so it is in place once the channel starts. On a
     * non-zero result the connection is closed, is not kept, and that result is returned
     * unchanged.
     */
    private synchronized int CreateNewConnection(DaemonSocket socket) {
        MobileGoDaemonConnection aConn = new MobileGoDaemonConnection(mContext);

        setConnectionSessionListener(aConn);

        int ret = aConn.init(socket);

        if (ret == 0) {
            if (mListener != null) {
                // The mode passed here is this connection's own, which stays unknown until its
                // session starts; the serial is always null.
                mListener.onConnect(aConn.connectionType(), null);
            }
            mConnections.add(aConn);

        } else {
            aConn.close();
        }

        return ret;
    }

    private void setConnectionSessionListener(MobileGoDaemonConnection pMobileGoDaemonConnection) {
        pMobileGoDaemonConnection.SetSessionListener(new MobileGoDaemonConnection.ISessionListener() {
            @Override
            public void onStart(String mode) {
                // The session's mode string is matched to a ConnectModeType ignoring case, and
                // gives unknown if it matches none.
                sendConChangeBroadcast(MobileGoGlobal.Cmd_CONNECTED, MobileGoGlobal.ConnectModeType.valueOfIgnoreCase(mode));
                getPowerLock(true);
            }

            @Override
            public void onEnd(MobileGoDaemonConnection connnect) {
                Log.d("Con", "OnSessonEnd" + ", conection type: " + connnect.connectionType().toString());
                // The lock is released before removal, because RemoveConnection may stop the
                // daemon and the service.
                getPowerLock(false);
                RemoveConnection(connnect);
            }
        });
    }

    /**
     * When no connection in the list is still connected the whole daemon and the service stop, so
     * the last session to end shuts everything down, also after a connection that closed before
     * its session (such a connection never ends a session and stays in the list).
     */
    public synchronized void RemoveConnection(MobileGoDaemonConnection connnect) {
        if (mConnections.contains(connnect)) {
            mConnections.remove(connnect);
        }

        if (!isConnected()) {
            Stop();
            stopService();
        }
    }

    @Override
    public synchronized void Stop() {
        Log.d("Con", "MGCDaemon:Stop()");

        CloseCmdServer();
        // 清理临时文件
        if (FileManager.pathList != null) {
            if (FileManager.pathList.size() > 0) {
                for (File f : FileManager.pathList) {
                    if (f.exists()) {
                        f.delete();
                    }
                }
            }
        }

        // An exception from any close skips the remaining closes and the clear, and is only
        // logged.
        try {
            int count = mConnections.size();
            for (int i = 0; i < count; ++i) {
                mConnections.get(i).close();
            }

            mConnections.clear();

        } catch (Exception e) {
            Log.e("Con", "Stop() exception: " + e.toString());
        }

        if (!mbSend) {
            sendConChangeBroadcast(MobileGoGlobal.CMD_SESSION_EDN, MobileGoGlobal.ConnectModeType.unknown);
        }
        mbSend = true;
        Log.d("Con", "MGCDaemon:Stop() End");
    }

    @Override
    public synchronized MobileGoGlobal.ConnectModeType getConnectMode() {
        int count = mConnections.size();
        Log.d("Con", "Connection count: " + String.valueOf(count));
        for (int i = 0; i < count; ++i) {
            if (mConnections.get(i).isConnected()) {
                return mConnections.get(i).connectionType();
            }
        }

        return MobileGoGlobal.ConnectModeType.unknown;
    }

    @Override
    public synchronized boolean isConnected() {
        boolean bConnected = false;
        int count = mConnections.size();

        for (int i = 0; i < count; ++i) {
            if (mConnections.get(i).isConnected()) {
                bConnected = true;
                break;
            }
        }

        return bConnected;
    }

    /**
     * 获取电源的唤醒锁
     */
    private void getPowerLock(boolean enable) {
        // A lock is created and acquired when none is held. Each further enable, one per started
        // session, acquires it once more, so it stays held until the last session releases it.
        if (enable) {
            TLog.v("DaemonService:enable power wake lock");

            PowerManager.WakeLock wakeLock = this.mWakeLock;
            if (wakeLock == null) {
                PowerManager pm = (PowerManager) this.context
                        .getSystemService(Context.POWER_SERVICE);
                wakeLock = pm.newWakeLock(
                        PowerManager.PARTIAL_WAKE_LOCK, "mobilego_power_lock");

                // A lock that was just created is not yet held, so this first acquire always runs.
                if (!wakeLock.isHeld()) {
                    wakeLock.acquire();
                }
                this.mWakeLock = wakeLock;
            } else {
                wakeLock.acquire();
            }

            return;
        }

        TLog.v("DaemonService:disenable power wake lock");
        // Each disable releases one acquisition. The field is cleared only when the lock is no
        // longer held, so the next enable builds a fresh lock.
        if (this.mWakeLock != null && this.mWakeLock.isHeld()) {
            this.mWakeLock.release();
            if (!this.mWakeLock.isHeld()) {
                this.mWakeLock = null;
            }
        }
    }
}
