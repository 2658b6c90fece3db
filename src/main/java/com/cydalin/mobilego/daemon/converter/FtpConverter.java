package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * Writes only the enabled flag. Reading takes command port, data port and charset, all kept as
 * strings.
 */
public class FtpConverter extends BaseConverter {

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		ITarget.TFtp ftp = (ITarget.TFtp) source;
		writer.startNode("ftp");
		insertNode("enabled", ftp.enabled, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		ITarget.TFtp ftp = new ITarget.TFtp();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			String value = reader.getValue();
			// Unknown children are skipped, and a repeated child overwrites the earlier value.
			if("cmdport".equals(name)){
				ftp.cmdPort = value;
			}else if("dataport".equals(name)){
				ftp.dataPort = value; 
			}else if("charset".equals(name)){
				ftp.charset = value;
			}
			reader.moveUp();
		}
		return ftp;
	}

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TFtp.class.isAssignableFrom(type);
	}

}
