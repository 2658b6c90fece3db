/*
 * Writes a phone notification, ITarget.TNotify, as a "notify" element, with one child node for
 * each text field plus the bitmap, package name and time. It is write-only: unmarshal returns
 * null. MsgCmdConverter uses it for bodies whose target type is notify.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

public class NotifyConverter extends BaseConverter {

	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		
		ITarget.TNotify tnotify = (ITarget.TNotify)o;
		writer.startNode("notify");
		insertNode("tickertext", tnotify.tickerText, writer);
		insertNode("title", tnotify.title, writer);
		insertNode("text", tnotify.text, writer);
		insertNode("subtext", tnotify.subText, writer);
		insertNode("summarytext", tnotify.summaryText, writer);
		insertNode("textlines", tnotify.textLines, writer);
		// The bitmap is sent as text, using whatever string bitmapToBase64 returns, so binary
		// image data can sit inside the XML.
		insertNode("bitmap", tnotify.bitmapToBase64(), writer);
		insertNode("packagename", tnotify.pckName, writer);
		insertNode("time", tnotify.time, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TNotify.class.isAssignableFrom(type);
	}
}
