package com.draveno;

import android.app.Application;

import com.draveno.fao.PreferenceFAO;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.ContextSL;
import com.draveno.servicelocator.MemCacheSL;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.toa.ImageTOA;
import com.draveno.util.DebugUtils;
import com.draveno.util.StringUtils;

public class MyApplication extends Application {
	  public static final String TAG = "MyApplication";
	  // Called when the application is starting, before any other application objects have been created.
	  // Overriding this method is totally optional!
	  @Override
	  public void onCreate() {
	    super.onCreate();
	    
	    // Initialize the Application class, make sure it has a Context we can pass around
	    ContextSL.getInstance().setContext(this);
	      
	    // Runs after setContext, so anything reading the shared context already finds it set.
	    setCredential();
	  }

	  /**
	   * Applies the stored login credentials to the authenticated HTTP helper. If either stored
	   * value is null or empty, the helper is left unchanged. Locator failures are logged here and
	   * not thrown.
	   */
	  public void setCredential() {
		  try {
			  String strUserName = PreferenceFAO.getString( "LoginUser_UserName", null );
			  String strPassword = PreferenceFAO.getString( "LoginUser_Password", null );
			  // The helper is looked up even when no credentials are stored, so a failed lookup is
			  // logged in either case.
			  HttpHelper httpHelper = WebHttpSL.getInstance().getHttpHelper( "HttpHelper_Basic_Authenticated" );
			  if( StringUtils.isNullOrEmpty( strUserName ) == false &&
					  StringUtils.isNullOrEmpty( strPassword ) == false ) {
				  // Set the stored login credentials on the authenticated helper.
				  httpHelper.setCredentials( strUserName, strPassword );
			  }
		  } catch( ServiceLocatorException ex ) {
			  DebugUtils.logError( TAG, "Got an ServiceLocatorException:" + ex.getMessage(), ex );
		  }
	  }
	  
	  // Called when the application is stopping. There are no more application objects running and the Linux process will exit.
	  // This is totally optional.  If you have any persistent state that must be maintained, you should do that processing in Activity.onPause().
	  // NOTE: There is no guarantee this method will even be called, as if the process is killed, Linux doesn't execute any more code for the process.
	  @Override
	  public void onTerminate() {
		  
		  // Call clean up.
		  MemCacheSL.getInstance().cleanup();
		  WebHttpSL.getInstance().cleanup();
		  ImageTOA.cleanup( 1 );
		  
	    // The superclass call runs last, after the caches and helpers above are cleaned up.
	    super.onTerminate();
	  }
	}
