package com.cydalin.mobilego.process.bean;

import android.graphics.Bitmap;

import java.io.File;

/**
 * A received file with its clicked state and, for audio and video, a thumbnail
 * (FileReceivedDBHelper).
 */
public class FileReceivedInfo {

	private File file;

	private boolean click;

	private Bitmap bitmap;

	public File getFile() {
		return file;
	}

	public void setFile(File file) {
		this.file = file;
	}

	public void setClick(boolean click) {
		this.click = click;
	}

	public void setBitmap(Bitmap bitmap) {
		this.bitmap = bitmap;
	}
}
