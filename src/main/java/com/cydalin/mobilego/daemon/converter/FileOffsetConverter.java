package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.android.struct.TFile;

/**
 * Writes path, id, length, position and byte count as "filestream". Reading fills a new TFile from
 * the request's children.
 */
public class FileOffsetConverter extends BaseConverter {

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		IFile file = (IFile) source;
		writer.startNode("filestream");
		insertNode("path", file.getPath(), writer);
		insertNode("id", file.getId(), writer);
		insertNode("length", file.getLength(), writer);
		insertNode("position", file.getPosition(), writer);
		insertNode("count", file.getByteCount(), writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		IFile file = new TFile();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			String value = reader.getValue();
			if ("path".equals(name)) {
				file.setPath(value);
			}
			if ("position".equals(name)) {
				// Position and count are handed over as the strings read, without parsing here.
				file.setPosition(value);
			}
			if ("count".equals(name)) {
				file.setByteCount(value);
			}
			if ("id".equals(name)) {
				file.setId(value);
			}
			if ("origin".equals(name)) {
				file.setOrigin(value);
			}
			if ("mode".equals(name)) {
				file.setMode(value);
			}
			if ("base64".equals(name)) {
				// The flag is true only when the value parses to 1, so "0" or "2" give false. A
				// non-numeric value throws NumberFormatException out of unmarshal.
				int base64 = Integer.valueOf(value);
				if (base64 == 1) {
					file.setIsBase64(true);
				} else {
					file.setIsBase64(false);
				}
			}
			reader.moveUp();
		}
		return file;
	}

	@Override
	public boolean canConvert(Class type) {
		return IFile.class.isAssignableFrom(type);
	}

}
