/*
 * Writes the clickRecommend value of a TStatistics as a single recommend element with no wrapping
 * element of its own, so it lands inside whatever element the caller has open; unmarshal returns
 * null.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TStatistics;

public class StatisticsConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class claz) {
		return TStatistics.class.isAssignableFrom(claz);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// Any other source writes nothing.
		if(source instanceof TStatistics) {
			insertNode("recommend", ((TStatistics) source).clickRecommend, writer);
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}
}
