/*
 * Writes a phone-confirmation request as a confirmonphone element whose single type child carries
 * the type field of ITarget.TConfirmOnPhone.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

public class ConfirmOnPhoneConvert extends BaseConverter {

    @Override
    public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
        // A null object writes nothing, not even an empty confirmonphone element.
        if (null == object) {
            return;
        }

        ITarget.TConfirmOnPhone confirmOnPhone = (ITarget.TConfirmOnPhone) object;
        writer.startNode("confirmonphone");
        insertNode("type", confirmOnPhone.type, writer);
        writer.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        return null;
    }

    @Override
    public boolean canConvert(Class type) {
        // Accepts TConfirmOnPhone and any subclass.
        return ITarget.TConfirmOnPhone.class.isAssignableFrom(type);
    }
}
