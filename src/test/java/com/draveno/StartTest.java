package com.draveno;

import static org.junit.Assert.assertEquals;

import com.draveno.activity.account.UserLoginActivity;

import org.junit.Test;

public class StartTest extends AppTestCase
{
  @Test
  public void loggedOutStartLandsOnTheLoginScreen()
  {
    assertEquals(UserLoginActivity.class, launch().getClass());
  }
}
