/*
 * Loads bitmaps by URL, reading the file cache through ImageFAO first and downloading through
 * ImageWAO only on a miss. A download may then be compressed to a file, depending on the save
 * policy. Cache cleanup can target the memory store (ImageMAO), the file store or both. Most of
 * the remaining methods are direct pass-throughs to ImageFAO for built-in icons, default images
 * and map markers.
 */
package com.draveno.toa;

import android.graphics.Bitmap;
import android.graphics.drawable.Drawable;

import com.draveno.fao.ImageFAO;
import com.draveno.mao.ImageMAO;
import com.draveno.util.DebugUtils;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.ImageWAO;
import com.draveno.wao.WAOException;

import java.util.HashSet;

public class ImageTOA
{
	@SuppressWarnings( "unused" )
	private static final String TAG = "com.foobar.toa.ImageTOA";
	
	/**
	 * get acts on only one of these policies: SAVE_IMAGE_TO_LOCAL. Any other value,
	 * SAVE_IMAGE_TO_MEMORY_ONLY included, returns the downloaded bitmap without writing it
	 * anywhere.
	 */
	public static final int SAVE_IMAGE_TO_NONE	= 0;
	public static final int SAVE_IMAGE_TO_MEMORY_ONLY	= 1; //ImageMAO
	public static final int SAVE_IMAGE_TO_LOCAL	= 2; //ImageFAO
	
	/**
	 * These are the codes for cleanup(int); any other value makes that method do nothing.
	 */
	public static final int CLEAN_UP_IMAGE_MEMORY_ONLY	= 1; //ImageMAO
	public static final int CLEAN_UP_IMAGE_FILE_ONLY	= 2; //ImageFAO
	public static final int CLEAN_UP_IMAGE_MEMORY_AND_FILE	= 3; //both
	
	public static  Bitmap get( final String aImageURLStr ) throws TOAException
	{
		return get( aImageURLStr, SAVE_IMAGE_TO_LOCAL );
	}

	public static  Bitmap get( final String aImageURLStr, int aSavePolicy ) throws TOAException
	{
		Bitmap _Bitmap = null;
		if( StringUtils.isNullOrEmpty( aImageURLStr  ) )
		{
			return null;
		}
		
		// A file-cache hit is returned at once, with no network call and no compression.
		_Bitmap = getLocal( aImageURLStr );
		
		if( _Bitmap == null )
		{
			Bitmap _CompressedBitmap = null;
			try
			{
				_Bitmap = ImageWAO.getImage( aImageURLStr );
			}
			catch( WAOException _WAOException )
			{
				DebugUtils.logError( TAG, "WAOException, Could not fetch image from internet for: " +aImageURLStr, _WAOException );
				throw new TOAException( "Got an WAOException, can not fetch Image from internet for: "+aImageURLStr+_WAOException.getMessage(), _WAOException );
			}
			catch( Exception _Exception )
			{
				// Exceptions other than WAOException are only logged. _Bitmap stays null, and get
				// returns null instead of throwing.
				DebugUtils.logError( TAG, "Exception, Could not fetch image from internet for: " +aImageURLStr, _Exception );
			}
			
			if( SAVE_IMAGE_TO_LOCAL == aSavePolicy && _Bitmap != null )
			{
				// A URL containing "avatars", such as one with a path of /avatars/7.png, gets
				// 25600 as the size argument; any other URL gets 102400. Both calls pass 70.
				if( aImageURLStr.indexOf( "avatars" ) > -1 )
				{//avatar
					_CompressedBitmap = ImageUtils.compressImageToFile( _Bitmap, aImageURLStr, 25600L, 70 );
				}
				else
				{
					_CompressedBitmap = ImageUtils.compressImageToFile( _Bitmap, aImageURLStr, 102400L, 70 );
				}
			}
			// When compression yields a bitmap, the downloaded original is recycled and the
			// compressed copy is returned. When it yields null, the original is returned
			// unrecycled.
			if( _CompressedBitmap != null )
			{
				ImageUtils.recycleBitmap( _Bitmap );
				_Bitmap = _CompressedBitmap;
			}
		}//end if cached bitmap is null
		return _Bitmap;
	}
	
	/**
	 * This reads the whole cached bitmap to answer, and it treats a TOAException from that read
	 * the same as a missing file.
	 */
	public static  boolean exists( final String aImageURLStr )
	{
		if( StringUtils.isNullOrEmpty( aImageURLStr  ) )
		{
			return false;
		}
		try
		{
			return getLocal( aImageURLStr ) != null;
		}
		catch( TOAException _TOAException )
		{
			//do nothing
		}
		return false;
	}

	public static  Bitmap getLocal( final String aImageURLStr ) throws TOAException
	{
		Bitmap _Bitmap = null;
		if( StringUtils.isNullOrEmpty( aImageURLStr  ) )
		{
			return null;
		}
		_Bitmap = ImageFAO.readFile( aImageURLStr );
		return _Bitmap;
	}
	
	private static void putLocal( String aImageURLStr, Bitmap aBitmap ) throws TOAException
	{
		if( aImageURLStr == null || aBitmap == null )
		{
			return;
		}
		ImageFAO.writeFile( aImageURLStr, aBitmap, 70 );
	}

	public static void cleanup()
	{
		ImageFAO.cleanup();
	}
	
	public static void cleanup( int aMemoryOrFile )
	{
		if( aMemoryOrFile == CLEAN_UP_IMAGE_MEMORY_ONLY )
		{
			ImageMAO.cleanup();
		}
		else if( aMemoryOrFile == CLEAN_UP_IMAGE_FILE_ONLY )
		{
			ImageFAO.cleanup();
		}
		else if( aMemoryOrFile == CLEAN_UP_IMAGE_MEMORY_AND_FILE )
		{
			cleanup();
		}
	}
	
	/**
	 * The memory store is cleared completely, while the file store keeps the entries whose URLs
	 * are in aKeeperURLs.
	 */
	public static void cleanup( HashSet<String> aKeeperURLs )
	{
		ImageMAO.cleanup();
		ImageFAO.cleanup( aKeeperURLs );
	}
	
	/**
	 * This and the accessors below forward their id or type unchanged to ImageFAO, which does the
	 * lookup.
	 */
	public static Drawable getOpinionIcon( byte aOpinionTypeId )
	{
		return ImageFAO.getOpinionIcon( aOpinionTypeId );
	}
	
	public static Drawable getDefaultUserAvatar( byte aAvatarSizeType )
	{
		return ImageFAO.getDefaultUserAvatar( aAvatarSizeType );
	}
	
	public static Drawable getDefaultPhoto()
	{
		return ImageFAO.getDefaultPhoto();
	}
	
	public static Drawable getPlaceCategoryIcon( byte aPlaceCategoryId )
	{
		return ImageFAO.getPlaceCategoryIcon( aPlaceCategoryId );
	}
	
	public static Bitmap getPlaceCategoryIconBitmap( byte aPlaceCategoryId )
	{
		return ImageFAO.getPlaceCategoryIconBitmap( aPlaceCategoryId );
	}
	
	public static Bitmap getDefaultMapMarker()
	{
		return ImageFAO.getDefaultMapMarker();
	}
	
	public static Bitmap getDefaultDraggableMapMarker()
	{
		return ImageFAO.getDefaultDraggableMapMarker();
	}
	
	public static Bitmap getDefaultMapMarkerShadow()
	{
		return ImageFAO.getDefaultMapMarkerShadow();
	}
	
	public static Drawable getPlaceVisibilityIcon( final int aPlaceVisibility )
	{
		return ImageFAO.getPlaceVisibilityIcon( aPlaceVisibility );
	}
	
	//intent
	public static Drawable getIntentIcon( final short aIntentType )
	{
		return ImageFAO.getIntentIcon( aIntentType );
	}
	
	public static Bitmap getIntentIconBitmap( final short aIntentType )
	{
		return ImageFAO.getIntentIconBitmap( aIntentType );
	}
	
	/**
	 * aResourceDir is forwarded unchanged; the two-argument form lets the caller choose it, while
	 * the one-argument form leaves that to ImageFAO.
	 */
	public static Bitmap getIntentIconBitmap( final short aIntentType, int aResourceDir )
	{
		return ImageFAO.getIntentIconBitmap( aIntentType, aResourceDir );
	}
}
