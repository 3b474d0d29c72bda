/*
 * Lazily creates and shares one HttpHelper per name from a singleton; HTTPHELPER_GENERAL_PURPOSE
 * and HTTPHELPER_BASIC_AUTHENTICATED are two ready-made names. getHttpHelper builds the helper
 * with its no-argument constructor on first use, and cleanup releases every cached helper through
 * its own cleanup before emptying the map.
 */
package com.draveno.servicelocator;

import com.draveno.service.HttpHelper;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

public class WebHttpSL
{
    private final static String TAG = "com.foobar.servicelocator.WebHttpSL";
    /**
     * Both constants are only map keys: getHttpHelper builds every helper the same way, so the
     * names keep instances apart but do not configure them.
     */
    public static final String HTTPHELPER_GENERAL_PURPOSE = "HttpHelper_Genral_Purpose";
    public static final String HTTPHELPER_BASIC_AUTHENTICATED = "HttpHelper_Basic_Authenticated";
    private Map<String, HttpHelper> mCache;
    private static WebHttpSL _instance = new WebHttpSL();

    private WebHttpSL()
    {
        mCache = Collections.synchronizedMap(new HashMap<String, HttpHelper>());
    }

    public static WebHttpSL getInstance()
    {
        return _instance;
    }

    /**
     * Exceptions from the lookup or construction are wrapped in ServiceLocatorException, with the
     * cause kept.
     */
    public HttpHelper getHttpHelper(String httpHelperName) throws ServiceLocatorException
    {
        HttpHelper tmpHttpHelper;
        try
        {
            if (mCache.containsKey(httpHelperName))
            {
                tmpHttpHelper = mCache.get(httpHelperName);
            }
            else
            {
                tmpHttpHelper = new HttpHelper();
                mCache.put(httpHelperName, tmpHttpHelper);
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

        return tmpHttpHelper;
    }

    public void cleanup()
    {
        if (mCache != null && !mCache.isEmpty())
        {
            Set<String> mapSet = mCache.keySet();
            for (String key : mapSet)
            {
                HttpHelper mHttpHelper = mCache.get(key);
                mHttpHelper.cleanup();
            }
        }

        // Emptying the map makes the next getHttpHelper call build a new helper for the name.
        mCache.clear();
    }
}
