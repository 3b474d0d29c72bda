/*
 * Sends one real GET without credentials to a fixed public URL and prints the body or the
 * exception message; every Exception is caught, so the test passes whether or not the network is
 * reachable.
 */
package com.draveno.service;

import junit.framework.TestCase;

import org.junit.Before;

public class HttpHelperTest extends TestCase
{
  
  @Override
  @Before
  public void setUp() throws Exception
  {
    
  }
  
  public void testJSON()
  {
    String Google_URL = "http://www.google.com";
    
    try {
      System.out.println("----- test HttpHelper with BasicAuth--------------- ");
      String expResult = new HttpHelper().executeRequest(Google_URL, HttpHelper.METHOD_GET, null);
      
      System.out.println("expResult: " + expResult);
    } catch (Exception e) {
      System.out.println("----- exception------ " + e.getMessage());
    }
    
  }
}
