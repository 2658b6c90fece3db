/*
 * Serves file byte ranges over one accepted TCP client. startAccept opens the server socket when
 * needed and blocks until a client connects. After that, readFile sends a mapped range of a file
 * to the client, writeFile stores the client's bytes into a file at a given position, and
 * upLoadBytes sends a raw buffer. All three share the client socket and the currentState flag set.
 * readFile and writeFile report their progress by writing position, byte count and file length
 * back into the IFile they were given.
 */
package com.cydalin.mobilego.daemon.connection;

import android.util.Base64;
import android.util.Base64OutputStream;

import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.nio.MappedByteBuffer;
import java.nio.channels.FileChannel;
import java.nio.channels.FileChannel.MapMode;
import java.util.Arrays;
import java.util.EnumSet;

public class FileOffsetChannel {
	private static final int S_SERVER_TIMEOUT = 10000;
	private static final int S_SOCKET_TIMEOUT = 2000;

	private ServerSocket serverSocket;
	private Socket client;
	private int port;
	/**
	 * Flags for the channel. Connection phases (none, waitAccept, connected) replace the whole
	 * set. Transfer flags are added beside connected and removed when their transfer ends.
	 */
	private EnumSet<FState> currentState;

	private enum FState {
		none, waitAccept, connected, read, readCancel, upload, write, writeCancel
	}

	public FileOffsetChannel(int port) {
		this.port = port;
		currentState = EnumSet.of(FState.none);
	}

	/**
	 * Creates the server socket once. close sets it back to null, so the next startAccept binds
	 * the port again.
	 */
	public void initPort() throws IOException {
		if (serverSocket == null) {
			serverSocket = new ServerSocket(port);
		}
	}

	/**
	 * Blocks until one client connects. A second call while one is already waiting throws, and a
	 * call once connected returns at once and keeps the current client.
	 */
	public void startAccept() throws IOException {
		if (currentState.contains(FState.waitAccept)) {
			throw new IOException("FileChannel is wait accept");
		}

		if (currentState.contains(FState.connected)) {
			return;
		}

		initPort();
		try {
			currentState = EnumSet.of(FState.waitAccept);
			client = serverSocket.accept();
			client.setSendBufferSize(24 * 1024);
			client.setReceiveBufferSize(24 * 1024);
			currentState = EnumSet.of(FState.connected);
			TLog.d("FileChannel.init Ok");
		} catch (SocketTimeoutException e) {
			currentState = EnumSet.of(FState.none);
			TLog.e("FileChannel.init", e);
			throw e;
		}
	}

	/**
	 * Closes both sockets and resets the state to none, so the next startAccept builds a new
	 * server socket and waits for a new client.
	 */
	public void close() throws IOException {
		if (client != null) {
			client.close();
			client = null;
		}

		if (serverSocket != null) {
			serverSocket.close();
			serverSocket = null;
		}

		currentState = EnumSet.of(FState.none);
	}

	public void stopRead() {
		if (currentState.contains(FState.read)) {
			currentState.remove(FState.read);
			currentState.add(FState.readCancel);
		}
	}

	/**
	 * Turns write into writeCancel. writeFile checks for write on each pass, so its loop stops,
	 * and its finally block then deletes the file.
	 */
	public void stopWrite() {
		if (currentState.contains(FState.write)) {
			currentState.remove(FState.write);
			currentState.add(FState.writeCancel);
		}
	}

	/**
	 * True while either a read or an upload is flagged.
	 */
	public boolean isRead() {
		return currentState.contains(FState.read)
				|| currentState.contains(FState.upload);
	}

	public boolean isWrite() {
		return currentState.contains(FState.write);
	}

	/**
	 * Writes the whole buffer to the client, retrying after each socket timeout until the write
	 * succeeds or the upload flag is removed. It returns data.length, so an empty buffer sends
	 * nothing and returns 0.
	 */
	public long upLoadBytes(byte[] data) throws IOException {
		long ret = 0;
		try {
			if (data.length > 0) {
				currentState.add(FState.upload);
				OutputStream out = client.getOutputStream();
				boolean isRead = true;
				while (isRead && currentState.contains(FState.upload)) {
					try {
						out.write(data, 0, data.length);
						out.flush();
						isRead = false;
					} catch (SocketTimeoutException e) {
						TLog.e("upLoad", e);
					}
				}
			}
			ret = data.length;
		} finally {
			currentState.remove(FState.upload);
		}
		return ret;
	}

	/**
	 * Sends info's byte range to the client, Base64-encoded when info asks for it, and returns 0.
	 * The number of bytes sent is recorded in info instead.
	 */
	public long readFile(IFile info, long blockSize) throws IOException {
		if (!info.getFileHandle().exists()) {
			return 0;
		}

		if (blockSize <= 0) {
			return 0;
		}

		try {
			File file = info.getFileHandle();
			long position = Long.valueOf(info.getPosition());
			long length = Long.valueOf(info.getByteCount());
			if (!file.exists() || position < 0 || length <= 0) {
				return 0;
			}

			if (!file.isDirectory() && position >= file.length()) {
				return 0;
			}

			// The range is clamped to the file's end: position 100 with a byte count of 500 on a
			// 400-byte file gives a length of 300.
			if (position + length > file.length()) {
				length = file.length() - position;
			}

			long ret = 0;
			MappedByteBuffer buff;
			byte[] content;
			boolean isRead = true;
			// 最后一块发送成功后才结束，超时则重新发送最后一块
			boolean isLast = false;
			FileChannel readChannel = info.getFileChannel();
			while (isRead) {
				// 按10k分块发送; 10260 bytes are 180 Base64 lines of 57 bytes, so the blocks' Base64
				// joins into the Base64 of the whole
				try {
					// 10260-byte blocks are used only while more than that remains and blockSize
					// is also above it; otherwise the rest goes as one last block. With length
					// 25000 and blockSize 20000, this sends 10260, 10260, then 4480. With
					// blockSize 8000, all 25000 go at once.
					if (length > 10260 && blockSize > 10260) {
						buff = readChannel.map(MapMode.READ_ONLY, position,
								10260);
						content = new byte[buff.capacity()];
						buff.get(content);
						length -= 10260;
						position += 10260;
						ret += 10260;
					} else {
						buff = readChannel.map(MapMode.READ_ONLY, position,
								length);
						content = new byte[buff.capacity()];
						buff.get(content);
						ret += content.length;
						isLast = true;
					}
					buff.clear();

					if (info.getIsBase64()) {
						content = Base64.encode(content, Base64.DEFAULT);
					}

					OutputStream out = client.getOutputStream();
					out.write(content, 0, content.length);
					out.flush();
					if (isLast) {
						isRead = false;
					}
				} catch (SocketTimeoutException e) {
					TLog.e("read file", e);
				}
			}

			// Moves info's position past the bytes sent, counted from the position it held on
			// entry, and sets its byte count to those bytes.
			info.setLength(file.length());
			info.setByteCount(String.valueOf(ret));
			info.setPosition(String.valueOf(Long.valueOf(info.getPosition())
					+ ret));
		} catch (Exception e) {
			e.printStackTrace();
			throw e;
		}

		return 0;
	}

	/**
	 * Reads the client stream until it ends and stores each chunk into the file at info's
	 * position, decoding Base64 first when info asks for it. Returns 0 and records the new
	 * position, the file length and the bytes written in info.
	 */
	public long writeFile(IFile info) throws IOException {
		File writeFile = null;
		try {
			// Setting write here lets stopWrite end the loop below.
			currentState.add(FState.write);
			writeFile = info.getFileHandle();
			InputStream ioinput = client.getInputStream();
			// Base64 is decoded as one stream: a group that one read cuts is ended by the next, and
			// the stream's end ends the last group
			ByteArrayOutputStream decoded = new ByteArrayOutputStream();
			OutputStream decoder = info.getIsBase64() ? new Base64OutputStream(decoded,
					Base64.DEFAULT, false) : null;

			try {
				FileChannel wirteChannel = info.getFileChannel();
				long ret = 0;
				long position = Long.valueOf(info.getPosition());
				MappedByteBuffer buff;
				byte[] data = new byte[10 * 1024], content;
				int nLen = 0, nCount = 0;
				long offset = 0;
				boolean isWrite = true;
				while (isWrite && currentState.contains(FState.write)) {
					try {
						nLen = ioinput.read(data);
						// In Base64 mode a read of -1 still passes once: it closes the decoder to
						// flush the last group, then the decoder is null so the next -1 ends the
						// loop. In plain mode, -1 ends the loop at once.
						if (nLen > 0 || nLen < 0 && decoder != null) {
							offset = position;
							if (decoder != null) {
								if (nLen > 0) {
									decoder.write(data, 0, nLen);
								} else {
									decoder.close();
									decoder = null;
								}
								content = decoded.toByteArray();
								decoded.reset();
							} else {
								content = Arrays.copyOf(data, nLen);
							}

							nCount = content.length;
							// Mapping READ_WRITE past the end of the file grows the file, so data
							// beyond its current length extends it. A chunk that decodes to
							// nothing maps zero bytes.
							buff = wirteChannel.map(MapMode.READ_WRITE,
									offset, nCount);

							buff.put(content);
							offset += nCount;
							ret += nCount;
							position += nCount;
							buff.clear();
							nCount = 0;
						} else {
							isWrite = false;
						}
					} catch (SocketTimeoutException e) {
						TLog.e("write file", e);
					}
				}

				info.setPosition(String.valueOf(position));
				info.setLength(writeFile.length());
				info.setByteCount(String.valueOf(ret));
				return 0;
			} catch (Exception e) {
				e.printStackTrace();
				throw e;
			}
		} finally {
			// Runs on every exit, so a cancelled transfer still deletes its file and the write
			// flag is cleared even after an exception.
			if (currentState.contains(FState.writeCancel)) {
				// 取消写入数据，则删除该无效的文件
				if (writeFile != null && writeFile.exists()) {
					writeFile.delete();
				}
				currentState.remove(FState.writeCancel);
			}
			currentState.remove(FState.write);
		}
	}
}
