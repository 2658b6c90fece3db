/*
 * Gives one server-socket API over either a TCP ServerSocket or a named LocalServerSocket, chosen
 * by the constructor; each method checks mServerSocket first and otherwise acts on localSocket,
 * and accept wraps the accepted connection in a DaemonSocket of the same kind. Options with no
 * local equivalent (timeout, reuse address, bind) do nothing in local mode.
 */
package com.cydalin.mobilego;

import android.net.LocalServerSocket;
import android.os.Build;
import android.system.Os;
import android.system.OsConstants;
import android.util.Log;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.SocketException;

// Wraps either a TCP ServerSocket or a LocalServerSocket
public class DaemonServerSocket {

    ServerSocket mServerSocket;
    LocalServerSocket localSocket;

    public DaemonServerSocket(int port) throws IOException {
        mServerSocket = new ServerSocket(port);
    }

    public DaemonServerSocket() throws IOException {
        // Creates an unbound TCP socket, so bind must be called before accept.
        mServerSocket = new ServerSocket();
    }

    public DaemonServerSocket(String name) throws IOException {
        try {
            if (localSocket != null)
            {
            	localSocket.close();
            }
		} catch (Throwable e) {
			e.printStackTrace();
		}
        // Creates a local socket bound under this name at construction.
        localSocket = new LocalServerSocket(name);
    }

    public void setSoTimeout(int time) throws SocketException {
        if (mServerSocket != null)
            mServerSocket.setSoTimeout(time);
    }

    public DaemonSocket accept() throws IOException {
        if (mServerSocket != null)
            return new DaemonSocket(mServerSocket.accept());
        else
            return new DaemonSocket(localSocket.accept());
    }

    public void setReuseAddress(boolean on) throws SocketException {
        if (mServerSocket != null)
            mServerSocket.setReuseAddress(on);
    }

    /**
     * A local server socket is bound on creation, so local mode reports true.
     */
    public boolean isBound() {
        if (mServerSocket != null)
            return mServerSocket.isBound();
        else
            return true;
    }

    /**
     * In local mode there is no port; the hash code of the socket address is returned instead.
     */
    public int getLocalPort() {
        if (mServerSocket != null)
            return mServerSocket.getLocalPort();
        else
            return localSocket.getLocalSocketAddress().hashCode();
    }

    public void close() throws IOException {
        if (mServerSocket != null) {
        	Log.e("DaemonServer", "close TCP Socket");
            mServerSocket.close();
        }
        if (localSocket != null) {
            Log.i("DaemonServer", "close Local Socket");
            try {
            	Log.i("DaemonServer", "OS Shutdown");
            	// Shuts down both directions of the local descriptor before closing it;
            	// android.system.Os exists only from Lollipop, and any failure there is printed so
            	// that close still runs.
            	if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            		Os.shutdown(localSocket.getFileDescriptor(), OsConstants.SHUT_RDWR);
				}
			} catch (Throwable e) {
				e.printStackTrace();
			}
            localSocket.close();
        }
    }

    public void bind(InetSocketAddress inetSocketAddress) throws IOException {
        if (mServerSocket != null)
            mServerSocket.bind(inetSocketAddress);
    }

}
