/*
 * Drives sign-up end to end from the login screen: the form's email and password refusals, the
 * server's reply for a taken name, and the home-city screen that follows a successful sign-up.
 * Each test starts with launch() and moves on with openNext(). For screens that answer their
 * caller, it waits for isFinishing and then passes the answer back with returnResult. Names come
 * from uniqueName, so tests sharing one server do not collide. fillIn idles after its click, so
 * local checks have already run when it returns.
 */
package com.draveno.account;

import static com.draveno.account.Screens.row;
import static com.draveno.account.Screens.text;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.location.Location;
import android.location.LocationManager;
import android.widget.EditText;
import android.widget.Spinner;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.account.AccountCreateUserActivity;
import com.draveno.activity.place.PlaceCheckinActivity;
import com.draveno.activity.place.PlaceCheckinCreateActivity;
import com.draveno.activity.place.PlaceSwitchCityActivity;
import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.fao.PreferenceFAO;
import com.draveno.sao.LocationSAO;
import com.draveno.security.LoginAuth;
import com.draveno.to.PlaceTO;
import com.draveno.widget.FullHeightListView;
import com.google.android.maps.MapView;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** Sign up and choose a home city. */
public class SignUpTest extends AppTestCase
{
  @Test
  public void signUpPicksACityChecksInThereAndOpensTheHomeTabs()
  {
    Activity login = launch();
    login.findViewById(R.id.Account_User_Login_Sign_Up_Button).performClick();
    Activity signUp = openNext();
    assertTrue(signUp instanceof AccountCreateUserActivity);

    String name = uniqueName("carl");
    // The passwords match, so only the domainless "carl@" can cause the wrong-email message.
    fillIn(signUp, name, "carl@", "pw123", "pw123");
    assertEquals(signUp.getString(R.string.EM_ACCOUNT_CREATE_WRONG_EMAIL), info(signUp));
    // A valid email with a mismatched confirmation gives the not-equal message; neither refusal
    // logs the user in.
    fillIn(signUp, name, name + "@example.com", "pw123", "pw124");
    assertEquals(signUp.getString(R.string.EM_ACCOUNT_PASSWORD_NOT_EQUAL), info(signUp));
    assertFalse(LoginAuth.isLogin());

    // The upper-case domain is accepted.
    fillIn(signUp, name, name + "@Example.com", "pw123", "pw123");
    PlaceSwitchCityActivity city = (PlaceSwitchCityActivity) openNext();
    // Success finishes the form and opens the city picker, logs the user in and saves the name
    // under the LoginUser_UserName preference.
    assertTrue(signUp.isFinishing());
    assertTrue(LoginAuth.isLogin());
    assertEquals(name, PreferenceFAO.getString("LoginUser_UserName", null));

    FullHeightListView cities = (FullHeightListView) city.findViewById(R.id.Place_Switch_City_Select_City_ListView);
    // City rows arrive asynchronously, so the test polls until both Paris and Tokyo are bound
    // before tapping one.
    waitUntil(() -> row(cities, "Paris") != null && row(cities, "Tokyo") != null);
    row(cities, "Paris").performClick();
    PlaceCheckinActivity checkin = (PlaceCheckinActivity) openNext();
    assertEquals("Paris", text(checkin, R.id.Place_Checkin_Place_Name_TextView));
    // The check-in map must carry exactly one overlay.
    assertEquals(1, ((MapView) checkin.findViewById(R.id.Place_Checkin_Place_Current_Place_MapView)).getOverlays().size());

    checkin.findViewById(R.id.Place_Checkin_Place_Checkin_Button).performClick();
    // The check-in is complete once PlaceTO reports a current check-in id; the stored place must
    // then be Paris.
    waitUntil(() -> PlaceTO.getCurrentCheckinPuid() != null);
    assertEquals("Paris", PlaceTO.getPlaceFromPreference().getPlaceName());
    // The check-in screen closes itself after its reward delay and answers the city screen.
    waitUntil(checkin::isFinishing);
    returnResult(city, checkin.getIntent(), checkin);

    // After it receives the check-in result, the city screen opens the home tabs and finishes
    // itself.
    HomeTabActivity home = (HomeTabActivity) openNext();
    assertTrue(city.isFinishing());
    UserHomeActivity me = (UserHomeActivity) home.getCurrentActivity();
    // The name loads from the server, so it is polled; the meta line then has to start with "@
    // Paris", the check-in just made.
    waitUntil(() -> name.equals(text(me, R.id.User_Home_User_Name_TextView)));
    assertTrue(text(me, R.id.User_Home_Meta_Text_TextView).startsWith("@ Paris"));
  }

  @Test
  public void locateMeOnTheCityScreenNamesThePlaceHereAndChecksIn()
  {
    Activity login = launch();
    login.findViewById(R.id.Account_User_Login_Sign_Up_Button).performClick();
    Activity signUp = openNext();
    String name = uniqueName("finn");
    fillIn(signUp, name, name + "@example.com", "pw123", "pw123");
    PlaceSwitchCityActivity city = (PlaceSwitchCityActivity) openNext();

    LocationManager locations = (LocationManager) city.getSystemService(Context.LOCATION_SERVICE);
    String provider = LocationSAO.getBestProvder(locations);
    row((FullHeightListView) city.findViewById(R.id.Place_Switch_City_GPS_ListView), city.getString(R.string.Place_Switch_City_GPS_Text)).performClick();
    Location fix = new Location(provider);
    fix.setLatitude(41.8902);
    fix.setLongitude(12.4922);
    fix.setTime(System.currentTimeMillis());
    // The fix arrives after the locate-me row was tapped, and the app answers it by opening the
    // create-place screen with the geocoded address filled in.
    shadowOf(locations).simulateLocation(fix);
    PlaceCheckinCreateActivity create = (PlaceCheckinCreateActivity) openNext();
    EditText address = (EditText) create.findViewById(R.id.Place_Checkin_Create_Place_Address_EditText);
    assertTrue(address.getText().toString().contains("Piazza del Colosseo"));

    // The geocoded address as it came is refused; an edited one with a category is checked in.
    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    assertEquals(create.getString(R.string.Place_Checkin_Create_Place_Error_Address_NOT_Edited), ShadowToast.getTextOfLatestToast());
    ((EditText) create.findViewById(R.id.Place_Checkin_Create_Place_Name_EditText)).setText("Colosseo");
    address.setText("Via Sacra, Roma");
    ((Spinner) create.findViewById(R.id.Place_Checkin_Create_Place_Category_Spinner)).setSelection(1);
    // Idling delivers the spinner selection before the button reads the category.
    idle();
    create.findViewById(R.id.Place_Checkin_Create_Place_Checkin_Button).performClick();
    waitUntil(() -> PlaceTO.getCurrentCheckinPuid() != null);
    // The typed name, not the geocoded address, becomes the stored place.
    assertEquals("Colosseo", PlaceTO.getPlaceFromPreference().getPlaceName());

    waitUntil(create::isFinishing);
    returnResult(city, create.getIntent(), create);
    assertTrue(openNext() instanceof HomeTabActivity);
  }

  @Test
  public void aTakenUserNameShowsTheServersMessage() throws Exception
  {
    String name = uniqueName("dora");
    // signUp registers the name before the form is used, so the form's second attempt with it must
    // be refused by the server.
    signUp(name);
    Activity login = launch();
    login.findViewById(R.id.Account_User_Login_Sign_Up_Button).performClick();
    Activity signUp = openNext();

    fillIn(signUp, name, "other" + name + "@example.com", "pw123", "pw123");
    // The server's reply is asynchronous, so the test waits until the information line has any
    // text.
    waitUntil(() -> !info(signUp).isEmpty());

    assertEquals(signUp.getString(R.string.EM_ACCOUNT_CREATE_USER_EXIST), info(signUp));
    // The same message appears both inline and as a toast, and the form stays open with no login.
    assertEquals(signUp.getString(R.string.EM_ACCOUNT_CREATE_USER_EXIST), ShadowToast.getTextOfLatestToast());
    assertFalse(LoginAuth.isLogin());
    assertFalse(signUp.isFinishing());
  }

  @Test
  public void cancelOnTheCityScreenStillOpensTheHomeTabs()
  {
    Activity login = launch();
    login.findViewById(R.id.Account_User_Login_Sign_Up_Button).performClick();
    Activity signUp = openNext();
    String name = uniqueName("emil");
    fillIn(signUp, name, name + "@example.com", "pw123", "pw123");
    Activity city = openNext();

    // The left button leaves without picking a city, yet it still leads to the home tabs.
    city.findViewById(R.id.Place_Switch_City_Left_Button).performClick();

    assertTrue(city.isFinishing());
    assertTrue(openNext() instanceof HomeTabActivity);
  }

  /** Types the sign-up form and taps Sign up. */
  static void fillIn(Activity signUp, String name, String email, String password, String confirm)
  {
    ((EditText) signUp.findViewById(R.id.Account_Create_User_Username_EditText)).setText(name);
    ((EditText) signUp.findViewById(R.id.Account_Create_User_Email_EditText)).setText(email);
    ((EditText) signUp.findViewById(R.id.Account_Create_User_Password_EditText)).setText(password);
    ((EditText) signUp.findViewById(R.id.Account_Create_User_Password_Confirm_EditText)).setText(confirm);
    signUp.findViewById(R.id.Account_Create_User_Sign_Up_Button).performClick();
    // Idling runs the click's posted work before returning; server replies may still need
    // waitUntil.
    idle();
  }

  static String info(Activity signUp)
  {
    return text(signUp, R.id.Account_Create_User_Information_TextView);
  }
}
