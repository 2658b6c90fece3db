/*
 * Converts TCallLog call-log entries to and from a calllog XML element. marshal writes the id
 * through the inherited writeCallLogIdItem and then one child per field via insertNode. unmarshal
 * first reads the id from the element with readCallLogIdItem, then matches each child name against
 * a run of independent checks and passes the child's text to the matching setter.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ICallLog;
import com.cydalin.mobilego.daemon.target.android.struct.TCallLog;

public class CalllogConverter extends BaseConverter {

	@Override
	public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
		TCallLog callLog = (TCallLog) object;

		writer.startNode("calllog");

		writeCallLogIdItem(callLog, writer);
		insertNode("name", callLog.getName(), writer);
		insertNode("contactid", callLog.getContactId(), writer);
		insertNode("number", callLog.getNumber(), writer);
		insertNode("time", callLog.getTime(), writer);
		insertNode("duration", callLog.getDuration(), writer);
		insertNode("type", callLog.getType(), writer);
		insertNode("geocoded_location", callLog.getGeocodedLocation(), writer);
		insertNode("normalized_number", callLog.getNormalizedNumber(), writer);
		insertNode("country_iso", callLog.getCountryISO(), writer);

		writer.endNode();

	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Built as the concrete TCallLog but handled through ICallLog, so only interface setters
		// are used; the returned object is still a TCallLog.
		ICallLog calllog = new TCallLog();
		readCallLogIdItem(reader, calllog);
		while (reader.hasMoreChildren()) {

			reader.moveDown();
			String nodeName = reader.getNodeName();
			String contents = reader.getValue();

			// The checks are not chained with else, but each name matches at most one, so a child
			// sets at most one field; an id child replaces the id read from the element.
			if ("id".equals(nodeName))
				calllog.setId(contents);
			if ("name".equals(nodeName))
				calllog.setName(contents);
			if ("number".equals(nodeName))
				calllog.setNumber(contents);
			if ("time".equals(nodeName))
				calllog.setTime(contents);
			if ("duration".equals(nodeName))
				calllog.setDuration(contents);
			if ("type".equals(nodeName))
				calllog.setType(contents);
			if ("geocoded_location".equals(nodeName))
				calllog.setGeocodedLocation(contents);
			if ("normalized_number".equals(nodeName))
				calllog.setNormalizedNumber(contents);
			if ("country_iso".equals(nodeName))
				calllog.setCountryISO(contents);

			reader.moveUp();
		}
		return calllog;
	}

	@Override
	public boolean canConvert(Class type) {
		// Accepts TCallLog and any subclass.
		return TCallLog.class.isAssignableFrom(type);
	}
}
