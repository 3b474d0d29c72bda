package com.draveno;

import android.app.Activity;
import android.content.Intent;
import android.os.AsyncTask;

import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.HeaderViewListAdapter;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.draveno.activity.tab.HomeTabActivity;
import com.draveno.bd.ImageLoaderBD;
import com.draveno.service.HttpHelper;
import com.draveno.servicelocator.MemCacheSL;
import com.draveno.servicelocator.ServiceLocatorException;
import com.draveno.servicelocator.WebHttpSL;
import com.draveno.to.UserTO;
import com.draveno.toa.AccountTOA;
import com.draveno.toa.TOAException;
import com.draveno.stubserver.StubServer;

import java.util.function.BooleanSupplier;

import org.junit.Before;
import org.junit.BeforeClass;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.util.ReflectionHelpers;

import static org.robolectric.Shadows.shadowOf;

/**
 * Base of the app's tests: the stand-in server runs in-process on a free loopback port, and the
 * app's HttpHelper is pointed at it, as the start does.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestCase
{
  protected static StubServer sServer;

  @BeforeClass
  public static void startServer() throws Exception
  {
    if (sServer == null) {
      sServer = StubServer.start(0);
    }
    System.setProperty(HttpHelper.SERVER_PROPERTY, sServer.getBaseUrl());
  }

  /**
   * Host set-up. The platform's ActivityThread, which starts the activities of a tab, needs the
   * system context that Robolectric leaves unset. Each test is a new start of the app's process,
   * so the singletons that outlive a Robolectric test (image loader, HTTP helpers, memory cache,
   * the queue of AsyncTasks) begin anew: work that an earlier test left in flight can't block this one.
   */
  @Before
  public void setUpHost() throws Exception
  {
    Object activityThread = ReflectionHelpers.callStaticMethod(Class.forName("android.app.ActivityThread"), "currentActivityThread");
    ReflectionHelpers.setField(activityThread, "mSystemContext", RuntimeEnvironment.getApplication().getBaseContext());
    for (Class<?> singleton : new Class<?>[] {ImageLoaderBD.class, WebHttpSL.class, MemCacheSL.class}) {
      ReflectionHelpers.setStaticField(singleton, "_instance", ReflectionHelpers.callConstructor(singleton));
    }
    ReflectionHelpers.setStaticField(AsyncTask.class, "sDefaultExecutor",
        ReflectionHelpers.callConstructor(Class.forName("android.os.AsyncTask$SerialExecutor")));
    ((MyApplication) RuntimeEnvironment.getApplication()).setCredential();
  }

  /**
   * Opens the manifest's launcher activity and follows the screens it starts at once (a
   * logged-out start goes on to the login screen); returns the screen left open.
   */
  public static Activity launch()
  {
    Intent intent = RuntimeEnvironment.getApplication().getPackageManager()
        .getLaunchIntentForPackage(RuntimeEnvironment.getApplication().getPackageName());
    Activity activity = open(intent);
    while (activity.isFinishing()) {
      Intent next = shadowOf(activity).getNextStartedActivity();
      if (next == null) {
        break;
      }
      activity = open(next);
    }
    // The first tab asks for the login too; in the app that second login screen closes itself.
    while (shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity() != null) {
    }
    return activity;
  }

  /** Starts the activity that the intent names, through its whole start-up. */
  @SuppressWarnings("unchecked")
  public static Activity open(Intent intent)
  {
    try {
      Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
      Activity activity = Robolectric.buildActivity(type, intent).setup().get();
      idle();
      return activity;
    } catch (ClassNotFoundException e) {
      throw new IllegalStateException(e);
    }
  }

  private static int sNameCount;

  /** A user name that no other test has taken on the long-lived stand-in server. */
  public static String uniqueName(String prefix)
  {
    return prefix + System.nanoTime() % 100000000 + "x" + (++sNameCount);
  }

  /** Signs a user up through the app's own sign-up call; the password is "secret1". */
  public static UserTO signUp(String userName) throws TOAException
  {
    UserTO user = new UserTO();
    user.setUserName(userName);
    user.setUserTypeId((byte) 1);
    return AccountTOA.createUser(user, PASSWORD, userName + "@example.com", (byte) 1);
  }

  public static final String PASSWORD = "secret1";

  /**
   * Starts the app, logs in on the login screen as a user signed up before, and returns the home
   * tabs that the login opens.
   */
  public static HomeTabActivity logIn(String userName)
  {
    Activity login = launch();
    ((EditText) login.findViewById(R.id.Account_User_Login_Username_EditText)).setText(userName);
    ((EditText) login.findViewById(R.id.Account_User_Login_Password_EditText)).setText(PASSWORD);
    login.findViewById(R.id.Account_User_Login_Login_Button).performClick();
    return (HomeTabActivity) openNext();
  }

  /** Makes the app's next server calls as this user (signed up before), as a login does. */
  public static void actAs(String userName) throws ServiceLocatorException
  {
    WebHttpSL.getInstance().getHttpHelper(WebHttpSL.HTTPHELPER_BASIC_AUTHENTICATED).setCredentials(userName, PASSWORD);
  }

  /** Hands the result of a finished screen to the screen that started it with that intent. */
  public static void returnResult(Activity caller, Intent started, Activity finished)
  {
    shadowOf(caller).receiveResult(started, shadowOf(finished).getResultCode(), shadowOf(finished).getResultIntent());
    idle();
  }

  /** A list's own adapter, without the header and footer views wrapped around it. */
  public static ListAdapter rows(ListView list)
  {
    ListAdapter adapter = list.getAdapter();
    return adapter instanceof HeaderViewListAdapter ? ((HeaderViewListAdapter) adapter).getWrappedAdapter() : adapter;
  }

  /** The "load more" footer (WidgetUtils.getLoadMoreFooter) of a list. */
  public static View footer(ListView list)
  {
    ListAdapter adapter = list.getAdapter();
    return adapter.getView(adapter.getCount() - 1, null, list);
  }

  /** The footer's text when it shows, else "". */
  public static String footerText(ListView list)
  {
    View footer = footer(list);
    return footer.getVisibility() == View.VISIBLE ? ((TextView) ((ViewGroup) footer).getChildAt(0)).getText().toString() : "";
  }

  /** Waits for the next screen that the app starts, and opens it. */
  public static Activity openNext()
  {
    ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
    waitUntil(() -> app.peekNextStartedActivity() != null);
    return open(app.getNextStartedActivity());
  }

  /** Lets the main looper run what is posted to it. */
  public static void idle()
  {
    ShadowLooper.idleMainLooper();
  }

  /**
   * Idles the main looper until the condition holds, while the app's AsyncTasks and image threads
   * work; fails after ten seconds.
   */
  public static void waitUntil(BooleanSupplier condition)
  {
    long end = System.currentTimeMillis() + 10000;
    while (true) {
      idle();
      if (condition.getAsBoolean()) {
        return;
      }
      if (System.currentTimeMillis() > end) {
        throw new AssertionError("timed out waiting for the app");
      }
      try {
        Thread.sleep(20);
      } catch (InterruptedException e) {
        throw new AssertionError(e);
      }
    }
  }
}
