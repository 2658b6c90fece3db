/*
 * Converts TPlaylist in both directions. A "playlist" element holds id data, a "name" child and an
 * optional "members" list; each member is an "item" element with id data, an optional "order"
 * attribute and the audio id as its text. writeIdItem and readIdItem handle the id part for the
 * playlist and for each member alike.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITarget.PlayMember;
import com.cydalin.mobilego.daemon.target.ITarget.TPlaylist;

import java.util.ArrayList;

/**
 * 播放列表转换
 *
 */
public class PlaylistConverter extends BaseConverter  {

	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,MarshallingContext context) {
		TPlaylist play = (TPlaylist)o;  
		
		writer.startNode("playlist");
		writeIdItem(play, writer);	
		insertNode("name", play.name, writer);
		writeMembers(play.members, "members", writer);
		writer.endNode();
	}

	private void writeMembers(ArrayList<PlayMember> members,String name, HierarchicalStreamWriter writer){
		// A null or empty list writes no "members" element at all. readMembers, in turn, returns
		// null for an empty list, so both cases read back as null.
		if(members != null && members.size() != 0){
			writer.startNode(name);
			for(PlayMember member : members){
				writer.startNode("item");
				writeIdItem(member, writer);
				if (member.order != null){
					writer.addAttribute("order", member.order);
				}
				// The audio id is the item's text value and is left unset when null. Reading it
				// back then gives an empty string rather than null.
				if (member.audioId != null){
					writer.setValue(member.audioId);
				}
				writer.endNode();
			}
			writer.endNode();
		}
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		TPlaylist mPlaylist = new TPlaylist();
		// This is called before the loop, while the reader still sits on the playlist element, so
		// any attributes it reads come from the playlist and not from a child.
		this.readIdItem(reader, mPlaylist);
	    while (reader.hasMoreChildren()){
	    	reader.moveDown();
	    	String nodeName = reader.getNodeName();
	        // An "id" child calls setId after readIdItem, so it takes precedence over anything
	        // readIdItem set.
	        if ("id".equals(nodeName)){
	        	mPlaylist.setId(reader.getValue());
	         } else if ("name".equals(nodeName)){
	        	 mPlaylist.name = reader.getValue();
	        } else if ("members".equals(nodeName)){
	        	mPlaylist.members = readMembers(reader);
	        }
	        reader.moveUp();
	    }
		return mPlaylist;
	}

	private ArrayList<PlayMember> readMembers(HierarchicalStreamReader reader){
		ArrayList<PlayMember> members = new ArrayList<ITarget.PlayMember>();
		while (reader.hasMoreChildren()){
			reader.moveDown();
			String nodename = reader.getNodeName();
			if("item".equals(nodename)){
				PlayMember member = new PlayMember();
				this.readIdItem(reader, member);
				// Attributes are read before getValue while the reader is on the item; a missing
				// order attribute gives null.
				member.order = reader.getAttribute("order");
				member.audioId = reader.getValue();
				members.add(member);
			}
			reader.moveUp();
		}
		// An empty result becomes null. A "members" element with no "item" children therefore
		// leaves the playlist's members null, matching what marshal omits.
		return members.size() == 0? null:members;
	}
	
	@Override
	public boolean canConvert(Class type) {
        return TPlaylist.class.isAssignableFrom(type);
	}
}
