/*
 * Writes a TDeviceInfo as a screeninfo element whose screenstate child holds the ordinal of the
 * screen state rather than its name; reading such XML back yields null.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TDeviceInfo;

public class ScreenConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class claz) {
		return TDeviceInfo.class.isAssignableFrom(claz);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		if(source instanceof TDeviceInfo){
			TDeviceInfo info = (TDeviceInfo)source;
			writer.startNode("screeninfo");
			// Sending the ordinal ties the wire value to the declaration order of the screenstate
			// enum, so reordering its constants changes what is sent.
			insertNode("screenstate", String.valueOf(info.screenstate.ordinal()), writer);
		}
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

}
