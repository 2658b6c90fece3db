/*
 * Writes the daemon's version code and name as two text children of a "daemon" node, with no
 * attributes; reading it back is not supported.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TDaemon;

/**
 * Write-only: the daemon's version code and name.
 */
public class DaemonConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class type) {
		return TDaemon.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		TDaemon daemon = (TDaemon) source;
		writer.startNode("daemon");
		insertNode("versioncode", daemon.versionCode, writer);
		insertNode("versionname", daemon.versionName, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Nothing is read here; an incoming daemon node yields null.
		return null;
	}
}
