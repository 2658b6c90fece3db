package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TDataMember;
import com.cydalin.mobilego.daemon.target.ITarget.TDataMemberItem;

/**
 * Converts a TDataMember (backup/restore record) to a "datamember" node and back. The member
 * type is an attribute; the children sit in an "items" node, one "item" each.
 */
public class DataMemberConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class type) {
		return TDataMember.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		TDataMember member = (TDataMember) source;
		writer.startNode("datamember");
		writeItem(member, writer);
		insertNode("pid", member.parentId, writer);
		insertNode("ptext", member.parentText, writer);
		if (member.items != null && member.items.size() > 0) {
			writer.startNode("items");
			for (TDataMemberItem item : member.items) {
				writer.startNode("item");
				writeItem(item, writer);
				writer.endNode();
			}
			writer.endNode();
		}
		writer.endNode();
	}

	private void writeItem(TDataMemberItem item, HierarchicalStreamWriter writer) {
		writeIdItem(item, writer);
		if (item.type != null) {
			writer.addAttribute("type", item.type.name());
		}
		insertNode("text", item.text, writer);
		insertNode("error", item.error, writer);
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		TDataMember member = new TDataMember();
		readIdItem(reader, member);
		member.setMemberType(reader.getAttribute("type"));
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			if ("items".equals(name)) {
				while (reader.hasMoreChildren()) {
					reader.moveDown();
					if ("item".equals(reader.getNodeName())) {
						TDataMemberItem item = new TDataMemberItem();
						readIdItem(reader, item);
						item.setMemberType(reader.getAttribute("type"));
						while (reader.hasMoreChildren()) {
							reader.moveDown();
							readField(item, reader.getNodeName(), reader.getValue());
							reader.moveUp();
						}
						member.addItem(item);
					}
					reader.moveUp();
				}
			} else {
				String value = reader.getValue();
				if ("pid".equals(name)) {
					member.parentId = value;
				} else if ("ptext".equals(name)) {
					member.parentText = value;
				} else {
					readField(member, name, value);
				}
			}
			reader.moveUp();
		}
		return member;
	}

	private void readField(TDataMemberItem item, String name, String value) {
		if ("text".equals(name)) {
			item.text = value;
		} else if ("error".equals(name)) {
			item.error = value;
		}
	}
}
