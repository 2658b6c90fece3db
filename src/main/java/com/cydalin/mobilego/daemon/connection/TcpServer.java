/*
 * Wraps one DaemonServerSocket that hands out client connections. It can be built from a TCP port,
 * a local socket path or an existing server socket, and acceptConnection returns the next client.
 * A failed accept closes the server socket and sets a flag that isExit reports, which an accept
 * loop can use to stop.
 */
package com.cydalin.mobilego.daemon.connection;

import android.util.Log;

import com.cydalin.mobilego.DaemonServerSocket;
import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.CustomConstant;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.IOException;
import java.net.InetSocketAddress;

public class TcpServer {
    private final String TAG = TcpServer.class.getSimpleName();
	/**
	 * Set only by a failed accept and never cleared.
	 */
	boolean mbExit = false;
	private DaemonServerSocket mServerSocket = null;

	/* use for tcp */
	public TcpServer(int nPort) {
		try {
		    Log.d(TAG, "TcpServer Port:" + String.valueOf(nPort));
			// The default port is bound to the loopback address only; any other port goes to the
			// port constructor.
			if(CustomConstant.DEFAULT_PORT == nPort)
			{
				mServerSocket = new DaemonServerSocket();
				mServerSocket.bind(new InetSocketAddress("127.0.0.1", nPort));
			}
			else
			{
				mServerSocket = new DaemonServerSocket(nPort);
			}	
			Log.d(TAG, "TcpServer new Socket Ok:" + String.valueOf(nPort));
		} catch (Exception e) {
			TLog.e("TcpServer::TcpServer", e);
		}
	}

	/* use for local server */
	public TcpServer(String path) {
	    try {
	        Log.d(TAG, "TcpServer Port:" + path);
	        mServerSocket = new DaemonServerSocket(path);
	    } catch (Exception e) {
	        TLog.e("TcpServer::Create local server error", e);
	    }
	}
	
	public TcpServer(DaemonServerSocket daemonServerSocket) {
		mServerSocket = daemonServerSocket;
		TLog.v("TcpServer::TcpServer, create server socket: " + mServerSocket.toString());
	}

	public boolean isExit() {
		return mbExit;
	}

	/**
	 * Blocks for the next client. On any exception it returns null after closing the server
	 * socket, so this server cannot accept again.
	 */
	public DaemonSocket acceptConnection() {
		DaemonSocket ret = null;
		try {
			ret = mServerSocket.accept();
			Log.v("Con","TcpServer::acceptConnection, acccept a socket: "+
			          ret.toString());
		} catch (Exception e) {
		    Log.e("Con","TcpServer::acceptConnection, exception: "+
		               e.toString());
			mbExit = true;
			try {
				if (mServerSocket != null) {
                    mServerSocket.close();
                }
			} catch (IOException e1) {
			    Log.e("Con","TcpServer::acceptConnection,close exception: "+
			               e1.toString());
			}
		}

		return ret;
	}
	
	public void close() {
		try {
			mServerSocket.close();
		} catch (Exception e) {
			TLog.e("TcpServer::close", e);
		}
	}
}
