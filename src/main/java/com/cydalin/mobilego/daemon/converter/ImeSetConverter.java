package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

/**
 * get ime parameters
 * */
public class ImeSetConverter extends BaseConverter {

	private static final String TAG = "MobileGoImeKeyboard";

	@Override
	public boolean canConvert(Class type) {
		return ITarget.TImeInfo.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// A null source writes nothing at all.
		if(source == null)
			return;
		
		ITarget.TImeInfo info = (ITarget.TImeInfo)source;
		// Types 2 and 3 wrap their answer in "ime". Type 1 writes id and result straight into the
		// current node. Any other type writes nothing.
		if (info.getInfoType() == ITarget.TImeInfo.INFO_TYPE_GET_CURIME) {
			writer.startNode("ime");
			String curImeId = info.getCurImeId();
			if (curImeId != null) {
				insertNode("getcurime", curImeId, writer);
			}else{
				// A missing current IME id is sent as the literal text "null".
				insertNode("getcurime", "null", writer);
			}
			writer.endNode();
		}else if (info.getInfoType() == ITarget.TImeInfo.INFO_TYPE_GET_SELECTTEXT) {
			writer.startNode("ime");
			String selectText = info.getSelectText();
			if (selectText != null) {
				insertNode("getselecttext", selectText, writer);
			}else{
				// A missing selection is sent as an empty "getselecttext" element instead.
				writer.startNode("getselecttext");
				writer.endNode();
			}
			writer.endNode();
		} else if (info.getInfoType() == ITarget.TImeInfo.INFO_TYPE_SET_TEXT) {
			insertNode("id", info.getContentId(), writer);
			insertNode("result", info.getContent(), writer);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		// Only id and content are read. Other children are ignored.
		ITarget.TImeInfo info = new ITarget.TImeInfo();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String key = reader.getNodeName();
			String value = reader.getValue();
			if ("id".equals(key)) {
				info.setContentId(value);
			} else if ("content".equals(key)) {
				info.setContent(value);
			}
			reader.moveUp();
		}
		return info;
	}

}
