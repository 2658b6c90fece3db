package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * Writes an image with its id as an attribute. Reading restores only id, name and path.
 */
public class ImageConverter extends BaseConverter {

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ITarget.TImage img = (ITarget.TImage) source;
		writer.startNode("image");
		// The id is an attribute, not a child node, and unmarshal reads it back from the
		// attribute.
		writer.addAttribute("id", img.getId());
		insertNode("name", img.title, writer);
		insertNode("path", img.path, writer);
		insertNode("mimetype", img.mimetype, writer);
		// Bucket id and name are grouped under the "folder" tag.
		writeCategory(img.bucketid, img.bucketname,"folder", writer);
		insertNode("orientation", img.orientation, writer);
		insertNode("size", img.size, writer);
		insertNode("filesize", img.fileSize, writer);
		insertNode("addtime", img.addtime, writer);
		insertNode("lastmodified", img.modifytime, writer);
		insertNode("capturetime", img.capturetime, writer);
		insertNode("takenplace", img.takenplace, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		ITarget.TImage img = new ITarget.TImage();
		img.setId(reader.getAttribute("id"));
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			if("name".equals(name)){
				// The "name" element maps to title, matching what marshal writes.
				img.title = reader.getValue();
			}else if("path".equals(name)){
				img.path = reader.getValue();
			}
			reader.moveUp();
		}
		return img;
	}

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TImage.class.isAssignableFrom(type);
	}

}
