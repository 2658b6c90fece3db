package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * ime change notice
 * */
public class ImeNotifyConverter extends BaseConverter {

	private static final String TAG = "MobileGoImeKeyboard";

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TImeInfo.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// Info type 4 reports focus. Every other type reports startup state under "use".
		if (source instanceof ITarget.TImeInfo) {
			writer.startNode("ime");
			ITarget.TImeInfo info = (ITarget.TImeInfo) source;
			if (info.getInfoType() == ITarget.TImeInfo.INFO_TYPE_NOTIFY_FOCUS) {
				if (info.getFocusStatus() == true) {
					insertNode("focus", "true", writer);
				} else {
					insertNode("focus", "false", writer);
				}
			} else {
				if (info.getStartupStatus() == true) {
					insertNode("use", "true", writer);
				} else {
					insertNode("use", "false", writer);
				}
			}
		}
		// Closes "ime".
		writer.endNode();
	}

	/**
	 * Notices are only sent, never parsed, so this returns null.
	 */
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

}
