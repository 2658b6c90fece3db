/*
 * Runs a one-shot port negotiation. It listens on fixed port 7867, accepts one peer, reads until
 * the peer's opening session tag arrives, and takes the connectmode and port attributes from it.
 * The listener's onPort turns these into the port to answer with, which is written back as a
 * session element before the socket and server are closed. negotiatePort returns 0 on success, -1
 * when no connection is accepted, and -3 when no positive port results or the reply cannot be
 * written.
 */
package com.cydalin.mobilego.daemon.connection;

import com.cydalin.mobilego.DaemonSocket;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.OutputStream;
import java.io.StringReader;

import javax.xml.parsers.DocumentBuilder;
import javax.xml.parsers.DocumentBuilderFactory;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

public class DefaultServer {

	/**
	 * onPort returns the port to report to the peer. A result of 0 or less makes negotiatePort
	 * fail with -3.
	 */
	public interface onPortListener {
		abstract int onPort(int port, String connectMode);
	}

	onPortListener mListener;
	private final int DEFAULT_PORT = 7867;

	public DefaultServer(onPortListener listener) {
		mListener = listener;
	}

	/**
	 * Accept a connection on the given server.
	 */
	private DaemonSocket accceptAConnetion(TcpServer aServer) {
		DaemonSocket socket = aServer.acceptConnection();
		if (socket == null) {
			TLog.e("DefaultServer::accceptAConnetion, accept socket failed.");
			return null;
		}

		TLog.v("DefaultServer::accceptAConnetion, accept a socket." + socket.toString());
		try {
			// A failure to set the buffer sizes is not fatal; the socket is still returned.
			socket.setSendBufferSize(16384);
			socket.setReceiveBufferSize(16384);
		} catch (Exception e) {
			// nothing to do.
		}

		return socket;

	}

	/**
	 * Receive XML from the socket.
	 * 
	 * @param socket
	 * @return XML data
	 */
	private String receiveXmlFromSocket(DaemonSocket socket) {
		int iReaded = 0;
		StringBuilder xmlBuilder = new StringBuilder();

		while (true) {
			byte[] buffer = new byte[1024];

			try {
				iReaded = socket.getInputStream().read(buffer);

			} catch (Exception ex) {
				iReaded = -1;
				TLog.e("DefaultServer::negotiatePort, ", ex);
			}

			TLog.v("DefaultServer::negotiatePort, read bytes: " + String.valueOf(iReaded));
			if (iReaded < 0) // end of stream or a failed read
				break;

			// Each byte is widened to one char, without a charset decoder.
			char[] chars = new char[iReaded];
			for (int i = 0; i < iReaded; i++) {
				chars[i] = (char) buffer[i];
			}

			xmlBuilder.append(chars);

			String temp = xmlBuilder.toString();
			TLog.v("DefaultServer::negotiatePort, receive xml:" + temp);
			// Reading stops at the first chunk that contains the opening tag. The closing tag is
			// appended here so the parser gets a complete element.
			if (temp.contains("<session")) {
				xmlBuilder.append("</session>");
				break;
			}
		}

		String xmlStr = xmlBuilder.toString();
		// skip anything before the session tag
		int pos = xmlStr.indexOf("<session");
		if (pos >= 0) {
			xmlStr = xmlStr.substring(pos);
		}

		return xmlStr;
	}

	private void parseXml(String xmlData, StringBuilder aConnectMode, StringBuilder aPort) {
		DocumentBuilderFactory builderFac = DocumentBuilderFactory.newInstance();
		try {
			// refuse DTDs and entity expansion in data received from the peer
			try {
				builderFac.setFeature("http://apache.org/xml/features/disallow-doctype-decl", true);
			} catch (Exception e) {
			}
			builderFac.setExpandEntityReferences(false);

			DocumentBuilder builder = builderFac.newDocumentBuilder();
			InputSource inputSource = new InputSource();
			inputSource.setCharacterStream(new StringReader(xmlData));

			Document doc = builder.parse(inputSource);

			Element root = doc.getDocumentElement();
			// getAttribute gives an empty string for a missing attribute, and a parse failure
			// leaves both builders empty. Either way the port text later fails to parse as a
			// number.
			aConnectMode.append(root.getAttribute("connectmode"));
			aPort.append(root.getAttribute("port"));

		} catch (Exception ex) {
			TLog.e("DefaultServer::negotiatePort,", ex);
		}
	}

	/**
	 * Negotiate the command port with the peer on the default port.
	 */
	public int negotiatePort() {
		int ret = 0;
		// The accept-failure path and the normal path both close this listening server before
		// returning.
		TcpServer defaultServer = new TcpServer(DEFAULT_PORT);

		DaemonSocket socket = accceptAConnetion(defaultServer);
		if (socket == null) {
			TLog.e("DefaultServer::negotiatePort, accceptAConnetion failed.");
			ret = -1;
			this.closeServer(defaultServer);
			return ret;
		}

		StringBuilder aConnectMode = new StringBuilder();
		StringBuilder aPort = new StringBuilder();

		String recvXml = receiveXmlFromSocket(socket);
		parseXml(recvXml, aConnectMode, aPort);

		TLog.v("DefaultServer::negotiatePort, ConnectionMode:" + aConnectMode.toString()
				+ " Port:" + aPort.toString());

		int newPort = 0;
		try {
			// Example: a peer sending port="7868" has 7868 and its connectmode passed to the
			// listener, whose return value is the port sent back.
			newPort = this.mListener.onPort(Integer.parseInt(aPort.toString()),
					aConnectMode.toString());
		} catch (NumberFormatException ex) {
			// no port in what the peer sent: newPort stays 0 and the negotiation fails
		}
		TLog.v("DefaultServer::negotiatePort, new port: " + String.valueOf(newPort));
		if (newPort <= 0 || !sendResonseData(newPort, socket)) {
			ret = -3;
			TLog.e("DefaultServer::negotiatePort, sendResonseData failed.");
		}

		closeSocket(socket);
		closeServer(defaultServer);

		return ret;
	}

	/**
	 * Response the new port
	 * 
	 * @param port
	 * @param socket
	 * @return true :success else :false
	 */
	private boolean sendResonseData(int port, DaemonSocket socket) {
		try {
			// For port 7868 the peer receives "<session port="7868">" and then "</session>", each
			// followed by a newline.
			String xmlResponse = String.format(
					"<session port=\"%d\">", port);
			TLog.v("DefaultServer::sendResonseData, send: " + xmlResponse);
			OutputStream outStream = socket.getOutputStream();
			xmlResponse += "\n";
			outStream.write(xmlResponse.getBytes());
			TLog.v("DefaultServer::sendResonseData, send: </session>\n");
			outStream.write("</session>\n".getBytes());
			return true;
		} catch (Exception ex) {
			TLog.e("DefaultServer::sendResonseData failed. ", ex);
		}
		return false;
	}

	private void closeServer(TcpServer aServer) {
		if (aServer != null) {
			aServer.close();
		}
	}

	private void closeSocket(DaemonSocket socket) {

		if (socket != null) {
			try {
				socket.close();
			} catch (Exception e) {
			}
		}
	}

}
