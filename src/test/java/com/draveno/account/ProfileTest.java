package com.draveno.account;

import static com.draveno.account.Screens.row;
import static com.draveno.account.Screens.text;
import static org.junit.Assert.assertEquals;

import android.app.Activity;
import android.app.DatePickerDialog;
import android.content.DialogInterface;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.account.UpdateUserProfileActivity;
import com.draveno.activity.user.UserHomeActivity;
import com.draveno.toa.AccountTOA;
import com.draveno.widget.FullHeightListView;
import com.draveno.widget.ProgressIndicatorView;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;

/** Edit my profile fields. */
public class ProfileTest extends AppTestCase
{
  @Test
  public void editingSexThenFullNameHomepageAndBirthdayShowsTheSavedProfile() throws Exception
  {
    UpdateUserProfileActivity profile = openProfile(uniqueName("hal"));

    // sex first: saving the fields after it keeps it
    property(profile, 1).performClick();
    Activity editor = openNext();
    ((Spinner) editor.findViewById(R.id.Update_User_Basic_Profile_Sex_Spinner)).setSelection(2);
    idle();
    save(profile, editor);

    profile.findViewById(R.id.Update_User_Basic_Profile_Update_Fullname_Button).performClick();
    editor = openNext();
    assertEquals(profile.getString(R.string.Update_User_Basic_Profile_Title_Fullname_Text), text(editor, R.id.Update_User_Basic_Profile_Title_TextView));
    type(editor, "Alice Liu");
    save(profile, editor);
    assertEquals("Alice Liu", text(profile, R.id.Update_User_Profile_Full_Name_TextView));

    property(profile, 3).performClick();
    editor = openNext();
    type(editor, "http://alice.example");
    save(profile, editor);

    property(profile, 2).performClick();
    editor = openNext();
    DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
    picker.updateDate(1990, 4, 1);
    picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    idle();
    save(profile, editor);

    assertEquals("Alice Liu", text(profile, R.id.Update_User_Profile_Full_Name_TextView));
    assertEquals(profile.getString(R.string.Sex_Category_Female), value(profile, 1));
    assertEquals("05/01/1990", value(profile, 2));
    assertEquals("http://alice.example", value(profile, 3));
  }

  @Test
  public void backingOutOfAnEditKeepsTheProfileAsItWas() throws Exception
  {
    UpdateUserProfileActivity profile = openProfile(uniqueName("ida"));
    profile.findViewById(R.id.Update_User_Basic_Profile_Update_Fullname_Button).performClick();
    Activity editor = openNext();
    type(editor, "Wrong Name");

    editor.findViewById(R.id.Update_User_Basic_Profile_Back_Button).performClick();
    returnResult(profile, editor.getIntent(), editor);

    assertEquals("", text(profile, R.id.Update_User_Profile_Full_Name_TextView));
    assertEquals("", AccountTOA.getUserBasicProfile().getFullname());
  }

  /** Logs in as a new user and opens the profile screen from the "me" tab's edit-profile row. */
  static UpdateUserProfileActivity openProfile(String name) throws Exception
  {
    signUp(name);
    UserHomeActivity me = (UserHomeActivity) logIn(name).getCurrentActivity();
    waitUntil(() -> name.equals(text(me, R.id.User_Home_User_Name_TextView)));
    row((FullHeightListView) me.findViewById(R.id.User_Home_Interaction_ListView), me.getString(R.string.Intent_Edit_Profile_Action)).performClick();
    UpdateUserProfileActivity profile = (UpdateUserProfileActivity) openNext();
    waitUntil(() -> !loading(profile));
    return profile;
  }

  static boolean loading(Activity activity)
  {
    ViewGroup root = (ViewGroup) activity.findViewById(R.id.Update_User_Profile_Root_RelativeLayout);
    for (int i = 0; i < root.getChildCount(); i++) {
      if (root.getChildAt(i) instanceof ProgressIndicatorView) {
        return true;
      }
    }
    return false;
  }

  static void type(Activity editor, String text)
  {
    ((EditText) editor.findViewById(R.id.Update_User_Basic_Profile_Text_Input_EditText)).setText(text);
  }

  /** Taps Update on the editor and hands its answer back to the profile screen. */
  static void save(Activity profile, Activity editor)
  {
    editor.findViewById(R.id.Update_User_Basic_Profile_Update_Button).performClick();
    waitUntil(editor::isFinishing);
    returnResult(profile, editor.getIntent(), editor);
  }

  static View property(Activity profile, int index)
  {
    return ((FullHeightListView) profile.findViewById(R.id.Update_User_Profile_User_Property_ListView)).getChildAt(2 * index);
  }

  static String value(Activity profile, int index)
  {
    return ((TextView) property(profile, index).findViewById(R.id.Adapter_Group_Table_Property_Value_TextView)).getText().toString();
  }
}
