/*
 * Converts a TBookmark to and from a bookmark element for XStream, with id attributes and title,
 * url and bookmark children. Reading also accepts a date child, which marshal does not write.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TBookmark;

/*
 * 书签转化类
 */
public class BookmarkConverter extends BaseConverter {
	
	@Override
	public boolean canConvert(Class type) {
		return TBookmark.class.isAssignableFrom(type);
	}

	public void marshal(Object source, HierarchicalStreamWriter writer,	MarshallingContext context) {
		TBookmark item = (TBookmark) source;
		writer.startNode("bookmark");
		writeIdItem(item, writer);
		insertNode("title", item.title, writer);
		insertNode("url", item.url, writer);
		// The bookmark value goes through String.valueOf, so a value of 0 still produces an
		// element.
		insertNode("bookmark", item.bookmark, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		TBookmark item = new TBookmark();
		readIdItem(reader, item);

		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String item_tag = reader.getNodeName();
			String item_value = reader.getValue();
			if ("title".equals(item_tag)) {
				item.title = item_value;
			}
			if("url".equals(item_tag)) {
				item.url = item_value;
			}
			if("bookmark".equals(item_tag)) {
				// A null value becomes 0, while a non-numeric value makes Integer.parseInt throw
				// NumberFormatException.
				item.bookmark = Integer.parseInt(item_value == null ? "0" : item_value);
			}
			if("date".equals(item_tag)) {
				item.date = item_value;
			}
			reader.moveUp();
		}
		return item;
	}

}
