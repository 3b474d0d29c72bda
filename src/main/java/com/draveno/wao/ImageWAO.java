package com.draveno.wao;

import android.graphics.Bitmap;

import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.util.DebugUtils;
import com.draveno.util.FileUtils;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public class ImageWAO {

	private static final String TAG = "com.foobar.wao.ImageWAO";

	private final static boolean FLAG_DECODE_PHOTO_STREAM_WITH_SKIA = false;

	/**
	 * Download the image from the url and decode it into a bitmap scaled
	 * according to the kind of photo the url points to.
	 * 
	 * @param urlString the image url
	 * @return the decoded bitmap, or null if the url is null or empty
	 * @throws WAOException 
	 */
	public static Bitmap getImage(String urlString) throws WAOException {

		if ( !StringUtils.isNullOrEmpty(urlString) ) {
			HttpHelper httpHelper;
			InputStream in = null;
			OutputStream out = null;
			ByteArrayOutputStream dataStream = null;
			Bitmap preview_bitmap = null;
			try {
				httpHelper = (HttpHelper) WebHttpSL.getInstance().getHttpHelper("HttpHelper_Genral_Purpose");

				in = new BufferedInputStream(httpHelper.getFile(urlString), 4096);
				dataStream = new ByteArrayOutputStream();
				out = new BufferedOutputStream(dataStream, 4096);
				FileUtils.copy(in, out);
				// Flush so the last bytes still held in the 4096-byte buffer reach dataStream;
				// without it, the decoder below may get a truncated image.
				out.flush();

				// try to get the bitmap based on requirement
				// check if it is normal photo or large photo
				if ( WAOUtils.isLargePhotoURL(urlString) ) {
					DebugUtils.logInfo(TAG,"rescale web bitmap for largePhotoURL: " + urlString);
					preview_bitmap = ImageUtils.createThumbnailBitmap(dataStream, 500);

				} else if ( WAOUtils.isNormalPhotoURL(urlString) ) {
					DebugUtils.logInfo(TAG, "rescale web bitmap for normalPhotoURL: " + urlString);
					preview_bitmap = ImageUtils.createThumbnailBitmap(dataStream, 400);
				} else {
					preview_bitmap = ImageUtils.createThumbnailBitmap(dataStream, 200);
				}
				FileUtils.closeStream(dataStream);
				// Nulled so the finally block does not close it a second time.
				dataStream = null;


				FileUtils.closeStream(in);
				FileUtils.closeStream(out);
			} catch (ServiceLocatorException e) {
				// Every failure is logged and rethrown as WAOException with the cause attached, so
				// callers never get a partial result.
				DebugUtils.logError(TAG, "ServiceLocatorException " + e.getMessage(), e);
				throw new WAOException("Got an ServiceLocatorException:"+e.getMessage(),e);
			} catch (IOException e) {
				DebugUtils.logError(TAG, "Exception, Could not fetch image from: "+ urlString + " with " + e.getMessage(), e);
				ImageUtils.recycleBitmap(preview_bitmap);
				throw new WAOException("Got an IOException:"+e.getMessage(),e);
			} catch (Exception e) {
				DebugUtils.logError(TAG, "Exception, Could not fetch image from: "+ urlString + " with " + e.getMessage(), e);
				ImageUtils.recycleBitmap(preview_bitmap);
				throw new WAOException("Got an Exception "+e.getMessage(),e);
			}finally{
				// The finally block closes whatever is still open when the copy or decode throws,
				// so no stream is left open on failure.
				if(dataStream!=null){
					FileUtils.closeStream(dataStream);
				}
				if(in!=null){
					FileUtils.closeStream(in);
				}
				if(out!=null){
					FileUtils.closeStream(out);
				}
			}
			return preview_bitmap;
		} else {
			// return null if the url is null or empty
			return null;
		}
	}

}
