/*
 * Converts TMediaScannerItem to and from XStream XML. marshal writes one "mediascanner" element
 * with path, MIME type, id and media type, and then the detail fields for audio, video or image
 * items. unmarshal reads back only the path and MIME type, so a round trip drops the id, the media
 * type and all media details. Subclasses of TMediaScannerItem are accepted too, because canConvert
 * uses isAssignableFrom.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.android.struct.TMediaScannerItem;

public class MediaScannerItemConverter extends BaseConverter{

	@Override
	public void marshal(Object o, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		TMediaScannerItem item = (TMediaScannerItem) o;
		
		// The try/finally sits inside this start/end pair. A failure partway through stops the
		// remaining child nodes, but the element is still closed, so the writer's nesting stays
		// balanced for whatever is written next.
		writer.startNode("mediascanner");
		try {
			insertNode("path", item.getPath(), writer);
			insertNode("mimetype", item.getMimeType(), writer);	
			insertNode("id", String.valueOf(item.getNewId()), writer);
			insertNode("mediatype", item.getNewMediaType(), writer);
			// The media type is matched case-insensitively, so "Audio" takes this branch. If the
			// type matches none of the three branches, only the four common nodes are written. A
			// null type makes this comparison throw, and the catch below absorbs it.
			if (item.getNewMediaType().equalsIgnoreCase("audio")) {
				if (item.getAudioInfo() != null) {
					insertNode("name", item.getAudioInfo().title, writer);
					insertNode("size", item.getAudioInfo().size, writer);
					insertNode("path", item.getAudioInfo().path, writer);
					insertNode("duration", item.getAudioInfo().duration, writer);
					insertNode("addtime", item.getAudioInfo().addtime, writer);
					insertNode("lastmodified", item.getAudioInfo().modifytime, writer);
					insertNode("year", item.getAudioInfo().year, writer);
					insertNode("hasthumb", item.getAudioInfo().hasAlbumArt, writer);
					insertNode("genre", item.getAudioInfo().genre, writer);
					insertNode("filesize", item.getAudioInfo().fileSize, writer);
					// Album and artist are written as id/name category pairs through
					// writeCategory, after the plain fields.
					writeCategory(item.getAudioInfo().albumId, item.getAudioInfo().album, "album", writer);
					writeCategory(item.getAudioInfo().artistId, item.getAudioInfo().artist, "artist", writer);
				}
			} else if (item.getNewMediaType().equalsIgnoreCase("video")) {
				if (item.getVideoInfo() != null) {
					insertNode("name", item.getVideoInfo().title, writer);
					insertNode("path", item.getVideoInfo().path, writer);
					writeCategory(item.getVideoInfo().bucketid, item.getVideoInfo().bucketname, "folder", writer);
					insertNode("size", item.getVideoInfo().size, writer);
					insertNode("filesize", item.getVideoInfo().fileSize, writer);
					insertNode("duration", item.getVideoInfo().duration, writer);
					insertNode("resolution", item.getVideoInfo().resolution, writer);
					insertNode("addtime", item.getVideoInfo().addtime, writer);
					insertNode("lastmodified", item.getVideoInfo().modifytime, writer);
				}
			} else if (item.getNewMediaType().equalsIgnoreCase("images")) {
				insertNode("name", item.getImageInfo().title, writer);
				insertNode("path", item.getImageInfo().path, writer);
				writeCategory(item.getImageInfo().bucketid, item.getImageInfo().bucketname, "folder", writer);
				insertNode("orientation", item.getImageInfo().orientation, writer);
				insertNode("size", item.getImageInfo().size, writer);
				insertNode("filesize", item.getImageInfo().fileSize, writer);
				insertNode("addtime", item.getImageInfo().addtime, writer);
				insertNode("lastmodified", item.getImageInfo().modifytime, writer);
				insertNode("capturetime", item.getImageInfo().capturetime, writer);
			}
		} catch (Exception e) {
			// ignored; the node is still closed below
		} finally {
			writer.endNode();
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {	
		TMediaScannerItem item = new TMediaScannerItem();		
		 // Each child is read from inside a moveDown/moveUp pair, so nested content never leaks
		 // into the next iteration. Children other than path and mimetype are skipped.
		 while (reader.hasMoreChildren()) {
	        	reader.moveDown();
	            String nodeName = reader.getNodeName();
	            String nodeValue = reader.getValue();
	            if ("path".equals(nodeName)){
	            	// Each "path" child overwrites the last. For a marshalled audio or video item,
	            	// which carries two "path" nodes, the later media-info path wins.
	            	item.setPath(nodeValue);
	            } else if ("mimetype".equals(nodeName)){
	            	item.setMimeType(nodeValue);
	            }
	             reader.moveUp();
	        }
		return item;
	}

	@Override
	public boolean canConvert(Class type) {
        return TMediaScannerItem.class.isAssignableFrom(type);
	}
}
