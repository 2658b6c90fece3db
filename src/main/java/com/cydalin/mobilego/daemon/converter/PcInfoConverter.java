/*
 * Reads PC details, ITarget.PCInfo, from child elements named ip, name, sys, unique and type. The
 * first four are kept as strings; type is parsed as an integer. marshal writes nothing.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.PCInfo;

public class PcInfoConverter extends BaseConverter {

	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		PCInfo mPCInfo = new PCInfo();
		    // Unknown children are skipped, and a repeated child overwrites the earlier value.
		    while (reader.hasMoreChildren()){
		        reader.moveDown();
		        String nodeName = reader.getNodeName();
		        if ("ip".equals(nodeName)){
		        	mPCInfo.ip = reader.getValue();
		        } else if ("name".equals(nodeName)){
		        	mPCInfo.name = reader.getValue();
		        } else if ("sys".equals(nodeName)){
		        	mPCInfo.sys = reader.getValue();
		        }else if ("unique".equals(nodeName)){
		        	mPCInfo.unique = reader.getValue();
		        } else if("type".equals(nodeName)){
		        	// parseInt throws NumberFormatException on an empty or non-numeric value, such
		        	// as "pc", ending the whole read.
		        	mPCInfo.type = Integer.parseInt(reader.getValue());
		        }
		         reader.moveUp();
		    }
		return mPCInfo;
	}

	@Override
	public boolean canConvert(Class type) {
		return PCInfo.class.isAssignableFrom(type);

	}

}
