/*
 * Converts the mirror settings body, ITarget.TMirrorInfo. Reading fills two integer flags from
 * child elements: keeping the screen always lit and adjusting brightness. marshal writes nothing
 * for this type.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * 镜像消息体转换
 *
 */
public class MirrorConverter extends BaseConverter {
	private static final String TAG = "MobileGoMirror";
	
	public MirrorConverter(){
		
	}
	
	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// A null object returns before the cast, so no output is produced for it.
		if(o == null){
			return;
		}
		ITarget.TMirrorInfo mirrorInfo = (ITarget.TMirrorInfo)o;
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		ITarget.TMirrorInfo mirrorInfo = new ITarget.TMirrorInfo();
		while (reader.hasMoreChildren()){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			String nodeValue = reader.getValue();
			if("set_screen_always_light".equals(nodeName)){
				// Integer.parseInt throws NumberFormatException for an empty or non-numeric value,
				// such as "on". That aborts the whole unmarshal.
				mirrorInfo.setScreenAlwaysLightFlag(Integer.parseInt(nodeValue));
			}else if("adjust_screen_brightness".equals(nodeName)){
					mirrorInfo.setAdjustScreenBrightnessFlag(Integer.parseInt(nodeValue));
			}
			reader.moveUp();
		}
		return mirrorInfo;
	}

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TMirrorInfo.class.isAssignableFrom(type);
	}
}
