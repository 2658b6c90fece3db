/*
 * Consumes a whole session element as a stream of commands. It opens a session on the CmdManager,
 * converts each iq or msg child into a command and dispatches it at once, then ends the session. A
 * CmdManager must be set through setCmdManager before anything is read. The converter only reads:
 * marshal writes nothing and unmarshal always returns null, since results leave through the
 * manager.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.cmd.CmdManager;
import com.cydalin.mobilego.daemon.cmd.impl.Cmd;
import com.cydalin.mobilego.daemon.cmd.impl.IqCmd;
import com.cydalin.mobilego.daemon.cmd.impl.MsgCmd;
import com.cydalin.mobilego.daemon.cmd.impl.Session;
import com.cydalin.mobilego.daemon.util.TLog;

public class SessionConverter extends BaseConverter {

	private CmdManager cmdManager;

	public void setCmdManager(CmdManager cmdManager) {
		this.cmdManager = cmdManager;
	}

	@Override
	public boolean canConvert(Class claz) {
		// Exact class match, so subclasses of Session are not handled here.
		return claz == Session.class;
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {

	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		String name = reader.getNodeName();
		TLog.d("SessionConverter," + name);
		if (!name.equalsIgnoreCase("session")) {
			return null;
		}
		String session_mode = reader.getAttribute("connectmode");
		String productName = reader.getAttribute("product");
		TLog.d("SessionConverter,start: <session>, mode: " + session_mode);
		// Both attributes are read before any child is visited. Either is null when absent and is
		// passed on as is.
		cmdManager.startSession(session_mode,productName);
		// Fresh converters are passed explicitly to convertAnother, so they read each child
		// regardless of what is registered for the class.
		IqCmdConverter iqConverter = new IqCmdConverter();
		MsgCmdConverter msgConverter = new MsgCmdConverter();
		try {
			while (reader.hasMoreChildren()) {
				reader.moveDown();
				Cmd cmd = null;
				String nodeName = reader.getNodeName();
				TLog.d("SessionConverter," + nodeName);
				if ("iq".equals(nodeName)) {
					cmd = (IqCmd) context.convertAnother(null, IqCmd.class,
							iqConverter);
				} else if ("msg".equals(nodeName)) {
					cmd = (MsgCmd) context.convertAnother(null, MsgCmd.class,
							msgConverter);
				} else {
					// skip unknown elements and go back to the session level
					reader.moveUp();
					continue;
				}
				// Each command is dispatched as soon as it is parsed, before the next child is
				// read.
				cmdManager.dispatchCmd(cmd);
				reader.moveUp();
			}
		} catch (Exception e) {
			TLog.e("Session Exception: " + e.toString());
		}
		// Reached after a normal end or after an exception in the loop, so a started session is
		// always ended. Children left after a failure are not read.
		cmdManager.endSession();
		TLog.d("SessionConverter,end: <session>");
		return null;
	}
}
