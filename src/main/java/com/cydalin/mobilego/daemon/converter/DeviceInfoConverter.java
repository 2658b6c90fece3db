package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.util.TLog;

/**
 * Writes device details, per-category counts, screen rotation or notify service state, each
 * wrapped in a "deviceinfo" element. Nothing is read back, so unmarshal returns null.
 */
public class DeviceInfoConverter extends BaseConverter {

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		// Each branch opens "deviceinfo" itself. The single endNode after the chain closes it for
		// all four types.
		if(source instanceof ITarget.TDeviceInfo){
			writer.startNode("deviceinfo");
			ITarget.TDeviceInfo info = (ITarget.TDeviceInfo)source;
			insertNode("manufacturer",info.manufacturer, writer);
			insertNode("model",info.model, writer);
			insertNode("brand",info.brand, writer);
			insertNode("imei",info.imeiNo, writer);
			insertNode("imsi",info.imsiNo, writer);
			insertNode("country",info.countryId, writer);
			insertNode("bootloader",info.bootloader, writer);
			insertNode("radio",info.radio, writer);
			insertNode("operator",info.operator, writer);
			insertNode("osversion",info.osVersion, writer);
			insertNode("sdk",info.sdk, writer);
			insertNode("processor",info.cpu, writer);
			insertNode("memtotal",info.memtotal, writer);
			insertNode("memfree",info.memfree, writer);
			insertNode("haspermanent",info.hasPermanent, writer);
			insertNode("number",info.number, writer);
			insertNode("display",info.display, writer);
			insertNode("batterylevel",info.batterylevel, writer);
			insertNode("batterystatus",info.batteryStatus, writer);
			// The pixel sizes go through String.valueOf, unlike the other fields, which are passed
			// as they are.
			insertNode("heightpixels",String.valueOf(info.heightPixels), writer);
			insertNode("widthpixels",String.valueOf(info.widthPixels), writer);
			insertNode("locale",info.locale, writer);
			insertNode("phoneroot",info.phoneRoot, writer);
			insertNode("myroot", info.myRoot, writer);
			TLog.e("googleAccount: "+info.googleAccount);
			insertNode("googleaccount", info.googleAccount, writer);
			insertNode("deviceid", info.deviceId, writer);
		}else if(source instanceof ITarget.TDeviceCount){
			writer.startNode("deviceinfo");
			ITarget.TDeviceCount count = (ITarget.TDeviceCount)source;
			// A count group is written only when its value is non-null, so a missing category
			// leaves out the whole child element rather than writing an empty one.
			if(count.contact!=null){
				writer.startNode("contact");
				insertNode("length",count.contact, writer);
				writer.endNode();
			}
			if(count.sms!=null){
				writer.startNode("sms");
				insertNode("length",count.sms, writer);
				writer.endNode();
			}
			if(count.mms!=null){
				writer.startNode("mms");
				insertNode("length",count.mms, writer);
				insertNode("size",count.mmssize, writer);
				writer.endNode();
			}
			if(count.calllog!=null){
				writer.startNode("calllog");
				insertNode("length",count.calllog, writer);
				writer.endNode();
			}
			if(count.event!=null){
				writer.startNode("event");
				insertNode("length",count.event, writer);
				writer.endNode();
			}
			if(count.contactgroup!=null){
				writer.startNode("contactgroup");
				insertNode("length",count.contactgroup, writer);
				writer.endNode();
			}
			// Media and app groups carry total and per-storage sizes as well as the length, so
			// they share writeSizeCount.
			writeSizeCount(writer, count.userApp, "installedappinfo");
			writeSizeCount(writer, count.image, "image");
			writeSizeCount(writer, count.audio, "audio");
			writeSizeCount(writer, count.video, "video");
			writeSizeCount(writer, count.allApp, "allinstalledappinfo");
		}else if(source instanceof ITarget.TScreenInfo){
			writer.startNode("deviceinfo");
			insertNode("rotation",((ITarget.TScreenInfo)source).screenRotation, writer);
		}else if(source instanceof ITarget.TNotifyService){
			ITarget.TNotifyService service = (ITarget.TNotifyService)source;
			writer.startNode("deviceinfo");
			insertNode("isrunning",service.isrunning, writer);
		}
		// Closes the "deviceinfo" element opened by whichever branch matched.
		writer.endNode();
	}

	/**
	 * Writes one element named by tag, holding the count, total size and both storage-path
	 * sizes. A null count writes nothing.
	 */
	private void writeSizeCount(HierarchicalStreamWriter writer, ITarget.TSizeCount count, String tag) {
		if (count != null) {
			writer.startNode(tag);
			insertNode("length", String.valueOf(count.count), writer);
			insertNode("size", String.valueOf(count.totalSize), writer);
			insertNode("sdPathSize", String.valueOf(count.sdPathSize), writer);
			insertNode("sdextPathSize", String.valueOf(count.sdextPathSize), writer);
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}

	@Override
	public boolean canConvert(Class type) {
		// Must accept the same four types that marshal has branches for.
		return ITarget.TDeviceInfo.class.isAssignableFrom(type) || ITarget.TDeviceCount.class.isAssignableFrom(type)
				|| ITarget.TScreenInfo.class.isAssignableFrom(type) || ITarget.TNotifyService.class.isAssignableFrom(type);
	}
}
