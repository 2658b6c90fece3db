package com.cydalin.mobilego.daemon.connection;

import com.cydalin.mobilego.DaemonServerSocket;
import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.converter.XMLConverter;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.InputStream;
import java.io.OutputStream;

/**
 * CmdChannel class create a tcp Channel and write and read data.
 */
public class CmdChannel {
	private ChannelWriter mChannelWriter;
	private Thread mReadThread;
	private XMLConverter mConverter;
	private TcpServer mServer;
	private DaemonSocket mSocket;

	/**
	 * CmdChannel constructor.
	 * 
	 * @param cv
	 *            xml converter used to write and read commands
	 */
	public CmdChannel(XMLConverter cv) {
		this.mConverter = cv;
	}

	/**
	 * Create the command server, trying up to ten ports.
	 * 
	 * @param port
	 *            first port to try
	 * @return server port, 0 if failed
	 */
	public int createServer(int port) {
		TLog.v("CmdChannel::createServer, port:" + String.valueOf(port));
		DaemonServerSocket serverSocket = null;

		int newPort = 0;
		// create socket each time increase 1 port and try 10 times
		for (int i = 0; i < 10; i++) {
			try {
				serverSocket = new DaemonServerSocket(port + i);
				newPort = serverSocket.getLocalPort();
				TLog.v("CmdChannel::createServer, new port:" + String.valueOf(newPort));
				break;
			} catch (Exception ex) {
				newPort = 0;
			}
		}

		if (serverSocket != null) {
			mServer = new TcpServer(serverSocket);
		} else {
			newPort = 0;
			TLog.e("CmdChannel::createServer, failed");
		}

		return newPort;
	}

	/**
	 * Accept a socket and create ChannelWriter IO Area.
	 * 
	 * @return 0:accept successful -1:no socket accepted -2:error
	 */
	public int startConnection() {
		try {
			mSocket = mServer.acceptConnection();
			if (mSocket == null) {
				TLog.e("CmdChannel::startConnection, accept socket failed.");
				return -1;
			}

			TLog.v("CmdChannel::startConnection, accept a socket: " + mSocket.toString());
			mSocket.setSendBufferSize(16384);
			mSocket.setReceiveBufferSize(16384);

			mChannelWriter = new ChannelWriter(mSocket.getOutputStream(), mConverter);
			mReadThread = new ReadThread(mSocket.getInputStream(), mConverter);

			// The read Thread start now
			mReadThread.start();
			return 0;

		} catch (Exception ex) {
			TLog.e("CmdChannel::createConnection", ex);
		}
		return -2;
	}

	/**
	 * 启动会话
	 * 
	 * @return 0成功
	 */
	public int startSession() {
		if (mChannelWriter != null) {
			if (mChannelWriter.writeCmd("<session>\n") == true)
				return 0;
		}
		return -1;
	}

	/**
	 * 结束会话
	 * 
	 * @return 0成功
	 */
	public int endSession() {
		TLog.v("CmdChannel:endSession");
		if (mChannelWriter != null) {
			TLog.v("CmdChannel:endSession::write </session>");
			if (mChannelWriter.writeCmd("</session>\n") == true)
				return 0;
		}
		return -1;
	}

	/**
	 * Use the given socket and create ChannelWriter IO Area.
	 * 
	 * @return 0:successful -1:no socket -2:error
	 */
	public int startConnection(DaemonSocket socket) {

		if (socket == null) {
			TLog.e("CmdChannel::startConnection, accept socket failed.");
			return -1;
		}

		try {
			this.mSocket = socket;
			TLog.v("CmdChannel::startConnection, accept a socket: " + this.mSocket.toString());
			this.mSocket.setSendBufferSize(16384);
			this.mSocket.setReceiveBufferSize(16384);

			this.mChannelWriter = new ChannelWriter(this.mSocket.getOutputStream(), mConverter);
			this.mReadThread = new ReadThread(this.mSocket.getInputStream(), mConverter);

			// The read Thread start now
			this.mReadThread.start();
			return 0;

		} catch (Exception ex) {
			TLog.e("CmdChannel::createConnection", ex);
		}
		return -2;
	}

	/**
	 * The Channel status last write and Read thread.
	 * 
	 * @return true:connecting false:not connecting
	 */
	public boolean IsRunning() {
		if (mReadThread != null && mReadThread.isAlive() == true)
			return true;
		else
			return false;
	}

	/**
	 * stopConnection mean breakdown the ChannelWrite
	 */
	public void stopConnection() {
		TLog.v("CmdChannel::stopConnection");
		if (mServer != null) {
			mServer.close();
		}
		mServer = null;

		try {
			if (mSocket != null)
				mSocket.close();
		} catch (Exception e) {
		}
		mSocket = null;
		mReadThread = null;
		mChannelWriter = null;
		// The read Thread should be stoped now.
	}

	/**
	 * Use ChannelWriter to write the CMD
	 * 
	 * @param des
	 *            the CMD to be write over net.
	 */
	public void writeCmd(ICmd des) {
		if (mChannelWriter != null) {
			this.mChannelWriter.writeCmdDate(des);
		}
	}

	/**
	 * ChannelWriter Class create a output stream which covert CMD to xml and
	 * use this stream to write data to the final peer.
	 * 
	 */
	private static class ChannelWriter {
		private OutputStream mOut;
		private XMLConverter mConverter;

		/**
		 * Constructor for the ChannelWriter
		 * 
		 * @param out
		 * @param cv
		 */
		public ChannelWriter(OutputStream out, XMLConverter cv) {
			mOut = out;
			mConverter = cv;
		}

		/**
		 * Write the entire Date to the output Stream.
		 * 
		 * @param data
		 *            the Data will be write to the stream.
		 */
		public synchronized void writeCmdDate(ICmd data) {
			mConverter.toXML(data, mOut);
		}

		/**
		 * write the command strings to the output stream.
		 * 
		 * @param buffer
		 * @return true:Send successful false:failed.
		 */
		public synchronized boolean writeCmd(String buffer) {
			if (buffer == null || buffer.length() == 0)
				return false;

			try {
				mOut.write(buffer.getBytes());
				mOut.flush();
				return true;

			} catch (Exception ex) {
				TLog.e("Send Exception: " + ex.toString());
				return false;
			}
		}
	}

	/**
	 * ReadThread class extends Thread, read data from the stream and convert
	 * them to CMD.
	 * 
	 */
	private static class ReadThread extends Thread {
		private InputStream mIn;
		private XMLConverter mConverter;

		/**
		 * ReadThread constructor.
		 * 
		 * @param in
		 *            the stream which from the peer.
		 */
		public ReadThread(InputStream in, XMLConverter cv) {
			mIn = in;
			mConverter = cv;
		}

		@Override
		public void run() {
			try {
				mConverter.fromXML(mIn);
			} catch (Exception ex) {
				TLog.e("CmdChannelReader", ex);
			}
			TLog.v("CmdChannel::ReadThread thread exit.");
		}
	}
}
