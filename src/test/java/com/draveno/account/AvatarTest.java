package com.draveno.account;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.draveno.AppTestCase;
import com.draveno.R;
import com.draveno.activity.account.UpdateUserAvatarActivity;
import com.draveno.activity.account.UpdateUserProfileActivity;
import com.draveno.to.UserTO;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import org.junit.Test;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Change my avatar. */
public class AvatarTest extends AppTestCase
{
  @Test
  public void aPickedImageBecomesTheAvatarAndUpdateWithoutOneSaysSo() throws Exception
  {
    UpdateUserProfileActivity profile = ProfileTest.openProfile(uniqueName("kim"));
    profile.findViewById(R.id.Update_User_Basic_Profile_Birthday_Button).performClick();
    UpdateUserAvatarActivity avatar = (UpdateUserAvatarActivity) openNext();

    // The source dialog opens at once; dismissed, Update has no photo to send.
    ShadowDialog.getLatestDialog().cancel();
    avatar.findViewById(R.id.Update_User_Avatar_Update_Button).performClick();
    idle();
    assertEquals(avatar.getString(R.string.Update_User_Avatar_Error_No_Avatar_Attached_Text), ShadowToast.getTextOfLatestToast());
    assertFalse(avatar.isFinishing());

    avatar.findViewById(R.id.Update_User_Avatar_Choose_Photo_Button).performClick();
    shadowOf((AlertDialog) ShadowDialog.getLatestDialog()).clickOnItem(0);
    idle();
    Intent pick = shadowOf(avatar).getNextStartedActivity();
    assertEquals(Intent.ACTION_PICK, pick.getAction());
    shadowOf(avatar).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(image(200, 100))));
    assertEquals(View.VISIBLE, avatar.findViewById(R.id.Update_User_Avatar_Photo_ImageView).getVisibility());

    avatar.findViewById(R.id.Update_User_Avatar_Update_Button).performClick();
    waitUntil(avatar::isFinishing);
    returnResult(profile, avatar.getIntent(), avatar);

    assertTrue(UserTO.getUserFromPreference().getAvatarURL().contains("/images/avatars/"));
    ImageView shown = (ImageView) profile.findViewById(R.id.Update_User_Profile_User_Avatar_ImageView);
    waitUntil(() -> width(shown.getDrawable()) == 200);
  }

  /** A plain PNG file of the given size, as a picked gallery image. */
  static File image(int width, int height) throws Exception
  {
    File file = File.createTempFile("avatar", ".png");
    file.deleteOnExit();
    BufferedImage picture = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
    picture.getGraphics().fillRect(10, 10, width / 2, height / 2);
    ImageIO.write(picture, "png", file);
    return file;
  }

  static int width(Drawable drawable)
  {
    return drawable instanceof BitmapDrawable ? ((BitmapDrawable) drawable).getBitmap().getWidth() : -1;
  }
}
