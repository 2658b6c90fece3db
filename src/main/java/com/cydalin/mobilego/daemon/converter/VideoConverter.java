/*
 * Converts a TVideo to a video element that carries its id as an attribute and its metadata as
 * children, with the bucket written through writeCategory as a folder. Reading back restores only
 * the id, title and path; the other children are skipped.
 */
package com.cydalin.mobilego.daemon.converter;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TVideo;

public class VideoConverter extends BaseConverter {
	
	@Override
	public boolean canConvert(Class claz) {
		return TVideo.class.isAssignableFrom(claz);
	}
	
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		TVideo video = (TVideo) source;
		writer.startNode("video");
		// The attribute has to be added right after startNode, before any child element is
		// written.
		writer.addAttribute("id", video.getId());
		insertNode("name", video.title, writer);
		insertNode("path", video.path, writer);
		insertNode("mimetype", video.mimetype, writer);
		writeCategory(video.bucketid,video.bucketname,"folder",writer);
		insertNode("size", video.size, writer);
		insertNode("filesize", video.fileSize, writer);
		insertNode("duration", video.duration, writer);
		insertNode("resolution", video.resolution, writer);
		insertNode("addtime", video.addtime, writer);
		insertNode("lastmodified", video.modifytime, writer);
		writer.endNode();
	}
	
	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		TVideo video = new TVideo();
		// The id is read from the attribute while the reader is still on the video element, before
		// moving into its children.
		video.setId(reader.getAttribute("id"));
		while(reader.hasMoreChildren() ){
			reader.moveDown();
			String nodeName = reader.getNodeName();
			if("name".equals(nodeName)){
				video.title = reader.getValue();
			} else if ("path".equals(nodeName)) {
				video.path = reader.getValue();
			} 
			reader.moveUp();
		}
		return video;
	}
}
