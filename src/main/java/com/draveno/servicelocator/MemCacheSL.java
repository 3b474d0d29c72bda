/*
 * Lazily creates and hands out one ImageMemCache per name from a singleton, with
 * IMAGE_MEMORY_CACHE as a ready-made name. Repeat calls with the same name return the same cache
 * until cleanup, which cleans each cache and empties the map so the next request gets a new one.
 */
package com.draveno.servicelocator;

import com.draveno.service.ImageMemCache;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class MemCacheSL
{
    private final static String TAG = "com.foobar.servicelocator.MemCacheSL";
    public  final static String IMAGE_MEMORY_CACHE = "Image_MemCache";
    private Map<String, ImageMemCache> mCache;
    private static MemCacheSL _instance = new MemCacheSL();

    private MemCacheSL()
    {
        mCache = Collections.synchronizedMap(new HashMap<String, ImageMemCache>());
    }

    public static MemCacheSL getInstance()
    {
        return _instance;
    }

    /**
     * Any exception from the lookup or creation, with ClassCastException and NullPointerException
     * matched first, is rethrown as ServiceLocatorException with the cause kept.
     */
    public ImageMemCache getMemCache(String memCacheName) throws ServiceLocatorException
    {
        ImageMemCache memCache;
        try
        {
            if (mCache.containsKey(memCacheName))
            {
                memCache = mCache.get(memCacheName);
            }
            else
            {
                memCache = new ImageMemCache();
                mCache.put(memCacheName, memCache);
            }
        }
        catch (ClassCastException cce)
        {
            String message = "Got an ClassCastException:" + cce.getMessage();
            throw new ServiceLocatorException(message, cce);
        }
        catch (NullPointerException npe)
        {
            String message = "Got an NullPointerException:" + npe.getMessage();
            throw new ServiceLocatorException(message, npe);
        }
        catch (Exception e)
        {
            String message = "Got an Exception:" + e.getMessage();
            throw new ServiceLocatorException(message, e);
        }

        return memCache;
    }
    
    public void cleanup()
    {
        if (mCache != null && !mCache.isEmpty())
        {
            Set<String> mapSet = mCache.keySet();
            for (String key : mapSet)
            {
            	ImageMemCache mMemCache = mCache.get(key);
            	mMemCache.cleanup();
            }
        }
        
        // After this every name maps to nothing, so getMemCache creates a new ImageMemCache;
        // references callers kept still point at the cleaned-up objects.
        mCache.clear();
    }
}
