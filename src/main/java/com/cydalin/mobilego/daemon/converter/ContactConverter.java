/*
 * Maps a raw contact to a "contact" XML node and back through XStream's converter API. marshal
 * writes the id attributes first, then scalar fields as text children, then the name and photo
 * nodes, then one wrapper node per list kind. unmarshal walks the children in any order and
 * dispatches on the node name. The writePrimaryCols/readPrimaryCols pair adds the primary flag on
 * top of the inherited id helpers, and writeItems/readItems let every list kind round-trip through
 * the same four item classes.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.PrimaryCols;
import com.cydalin.mobilego.daemon.target.ITarget.SingleItem;
import com.cydalin.mobilego.daemon.target.ITarget.TAddress;
import com.cydalin.mobilego.daemon.target.ITarget.TOrganization;
import com.cydalin.mobilego.daemon.target.ITarget.TPersonIcon;
import com.cydalin.mobilego.daemon.target.ITarget.TPersonName;
import com.cydalin.mobilego.daemon.target.ITarget.TRawContact;
import com.cydalin.mobilego.daemon.target.ITarget.TypeCols;
import com.cydalin.mobilego.daemon.target.ITarget.TypeItem;

import java.util.ArrayList;

/**
 * Converts a TRawContact to a "contact" node and back. Name and photo are single nodes; every
 * other kind is a wrapper node holding one "item" per row, with id, state, type and primary as
 * attributes.
 */
public class ContactConverter extends BaseConverter {

	@Override
	public boolean canConvert(Class type) {
		// isAssignableFrom also accepts subclasses of TRawContact, which are then written with the
		// same tags.
		return TRawContact.class.isAssignableFrom(type);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer, MarshallingContext context) {
		TRawContact contact = (TRawContact) source;
		writer.startNode("contact");
		// Id attributes must be added before the first child node, because an XStream writer
		// cannot add attributes to a node once a child or value has started.
		writeIdItem(contact, writer);
		insertNode("contactid", contact.contact_id, writer);
		insertNode("stared", contact.starred, writer);
		insertNode("ringtone", contact.custom_ringtone, writer);
		insertNode("accountname", contact.account_name, writer);
		insertNode("accounttype", contact.account_type, writer);
		insertNode("sourceid", contact.source_id, writer);
		insertNode("version", contact.version, writer);
		insertNode("dirty", contact.dirty, writer);

		TPersonName name = contact.names;
		if (name != null) {
			writer.startNode("name");
			writePrimaryCols(name, writer);
			insertNode("displayname", name.displayName, writer);
			insertNode("givenname", name.givenName, writer);
			insertNode("familyname", name.familyName, writer);
			insertNode("middlename", name.middleName, writer);
			insertNode("prefix", name.prefix, writer);
			insertNode("suffix", name.suffix, writer);
			insertNode("phoneticgiven", name.phoneticGiven, writer);
			insertNode("phoneticmiddle", name.phoneticMiddle, writer);
			insertNode("phoneticfamily", name.phoneticFamily, writer);
			writer.endNode();
		}
		TPersonIcon icon = contact.icon;
		if (icon != null) {
			writer.startNode("icon");
			writePrimaryCols(icon, writer);
			// The photo travels as base64 text; a null result leaves an empty icon node that still
			// carries its id and primary attributes.
			String data = icon.toBase64();
			if (data != null) {
				writer.setValue(data);
			}
			writer.endNode();
		}

		// Lists are written in this fixed order, but unmarshal accepts them in any order.
		writeItems("number", contact.numbers, writer);
		writeItems("email", contact.emails, writer);
		writeItems("im", contact.ims, writer);
		writeItems("date", contact.events, writer);
		writeItems("address", contact.addresses, writer);
		writeItems("organization", contact.organizations, writer);
		writeItems("website", contact.websites, writer);
		writeItems("nickname", contact.nickNames, writer);
		writeItems("note", contact.notes, writer);
		writeItems("sip", contact.sipAddresses, writer);
		// Group memberships reuse SingleItem, so each group id is written as the text of an item.
		writeItems("groups", contact.groupIds, writer);
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader, UnmarshallingContext context) {
		TRawContact contact = new TRawContact();
		readIdItem(reader, contact);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			// Nodes with attributes or children are handled before any getValue call.
			if ("name".equals(name)) {
				contact.names = readName(reader);
			} else if ("icon".equals(name)) {
				TPersonIcon icon = new TPersonIcon();
				readPrimaryCols(reader, icon);
				icon.fromBase64(reader.getValue());
				contact.icon = icon;
			} else if ("number".equals(name)) {
				// Each list field is replaced, not appended to, so a repeated wrapper node keeps
				// only its last contents, and a wrapper with no items sets the field to null.
				contact.numbers = readItems(reader, TypeItem.class);
			} else if ("email".equals(name)) {
				contact.emails = readItems(reader, TypeItem.class);
			} else if ("im".equals(name)) {
				contact.ims = readItems(reader, TypeItem.class);
			} else if ("date".equals(name)) {
				contact.events = readItems(reader, TypeItem.class);
			} else if ("address".equals(name)) {
				contact.addresses = readItems(reader, TAddress.class);
			} else if ("organization".equals(name)) {
				contact.organizations = readItems(reader, TOrganization.class);
			} else if ("website".equals(name)) {
				contact.websites = readItems(reader, SingleItem.class);
			} else if ("nickname".equals(name)) {
				contact.nickNames = readItems(reader, SingleItem.class);
			} else if ("note".equals(name)) {
				contact.notes = readItems(reader, SingleItem.class);
			} else if ("sip".equals(name)) {
				contact.sipAddresses = readItems(reader, SingleItem.class);
			} else if ("groups".equals(name)) {
				contact.groupIds = readItems(reader, SingleItem.class);
			} else {
				// Scalar children hold only text, so their value is read before the name is
				// matched; unknown tags are read and ignored.
				String value = reader.getValue();
				if ("contactid".equals(name)) {
					contact.contact_id = value;
				} else if ("stared".equals(name)) {
					contact.starred = value;
				} else if ("ringtone".equals(name)) {
					contact.custom_ringtone = value;
				} else if ("accountname".equals(name)) {
					contact.account_name = value;
				} else if ("accounttype".equals(name)) {
					contact.account_type = value;
				} else if ("sourceid".equals(name)) {
					contact.source_id = value;
				} else if ("version".equals(name)) {
					contact.version = value;
				} else if ("dirty".equals(name)) {
					contact.dirty = value;
				}
			}
			// Every moveDown needs this matching moveUp, unknown tags included, or the reader ends
			// up at the wrong depth for the next sibling.
			reader.moveUp();
		}
		// Fields whose node was absent stay null.
		return contact;
	}

	/**
	 * Ids, then primary ("1" or "2") only when set; must run before any child or text is written.
	 */
	private static void writePrimaryCols(PrimaryCols item, HierarchicalStreamWriter writer) {
		writeIdItem(item, writer);
		String primary = item.getPrimary();
		// "0" marks a row that is not primary and is left off; for example, primary "2" writes
		// primary="2" while "0" writes no attribute at all.
		if (!"0".equals(primary)) {
			writer.addAttribute("primary", primary);
		}
	}

	private static void readPrimaryCols(HierarchicalStreamReader reader, PrimaryCols item) {
		readIdItem(reader, item);
		// A missing primary attribute passes null to setPrimary.
		item.setPrimary(reader.getAttribute("primary"));
	}

	/**
	 * Writes nothing for a null or empty list. Type and value items carry the value as text;
	 * address and organization items carry their fields as children.
	 */
	private void writeItems(String tag, ArrayList<? extends PrimaryCols> items, HierarchicalStreamWriter writer) {
		if (items == null || items.size() == 0)
			return;

		writer.startNode(tag);
		for (PrimaryCols item : items) {
			writer.startNode("item");
			// The id, primary and type attributes are all added before setValue or any child node,
			// as the writer requires.
			writePrimaryCols(item, writer);
			// TypeItem and TypeCols each have their own type field; the chained instanceof picks
			// whichever applies, and a SingleItem gets no type attribute.
			String type = item instanceof TypeItem ? ((TypeItem) item).type
					: item instanceof TypeCols ? ((TypeCols) item).type : null;
			if (type != null) {
				writer.addAttribute("type", type);
			}
			String value = item instanceof TypeItem ? ((TypeItem) item).value
					: item instanceof SingleItem ? ((SingleItem) item).value : null;
			// Null and empty values alike write no text.
			if (value != null && value.length() > 0) {
				writer.setValue(value);
			}
			// Address and organization items have no text value and nest their fields as child
			// nodes instead.
			if (item instanceof TAddress) {
				TAddress address = (TAddress) item;
				insertNode("fn", address.formattedAddress, writer);
				insertNode("street", address.street, writer);
				insertNode("pobox", address.pobox, writer);
				insertNode("neighborhood", address.neighborhood, writer);
				insertNode("city", address.city, writer);
				insertNode("province", address.region, writer);
				insertNode("postcode", address.postcode, writer);
				insertNode("country", address.country, writer);
			} else if (item instanceof TOrganization) {
				TOrganization org = (TOrganization) item;
				insertNode("company", org.company, writer);
				insertNode("title", org.title, writer);
				insertNode("department", org.department, writer);
				insertNode("jobdescription", org.jobDescription, writer);
				insertNode("symbol", org.symbol, writer);
				insertNode("phoneticname", org.phoneticName, writer);
				insertNode("officelocation", org.officeLocation, writer);
			}
			writer.endNode();
		}
		writer.endNode();
	}

	/**
	 * Returns null, not an empty list, when no "item" children exist, matching writeItems.
	 */
	private <T extends PrimaryCols> ArrayList<T> readItems(HierarchicalStreamReader reader, Class<T> cls) {
		ArrayList<T> items = new ArrayList<T>();
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			// Children other than "item" are skipped.
			if ("item".equals(reader.getNodeName())) {
				// The concrete class is chosen by comparing cls by identity; any class other than
				// the first three falls through to TOrganization.
				PrimaryCols item = cls == TypeItem.class ? new TypeItem()
						: cls == SingleItem.class ? new SingleItem()
						: cls == TAddress.class ? new TAddress() : new TOrganization();
				readPrimaryCols(reader, item);
				// type is read for every item, but a SingleItem ignores it.
				String type = reader.getAttribute("type");
				if (item instanceof TypeItem) {
					((TypeItem) item).type = type;
					((TypeItem) item).value = reader.getValue();
				} else if (item instanceof SingleItem) {
					((SingleItem) item).value = reader.getValue();
				} else {
					((TypeCols) item).type = type;
					// Here the item is a TAddress or TOrganization, whose attributes are already
					// read; its fields arrive as child nodes.
					readFields(reader, item);
				}
				// cls.cast checks the built item against the requested class at run time.
				items.add(cls.cast(item));
			}
			reader.moveUp();
		}
		// An empty result becomes null, so a wrapper with no items reads back the same as a list
		// that was never written.
		return items.size() == 0 ? null : items;
	}

	private void readFields(HierarchicalStreamReader reader, PrimaryCols item) {
		// Child tags that match none of the field names for the item's kind are ignored.
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String name = reader.getNodeName();
			// Every field child holds only text, so its value is read before the name is matched.
			String value = reader.getValue();
			if (item instanceof TAddress) {
				TAddress address = (TAddress) item;
				if ("fn".equals(name)) {
					address.formattedAddress = value;
				} else if ("street".equals(name)) {
					address.street = value;
				} else if ("pobox".equals(name)) {
					address.pobox = value;
				} else if ("neighborhood".equals(name)) {
					address.neighborhood = value;
				} else if ("city".equals(name)) {
					address.city = value;
				} else if ("province".equals(name)) {
					// The tag "province" fills the region field, mirroring writeItems.
					address.region = value;
				} else if ("postcode".equals(name)) {
					address.postcode = value;
				} else if ("country".equals(name)) {
					address.country = value;
				}
			} else {
				// Anything that is not a TAddress is treated as a TOrganization, in line with
				// readItems's choice of classes.
				TOrganization org = (TOrganization) item;
				if ("company".equals(name)) {
					org.company = value;
				} else if ("title".equals(name)) {
					org.title = value;
				} else if ("department".equals(name)) {
					org.department = value;
				} else if ("jobdescription".equals(name)) {
					org.jobDescription = value;
				} else if ("symbol".equals(name)) {
					org.symbol = value;
				} else if ("phoneticname".equals(name)) {
					org.phoneticName = value;
				} else if ("officelocation".equals(name)) {
					org.officeLocation = value;
				}
			}
			reader.moveUp();
		}
	}

	/**
	 * The name node's attributes are read first, then its text children; missing ones stay null
	 * and unknown ones are ignored.
	 */
	private TPersonName readName(HierarchicalStreamReader reader) {
		TPersonName name = new TPersonName();
		readPrimaryCols(reader, name);
		while (reader.hasMoreChildren()) {
			reader.moveDown();
			String node = reader.getNodeName();
			String value = reader.getValue();
			if ("displayname".equals(node)) {
				name.displayName = value;
			} else if ("givenname".equals(node)) {
				name.givenName = value;
			} else if ("familyname".equals(node)) {
				name.familyName = value;
			} else if ("middlename".equals(node)) {
				name.middleName = value;
			} else if ("prefix".equals(node)) {
				name.prefix = value;
			} else if ("suffix".equals(node)) {
				name.suffix = value;
			} else if ("phoneticgiven".equals(node)) {
				name.phoneticGiven = value;
			} else if ("phoneticmiddle".equals(node)) {
				name.phoneticMiddle = value;
			} else if ("phoneticfamily".equals(node)) {
				name.phoneticFamily = value;
			}
			reader.moveUp();
		}
		return name;
	}
}
