package com.draveno.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.fail;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.widget.EditText;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.account.UserLoginActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.fao.PreferenceFAO;
import com.draveno.security.LoginAuth;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.TOAException;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Log in and log out. */
public class LoginTest extends AppTestCase
{
  @Test
  public void logInOpensTheHomeTabsAndStoresTheLogin() throws Exception
  {
    String name = uniqueName("ann");
    signUp(name);

    HomeTabActivity home = logIn(name);

    assertTrue(LoginAuth.isLogin());
    assertEquals(name, PreferenceFAO.getString("LoginUser_UserName", null));
    assertTrue(LoginAuth.getLoginUid() > 0);
    assertTrue(home.getCurrentActivity() instanceof UserHomeActivity);
  }

  @Test
  public void anEmptyUserNameShowsItsMessage()
  {
    Activity login = launch();
    login.findViewById(R.id.Account_User_Login_Login_Button).performClick();
    idle();

    assertEquals(login.getString(R.string.EM_ACCOUNT_USERNAME_EMPTY),
        ((TextView) login.findViewById(R.id.Account_User_Login_Information_TextView)).getText().toString());
    assertFalse(LoginAuth.isLogin());
  }

  @Test
  public void wrongPasswordsShowTheirMessageAndLeaveTheAppAbleToLogInAfterwards() throws Exception
  {
    String name = uniqueName("cat");
    signUp(name);
    for (int i = 0; i < 3; i++) {
      try {
        AccountTOA.login(name, "wrong" + i, (byte) 1);
        fail();
      } catch (TOAException e) {
        assertEquals(401, e.getExceptionCode());
      }
    }

    Activity login = launch();
    ((EditText) login.findViewById(R.id.Account_User_Login_Username_EditText)).setText(name);
    EditText password = (EditText) login.findViewById(R.id.Account_User_Login_Password_EditText);
    password.setText("wrong");
    login.findViewById(R.id.Account_User_Login_Login_Button).performClick();
    String unauthorized = login.getString(R.string.Account_User_Login_Error_Unauthorized);
    TextView info = (TextView) login.findViewById(R.id.Account_User_Login_Information_TextView);
    waitUntil(() -> unauthorized.equals(info.getText().toString()));
    assertEquals(unauthorized, ShadowToast.getTextOfLatestToast());

    password.setText(PASSWORD);
    login.findViewById(R.id.Account_User_Login_Login_Button).performClick();
    assertTrue(((HomeTabActivity) openNext()).getCurrentActivity() instanceof UserHomeActivity);
  }

  @Test
  public void logOutReturnsToTheLoginScreenAndANewStartAsksAgain() throws Exception
  {
    String name = uniqueName("bob");
    signUp(name);
    UserHomeActivity me = (UserHomeActivity) logIn(name).getCurrentActivity();

    me.findViewById(R.id.User_Home_Logout_Button).performClick();
    AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
    dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();

    assertFalse(LoginAuth.isLogin());
    assertEquals(UserLoginActivity.class, openNext().getClass());
    assertEquals(UserLoginActivity.class, launch().getClass());
  }
}
