package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.IFile;
import com.cydalin.mobilego.daemon.target.android.struct.TFile;

/**
 * Writes file details as a "file" element. Reading restores only the source and destination paths.
 */
public class FileConverter extends BaseConverter {

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		IFile file = (IFile)source;
		writer.startNode("file");
		// The first exception stops the remaining fields, and the ones already written stay. The
		// finally block still closes "file", so the writer's nesting stays balanced.
		try{
		insertNode("name", file.getName(), writer);
		insertNode("isdir",String.valueOf(file.isDir()), writer);
		insertNode("length",file.getLength(), writer);
		insertNode("path",file.getPath(), writer);
		insertNode("canread",file.canRead(), writer);
		insertNode("canwrite",file.canWrite(), writer);
		insertNode("lastmodified",file.getLastModified(), writer);
		insertNode("shortcutpath",file.getShortCutPath(), writer);
		insertNode("isexists", file.getIsExists(), writer);
		insertNode("haschild", file.getHasChild(), writer);
		insertNode("freesize", file.getFreeSize(), writer);
		insertNode("totalsize", file.getTotalSize(), writer);
		}catch(Exception e){
			
		}finally{
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		// Children other than srcpath and destpath are ignored. A missing one leaves that field
		// unset on the new TFile.
		IFile file =  new TFile();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			String value = reader.getValue();
			if("srcpath".equals(name)){
				file.setSrcPath(value);
			}
			if("destpath".equals(name)){
				file.setDestPath(value);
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
