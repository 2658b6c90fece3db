/*
 * Converts MsgCmd messages, whose "type" and "id" attributes sit on the root element. On read, the
 * first "body" child becomes the message's NSElement: a ChatElement for chat messages or a
 * NotifyElement for any other type. On write, only notify messages get a body, and the body's
 * target object is handed to a type-specific converter chosen from the body's target type.
 * canConvert matches only MsgCmd itself, not subclasses.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.cmd.impl.ChatElement;
import com.cydalin.mobilego.daemon.cmd.impl.CmdType;
import com.cydalin.mobilego.daemon.cmd.impl.MsgCmd;
import com.cydalin.mobilego.daemon.cmd.impl.NSElement;
import com.cydalin.mobilego.daemon.cmd.impl.NotifyElement;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.PCInfo;
import com.cydalin.mobilego.daemon.target.ITarget.TSMS;

/**
 * 
 * 消息转换
 */
public class MsgCmdConverter extends BaseConverter {

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		MsgCmd cmd = new MsgCmd();
		cmd.setType(reader.getAttribute("type"));
		cmd.setId(reader.getAttribute("id"));	
		// The type is read from the attribute once, before the children are walked, so every body
		// is interpreted by the same message type.
		CmdType type = cmd.getType();
		
	    while (reader.hasMoreChildren()){
	    	reader.moveDown();
	        // Only "body" children are interpreted; any other child is stepped into and straight
	        // back out.
	        if ("body".equals(reader.getNodeName())){
	        	
	        	NSElement ns = null;
	        	switch(type){
	        	case chat:
	        		// A chat body needs more than one attribute, for example ns plus from. A body
	        		// with only ns leaves ns null.
	        		if(reader.getAttributeCount() > 1){
	        			ns = createChatElement(reader,context);
	        		}
	        		break;
	        	default:
	        		// Non-chat bodies need at least one attribute, normally ns.
	        		if (reader.getAttributeCount() > 0){
	        			ns = createNotifyElement(reader,context);
	        		}
	        		break;
	        	} 
	        	// setNS runs for each body, even with null. If several bodies appear, the last one
	        	// decides the result, and a body that fails its attribute check clears the
	        	// element.
	        	cmd.setNS(ns);	       
	        }
	        
	        reader.moveUp();
	    }
		return cmd;
	}

	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,MarshallingContext context) {
		MsgCmd cmd = (MsgCmd)o;
		writer.addAttribute("type", cmd.getType().name());
		if (cmd.getId() != null){
			writer.addAttribute("id", cmd.getId());
		}
		// Messages of any other type are written as bare attribute-only elements with no body.
		if (cmd.getType() == CmdType.notify){
			createNotify((NotifyElement)cmd.getNS(), writer, context);
		}
	}

	@Override
	public boolean canConvert(Class type) {
		return type == MsgCmd.class;
	}
	
	/**
	 * The body carries the target type's enum name in "ns" and an optional "action" child. The
	 * target is then converted by the matching converter through convertAnother, so that
	 * converter's own element (for example "notify" or "packageadd") nests inside "body".
	 */
	private void createNotify(NotifyElement notify,HierarchicalStreamWriter writer, MarshallingContext context){
			writer.startNode("body");
	    	
	    	writer.addAttribute("ns", notify.getTargetType().name());
	    	
	    	if (notify.getNotifyAction() != null){
		    	writer.startNode("action");
		    	writer.setValue(notify.getNotifyAction().name());
		    	writer.endNode();
	    	}
	    	
	    	ITarget target = notify.getTarget();
	    	if(target != null){
	    		Converter converter = null;
	    		switch (notify.getTargetType()) {
	    		case sms:  
	    			converter = new SMSConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		case calllog:
	    			converter = new CalllogConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		case storageinfo:
	    			converter = new StorageInfoConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		case battery:
	    			converter = new BatteryConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		case notify:
	    			converter = new NotifyConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		case deviceinfo:
	    			converter = new DeviceInfoConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		case screen:
	    			converter = new ScreenConverter();
	    			context.convertAnother(target, converter);
	    			break;	
	    		case packageadd:
	    			converter = new PackageaddConverter();
	    			context.convertAnother(target, converter);
	    			break;
	    		// packageremove reuses PackageaddConverter, which picks the element name from the
	    		// app's isAdd flag rather than from this case.
	    		case packageremove:
	    			converter = new PackageaddConverter();
	    			context.convertAnother(target, converter);
	    			break;	   
	    		case statistics:
	    			converter = new StatisticsConverter();
	    			context.convertAnother(target, converter);
					break;
					case confirmonphone:
						converter = new ConfirmOnPhoneConvert();
						context.convertAnother(target, converter);
						break;
					case mobilegoime:
					// Both IME notification types share one converter.
					case mobilegoime_usestatus:
						converter = new ImeNotifyConverter();
						context.convertAnother(target, converter);
						break;

			    // For target types not listed, the body is written with only ns and action, and
			    // the target is left out.
			    default:
			    	break;
	    		}
	    	}    	    	
	    	writer.endNode();
	}
	
	/**
	 * Reads ns, from and to from the body's attributes before moving into any child, since after
	 * moveDown getAttribute would read the child. Each "sms" child is converted as TSMS through
	 * SMSConverter. When several are present the last one becomes the target, and other children
	 * are ignored.
	 */
	protected NSElement createChatElement(HierarchicalStreamReader reader,UnmarshallingContext context){
		String ns = reader.getAttribute("ns");
		String from = reader.getAttribute("from");
		String to = reader.getAttribute("to");
		ChatElement chat = new ChatElement();
		chat.setTargetType(ns);
		chat.setFrom(from);
		chat.setTo(to);
		 while (reader.hasMoreChildren()){
		     	reader.moveDown();
		     	Object sms = null;
		     	if("sms".equals(reader.getNodeName())){
		     		sms = context.convertAnother(null, TSMS.class, new SMSConverter());
		     		 
		     	}
		     	if(sms != null){
		     		chat.setTarget((ITarget)sms);
				}
		     	
		     	reader.moveUp();
		 }
		 return chat;
	}
	
	private NSElement createNotifyElement(HierarchicalStreamReader reader,UnmarshallingContext context){
		NotifyElement element = new NotifyElement();
		String ns = reader.getAttribute("ns");
		element.setTargetType(ns); 
		 while (reader.hasMoreChildren()){
		     	reader.moveDown();
		     	// Only a "pcinfo" child sets a target; its fields are parsed inline, in the same
		     	// way PcInfoConverter does it. A repeated pcinfo replaces the earlier one.
		     	if("pcinfo".equals(reader.getNodeName())){
					PCInfo pcinfo = new PCInfo();
					while (reader.hasMoreChildren()) {
						reader.moveDown();
						String nodename = reader.getNodeName();
						if ("ip".equals(nodename)) {
							pcinfo.ip = reader.getValue();
						} else if ("name".equals(nodename)) {
							pcinfo.name = reader.getValue();
						} else if ("sys".equals(nodename)) {
							pcinfo.sys = reader.getValue();
						
						} else if ("unique".equals(nodename)) {
							pcinfo.unique = reader.getValue();
						} else if ("type".equals(nodename)){
							// A non-numeric type value makes parseInt throw NumberFormatException,
							// which aborts the whole message unmarshal.
							pcinfo.type = Integer.parseInt(reader.getValue());
						}
						reader.moveUp();
					}
					element.setTarget(pcinfo);
		     	}
		     	reader.moveUp();
		 }
		 
		 return element;
	}
}
