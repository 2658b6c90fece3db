/*
 * Writes a TWallPaper as a wallpaper element with four children and reads it back. Unmarshal keeps
 * only the home and lock screen wallpaper values; the homescreendata and lockscreendata children
 * are read past and dropped.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TWallPaper;

public class WallPaperConverter extends BaseConverter {
	
	@Override
	public boolean canConvert(Class claz) {
		return TWallPaper.class.isAssignableFrom(claz);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		TWallPaper wallpaper = (TWallPaper) source;
		writer.startNode("wallpaper");
		insertNode("homescreenwallpaper", wallpaper.homescreenwallpaper, writer);
		insertNode("lockscreenwallpaper", wallpaper.lockscreenwallpaper, writer);
		insertNode("homescreendata", wallpaper.homescreendata, writer);
		insertNode("lockscreendata", wallpaper.lockscreendata, writer);
		writer.endNode();
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		TWallPaper wallpaper = new TWallPaper();
		while(reader.hasMoreChildren() ){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			String value = reader.getValue();
			// The two checks are separate ifs but exclusive by name, so each child sets at most
			// one field. A repeated child overwrites the earlier value.
			if("homescreenwallpaper".equals(nodeName)){
				wallpaper.homescreenwallpaper = value;
			} 
			if("lockscreenwallpaper".equals(nodeName)){
				wallpaper.lockscreenwallpaper = value;
			} 
			reader.moveUp();
		}
		return wallpaper;
	}
	
}
