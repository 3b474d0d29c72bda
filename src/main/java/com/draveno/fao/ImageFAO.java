/*
 * Static helpers over the app's private file storage and its drawable resources. Bitmaps are saved
 * as JPEG, either under the MD5 hash of their URL or under a caller-chosen name, and the storage
 * can be pruned down to a set of URLs to keep. Other methods map numeric type ids to icons, as
 * Drawables or as freshly decoded Bitmaps. Each method fetches the Context from ContextSL on every
 * call and no other state is held. writeFile and cleanup(HashSet) must keep the same MD5 naming so
 * that kept URLs match stored files.
 */
package com.draveno.fao;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.draveno.R;
import com.draveno.security.MD5Helper;
import com.draveno.servicelocator.ContextSL;
import com.draveno.util.DebugUtils;
import com.draveno.util.FileUtils;
import com.draveno.util.ImageUtils;
import com.draveno.util.StringUtils;
import com.draveno.wao.WAOUtils;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.util.HashSet;

public class ImageFAO {
	
	private static final String TAG = "com.foobar.fao.ImageFAO";
	
	/**
	 * Size values compared in getIntentIconBitmap(short, int); only SMALL and MEDIUM have their
	 * own case there, so NORMAL and LARGE take the default branch.
	 */
	public static final int BITMAP_SIZE_SMALL = 16;
	public static final int BITMAP_SIZE_MEDIUM = 32;
	public static final int BITMAP_SIZE_NORMAL = 48;
	public static final int BITMAP_SIZE_LARGE = 72;
	
	/**
	 * Picks the bound passed to ImageUtils.createThumbnailBitmap from how WAOUtils classifies the
	 * URL: 500 for large photo URLs, 400 for normal ones, and 200 for any URL that neither check
	 * matches.
	 */
	public static Bitmap readFile(String url){
		
		Context context = ContextSL.getInstance().getContext();
		
		Bitmap bitmap = null;
		
		if(WAOUtils.isLargePhotoURL(url)){
			bitmap = ImageUtils.createThumbnailBitmap(context, url, 500);
		} else if (WAOUtils.isNormalPhotoURL(url)){
			bitmap = ImageUtils.createThumbnailBitmap(context, url, 400);
		} else {
			
			bitmap = ImageUtils.createThumbnailBitmap(context, url, 200);
		}
		
		return bitmap;
	}
	
	/**
	 * Stores the bitmap as JPEG at the given quality in private storage under the MD5 hash of the
	 * URL. A null bitmap or an empty URL writes nothing. A failure to open the file is logged and
	 * swallowed, the stream is closed in finally either way, and the compress result is ignored.
	 */
	public static void writeFile(String url, Bitmap bitmap, int quality){
		
		if (bitmap == null || StringUtils.isNullOrEmpty(url)) return;
		
		Context context = ContextSL.getInstance().getContext();
		// MD5 hashed filename
		String hashedUrl = MD5Helper.getInstance().getMd5(url);
		
		FileOutputStream osOutputStream = null;
		try {
			osOutputStream = context.openFileOutput(hashedUrl, Context.MODE_PRIVATE);
			bitmap.compress(Bitmap.CompressFormat.JPEG, quality, osOutputStream);
		} catch (FileNotFoundException fnfe) {
			DebugUtils.logWarning(TAG, "Error creating file for URL: " + url);
			
			// Do not cause crashing on error, just ignore error
		} finally {
			if (osOutputStream != null) {
				FileUtils.closeStream(osOutputStream);
			}
			osOutputStream = null;
		} 
		
	}
	
	/**
	 * Returns the stored name, or null if the bitmap is null, the file cannot be opened, or
	 * compress reports failure. With no filename, the current time in milliseconds is used. The
	 * extension is appended as given: name "a" with ".jpg" gives "a.jpg", and with "jpg" gives
	 * "ajpg".
	 */
	public static String writeToFile(Bitmap bitmap, int quality, String filename, String extention){
		
		if (bitmap == null) return null;
		
		Context context = ContextSL.getInstance().getContext();
		
		String fn = StringUtils.isNullOrEmpty(filename)? String.valueOf(System.currentTimeMillis()) : filename;
		
		fn += StringUtils.isNullOrEmpty(extention)? "" : extention;
		FileOutputStream osOutputStream = null;
		
		try {
			osOutputStream = context.openFileOutput(fn, Context.MODE_PRIVATE);
		} catch (FileNotFoundException fnfe) {
			DebugUtils.logWarning(TAG, "Error creating file.");
			return null;
			// Do not cause crashing on error, just ignore error
		} 
		// The stream is closed here only on the path where opening succeeded; the early return
		// above handles the other case.
		boolean bwrite = bitmap.compress(Bitmap.CompressFormat.JPEG, quality, osOutputStream);
		FileUtils.closeStream(osOutputStream);
		
		return bwrite? fn : null;
	}
	
	/**
	 * Returns null for an empty name; otherwise returns the private-storage path for the name
	 * exactly as given, without checking that the file exists.
	 */
	public static File readLocalFile(String fileName){
		
		if (StringUtils.isNullOrEmpty(fileName)) return null;
		Context context = ContextSL.getInstance().getContext();
		
		return context.getFileStreamPath(fileName);
	}
	
	/**
	 * Deletes every file in the app's private files directory, not only the ones this class wrote.
	 */
	public static void cleanup(){
		Context context = ContextSL.getInstance().getContext();
		
		String[] files = context.fileList();
		
		for(String f: files){
			context.deleteFile(f);
		}
	}
	
	/**
	 * Hashes each URL to keep with the same MD5 naming that writeFile uses, then deletes every
	 * private file whose name is not among those hashes. Files saved by writeToFile under other
	 * names are deleted too, and an empty set clears the directory.
	 */
	public static void cleanup(HashSet<String> keepImageUrls){
		Context context = ContextSL.getInstance().getContext();
		
		String[] files = context.fileList();
		
		// Convert image URL to hashed file names
		HashSet<String> keepHashedFileNames = new HashSet<>();
		for(String u: keepImageUrls){
			keepHashedFileNames.add(
					MD5Helper.getInstance().getMd5(u));
		}
		
		for(String f: files){
			if(!keepHashedFileNames.contains(f)){
				// NOT in the keeper list, so remove
				context.deleteFile(f);
			} 	// ELSE do nothing (do not remove)
			
		}
	}
	
	/**
	 * Maps an opinion type id to its icon. Ids 2 and 3 share one icon, and 5, 7 and 8 share
	 * another. Any id without a case, such as 0, returns null.
	 */
	public static Drawable getOpinionIcon(byte opinionTypeId){
		
		Drawable icon = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(opinionTypeId){
		case 4: 
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_passby);
			break;
		case 2:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_egg);
			break;
		case 3:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_egg);
			break;
		case 1:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_thumb_up);
			break;
		case 6:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_flower);
			break;
		case 5:
		case 7:
		case 8:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_cool);
			break;
		case 9:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_love);
			break;
		case 10:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_awesome);
			break;
		default: 
			break;
		}
		
		return icon;
	}
	
	/**
	 * Ids 1, 2 and 3 pick the thumbnail, small and normal default avatar; any other id falls back
	 * to the small one.
	 */
	public static Drawable getDefaultUserAvatar(byte sizeType){
		Drawable drawable = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(sizeType){
		
		case 1:
			drawable = context.getResources().getDrawable(R.drawable.avatar_user_default_image_thumbnail);
			break;
		case 2:
			drawable = context.getResources().getDrawable(R.drawable.avatar_user_default_image_small);
			break;
		case 3:
			drawable = context.getResources().getDrawable(R.drawable.avatar_user_default_image_normal);
			break;
		
		default: 
			drawable = context.getResources().getDrawable(R.drawable.avatar_user_default_image_small);
			break;
			
		}
		
		return drawable;
	}
	
	public static Drawable getDefaultPhoto(){
		Context context = ContextSL.getInstance().getContext();
		Drawable drawable = context.getResources().getDrawable(R.drawable.default_photo);
		return drawable;
	}
	
	/**
	 * Ids 0 to 8 and 10 to 15 each map to a category icon. Id 9 has no case, so it gets the
	 * unknown icon, like 0 and any out-of-range id. getPlaceCategoryIconBitmap repeats this
	 * mapping and has to change with it.
	 */
	public static Drawable getPlaceCategoryIcon(byte placeCategoryId){
		Drawable drawable = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(placeCategoryId){
		case 0:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_unknown);
			break;
		case 1:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_food);
			break;
		case 2:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_shopping);
			break;
		case 3:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_hotel);
			break;
		case 4:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_travel);
			break;
		case 5:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_entertainment);
			break;
		case 6:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_education);
			break;
		case 7:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_health);
			break;
		case 8:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_business);
			break;
		case 10:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_art);
			break;
		case 11:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_transportation);
			break;
		case 12:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_relax);
			break;
		case 13:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_sport);
			break;
		case 14:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_residence);
			break;
		case 15:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_street);
			break;
		default:
			drawable = context.getResources().getDrawable(R.drawable.icon_place_unknown);
			break;
		}
		
		return drawable;
	}
	
	/**
	 * Uses the same id mapping as getPlaceCategoryIcon, but each call decodes a new Bitmap through
	 * BitmapFactory instead of returning a Drawable.
	 */
	public static Bitmap getPlaceCategoryIconBitmap(byte placeCategoryId){
		Bitmap bitmap = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(placeCategoryId){
		case 0:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_unknown);
			break;
		case 1:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_food);
			break;
		case 2:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_shopping);
			break;
		case 3:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_hotel);
			break;
		case 4:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_travel);
			break;
		case 5:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_entertainment);
			break;
		case 6:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_education);
			break;
		case 7:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_health);
			break;
		case 8:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_business);
			break;
		case 10:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_art);
			break;
		case 11:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_transportation);
			break;
		case 12:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_relax);
			break;
		case 13:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_sport);
			break;
		case 14:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_residence);
			break;
		case 15:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_street);
			break;
		default:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_place_unknown);
			break;
		}
		
		return bitmap;
	}
	
	public static Bitmap getDefaultMapMarker(){
		
		Context context = ContextSL.getInstance().getContext();
		Drawable d = context.getResources().getDrawable(R.drawable.map_pin);
		
		// The cast expects the resource to load as a BitmapDrawable; the three similar map methods
		// below do the same.
		return d == null? null :  ((BitmapDrawable)d).getBitmap();
	}
	
	/**
	 * Loads the same resource as getDefaultMapMarkerShadow, so the two return equivalent bitmaps.
	 */
	public static Bitmap getDefaultMapPinShadow(){
		Context context = ContextSL.getInstance().getContext();
		Drawable d = context.getResources().getDrawable(R.drawable.map_pin_shadow);
		
		return d == null? null :  ((BitmapDrawable)d).getBitmap();
	}
	
	public static Bitmap getDefaultDraggableMapMarker(){
		Context context = ContextSL.getInstance().getContext();
		Drawable d = context.getResources().getDrawable(R.drawable.map_pin_draggable);
		
		return d == null? null :  ((BitmapDrawable)d).getBitmap();
	}
	
	public static Bitmap getDefaultMapMarkerShadow(){
		
		Context context = ContextSL.getInstance().getContext();
		Drawable d = context.getResources().getDrawable(R.drawable.map_pin_shadow);
		
		return d == null? null :  ((BitmapDrawable)d).getBitmap();
	}
	
	public static Drawable getPlaceVisibilityIcon(int placeVisibility){
		Context context = ContextSL.getInstance().getContext();
		
		// Any positive value gives the public icon; 0 and negative values give the private icon.
		return (placeVisibility > 0)? 
				context.getResources().getDrawable(R.drawable.icon_place_visibility_public) :
				context.getResources().getDrawable(R.drawable.icon_place_visibility_private) ;
	}
	
	/**
	 * Ids 22 and 254 get their own icons, and 102 and 252 share one; any other id returns null.
	 * Both getIntentIconBitmap overloads use the same set of ids.
	 */
	public static Drawable getIntentIcon(short intentTypeId){
		Drawable icon = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(intentTypeId){
		case 22: 
			icon = context.getResources().getDrawable(R.drawable.icon_action_comments);
			break;
		case 254:
			icon = context.getResources().getDrawable(R.drawable.icon_opinion_thumb_up);
			break;
		case 102:
		case 252: 
			icon = context.getResources().getDrawable(R.drawable.icon_reward_popularity);
			break;
			
		default: 
			break;
		}
		
		return icon;
	}
	
	public static Bitmap getIntentIconBitmap(short intentTypeId){
		Bitmap bitmap = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(intentTypeId){
		case 22: 
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_action_comments);
			break;
		case 254:
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_opinion_thumb_up);
			break;
		case 102:
		case 252: 
			bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_reward_popularity);
			break;
			
		default: 
			break;
		}
		
		return bitmap;
	}
	
	/**
	 * Chooses resources by size first, then by id. Only size 32 uses the 32-suffixed variants, and
	 * only for ids 22 and 254; ids 102 and 252 use the same resource at every size. Size 16 and
	 * any other size, e.g. 48, decode the same resources as getIntentIconBitmap(short).
	 */
	public static Bitmap getIntentIconBitmap(short intentTypeId, int iconBitmapSize){
		Bitmap bitmap = null;
		Context context = ContextSL.getInstance().getContext();
		
		switch(iconBitmapSize){
		
		case BITMAP_SIZE_SMALL:
			switch(intentTypeId){
			case 22: 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_action_comments);
				break;
			case 254:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_opinion_thumb_up);
				break;
			case 102:
			case 252: 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_reward_popularity);
				break;
				
			default: 
				break;
			}
			
			break;
		case BITMAP_SIZE_MEDIUM:
			switch(intentTypeId){
			case 22: 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_action_comments32);
				break;
			case 254:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_opinion_thumb_up32);
				break;
			case 102:
			case 252: 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_reward_popularity);
				break;
				
			default: 
				break;
			}
			break;
			
		default:
			switch(intentTypeId){
			case 22: 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_action_comments);
				break;
			case 254:
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_opinion_thumb_up);
				break;
			case 102:
			case 252: 
				bitmap = BitmapFactory.decodeResource(context.getResources(), R.drawable.icon_reward_popularity);
				break;
				
			default: 
				break;
			}
			
			break;
		}
		
		
		return bitmap;
	}
	
}
