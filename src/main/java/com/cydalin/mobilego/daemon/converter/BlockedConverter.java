/*
 * Converts a TBlocked to and from a blocked element for XStream. Writing adds id attributes
 * through writeIdItem, then originalnumber and enumber children holding original_number and
 * e164_number. Reading takes the id and state attributes and copies those two children back,
 * ignoring other tags.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TBlocked;

/*
 * 拦截信息转化类
 */

public class BlockedConverter extends BaseConverter {
	@Override
	public boolean canConvert(Class type) {
		return TBlocked.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		TBlocked item = (TBlocked) source;
		writer.startNode("blocked");
		// Attributes are written before the children, as XStream requires.
		writeIdItem(item, writer);
		insertNode("originalnumber", item.original_number, writer);
		insertNode("enumber", item.e164_number, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		TBlocked item = new TBlocked();
		readIdItem(reader, item);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String item_tag = reader.getNodeName();
			// Each child's text is read before its tag is matched, and a missing child leaves its
			// field unset.
			String item_value = reader.getValue();
			if ("originalnumber".equals(item_tag))
				item.original_number = item_value;
			if ("enumber".equals(item_tag))
				item.e164_number = item_value;
			reader.moveUp();
		}
		return item;
	}

}
