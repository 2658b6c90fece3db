/*
 * Converts a TAlarmClock to and from an alarmclock element for XStream. Writing produces one day
 * child per entry in DAYS, then title, hour and minutes taken from the EXTRA_ fields. Reading
 * walks the children and copies each known tag back into a new TAlarmClock.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TAlarmClock;

public class AlarmClockConverter extends BaseConverter {

    @Override
    public boolean canConvert(Class type) {
        return TAlarmClock.class.isAssignableFrom(type);
    }

    @Override
    public void marshal(Object source, HierarchicalStreamWriter writer,
            MarshallingContext context) {
        TAlarmClock alarm = (TAlarmClock) source;
        writer.startNode("alarmclock");
        // Each day gets its own element, so an empty DAYS writes no day element.
        for (Integer day : alarm.DAYS) {
        	insertNode("day", day, writer);
        }
        insertNode("title", alarm.EXTRA_MESSAGE, writer);
        insertNode("hour", alarm.EXTRA_HOUR, writer);
        insertNode("minutes", alarm.EXTRA_MINUTES, writer);
        writer.endNode();
    }

    @Override
    public Object unmarshal(HierarchicalStreamReader reader,
            UnmarshallingContext context) {
        TAlarmClock alarm = new TAlarmClock();
        while (reader.hasMoreChildren()) {
        	reader.moveDown();
        	String key = reader.getNodeName();
        	String value = reader.getValue();
            if ("day".equals(key)) {
            	// Each day element adds one value to DAYS; a non-numeric day makes
            	// Integer.parseInt throw NumberFormatException.
            	alarm.DAYS.add(Integer.parseInt(value));
            }
            // Tags other than these four are skipped, and hour and minutes are kept as strings.
            if ("title".equals(key)) {
            	alarm.EXTRA_MESSAGE = value;
            }
            if ("hour".equals(key)) {
            	alarm.EXTRA_HOUR = value;
            }
            if ("minutes".equals(key)) {
            	alarm.EXTRA_MINUTES = value;
            }
            reader.moveUp();
        }
        return alarm;
    }

}
