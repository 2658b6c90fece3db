/*
 * Maps a TSoundsetting to a soundsetting element with three ringtone children and back. Unmarshal
 * starts from the current element and copies each known child by name, in any order. It ignores
 * unknown children and leaves missing fields as a new TSoundsetting has them.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TSoundsetting;

public class SoundsettingConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class claz) {
		return TSoundsetting.class.isAssignableFrom(claz);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// The cast relies on canConvert having limited source to TSoundsetting; any other object
		// fails here with ClassCastException.
		TSoundsetting soundsetting = (TSoundsetting) source;
		writer.startNode("soundsetting");
		insertNode("callringtone", soundsetting.callringtone, writer);
		insertNode("smsringtone", soundsetting.smsringtone, writer);
		insertNode("alarmringtone", soundsetting.alarmringtone, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		TSoundsetting soundsetting = new TSoundsetting();
		// Each moveDown is paired with a moveUp, so the reader is back on soundsetting when the
		// method returns.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String nodeName = reader.getNodeName();
			String value = reader.getValue();
			if ("callringtone".equals(nodeName)) {
				soundsetting.callringtone = value;
			} else if ("smsringtone".equals(nodeName)) {
				soundsetting.smsringtone = value;
			} else if ("alarmringtone".equals(nodeName)) {
				soundsetting.alarmringtone = value;
			}
			reader.moveUp();
		}
		return soundsetting;
	}
}
