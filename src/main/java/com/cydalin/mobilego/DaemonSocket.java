/*
 * Wraps either a TCP Socket or a LocalSocket behind one API; each constructor sets one of the two
 * fields, and each method acts on mSocket when it is set and otherwise on localSocket.
 */
package com.cydalin.mobilego;

import android.net.LocalSocket;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;

public class DaemonSocket {

    Socket mSocket;
    LocalSocket localSocket;

    public DaemonSocket(Socket socket) {
        super();
        this.mSocket = socket;
    }

    public DaemonSocket(LocalSocket localSocket) {
        super();
        this.localSocket = localSocket;
    }
    
    public void close() throws IOException {
        if (mSocket != null)
            mSocket.close();
        else
            localSocket.close();
    }

    /**
     * The timeout in milliseconds applies to blocking reads on either kind of socket.
     */
    public void setSoTimeout(int time) throws IOException {
        if (mSocket != null)
            mSocket.setSoTimeout(time);
        else
            localSocket.setSoTimeout(time);
    }

    public void setSendBufferSize(int size) throws IOException {
        if (mSocket != null)
            mSocket.setSendBufferSize(size);
        else
            localSocket.setSendBufferSize(size);
    }

    public void setReceiveBufferSize(int size) throws IOException {
        if (mSocket != null)
            mSocket.setReceiveBufferSize(size);
        else
            localSocket.setReceiveBufferSize(size);
    }

    public OutputStream getOutputStream() throws IOException {
        if (mSocket != null)
            return mSocket.getOutputStream();
        else
            return localSocket.getOutputStream();
    }

    /**
     * Streams come from whichever socket is set, so reading and writing work the same for TCP and
     * local clients.
     */
    public InputStream getInputStream() throws IOException {
        if (mSocket != null)
            return mSocket.getInputStream();
        else
            return localSocket.getInputStream();
    }

}
