package com.draveno;

import android.app.Activity;

import com.draveno.service.HttpHelper;

import org.junit.Test;

/**
 * The app's start in its host, Robolectric: starts the stand-in server, opens the manifest's
 * launcher activity through the Application class, and reports which screen opened.
 * Run it with: mvn -q test -Dtest=Start
 */
public class Start extends AppTestCase
{
  @Test
  public void start()
  {
    Activity opened = launch();
    System.out.println("Server: " + System.getProperty(HttpHelper.SERVER_PROPERTY));
    System.out.println("Opened screen: " + opened.getClass().getName());
  }
}
