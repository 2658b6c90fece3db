/*
 * Writes an ITarget.TLocation as a location element holding its id item and type, Latitude and
 * Longitude children, and reads such an element back, parsing each child separately.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;

public class LocationConverter extends BaseConverter {

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
        ITarget.TLocation entry = (ITarget.TLocation) source;
        writer.startNode("location");
        
        writeIdItem(entry, writer);
        insertNode("type", entry.type , writer);
        insertNode("Latitude", entry.Latitude , writer);
        insertNode("Longitude", entry.Longitude , writer);
        
        writer.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
        ITarget.TLocation location = new ITarget.TLocation();
        // Runs before the child loop, while the reader is still on the location element.
        readIdItem(reader, location);
        
        while (reader.hasMoreChildren()) {
            reader.moveDown();
            String nodeName = reader.getNodeName();
            String value = reader.getValue();
            // Each child is parsed on its own. A bad value, such as 1.5 for type, makes parseInt
            // throw; the exception is caught and that field keeps its default while the other
            // children still load. moveUp sits outside the try, so the reader stays balanced.
            try {
                if ("type".equals(nodeName)) {
                    location.type = Integer.parseInt(value);
                }
                if ("Latitude".equals(nodeName)) {
                    location.Latitude = Double.parseDouble(value);
                }
                if ("Longitude".equals(nodeName)) {
                    location.Longitude = Double.parseDouble(value);
                }
            } catch (Exception e) {
                // malformed values are skipped
            }
            reader.moveUp();
        }
        return location;
    }

    @Override
    public boolean canConvert(Class clzss) {
        // Accepts TLocation and its subclasses.
        if (ITarget.TLocation.class.isAssignableFrom(clzss)) {
            return true;
        }
        return false;
    }

}
