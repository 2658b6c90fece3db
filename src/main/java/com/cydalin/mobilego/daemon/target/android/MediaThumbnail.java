/*
 * Turns a media file path into a small encoded thumbnail. readThumbnail maps the item's type
 * string to a MediaType and lazily builds one path-based strategy per type, caching it in
 * mediaFactory. It asks that strategy for a Bitmap, shrinks anything over 96 pixels on a side, and
 * encodes the result as PNG or JPEG bytes. Images are pre-scaled by BitmapScaler, audio uses
 * embedded cover art, and video uses a frame from MediaMetadataRetriever, with the audio and video
 * strategy chosen by the inherited SysSDK level. The two public getters build a fresh strategy per
 * call and return the raw Bitmap without resizing or encoding.
 */
package com.cydalin.mobilego.daemon.target.android;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;
import android.media.MediaMetadataRetriever;
import android.os.Build;
import android.provider.MediaStore;

import com.cydalin.mobilego.daemon.target.ITarget;
import com.cydalin.mobilego.daemon.target.ITargetAction;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;

public class MediaThumbnail extends TargetAction implements
		ITargetAction.IMediaThumbnail {

	public enum MediaType {
		none, image, audio, video;
		/**
		 * Matches the constant names case-insensitively; a null or unknown name yields none, which
		 * readThumbnail then rejects as unsupported.
		 */
		public static MediaType valueOfIgnoreCase(String name) {
			MediaType types[] = MediaType.values();
			for (MediaType type : types) {
				if (type.name().equalsIgnoreCase(name))
					return type;
			}
			return MediaType.none;
		}
	}

	private interface IThumbnailByPath {
		public Bitmap createThumbnail(ITarget.ItemThumbnail info);

		public String getImageType();
	}

	private interface IThumbnailByID {
		public Bitmap createThumbnail(long id);
	}

	/**
	 * Serves both path and MediaStore id lookups; imageType is overwritten by every path-based
	 * call, so getImageType reports the file this cached instance decoded last.
	 */
	private class ImageByPath implements IThumbnailByPath, IThumbnailByID {

		public String imageType = null;

		@Override
		public Bitmap createThumbnail(ITarget.ItemThumbnail info) {
			String filePath = info.path;
			// The 96x96 default applies when the item gives no size; the strings must parse as
			// integers, or the NumberFormatException escapes to readThumbnail, which then returns
			// an empty array. Only the width reaches the scaler, which keeps the aspect ratio.
			int width = 96, height = 96;
			if (info.width != null && info.height != null) {
				width = Integer.valueOf(info.width);
				height = Integer.valueOf(info.height);
			}
			BitmapFactory.Options bo = new BitmapFactory.Options();
			// A bounds-only decode returns no pixels but fills outMimeType, which later decides
			// between PNG and JPEG output.
			bo.inJustDecodeBounds = true;
			Bitmap bitmap = BitmapFactory.decodeFile(filePath, bo);
			imageType = bo.outMimeType;
			try {
				BitmapScaler scaler = new BitmapScaler(new File(filePath),
						width);
				bitmap = scaler.getScaled();
			} catch (Exception e) {
				// Any failure, including an undecodable file that leaves the scaler's bitmap null
				// and makes scaleImage throw, gives a null thumbnail instead of an exception.
				return null;
			}
			return bitmap;
		}

		@Override
		public Bitmap createThumbnail(long id) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			// Asks the media store for the micro thumbnail first and falls back to the larger mini
			// kind only when none exists; both lookups use the enclosing action's contentResolver.
			Bitmap thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
					contentResolver, id, MediaStore.Images.Thumbnails.MICRO_KIND, options);
			if (thumbnail == null) {
				thumbnail = MediaStore.Images.Thumbnails.getThumbnail(
						contentResolver, id, MediaStore.Images.Thumbnails.MINI_KIND,
						options);
			}
			return thumbnail;
		}

		@Override
		public String getImageType() {
			return imageType;
		}
	}

	private class VideoById implements IThumbnailByID {
		@Override
		public Bitmap createThumbnail(long id) {
			final BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = 1;

			Bitmap thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
					contentResolver, id, MediaStore.Video.Thumbnails.MICRO_KIND, options);
			if (thumbnail == null) {
				thumbnail = MediaStore.Video.Thumbnails.getThumbnail(
						contentResolver, id, MediaStore.Video.Thumbnails.MINI_KIND,
						options);
			}
			return thumbnail;
		}
	}

	private class VideoByPath10 extends VideoById implements IThumbnailByPath {
		@Override
		public Bitmap createThumbnail(ITarget.ItemThumbnail info) {
			String filePath = info.path;
			MediaMetadataRetriever retriever = null;
			Bitmap bitmap = null;
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				// The argument is in microseconds, so this requests a frame about 5 ms into the
				// video instead of letting the retriever choose.
				bitmap = retriever.getFrameAtTime(5 * 1000);
			} catch (IllegalArgumentException ex) {
				// Assume this is a corrupt video file
			} catch (NoSuchMethodError e) {
			} finally {
				// Releasing in finally frees the retriever even when setDataSource rejects the
				// file; a corrupt file or a missing platform method just leaves bitmap null.
				if (retriever != null) {
					try { retriever.release(); } catch (IOException e) { }
				}
			}
			return bitmap;
		}

		@Override
		public String getImageType() {
			return null;
		}
	}

	private class VideoByPath extends VideoById implements IThumbnailByPath {
		@Override
		public Bitmap createThumbnail(ITarget.ItemThumbnail info) {
			String filePath = info.path;
			MediaMetadataRetriever retriever = null;
			Bitmap bitmap = null;
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				bitmap = retriever.getFrameAtTime();
			} catch (IllegalArgumentException ex) {
				// Assume this is a corrupt video file
			} catch (NoSuchMethodError e) {
			} finally {
				if (retriever != null) {
					try { retriever.release(); } catch (IOException e) { }
				}
			}
			return bitmap;
		}

		@Override
		public String getImageType() {
			return null;
		}
	}

	private class AudioByPath10 implements IThumbnailByPath {
		@Override
		public Bitmap createThumbnail(ITarget.ItemThumbnail info) {
			String filePath = info.path;
			MediaMetadataRetriever retriever = null;
			Bitmap bitmap = null;
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				// Audio yields only embedded cover art; a file without any returns null, which
				// ends as an empty byte array upstream.
				byte[] bytes = retriever.getEmbeddedPicture();
				if (bytes != null) {
					// Down-samples the cover toward roughly 500x500 before readThumbnail shrinks
					// it to 96 pixels.
					bitmap = decodeSampledBitmapFromBytes(bytes, 500, 500);
				}
			} catch (NullPointerException ex) {
			} catch (Exception e) {
			} finally {
				if (retriever != null) {
					try { retriever.release(); } catch (IOException e) { }
				}
			}
			return bitmap;
		}

		@Override
		public String getImageType() {
			return null;
		}
	}

	private class AudioByPath implements IThumbnailByPath {
		@Override
		public Bitmap createThumbnail(ITarget.ItemThumbnail info) {
			String filePath = info.path;
			MediaMetadataRetriever retriever = null;
			Bitmap bitmap = null;
			try {
				retriever = new MediaMetadataRetriever();
				retriever.setDataSource(filePath);
				byte[] bytes = retriever.getEmbeddedPicture();
				if (bytes != null) {
					bitmap = decodeSampledBitmapFromBytes(bytes, 500, 500);
				}
			} catch (NullPointerException ex) {
			} catch (Exception e) {
			} finally {
				if (retriever != null) {
					try { retriever.release(); } catch (IOException e) { }
				}
			}
			return bitmap;
		}

		@Override
		public String getImageType() {
			return null;
		}
	}

	/**
	 * Holds one strategy per MediaType, so each strategy object, including ImageByPath's imageType
	 * field, is reused across calls.
	 */
	private Hashtable<MediaType, IThumbnailByPath> mediaFactory;

	public MediaThumbnail(Context context) {
		super(context);
	}

	@Override
	public byte[] readThumbnail(ITarget.ItemThumbnail info)
			throws UnsupportedOperationException, IOException {
		MediaType mt = MediaType.valueOfIgnoreCase(info.type);
		if (mt == MediaType.image) {
			int index = info.path.lastIndexOf('.');
			if (index > 0) {
				String suffix = info.path.substring(index + 1);
				if (suffix.equalsIgnoreCase("wbmp")) {
					throw new UnsupportedOperationException("file is wbmp.");
				}
			}
		}
		if (mediaFactory == null) {
			mediaFactory = new Hashtable<MediaType, IThumbnailByPath>(3);
		}
		IThumbnailByPath thumbnail = mediaFactory.get(mt);
		// Unknown types, including none, leave thumbnail null and throw before anything is cached;
		// this throw and the wbmp one come before the try below, so they reach the caller.
		if (thumbnail == null) {
			switch (mt) {
			case audio:
				if (SysSDK >= Build.VERSION_CODES.GINGERBREAD_MR1)
					thumbnail = new AudioByPath10();
				else
					thumbnail = new AudioByPath();
				break;
			case video:
				if (SysSDK >= Build.VERSION_CODES.GINGERBREAD_MR1)
					thumbnail = new VideoByPath10();
				else
					thumbnail = new VideoByPath();
				break;
			case image:
				thumbnail = new ImageByPath();
				break;
			}
			if (thumbnail == null) {
				throw new UnsupportedOperationException("media type is "
						+ mt.name());
			}
			mediaFactory.put(mt, thumbnail);
		}
		byte[] bytes = null;
		try {
			Bitmap bitmap = thumbnail.createThumbnail(info);
			if (bitmap != null) {
				// A bitmap over 96 on either side is zoomed and encoded; if zooming returns null
				// or encoding throws IllegalStateException, bytes stays null and the original
				// bitmap is encoded instead.
				if (bitmap.getWidth() > 96 || bitmap.getHeight() > 96) {
					Bitmap zoom = ZoomOutBitmap(bitmap, 96, 96);
					if (zoom != null) {
						try {
							bytes = Bitmap2Bytes(zoom, thumbnail.getImageType());
						} catch (IllegalStateException e) {
						}
						zoom.recycle();
					}
				}
				if (bytes == null) {
					try {
						bytes = Bitmap2Bytes(bitmap, thumbnail.getImageType());
					} catch (IllegalStateException e) {
						throw e;
					}
				}
				// Both the zoomed copy and the source are recycled after encoding, so a strategy
				// must return a bitmap that nothing else uses.
				bitmap.recycle();
			}
		} catch (Exception e) {
			/** IllegalArgumentException: video file is corrupted. */
		}
		// Callers get an empty array, never null, when no thumbnail could be made.
		return bytes != null ? bytes : new byte[0];
	}

	/**
	 * Returns the frame unscaled and unencoded; null means no frame could be read.
	 */
	public Bitmap getVideoThumbnail(String filePath) {
		IThumbnailByPath thumbnail = null;
		if (SysSDK >= Build.VERSION_CODES.GINGERBREAD_MR1)
			thumbnail = new VideoByPath10();
		else
			thumbnail = new VideoByPath();
		ITarget.ItemThumbnail info = new ITarget.ItemThumbnail();
		info.path = filePath;
		return thumbnail.createThumbnail(info);
	}

	public Bitmap getAudioThumbnail(String filePath) {
		IThumbnailByPath thumbnail = null;
		if (SysSDK >= Build.VERSION_CODES.GINGERBREAD_MR1)
			thumbnail = new AudioByPath10();
		else
			thumbnail = new AudioByPath();
		ITarget.ItemThumbnail info = new ITarget.ItemThumbnail();
		info.path = filePath;
		return thumbnail.createThumbnail(info);
	}

	/**
	 * PNG for PNG and GIF sources, JPEG at quality 90 otherwise, which includes every audio and
	 * video thumbnail since their strategies report no type.
	 */
	private byte[] Bitmap2Bytes(Bitmap bm, String imageType) throws IOException {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		if (imageType != null
				&& (imageType.equalsIgnoreCase("image/png") || imageType
						.equalsIgnoreCase("image/gif"))) {
			bm.compress(Bitmap.CompressFormat.PNG, 90, baos);
		} else {
			bm.compress(Bitmap.CompressFormat.JPEG, 90, baos);
		}
		byte[] bytes = baos.toByteArray();
		baos.close();
		return bytes;
	}

	private Bitmap ZoomOutBitmap(Bitmap bitmap, int outWidth, int outHeight) {
		Bitmap stretch = null;
		try {
			int width = bitmap.getWidth();
			int height = bitmap.getHeight();
			float scaleWidth = ((float) outWidth) / width;
			float scaleHeight = ((float) outHeight) / height;
			// Takes the larger ratio, so the result covers the box instead of fitting inside it:
			// 200x100 gives ratios 0.48 and 0.96, scale 0.96, output 192x96.
			float scale = (scaleWidth > scaleHeight) ? scaleWidth
					: scaleHeight;
			Matrix matrix = new Matrix();
			matrix.postScale(scale, scale);
			stretch = Bitmap.createBitmap(bitmap, 0, 0, width, height, matrix,
					true);
		} catch (Exception e) {
		}
		return stretch;
	}

	public static int calculateInSampleSize(BitmapFactory.Options options,
			int reqWidth, int reqHeight) {
		final int height = options.outHeight;
		final int width = options.outWidth;
		int inSampleSize = 1;
		// Example: 2000x1500 with a 500x500 request halves to 1000x750; both exceed 500, so the
		// sample becomes 2, then 1000/2 is not above 500 and the loop stops at 2.
		if (height > reqHeight || width > reqWidth) {
			final int heightRatio = height / 2;
			final int widthRatio = width / 2;
			// Double the sample size while both halved dimensions still
			// exceed the requested size.
			while ((heightRatio / inSampleSize) > reqHeight
					&& (widthRatio / inSampleSize) > reqWidth) {
				inSampleSize *= 2;
			}
		}
		return inSampleSize;
	}

	public static Bitmap decodeSampledBitmapFromBytes(byte[] bytes,
			int reqWidth, int reqHeight) {
		// First decode with inJustDecodeBounds=true to check dimensions
		final BitmapFactory.Options options = new BitmapFactory.Options();
		options.inJustDecodeBounds = true;
		// This pass only fills outWidth and outHeight; the second decode with the computed sample
		// size produces the pixels.
		BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
		// Calculate inSampleSize
		options.inSampleSize = calculateInSampleSize(options, reqWidth,
				reqHeight);
		// Decode bitmap with inSampleSize set
		options.inJustDecodeBounds = false;
		return BitmapFactory.decodeByteArray(bytes, 0, bytes.length, options);
	}

	/**
	 * Scales an image file to a target width in two steps: a power-of-two sampled decode to get
	 * near it cheaply, then an exact matrix scale that keeps the aspect ratio.
	 */
	static class BitmapScaler {
		private Bitmap scaled;

		BitmapScaler(File bitmap, int width) throws IOException {
			InputStream tempimg;
			Size newSize;
			// The file is opened twice because the bounds-only decode consumes the first stream;
			// each stream is closed in finally even when decoding throws.
			tempimg = new FileInputStream(bitmap);
			try {
				newSize = getRoughSize(tempimg, width);
			} finally {
				tempimg.close();
			}

			tempimg = new FileInputStream(bitmap);
			try {
				roughScaleImage(tempimg, newSize);
				scaleImage(width);
			} finally {
				tempimg.close();
			}
		}

		Bitmap getScaled() {
			return scaled;
		}

		private void scaleImage(int width) {
			int bitmapWidth = this.scaled.getWidth();
			int bitmapHeight = this.scaled.getHeight();
			// Never enlarges: an image already narrower than the target stays as decoded.
			if (width > bitmapWidth) {
				return;
			}

			float dirtywidth = width;
			float ratio = this.scaled.getWidth() / dirtywidth;
			float dirtyheight = bitmapHeight;
			// For a 125x100 decode and width 96, ratio is about 1.302, newHeight 76, and the
			// matrix yields 96x76.
			int newHeight = (int) (dirtyheight / ratio);
			float heightScale = newHeight / dirtyheight;
			Matrix matrix = new Matrix();
			matrix.postScale(dirtywidth / bitmapWidth, heightScale);
			scaled = Bitmap.createBitmap(scaled, 0, 0, bitmapWidth,
					bitmapHeight, matrix, true);
		}

		private void roughScaleImage(InputStream tmpImg, Size newSize) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inSampleSize = newSize.sample;
			this.scaled = BitmapFactory.decodeStream(tmpImg, null, options);
		}

		private Size getRoughSize(InputStream tmpimg, int width) {
			BitmapFactory.Options options = new BitmapFactory.Options();
			options.inJustDecodeBounds = true;
			BitmapFactory.decodeStream(tmpimg, null, options);
			return getRoughSize(options.outWidth, options.outHeight, width);
		}

		private Size getRoughSize(int actwidth, int actheight, int width) {
			Size size = new Size();
			// Integer division: a 1000x800 image with width 96 gives scale 10 and minheight 80.
			size.scale = (actwidth / width);
			size.sample = 1;
			int destwidth = actwidth;
			int destheight = actheight;
			int minheight = (int) (actheight / size.scale);
			// Continuing that example, 500x400, 250x200 and 125x100 each stay at or above 96 and
			// 80, so sample doubles to 8; the next width, 62, ends the loop.
			while (true) {
				destwidth /= 2;
				if (destwidth < width) {
					break;
				}
				destheight /= 2;
				if (destheight < minheight) {
					break;
				}
				size.sample *= 2;
			}
			return size;
		}

		private static class Size {
			int sample;
			float scale;
		}
	}
}
