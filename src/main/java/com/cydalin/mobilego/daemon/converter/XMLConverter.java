/*
 * Wraps one XStream instance set up to read and write command XML: a session element holding iq
 * and msg commands, whose converter forwards the commands to the CmdManager given at construction.
 * fromXML runs the whole stream through that converter for its side effects and discards the
 * result, while toXML writes a single command. Neither method throws; failures are logged, and a
 * conversion failure on read is flagged in readConversionFailed.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.XStream;
import com.thoughtworks.xstream.converters.ConversionException;
import com.thoughtworks.xstream.io.xml.XmlFriendlyNameCoder;
import com.thoughtworks.xstream.io.xml.XppDriver;
import com.thoughtworks.xstream.security.NoTypePermission;
import com.thoughtworks.xstream.security.NullPermission;
import com.thoughtworks.xstream.security.PrimitiveTypePermission;
import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.cmd.impl.IqCmd;
import com.cydalin.mobilego.daemon.cmd.impl.MsgCmd;
import com.cydalin.mobilego.daemon.cmd.impl.Session;
import com.cydalin.mobilego.daemon.util.TLog;

import java.io.InputStream;
import java.io.OutputStream;

public class XMLConverter {

	private XStream xs;

	private CmdManager cmdManager;
	/**
	 * Reset at the start of each fromXML call and set only when XStream reports a
	 * ConversionException, so it describes the latest read alone.
	 */
	public boolean readConversionFailed = false;

	/**
	 * init runs after cmdManager is assigned, so the session converter can receive the manager.
	 */
	public XMLConverter(CmdManager manager) {
		cmdManager = manager;
		init();
	}


	/**
	 * Any exception while writing is logged and swallowed, so the caller can't tell a partial
	 * write from a full one.
	 */
	public void toXML(ICmd cmd, OutputStream os) {
		try {
			xs.toXML(cmd, os);
		} catch (Exception e) {
			TLog.e("Send XMLConverter.toXML", e);
		}
	}

	public void fromXML(InputStream is) throws ConversionException {
		try{
			readConversionFailed = false;
			xs.fromXML(is);
			TLog.v("XMLConverter::fromXML end");
		}catch(ConversionException e){
			readConversionFailed = true;
			TLog.e("XMLConverter::ConversionException",e);
		} catch (Exception e) {
			TLog.e("XMLConverter::fromXML", e);
		}
	}

	protected void init() {
		// tag names keep their underscores ("ca_name"), which XStream would otherwise double
		if (xs == null)
			xs = new XStream(new XppDriver(new XmlFriendlyNameCoder("_-", "_")));
		// Permissions start from none. Then null, primitives, the listed classes and every type
		// under the com.cydalin.mobilego.daemon package tree are allowed, and any other type
		// in the input is rejected.
		xs.addPermission(NoTypePermission.NONE);
		xs.addPermission(NullPermission.NULL);
		xs.addPermission(PrimitiveTypePermission.PRIMITIVES);
		xs.allowTypes(new Class[] { String.class, Session.class, IqCmd.class, MsgCmd.class });
		xs.allowTypesByWildcard(new String[] { "com.cydalin.mobilego.daemon.**" });
		xs.alias("session", Session.class);
		SessionConverter sessionConv = new SessionConverter();
		// The session converter gets the manager before it is registered, so it is in place before
		// any XML is read.
		if (cmdManager != null)
			sessionConv.setCmdManager(cmdManager);
		xs.registerConverter(sessionConv);
		// These aliases map the element names iq and msg to their command classes. The
		// SessionConverter itself reads those children with its own converter instances.
		xs.alias("iq", IqCmd.class);
		xs.registerConverter(new IqCmdConverter());
		xs.alias("msg", MsgCmd.class);
		xs.registerConverter(new MsgCmdConverter());
	}
}
