/*
 * Writes a TAccount for XStream as an account element with name, type, sync and label children;
 * unmarshal returns null.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TAccount;

public class AccountConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class type) {
		return TAccount.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// A null source writes nothing, not even an empty account element.
		if (source == null)
			return;

		TAccount item = (TAccount) source;
		writer.startNode("account");
		insertNode("name", item.name, writer);
		insertNode("type", item.type, writer);
		// shouldSync is written as its String.valueOf text, while the string fields are skipped
		// when null or blank.
		insertNode("sync", String.valueOf(item.shouldSync), writer);
		insertNode("label", item.label, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

}
