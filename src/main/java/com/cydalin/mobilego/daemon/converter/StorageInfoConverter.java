/*
 * Writes a TStorageInfo in one of two forms. With a media state set, it writes a media element
 * holding only that state. Otherwise it writes a storageinfo element with memory and storage sizes
 * and, for each known storage path, that path's details and whether it is writable. When the
 * primary path is one of the external card paths, primary and extension storage are first swapped
 * into a copy, so internal storage goes out as sd and the card as sdext.
 */
package com.cydalin.mobilego.daemon.converter;

import android.os.Build;

import com.thoughtworks.xstream.converters.MarshallingContext;
import com.thoughtworks.xstream.converters.UnmarshallingContext;
import com.thoughtworks.xstream.io.HierarchicalStreamReader;
import com.thoughtworks.xstream.io.HierarchicalStreamWriter;
import com.cydalin.mobilego.daemon.target.ITarget.TStorageInfo;

public class StorageInfoConverter extends BaseConverter {
	
	@Override
	public boolean canConvert(Class claz) {
		return TStorageInfo.class.isAssignableFrom(claz);
	}
	
	@Override
	public void marshal(Object source, HierarchicalStreamWriter writer,
			MarshallingContext context) {
		TStorageInfo info = (TStorageInfo)source;

		if (info.sdPath != null && info.sdextPath != null) {
			// Example: sdPath "/storage/extSdCard" with sdextPath "/storage/emulated/0" comes out
			// as sdPath "/storage/emulated/0" and sdextPath "/storage/extSdCard", with available
			// and total sizes swapped alongside. The source object itself is left unchanged.
			if(info.sdPath.startsWith("/storage/extSdCard")
					||info.sdPath.startsWith("/storage/external_SD")
					||(info.sdPath.startsWith("/storage/sdcard1"))){
				TStorageInfo tempResult = new TStorageInfo();
				tempResult.isShared = info.isShared;
				tempResult.mediaState = info.mediaState;
				tempResult.memAvailable = info.memAvailable;
				tempResult.memTotal = info.memTotal;
				tempResult.mounted = info.mounted;
				tempResult.sdAvailable = info.sdextAvailable;
				tempResult.sdextAvailable = info.sdAvailable;
				tempResult.sdextPath = info.sdPath;
				tempResult.sdextTotal = info.sdTotal;
				tempResult.sdPath = info.sdextPath;
				tempResult.sdTotal = info.sdextTotal;
				info = tempResult;
			}
		}

		// A set media state wins: only its enum name is written, and none of the size fields.
		if(info.mediaState != null){
			writer.startNode("media");
			insertNode("state", info.mediaState.name(), writer);
		}
		else{
			writer.startNode("storageinfo");
			insertNode("memavailable", String.valueOf(info.memAvailable), writer);
			insertNode("memtotal", String.valueOf(info.memTotal), writer);
			insertNode("isshared", String.valueOf(info.isShared), writer);
			insertNode("sdavailable", String.valueOf(info.sdAvailable), writer);
			insertNode("sdtotal", String.valueOf(info.sdTotal), writer);
			if(info.sdPath != null) {
				insertNode("state", String.valueOf(info.mounted), writer);
				insertNode("path", info.sdPath, writer);
		 		// isPathCanWrite is stored on info, which is the caller's object unless the swap
		 		// above made a copy. When an sdext path exists, the check below overwrites it.
		 		info.isPathCanWrite = isCanWrite(info.sdPath);
		 		insertNode("pathcanwrite", info.isPathCanWrite, writer);
			}
		
			if(info.sdextPath != null) {
				insertNode("sdextpath", info.sdextPath, writer);
				insertNode("sdextavail", String.valueOf(info.sdextAvailable), writer);
				insertNode("sdexttotal", String.valueOf(info.sdextTotal), writer);
				info.isPathCanWrite = isCanWrite(info.sdextPath);
				insertNode("sdextpathcanwrite", info.isPathCanWrite, writer);
			}
		}
		writer.endNode();
	}

	/**
	 * Returns false only on KitKat or later, and only for paths under the listed external card
	 * prefixes. Every other path, and any path on older releases, counts as writable. On KitKat or
	 * later a null path throws NullPointerException.
	 */
	public boolean isCanWrite(String path) {
		//不带extsd前缀的可写
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT&&
					(path.startsWith("/storage/extSdCard")
						||path.startsWith("/storage/sdcard1")
						||path.startsWith("/storage/external_SD") 
						||path.startsWith("/storage/ext_sd"))) {
			return false;
		}else{
			return true;
		}
	}

	@Override
	public Object unmarshal(HierarchicalStreamReader reader,
			UnmarshallingContext context) {
		return null;
	}
}
