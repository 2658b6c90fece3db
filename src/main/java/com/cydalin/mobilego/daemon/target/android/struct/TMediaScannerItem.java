/*
 * Bundles what is known about one file handed to the media scanner: its path and MIME type, the
 * command that asked for the scan, and the id and media type assigned afterwards. Optional audio,
 * video or image detail objects can be attached; each is null until set.
 */
package com.cydalin.mobilego.daemon.target.android.struct;

import com.cydalin.mobilego.daemon.cmd.impl.ICmd;
import com.cydalin.mobilego.daemon.target.ITarget;

public class TMediaScannerItem implements ITarget {
	
	private String path;
	private String mimeType;
	private ICmd cmd;
	/**
	 * Primitive long, so it reads 0 until setNewId is called.
	 */
	private long newId;
	private String newMediaType;
	private String audio_artist;
	/**
	 * TAudio, TVideo and TImage here resolve to the nested types inherited from ITarget, the same
	 * types the setters and getters name.
	 */
	private TAudio audioInfo = null;
	private TVideo videoInfo = null;
	private TImage imageInfo = null;
	
	public String getPath() {
		return path;
	}
	
	public void setPath(String path) {
		this.path = path;
	}

	public String getMimeType() {
		return mimeType;
	}
	
	public void setMimeType(String mimeType) {
		this.mimeType = mimeType;
	}
	
	public ICmd getCmd() {
		return cmd;
	}
	
	public void setCmd(ICmd cmd) {
		this.cmd = cmd;
	}	
	
	public long getNewId() {
		return newId;
	}
	
	public void setNewId(long id) {
		this.newId = id;
	}
	
	public String getNewMediaType() {
		return newMediaType;
	}
	
	public void setNewMediaType(String mediaType) {
		this.newMediaType = mediaType;
	}
	
	public String getAudioArtist() {
		return audio_artist;
	}
	
	public void setAudioArtist(String artist) {
		this.audio_artist = artist;
	}	

	public void setAudioInfo(ITarget.TAudio audioInfo) {
		this.audioInfo = audioInfo;
	}	

	public ITarget.TAudio getAudioInfo() {
		return audioInfo;
	}

	public void setVideoInfo(ITarget.TVideo videoInfo) {
		this.videoInfo = videoInfo;
	}	

	public ITarget.TVideo getVideoInfo() {
		return videoInfo;
	}

	public void setImageInfo(ITarget.TImage imageInfo) {
		this.imageInfo = imageInfo;
	}	

	public ITarget.TImage getImageInfo() {
		return imageInfo;
	}
}
