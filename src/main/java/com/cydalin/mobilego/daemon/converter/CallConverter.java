/*
 * Reads a call request from XML into an ITarget.TCall by walking the children of the current
 * element. Only a child named number is used, its text becoming the call's number; other children
 * are stepped into and out of without effect, and with several number children the last one wins.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

public class CallConverter extends BaseConverter {
    @Override
    public void marshal(Object object, HierarchicalStreamWriter writer, MarshallingContext context) {
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ITarget.TCall call = new ITarget.TCall();
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            String contents = reader.getValue();
            if ("number".equals(nodeName)) {
                call.number = contents;
            }
            reader.moveUp();
        }
        return call;
    }

    @Override
    public boolean canConvert(Class clazz) {
        // Accepts TCall and any subclass.
        return ITarget.TCall.class.isAssignableFrom(clazz);
    }
}
