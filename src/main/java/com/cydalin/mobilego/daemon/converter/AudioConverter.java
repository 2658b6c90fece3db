/*
 * Converts a TAudio to and from an audio element for XStream. The item id is an attribute, and
 * each field that is set becomes a child. Album and artist become category children that carry
 * their id as an attribute and their name as text. Reading restores only the id, name, path, album
 * and artist, so the other written fields are lost on a round trip.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.Category;
import com.cydalin.mobilego.daemon.target.ITarget.TAudio;

/*
 * 多媒体转化类
 */

public class AudioConverter extends BaseConverter {
	@Override
	public boolean canConvert(Class type) {
		return TAudio.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		TAudio item = (TAudio) source;
		writer.startNode("audio");
		writer.addAttribute("id", item.getId());
		insertNode("name", item.title, writer);
		insertNode("path", item.path, writer);
		// insertNode writes non-string values with String.valueOf and skips only nulls and blank
		// strings.
		insertNode("size", item.size, writer);
		insertNode("filesize", item.fileSize, writer);
		insertNode("duration", item.duration, writer);
		insertNode("year", item.year, writer);
		insertNode("hasthumb", item.hasAlbumArt, writer);
		insertNode("genre", item.genre, writer);
		insertNode("mimetype", item.mimetype, writer);
		// writeCategory leaves out the element unless both its id and its name are set.
		writeCategory(item.albumId, item.album, "album", writer);
		writeCategory(item.artistId, item.artist, "artist", writer);
		insertNode("addtime", item.addtime, writer);
		insertNode("lastmodified", item.modifytime, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		TAudio item = new TAudio();
		item.setId(reader.getAttribute("id"));
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String item_tag = reader.getNodeName();
			if ("name".equals(item_tag))
				item.title = reader.getValue();
			else if ("path".equals(item_tag))
				item.path = reader.getValue();
			else if ("album".equals(item_tag)) {
				// readCategory runs while the reader is still on the album node, before moveUp, so
				// it sees that node's id attribute and text.
				Category category = readCategory(reader);
				item.albumId = category.id;
				item.album = category.name;
			} else if ("artist".equals(item_tag)) {
				Category category = readCategory(reader);
				item.artistId = category.id;
				item.artist = category.name;
			}
			reader.moveUp();
		}
		return item;
	}

}
