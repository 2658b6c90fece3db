/*
 * Turns TSMS messages and SmsThread conversations into XML elements and back, as an XStream
 * converter built on BaseConverter helpers. Marshal picks its branch by the object's runtime type.
 * It writes either an "sms" element with optional nested "pdu" and "parts" children, or a "thread"
 * element, and both branches share the closing endNode. Unmarshal picks its branch by the current
 * element's name and hands nested pdu and part elements to readPdu and readMMSPart, which read the
 * children of the element the reader is on. Every moveDown is matched by a moveUp, so the reader
 * ends on the element it started on.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.PDU;
import com.cydalin.mobilego.daemon.target.ITarget.SmsThread;
import com.cydalin.mobilego.daemon.target.ITarget.TMMSPart;
import com.cydalin.mobilego.daemon.target.ITarget.TSMS;

import java.util.ArrayList;
import java.util.List;

public class SMSConverter extends BaseConverter {

	/**
	 * Accepts TSMS, SmsThread and any of their subclasses, so a subclass instance is routed here
	 * too.
	 */
	@Override
	public boolean canConvert(Class claz) {
		return TSMS.class.isAssignableFrom(claz) || SmsThread.class.isAssignableFrom(claz);
	}

	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		if(source instanceof TSMS) {
			TSMS sms = (TSMS) source;
			writer.startNode("sms");
			writeIdItem(sms, writer);
			insertNode("name", sms.name, writer);
			insertNode("contactid", sms.contactid, writer);
			insertNode("type", sms.type, writer);
			insertNode("threadid", sms.threadId, writer);
			insertNode("number", sms.address, writer);
			// the message's own person id, only when no contact id was written above
			if (sms.contactid == null) {
				insertNode("contactid", sms.person_id, writer);
			}
			insertNode("time", sms.date, writer);
			insertNode("read", sms.read, writer);
			insertNode("content", sms.body, writer);
			insertNode("locked", sms.locked, writer);
			insertNode("subject", sms.subject, writer);

			// The pdu block is written only when a PDU object is attached. Its twelve fields go
			// out in a fixed order, but readPdu matches children by name and does not depend on
			// that order.
			if(sms.pdu != null) {
				writer.startNode("pdu");
				insertNode("exp", sms.pdu.exp, writer);
				insertNode("m_cls", sms.pdu.m_cls, writer);
				insertNode("m_type", sms.pdu.m_type, writer);
				insertNode("v", sms.pdu.v, writer);
				insertNode("m_size", sms.pdu.m_size, writer);
				insertNode("pri", sms.pdu.pri, writer);
				insertNode("rr", sms.pdu.rr, writer);
				insertNode("d_rpt", sms.pdu.d_rpt, writer);
				insertNode("seen", sms.pdu.seen, writer);
				insertNode("ct_t", sms.pdu.ct_t, writer);
				insertNode("sub", sms.pdu.sub, writer);
				insertNode("sub_cs", sms.pdu.sub_cs, writer);
				writer.endNode();
			}

			// A null list and an empty list both write no parts element at all, so a reader sees
			// the same absence in either case.
			if(sms.lspart != null && sms.lspart.size() > 0) {
				writer.startNode("parts");
				for(TMMSPart part : sms.lspart) {
					writer.startNode("part");
					insertNode("id", part.id, writer);
					insertNode("name", part.name, writer);
					insertNode("data", part.data, writer);
					insertNode("ct", part.ct, writer);
					insertNode("text", part.text, writer);
					insertNode("fn", part.fn, writer);
					insertNode("cid", part.cid, writer);
					insertNode("cl", part.cl, writer);
					insertNode("chset", part.chset, writer);
					writer.endNode();
				}
				writer.endNode();
			}
		} else {
			SmsThread thread = (SmsThread) source;
			writer.startNode("thread");
			writeIdItem(thread, writer);
			insertNode("msgcount", thread.message_count, writer);
			insertNode("snippet", thread.snippet, writer);
			insertNode("time", thread.date, writer);
			insertNode("number", thread.address, writer);
			insertNode("read", thread.read, writer);
			insertNode("unreadcount", thread.unReadCount, writer);
		}
		// Closes whichever of the sms or thread elements was opened above.
		writer.endNode();
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		String name = reader.getNodeName();
		// One list per call collects the parts. sms.lspart is pointed at it only when a part
		// element is found, so an sms without parts, or with an empty parts element, keeps
		// whatever lspart a new TSMS starts with.
		List<TMMSPart> lspart = new ArrayList<TMMSPart>();
		if("sms".equals(name)) {
			TSMS sms = new TSMS();
			readIdItem(reader, sms);
			// Children are matched by name in any order. The name and contactid elements that
			// marshal writes, and any unknown element, fall through and are skipped, so they are
			// not restored.
			while(reader.hasMoreChildren() ) {
				reader.moveDown();
				name = reader.getNodeName();
				String value = reader.getValue();
				if ("type".equals(name)) {
					sms.type = value;
				} else if ("threadid".equals(name)) {
					sms.threadId = value;
				} else if ("number".equals(name)) {
					sms.address = value;
				} else if ("time".equals(name)) {
					sms.date = value;
				} else if ("read".equals(name)) {
					sms.read = value;
				} else if ("content".equals(name)) {
					sms.body = value;
				} else if ("locked".equals(name)) {
					sms.locked = value;
				} else if ("subject".equals(name)) {
					sms.subject = value;
				} else if ("pdu".equals(name)) {
					sms.pdu = readPdu(reader);
				} else if ("parts".equals(name)){
					// Walks one level deeper over the children of parts and skips any that are not
					// part. The inner moveUp returns to parts before the outer one returns to sms.
					while(reader.hasMoreChildren() ) {
						reader.moveDown();
						name = reader.getNodeName();
						reader.getValue();
						if ("part".equals(name)) {
							lspart.add(readMMSPart(reader));
							sms.lspart = lspart;
						}
						reader.moveUp();
					}
				}
				reader.moveUp();
			}
			return sms;
		} else {
			//thread
			SmsThread thread = new SmsThread();
			readIdItem(reader, thread);
			// Any root name other than sms ends up here. Of the thread's children only number and
			// dellock are read, so msgcount, snippet, time, read and unreadcount written by
			// marshal are not restored.
			while(reader.hasMoreChildren() ) {
				reader.moveDown();
				name = reader.getNodeName();
				String value = reader.getValue();
				if ("number".equals(name)) {
					thread.address = value;
				} else if ("dellock".equals(name)) {
					thread.delLock = value;
				}
				reader.moveUp();
			}
			return thread;
		}
	}

	/**
	 * Called with the reader on a pdu element. It fills a fresh PDU from that element's children
	 * by name and leaves unknown children and missing fields at their defaults. It returns with
	 * the reader still on pdu, so the caller's moveUp closes it.
	 */
	public PDU readPdu(HierarchicalStreamReader reader){
		String name = reader.getNodeName();
		PDU pdu = new PDU();
		while(reader.hasMoreChildren() ) {
			reader.moveDown();
			name = reader.getNodeName();
			String value = reader.getValue();
			if ("exp".equals(name)) {
				pdu.exp = value;
			} else if ("m_cls".equals(name)) {
				pdu.m_cls = value;
			} else if ("m_type".equals(name)) {
				pdu.m_type = value;
			} else if ("v".equals(name)) {
				pdu.v = value;
			} else if ("m_size".equals(name)) {
				pdu.m_size = value;
			} else if ("pri".equals(name)) {
				pdu.pri = value;
			} else if ("rr".equals(name)) {
				pdu.rr = value;
			} else if ("d_rpt".equals(name)) {
				pdu.d_rpt = value;
			} else if ("seen".equals(name)) {
				pdu.seen = value;
			} else if ("ct_t".equals(name)) {
				pdu.ct_t = value;
			} else if ("sub".equals(name)) {
				pdu.sub = value;
			} else if ("sub_cs".equals(name)) {
				pdu.sub_cs = value;
			}
			reader.moveUp();
		}
		return pdu;

	}

	/**
	 * Same scheme as readPdu for a single part element: each of the nine known child names maps to
	 * one TMMSPart field, and anything else is ignored.
	 */
	public TMMSPart readMMSPart(HierarchicalStreamReader reader){
		String name = reader.getNodeName();
		TMMSPart part = new TMMSPart();
		while(reader.hasMoreChildren() ) {
			reader.moveDown();
			name = reader.getNodeName();
			String value = reader.getValue();
			if ("id".equals(name)) {
				part.id = value;
			} else if ("name".equals(name)) {
				part.name = value;
			} else if ("data".equals(name)) {
				part.data = value;
			} else if ("ct".equals(name)) {
				part.ct = value;
			} else if ("text".equals(name)) {
				part.text = value;
			} else if ("fn".equals(name)) {
				part.fn = value;
			} else if ("cid".equals(name)) {
				part.cid = value;
			} else if ("cl".equals(name)) {
				part.cl = value;
			} else if ("chset".equals(name)) {
				part.chset = value;
			}
			reader.moveUp();
		}
		return part;
	}
}
