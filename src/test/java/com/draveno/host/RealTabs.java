/*
 * Five shadows each bind to one class through @Implements. The four tab-related shadows declare no
 * methods, so the platform's own tab code runs. NoSdkSandbox names its target by class name with
 * isInAndroidSdk false, because that class is not in the public SDK, and answers every sandbox
 * check with false.
 */
package com.draveno.host;

import android.app.ActivityGroup;
import android.app.TabActivity;
import android.content.Context;
import android.content.Intent;
import android.widget.TabHost;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Host set-up: Robolectric's own shadows of TabHost, TabSpec, TabActivity and ActivityGroup keep tabs in a list
 * and never build tab headers or start the tab activities. These empty shadows, named in
 * robolectric.properties, take their place so that the platform's real tab code runs. The
 * platform starts a tab's activity through ActivityThread, which asks the package manager about SDK
 * sandboxes, which Robolectric's doesn't answer: no activity here is a sandbox's.
 */
public class RealTabs
{
  @Implements(TabHost.class)
  public static class RealTabHost extends ShadowViewGroup
  {
  }

  @Implements(TabHost.TabSpec.class)
  public static class RealTabSpec
  {
  }

  @Implements(ActivityGroup.class)
  public static class RealActivityGroup extends ShadowActivity
  {
  }

  @Implements(TabActivity.class)
  public static class RealTabActivity extends RealActivityGroup
  {
  }

  @Implements(className = "android.app.sdksandbox.sandboxactivity.SdkSandboxActivityAuthority", isInAndroidSdk = false)
  public static class NoSdkSandbox
  {
    @Implementation
    protected static boolean isSdkSandboxActivityIntent(Context context, Intent intent)
    {
      // Returns false for every context and intent, so tab activity starts are never handled as
      // sandbox activities.
      return false;
    }
  }
}
