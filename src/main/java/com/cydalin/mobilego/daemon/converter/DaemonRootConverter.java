/*
 * Emits a "daemonroot" node whose single "phoneroot" child carries the isDaemonGetRoot value; the
 * tag names differ from the field name, and there is no read direction.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TDaemonGetRoot;

/**
 * Write-only: whether the daemon got root (su ran), as "true" or "false".
 */
public class DaemonRootConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class type) {
		return TDaemonGetRoot.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		TDaemonGetRoot root = (TDaemonGetRoot) source;
		writer.startNode("daemonroot");
		insertNode("phoneroot", root.isDaemonGetRoot, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Reading is not supported: an incoming daemonroot node yields null.
		return null;
	}
}
