/*
 * Shared helpers for the XStream converters. They write optional child elements, id and oldid
 * attributes, and category elements whose id is an attribute and whose name is the text, and they
 * read these back.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.Converter;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ICallLog;
import com.cydalin.mobilego.daemon.target.ITarget.Category;
import com.cydalin.mobilego.daemon.target.ITarget.IdItem;

/*
 * xml转化基类
 */

public abstract class BaseConverter implements Converter {
	/**
	 * Writes tag with source as its text. It is left out when source is null or a string that is
	 * empty after trimming; any other value is written with String.valueOf, so 0 or false still
	 * appear.
	 */
	protected void insertNode(String tag, Object source, HierarchicalStreamWriter writer) {
		if(source == null) return;
		
		if(source instanceof String) {
			String value = (String)source;
			if(value.trim().length() <= 0) {
				return;
			}
			writer.startNode(tag);
			writer.setValue(value);
			writer.endNode();
		} else {
			writer.startNode(tag);
			writer.setValue(String.valueOf(source));
			writer.endNode();
		}
	}
	
	/**
	 * Attributes must come before any child element, so call this right after startNode. oldid is
	 * written first, and each attribute is left out when null.
	 */
	protected static void writeIdItem(IdItem item, HierarchicalStreamWriter writer) {
		if(item.getOldId() != null) writer.addAttribute("oldid", item.getOldId());
		if(item.getId() != null) writer.addAttribute("id", item.getId());
	}
	
	protected static void writeCallLogIdItem(ICallLog item, HierarchicalStreamWriter writer) {
		if(item.getOldId() != null) writer.addAttribute("oldid", item.getOldId());
		if(item.getId() != null) writer.addAttribute("id", item.getId());
	}
	
	/**
	 * Reads the id and state attributes into the target.
	 */
	protected static void readIdItem(HierarchicalStreamReader reader, IdItem target) {
		target.setId(reader.getAttribute("id"));
		target.setState(reader.getAttribute("state"));
	}

    /**
     * Call-log items read only the id attribute.
     */
    protected static void readCallLogIdItem(
            HierarchicalStreamReader reader, ICallLog target) {
        target.setId(reader.getAttribute("id"));
    }	

	protected static void writeCategory(String id, String name, String tag, HierarchicalStreamWriter writer) {
		if(id == null || name == null) return;
		
		writer.startNode(tag);
		writer.addAttribute("id", id);
		writer.setValue(name);
		writer.endNode();
	}
	
	/**
	 * The reader must be positioned on the category element; the name is its text value.
	 */
	protected static Category readCategory(HierarchicalStreamReader reader) {
		Category category = new Category();
		category.id = reader.getAttribute("id");
		category.name = reader.getValue();
		return category;
	}
}
