package com.cydalin.mobilego.daemon.util;

import java.util.Arrays;
import java.util.HashSet;
import java.util.Locale;
import java.util.Set;

/**
 * Tells the media kind of a file from its extension, case ignored. A path without an extension
 * or a null path is none of them.
 */
public class MediaFileUtil {
	private static final Set<String> AUDIO = new HashSet<String>(Arrays.asList("mp3", "m4a",
			"wav", "amr", "awb", "wma", "ogg", "oga", "aac", "flac", "mka", "mid", "midi", "xmf",
			"rtttl", "rtx", "ota", "imy", "smf", "3ga", "opus"));
	private static final Set<String> VIDEO = new HashSet<String>(Arrays.asList("mp4", "m4v",
			"3gp", "3gpp", "3g2", "3gpp2", "mkv", "webm", "ts", "avi", "wmv", "asf", "flv",
			"mov", "mpg", "mpeg"));
	private static final Set<String> IMAGE = new HashSet<String>(Arrays.asList("jpg", "jpeg",
			"gif", "png", "bmp", "wbmp", "webp", "heic", "heif"));

	public static boolean isAudioFileType(String path) {
		return AUDIO.contains(getExtension(path));
	}

	public static boolean isVideoFileType(String path) {
		return VIDEO.contains(getExtension(path));
	}

	public static boolean isImageFileType(String path) {
		return IMAGE.contains(getExtension(path));
	}

	// the text after the last dot of the name, lower case; "" when there is none
	private static String getExtension(String path) {
		if (path == null)
			return "";
		int dot = path.lastIndexOf('.');
		if (dot < 0 || dot < path.lastIndexOf('/'))
			return "";
		return path.substring(dot + 1).toLowerCase(Locale.US);
	}
}
