/*
 * Moves file data over one accepted socket per transfer on a fixed port. startAccept opens the
 * server socket on first use and accepts a client. readFile and upLoadBytes then push bytes to
 * that client, and either writeFile pulls bytes from it into a file path or a content URI. Every
 * method shares an EnumSet of FState flags: stopRead and stopWrite swap the read or write flag for
 * its cancel flag, and the transfer loops, which test that flag on each pass and retry on socket
 * timeouts, then stop. CloseClient releases the socket and wakes a startAccept that is blocked
 * until the previous client is gone.
 */
package com.cydalin.mobilego.daemon.connection;

import android.content.Context;
import android.net.Uri;
import android.os.ParcelFileDescriptor;

import com.cydalin.mobilego.DaemonServerSocket;
import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.SocketTimeoutException;
import java.util.EnumSet;

public class FileChannel {

	/**
	 * Close errors are only logged; client is cleared either way, so a startAccept waiting on this
	 * object leaves its wait loop after this call.
	 */
	public synchronized void CloseClient() {
		if (client != null) {
			try {
				client.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		client = null;
		// the next transfer on this port, waiting in startAccept, may take it now
		notifyAll();
	}

	private DaemonServerSocket serverSocket;
	/**
	 * Port the server socket binds to; fixed for the life of this object.
	 */
	private int port;
	/**
	 * Path being sent by readFile; null when no send is running.
	 */
	private String curReadFile;
	/**
	 * Path or URI string being filled by writeFile; null when no write is running.
	 */
	private String curWriteFile;
	/**
	 * Accepted socket for the current transfer; startAccept blocks while it is non-null.
	 */
	private DaemonSocket client;

	/**
	 * Holds one phase flag (none, waitAccept, connected) plus flags for the running transfer and
	 * its cancel marker; each transfer's finally block replaces the whole set with none.
	 */
	private EnumSet<FState> currentState;

	public FileChannel(int port) {
		super();
		this.port = port;		
		currentState = EnumSet.of(FState.none);
	}
	
	public void initPort() throws IOException {
		// Opened only once; later calls reuse it until close() sets it back to null.
		if (serverSocket == null) {
			TLog.d(" init new ServerSocket on " + port);
			serverSocket = new DaemonServerSocket(port);
			serverSocket.setSoTimeout(S_SERVER_TIMEOUT);
		}
	}

	public void startAccept() throws IOException {
		// the transfer before lets go of its client first, or its CloseClient would close this one
		synchronized (this) {
			while (client != null) {
				try {
					wait();
				} catch (InterruptedException e) {
				}
			}
		}
		// Only a pending accept is refused; a channel already in connected state may accept again.
		if(currentState.contains(FState.waitAccept)){
			throw new IOException("FileChannel is wait accept");
		}
		initPort();
		try {
			currentState = EnumSet.of(FState.waitAccept);
			TLog.d("begin to accept");
			client = serverSocket.accept();
			TLog.d("accept done");
			// The short client timeout makes blocked socket reads throw SocketTimeoutException,
			// which the transfer loops catch and retry, so they recheck the cancel flags between
			// attempts.
			client.setSoTimeout(S_SOCKET_TIMEOUT);
			client.setSendBufferSize(24 * 1024);
			client.setReceiveBufferSize(24 * 1024);
			currentState = EnumSet.of(FState.connected);
			TLog.d("FileChannel.init Ok");
		} catch (Exception e) {
			// A failed or timed-out accept leaves client null and the state none, so the next
			// startAccept can try again.
			currentState = EnumSet.of(FState.none);
			TLog.e("FileChannel.init", e);
			throw e;
		}
	}
	
	
	/**
	 * Closes both sockets and clears paths and state; unlike CloseClient it does not notify
	 * waiters, and the next startAccept reopens the port through initPort.
	 */
	public void close() throws IOException{
		if (client != null) {
			client.close();
			client = null;
		}
		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}
		curReadFile = null;
		curWriteFile = null;
		currentState = EnumSet.of(FState.none);
		
	}

	public String curReadFile() {
		return curReadFile;
	}

	public String curWriteFile() {
		return curWriteFile;
	}

	public void stopRead() {
		TLog.v("FileChannel:stopRead");
		// Only a running file send is cancelled: readCancel replaces read, so the readFile loops
		// exit at their next check; upLoadBytes holds the upload flag and is not affected.
		if (currentState.contains(FState.read)) {
			currentState.remove(FState.read);
			currentState.add(FState.readCancel);
		}
	}

	public void stopWrite() {
		TLog.v("FileChannel:stopWrite");
		// writeCancel replaces write, so the writeFile loops stop and their finally blocks delete
		// the partial target.
		if (currentState.contains(FState.write)) {
			currentState.remove(FState.write);			
			currentState.add(FState.writeCancel);
		}
	}

	public boolean isRead() {
		return currentState.contains(FState.read) || currentState.contains(FState.upload);
	}
	
	/**
	 * Drops read without setting readCancel, which also ends a running readFile loop at its next
	 * check.
	 */
	public void removeRead(){
		currentState.remove(FState.read);
	}

	public boolean isWrite() {
		return currentState.contains(FState.write);
	}

	public long upLoadBytes(byte[] buffer) throws IOException {
		TLog.v("FileChannel:upLoadBytes");
		try {
			// An empty buffer writes nothing and returns 0.
			if (buffer.length > 0) {
				currentState.add(FState.upload);
				OutputStream socketOut = client.getOutputStream();
				while (currentState.contains(FState.upload)) {
					try {
						socketOut.write(buffer, 0, buffer.length);
						socketOut.flush();
						break;
					} catch (SocketTimeoutException e) {
						TLog.e("upLoad", e);
					}
				}
			}
			return buffer.length;
		} finally {
			currentState.remove(FState.upload);		
			TLog.e("FileChannel:upLoadBytes end");
		}
	}

	/**
	 * Sends from a stream the caller opened; the stream is closed here only when the loop ends
	 * without an exception.
	 */
	public long readFile(String filePath, FileInputStream fileInput, long readlength) {
		long ret = 0;
		try {
			this.curReadFile = filePath;
			currentState.add(FState.read);

			OutputStream socketOut = client.getOutputStream();
			DataOutputStream dataSocketOut = new DataOutputStream(socketOut);			
			byte[] data = new byte[10 * 1024];
			while (currentState.contains(FState.read)) {
				int readsize = -1;
				try {
					readsize = fileInput.read(data);
				} catch (Exception e) {
					TLog.e("FileChannel:readFile, read file exception: " + e.toString());
				}					
				// End of file, or a read exception that left readsize at -1, ends the send.
				if (readsize <= 0) {						
					break;
				}

				boolean isWriteSocket = false;
				// The write retries only on a timeout and only while read is still set; any other
				// error or a cancel leaves isWriteSocket false and ends the send.
				while (currentState.contains(FState.read)) {
					try {
						dataSocketOut.write(data, 0, readsize);
						isWriteSocket = true;
						break;
					} catch (SocketTimeoutException e) {
						TLog.e("FileChannel:readFile, write socket exception: " + e.toString());
					} catch (Exception e) {
						TLog.e("FileChannel:readFile, write socket exception: " + e.toString());
						break;
					}
				}
				if (!isWriteSocket) {						
					break;
				}

				ret = ret + readsize;
				// The count is checked after whole chunks, so with readlength 15000 and a long
				// file, 10240 and then another 10240 bytes go out, stopping at ret 20480.
				if (ret >= readlength) {
					TLog.v("FileChannel:readFile succeeded!");
					break;
				}
			}

			dataSocketOut.flush();
			// Closing the DataOutputStream also closes the socket output stream it wraps.
			dataSocketOut.close();
			fileInput.close();

		} catch (Exception e) {
			TLog.v("FileChannel:readFile:error" + e);
		} finally {
			this.curReadFile = null;			
			currentState.remove(FState.read);
			currentState.remove(FState.readCancel);
			// Replacing the set with none also drops connected, so every later check sees an idle
			// channel.
			currentState = EnumSet.of(FState.none);
			TLog.v("FileChannel:readFile end");
		}

		return ret;
	}

	public long readFile(String filePath, long readlength) throws IOException {
		TLog.v("FileChannel:readFile");
		long ret = 0;
		try {
			File file = new File(filePath);
			// A missing file or a readlength of zero or less sends nothing and returns 0; a file
			// that cannot be opened throws to the caller after finally resets the state.
			if (file.exists() && readlength > 0) {				
				this.curReadFile = filePath;
				currentState.add(FState.read);
				FileInputStream fileInput = new FileInputStream(file);
				OutputStream socketOut = client.getOutputStream();
				DataOutputStream dataSocketOut = new DataOutputStream(socketOut);						
				byte[] data = new byte[10 * 1024];
				while (currentState.contains(FState.read)) {
					int readsize = -1;
					try {
						readsize = fileInput.read(data);						
					} catch (Exception e) {
						TLog.e("FileChannel:readFile, read file exception: " + e.toString());
					}
					
					if (readsize <= 0) {						
						break;
					}

					boolean isWriteSocket = false;
					while (currentState.contains(FState.read)) {
						try {
							dataSocketOut.write(data, 0, readsize);
							isWriteSocket = true;
							break;
						} catch (SocketTimeoutException e) {
							TLog.e("FileChannel:readFile, write socket exception: " + e.toString());
						} catch (Exception e) {
							TLog.e("FileChannel:readFile, write socket exception: " + e.toString());
							break;
						}
					}
					if (!isWriteSocket) {						
						break;
					}

					ret = ret + readsize;
					if (ret >= readlength) {
						TLog.v("FileChannel:readFile succeeded!");
						break;
					}
				}
				
				dataSocketOut.flush();
				dataSocketOut.close();
				fileInput.close();				
			}
		} finally {
			this.curReadFile = null;			
			currentState.remove(FState.read);
			currentState.remove(FState.readCancel);
			TLog.v("FileChannel:readFile end");
			currentState = EnumSet.of(FState.none);
		}

		return ret;
	}

	public long writeFile(String filePath, long writelength) {
		long ret = 0;
		File file = null;
		TLog.v("FileChannel:writeFile, path: " + filePath + "Size: " + String.valueOf(writelength));
		try {
			// The early return still runs finally; ret 0 is not below a writelength of zero or
			// less, so no drain happens.
			if (writelength <= 0) {
				TLog.e("FileChannel:writeFile, file length is zero");
				return 0;
			}

			this.curWriteFile = filePath;
			currentState.add(FState.write);

			file = new File(filePath);
			FileOutputStream fileOut = new FileOutputStream(file);

			InputStream socketIn = client.getInputStream();
			DataInputStream datasocketIn = new DataInputStream(socketIn);
			byte[] data = new byte[10 * 1024];
			while (currentState.contains(FState.write)) {
				int readsize = -1;
				// Retries only on a timeout while write is set; another error or a cancel leaves
				// readsize at -1, which the code below treats as end of stream.
				while (true) {
					if (currentState.contains(FState.write)) {
						try {
							readsize = datasocketIn.read(data);
							break;
						} catch (SocketTimeoutException e) {
							TLog.e("FileChannel:writeFile, read socket exception: " + e.toString());
						} catch (Exception e) {
							TLog.e("FileChannel:writeFile, read socket exception: " + e.toString());
							break;
						}
					} else {
						TLog.v("FileChannel:writeFile, write cancel");
						break;
					}
				}
				
				// A zero-byte read is skipped, and the outer loop reads again while write is still
				// set.
				if (readsize == 0) {
					TLog.v("FileChannel:writeFile, read socket, ret: 0");
					continue;
				} else if (readsize < 0) {
					// read to stream end
					TLog.v("FileChannel:writeFile, read socekt: reach end");
					break;
				}

				// write file
				try {
					fileOut.write(data, 0, readsize);
					fileOut.flush();
				} catch (Exception e) {
					TLog.e("FileChannel:writeFile, file write exception: " + e.toString());
					break;
				}

				ret = ret + readsize;
				// Counted in whole chunks: with writelength 25000 the file receives every byte
				// read, for example 10240 + 10240 + 10240, and the loop stops at ret 30720.
				if (ret >= writelength) {
					TLog.v("FileChannel:writeFile succeeded!");
					break;
				}
			}
			datasocketIn.close();
			fileOut.close();			
		} catch (Exception e) {
			TLog.e("FileChannel:writeFile, exception:" + e.toString());
		}finally{
			// A cancelled write deletes the partly written file.
			if(currentState.contains(FState.writeCancel)){
				if (file != null && file.exists()) {
					file.delete();
				}
				currentState.remove(FState.writeCancel);
			}

			// Stopping short from a cancel, an error or an early end of stream drains whatever the
			// peer still sends.
			if (ret < writelength) {
				ClearStreamBuffer();
			}
			currentState.remove(FState.write);
			this.curWriteFile = null;
			currentState = EnumSet.of(FState.none);
			TLog.v("FileChannel:writeFile end");
		}
		return ret;
	}

	public long writeFile(Context context, String sAndroidUri, long writelength) {
		long ret = 0;
		ParcelFileDescriptor fd = null;
		FileOutputStream fileOut = null;
		InputStream socketIn = null;
		Uri androidFileUri = Uri.parse(sAndroidUri);
		try {			
			// Opened in "w" mode through the content resolver; the descriptor is closed in finally
			// whether or not the copy succeeds.
			fd = context.getContentResolver().openFileDescriptor(androidFileUri, "w");
			fileOut = new FileOutputStream(fd.getFileDescriptor());			
			
			this.curWriteFile = sAndroidUri;
			currentState.add(FState.write);

			socketIn = client.getInputStream();
			DataInputStream datasocketIn = new DataInputStream(socketIn);
			byte[] data = new byte[10 * 1024];
			while (currentState.contains(FState.write)) {
				int readsize = -1;
				while (true) {
					if (currentState.contains(FState.write)) {
						try {
							readsize = datasocketIn.read(data);
							break;
						} catch (SocketTimeoutException e) {
							TLog.e("FileChannel:writeFile, read socket exception: " + e.toString());
						} catch (Exception e) {
							TLog.e("FileChannel:writeFile, read socket exception: " + e.toString());
							break;
						}
					}else{
						TLog.v("FileChannel:writeFile, write cancel");
						break;
					}					
				}
				
				if (readsize == 0) {
					TLog.v("FileChannel:writeFile, read socket, ret: 0");
					continue;
				} else if (readsize < 0) {
					// read to stream end
					TLog.v("FileChannel:writeFile, read socekt: reach end");
					break;
				}

				// write file
				try {
					fileOut.write(data, 0, readsize);
					fileOut.flush();					
				} catch (Exception e) {
					TLog.e("FileChannel:writeFile, file write exception: " + e.toString());
					break;
				}

				ret = ret + readsize;
				// A writelength of zero or less sets no byte limit, so the copy runs until end of
				// stream, a cancel or an error.
				if (writelength > 0 && ret >= writelength) {
					TLog.v("FileChannel:writeFile succeeded!");
					break;
				}
			}
			datasocketIn.close();
			fileOut.close();
		} catch (Exception e) {
			TLog.e("FileChannel:writeFile, exception:" + e.toString());
		}finally{
			// A cancelled write deletes the URI through the content resolver and ignores any
			// failure; unlike the path form, this variant never drains the socket.
			if(currentState.contains(FState.writeCancel)){
				try{					
					context.getContentResolver().delete(androidFileUri, null, null);
				}catch(Exception e){
				}			
				currentState.remove(FState.writeCancel);
			}
			
			if(fd != null){
				try{
					fd.close();					
				}catch(Exception e){
				}				
			}
			
			currentState.remove(FState.write);
			this.curWriteFile = null;
			currentState = EnumSet.of(FState.none);
			TLog.v("FileChannel:writeFile end");
		}
		
		return ret;
	}

	/**
	 * Reads and discards socket input until a read returns zero or end of stream, or throws; a
	 * timeout from S_SOCKET_TIMEOUT ends it silently.
	 */
	private void ClearStreamBuffer() {
		TLog.v("FileChannel:ClearStream start.");
		try {
			InputStream socketIn = client.getInputStream();
			DataInputStream datasocketIn = new DataInputStream(socketIn);
			byte[] data = new byte[10 * 1024];
			int ret = 0;
			do {
				ret = datasocketIn.read(data);
				TLog.v("FileChannel:ClearStream ret:" + String.valueOf(ret));
			} while (ret > 0);
		} catch (Exception e) {
		}
		TLog.v("FileChannel:ClearStream end.");
	}

	private static final int S_SOCKET_TIMEOUT = 2000;
	/**
	 * Passed to the server socket in initPort as the accept timeout, so accept gives up instead of
	 * blocking forever.
	 */
	private static final int S_SERVER_TIMEOUT = 10000;

	/**
	 * The phase values none, waitAccept and connected are set by replacing the whole set; read,
	 * upload and write mark a running transfer, and readCancel and writeCancel replace them to end
	 * it.
	 */
	private enum FState {

		none, waitAccept, connected, read, readCancel, upload, write, writeCancel
	}

}
