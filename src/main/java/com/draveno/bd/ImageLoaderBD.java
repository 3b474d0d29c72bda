/*
 * Loads bitmaps into ImageViews by URL, first from ImageTOA's local store and otherwise through
 * background downloads, with at most MAX_CONNECTION started at once. setImageWithURL records each
 * waiting view under its URL in mPendingViewsMap and the URL in mPendingTOAImagesMap, and starts a
 * download thread if a slot is free. Each thread posts its URL to mHandler. handleMessage reads
 * the bitmap back locally, sets it on every waiting view, drops the URL, and calls getPendingImage
 * to free the slot and start queued URLs.
 */
package com.draveno.bd;

import android.graphics.Bitmap;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.widget.ImageView;

import com.draveno.toa.ImageTOA;
import com.draveno.toa.TOAException;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * ImageLoader - a singleton class
 *
 */
public class ImageLoaderBD 
{
	private final static String TAG = "com.foobar.bd.ImageLoaderBD";  
	private static ImageLoaderBD _instance = new ImageLoaderBD();
	private static final String BUNDLE_KEY_IMAGE_URL = "Image_URL";
	/**
	 * Counts download threads that have started and have not yet been handled through mHandler.
	 * setImageWithURL and getPendingImage raise it, and getPendingImage lowers it once per handled
	 * message.
	 */
	private int mActiveThread = 0;
	private final static int MAX_CONNECTION = 5;

	//imageMap <StreamURL, List of imageView>
	private Map<String, List<ImageView>> mPendingViewsMap;

	//count which ImageBD need get image from web
	private Map<String, Integer> mPendingTOAImagesMap;

	/**
	 * The Handler is created while the singleton is built during class initialization. Its
	 * no-argument constructor binds it to the Looper of the thread that loads this class.
	 * handleMessage touches ImageViews, which Android allows only on the UI thread.
	 */
	private final Handler mHandler = new Handler()
	{
		@Override
		public void handleMessage(Message msg)
		{
			String aURL = msg.getData().getString(BUNDLE_KEY_IMAGE_URL);
			// Even with no URL or no waiting views, the message still marks a finished download,
			// so getPendingImage is called to release its slot.
			if (StringUtils.isNullOrEmpty(aURL) || mPendingViewsMap == null)
			{
				getPendingImage(aURL, false);
				return;
			}

			List<ImageView> pendingViewsList = mPendingViewsMap.get(aURL);
			if (pendingViewsList == null || pendingViewsList.isEmpty())
			{
				getPendingImage(aURL, false);
				return;
			}

			try
			{
				// The download thread passes only the URL, so the bitmap is read back from
				// ImageTOA's local store. A null result leaves the views unchanged.
				Bitmap image = ImageTOA.getLocal(aURL);
				if (image != null)
				{
					for (ImageView imageView: pendingViewsList)
					{
						if (imageView != null)
							imageView.setImageBitmap(image);
					}
				}
			}
			catch (TOAException e)
			{
				DebugUtils.logError(TAG, "ImageTOA getFromLocal throws TOAException for URL" + aURL);
			}	
			// Views are dropped once the download ends. On failure the URL leaves
			// mPendingTOAImagesMap too, so a later setImageWithURL call starts a fresh download
			// for it.
			removeViews(aURL);
			getPendingImage(aURL, true);
		}
	};

	private ImageLoaderBD()
	{
		mPendingViewsMap = Collections.synchronizedMap(new HashMap<String, List<ImageView>>());	
		mPendingTOAImagesMap = Collections.synchronizedMap(new HashMap<String, Integer>());
	}

	public static ImageLoaderBD getInstance()
	{
		return _instance;
	}

	public void setImageWithURL(String aURL, ImageView aImageView)
	{
		if (StringUtils.isNullOrEmpty(aURL) || aImageView == null)
			return;

		// Unbinds this view from any other URL it was waiting on, so a finished older download
		// cannot later overwrite the image now requested for it. The loop iterates a copy of the
		// keys, which lets removeView delete map entries during the loop.
		for (String key : new ArrayList<String>(mPendingViewsMap.keySet()))
		{
			if (!key.equals(aURL))
				removeView(aImageView, key);
		}
    	
	    try
	    {
	    	//Try to set the locally stored image right now
	    	Bitmap image = ImageTOA.getLocal(aURL);
	    	if (image != null)
	    	{
	    		aImageView.setImageBitmap(image);
	    		return;
	    	}
	   	}
	   	catch (TOAException e) {
	   	}
	    
		synchronized (this)
		{
			// Only the presence of the key matters, and the stored value 1 is never read as a
			// count. The get and put run as one step under this object's lock.
			Integer imageTOA = mPendingTOAImagesMap.get(aURL);
			if (imageTOA == null)
			{
				imageTOA = Integer.valueOf(1);
				mPendingTOAImagesMap.put(aURL, imageTOA);
			}
		}

		//update pendingImageList;
		List<ImageView> pendingViewsList = mPendingViewsMap.get(aURL);
		if (pendingViewsList != null)
		{
			// A view already waiting on this URL is not added twice, so it gets its image set once
			// when the download ends.
			if (!pendingViewsList.contains(aImageView))
				pendingViewsList.add(aImageView);
		}
		else
		{
			pendingViewsList = new ArrayList<ImageView>();
			pendingViewsList.add(aImageView);
			mPendingViewsMap.put(aURL, pendingViewsList);			
		}

		// At the cap, the URL just stays in both maps, and getPendingImage starts it after a
		// running download ends. Example: with five threads active a sixth URL waits; when one
		// finishes, the count drops from 5 to 4, the scan can start the sixth, and the count
		// returns to 5.
		if (mActiveThread < MAX_CONNECTION)
		{
			//if active thread number is < MAX_CONNECTION
			getImageFromWeb(aURL);

			mActiveThread++;	
		}

	}

	private void getImageFromWeb(final String aURL)
	{
		// The thread posts its URL whether ImageTOA.get succeeds or throws, so a failed download
		// still reaches handleMessage and gives back its slot.
		new Thread()
		{
			public void run()
				{
					try
					{
						ImageTOA.get(aURL);
					}
					catch (TOAException e)
					{	
						DebugUtils.logError(TAG, "imageTOA get TOAException for URL:" + aURL + e.getMessage());
					}
	
					Message message = mHandler.obtainMessage();
					Bundle bundle = new Bundle();
					bundle.putString(BUNDLE_KEY_IMAGE_URL, aURL);
					message.setData(bundle);
					mHandler.sendMessage(message);
				}	
		}.start();
	}

	private void removeViews(String aURL)
	{
		if (StringUtils.isNullOrEmpty(aURL) || mPendingViewsMap == null)
			return;

		mPendingViewsMap.remove(aURL);
	}


	private void removeView(ImageView aView, String aURL)
	{
		if (aView == null || StringUtils.isNullOrEmpty(aURL))
			return;

		List<ImageView> imageViewList = mPendingViewsMap.get(aURL);
		if (imageViewList == null || imageViewList.size() <= 0)
			return;

		// When the last view leaves, the URL is dropped from both maps so the next getPendingImage
		// scan does not fetch it.
		imageViewList.remove(aView);

		if (imageViewList.isEmpty())
		{
			mPendingViewsMap.remove(aURL);
			mPendingTOAImagesMap.remove(aURL);
		}
	}

	/**
	 * When isRetrived is true, the download for aURL has finished and its entry leaves
	 * mPendingTOAImagesMap; in either case one slot is released. Every pending URL is then
	 * scanned: entries with a missing or empty view list are dropped, and the others get a
	 * download while the count is under MAX_CONNECTION.
	 */
	private void getPendingImage(String aURL, boolean isRetrived)
	{
		if (isRetrived)
			mPendingTOAImagesMap.remove(aURL);
		
		mActiveThread--;
		
		for (String key : mPendingTOAImagesMap.keySet())
		{
			Integer imageTOA = mPendingTOAImagesMap.get(key);			
			if (imageTOA == null)
				continue;
			
			List<ImageView> pendingViewsList = mPendingViewsMap.get(key);
			if (pendingViewsList == null)
			{
				mPendingTOAImagesMap.remove(key);
				continue;
			}
			
			if (pendingViewsList.isEmpty())
			{
				mPendingViewsMap.remove(key);
				mPendingTOAImagesMap.remove(key);
			}
			else
			{
				if (mActiveThread < MAX_CONNECTION)
				{
					getImageFromWeb(key);
					mActiveThread++;
				}
			}
		}
	}
	
	/**
	 * Clears pending work but not mActiveThread. Downloads already running still post their
	 * message; handleMessage then finds no views and only releases the slot.
	 */
	public void cleanup()
	{
		mPendingTOAImagesMap.clear();
		mPendingViewsMap.clear();
	}
}
