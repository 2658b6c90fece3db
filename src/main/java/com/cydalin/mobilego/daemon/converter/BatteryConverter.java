/*
 * Writes the battery fields of a TDeviceInfo for XStream as a batteryinfo element; unmarshal
 * returns null.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TDeviceInfo;

/*
 * 电池转化类
 */

public class BatteryConverter extends BaseConverter{

	@Override
	public boolean canConvert(Class type) {
		return TDeviceInfo.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		if (source instanceof TDeviceInfo) {
			TDeviceInfo data = (TDeviceInfo) source;
			writer.startNode("batteryinfo");
			insertNode("batterylevel", data.batterylevel, writer);
			// The state is sent as its enum ordinal, so reordering the enum's constants changes
			// the numbers written. The status is written as its String.valueOf text.
			insertNode("batterystate", String.valueOf(data.batterystate.ordinal()), writer);
			insertNode("batterystatus", String.valueOf(data.batteryStatus), writer);
		}
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

}
