/*
 * Writes a contact group as a flat node: id attributes from the inherited writeIdItem, then one
 * text child for each field. Reading accepts the children in any order, keeps the last value for a
 * repeated tag, ignores unknown tags and leaves absent fields null.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TContactGroup;

/**
 * Converts a TContactGroup to a "contactgroup" node and back.
 */
public class ContactGroupConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class type) {
		return TContactGroup.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		TContactGroup group = (TContactGroup) source;
		writer.startNode("contactgroup");
		// Id attributes come before any child node, since the writer cannot add attributes after a
		// child has started.
		writeIdItem(group, writer);
		insertNode("title", group.title, writer);
		insertNode("note", group.note, writer);
		insertNode("systemid", group.systemId, writer);
		insertNode("accountname", group.account_name, writer);
		insertNode("accounttype", group.account_type, writer);
		insertNode("sourceid", group.source_id, writer);
		insertNode("version", group.version, writer);
		insertNode("dirty", group.dirty, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		TContactGroup group = new TContactGroup();
		// Attributes are read while the reader is still on the group node, before it moves into
		// the children.
		readIdItem(reader, group);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			// Every child holds only text, so its value is read before the name is matched.
			String value = reader.getValue();
			if ("title".equals(name)) {
				group.title = value;
			} else if ("note".equals(name)) {
				group.note = value;
			} else if ("systemid".equals(name)) {
				group.systemId = value;
			} else if ("accountname".equals(name)) {
				group.account_name = value;
			} else if ("accounttype".equals(name)) {
				group.account_type = value;
			} else if ("sourceid".equals(name)) {
				group.source_id = value;
			} else if ("version".equals(name)) {
				group.version = value;
			} else if ("dirty".equals(name)) {
				group.dirty = value;
			}
			reader.moveUp();
		}
		return group;
	}
}
