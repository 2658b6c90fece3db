/*
 * Writes an installed-app change, ITarget.TInstalledAppInfo, as a single element holding the
 * package name. The element is "packageadd" or "packageremove", chosen from the app's isAdd flag,
 * so one converter serves both notification types. A null object writes nothing.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

public class PackageaddConverter extends BaseConverter{

	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		if(o == null){
			return;
		}
		ITarget.TInstalledAppInfo app = (ITarget.TInstalledAppInfo)o;
		// For example, isAdd false with package "x" gives a packageremove element holding a name
		// child of "x".
		if(app.isAdd){
			writer.startNode("packageadd");
		}else{
			writer.startNode("packageremove");
		}
		insertNode("name", app.packageName, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TInstalledAppInfo.class.isAssignableFrom(type);
	}


}
