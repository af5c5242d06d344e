/*
 * Drives SignupActivity, LoginActivity and ProfilePicActivity under Robolectric against the shared
 * server. Each test checks toasts, started activities, saved preferences and the user nodes stored
 * on the server. Every test works under the per-instance pin me, so runs never meet on the same
 * node. Results that depend on the server are waited for with await or server, because writes and
 * listener callbacks finish asynchronously on the main looper.
 */
package com.firebase.vtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.widget.GridView;
import android.widget.ImageView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowActivity.IntentForResult;
import org.robolectric.shadows.ShadowToast;

import java.util.Map;

/** Signing up, logging in, picking a picture. */
public class AccountTest extends AppTestBase {

    @Test
    public void signUpWritesTheUserOnceAndRefusesShortOrTakenPins() {
        // setup() takes the activity through create, start and resume, so its views and listeners
        // exist before the clicks.
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        text(a, R.id.signupnameText, "abcde");
        text(a, R.id.signuppwdText, "secret");
        click(a, R.id.signupBtn);
        // A five-character pin fails the length rule before anything is written. The later check
        // that users/abcde is absent relies on this.
        assertEquals("Sorry pin or password must be 6 characters long!", ShadowToast.getTextOfLatestToast());

        GridView grid = a.findViewById(R.id.profilepicgrid);
        // Picking cell 2 saves "2" as the picture id and marks only that cell blue, leaving the
        // other cells black.
        shadowOf(grid).performItemClick(2);
        assertEquals("2", prefs.getProfilePicId());
        assertEquals(a.getColor(R.color.blue), ((ColorDrawable) grid.getChildAt(2).getBackground()).getColor());
        assertEquals(a.getColor(R.color.black), ((ColorDrawable) grid.getChildAt(0).getBackground()).getColor());

        // me is "p" followed by base-36 digits, so the appended "/pwd" is the only source of the
        // slash refusal. No activity is started, so sign-up went no further.
        text(a, R.id.signupnameText, me + "/pwd");
        click(a, R.id.signupBtn);
        assertEquals("Sorry pin must not contain /", ShadowToast.getTextOfLatestToast());
        assertNull(shadowOf(a).peekNextStartedActivity());

        text(a, R.id.signupnameText, me);
        click(a, R.id.signupBtn);
        // Sign-up moves on only after the server answers, so poll until UsersActivity is started.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(UsersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(me, prefs.getUserId());
        // The users list starts with the new user alone, in the form pin,picid: so pin me with
        // picture 2 gives me + ",2:".
        assertEquals(me + ",2:", prefs.getUsersList());
        // The same list is also stored under the user's ulist field on the server.
        server("users/" + me + "/ulist", me + ",2:");
        Map<?, ?> stored = (Map<?, ?>) read(other("users/" + me));
        String pwd = (String) stored.get("pwd");
        // a salted hash, not the password
        assertNotEquals("secret", pwd);
        assertTrue(Passwords.matches(pwd, "secret"));
        // Apart from the hashed pwd, the stored node matches exactly the defaults user() builds
        // with pid "2".
        assertEquals(user(me, "2", "pwd", pwd), stored);
        assertNull(read(other("users/abcde")));

        // A second sign-up with a taken pin is refused with a toast. The password box is cleared,
        // no screen starts, and the stored hash stays as it was.
        SignupActivity again = Robolectric.buildActivity(SignupActivity.class).setup().get();
        text(again, R.id.signupnameText, me);
        text(again, R.id.signuppwdText, "other1");
        click(again, R.id.signupBtn);
        await(() -> "Sorry invalid Pin already taken!".equals(ShadowToast.getTextOfLatestToast()));
        assertEquals("", text(again, R.id.signuppwdText, null).getText().toString());
        assertNull(shadowOf(again).peekNextStartedActivity());
        server("users/" + me + "/pwd", pwd);
    }

    @Test
    public void logInResetsTheSessionOrRefusesAWrongPassword() {
        // The seeded rid, smessage, notify and vcall values are leftovers from an earlier session,
        // which a successful login must clear.
        seed(me, "3", "ulist", me + ",3:" + friend + ",1:", "rid", friend, "smessage", "hi", "notify", "true", "vcall", "missed");
        LoginActivity a = Robolectric.buildActivity(LoginActivity.class).setup().get();
        text(a, R.id.emailText, me);
        text(a, R.id.pwdText, "wrong1");
        click(a, R.id.loginBtn);
        await(() -> "Sorry no user found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).peekNextStartedActivity());
        // Clearing toasts makes the next await wait for a fresh refusal instead of matching the
        // previous one.
        ShadowToast.reset();
        text(a, R.id.emailText, me);
        // The password check is case-sensitive, so "SECRET" is refused just like a wrong password.
        text(a, R.id.pwdText, "SECRET");
        click(a, R.id.loginBtn);
        await(() -> "Sorry no user found".equals(ShadowToast.getTextOfLatestToast()));
        assertNull(shadowOf(a).peekNextStartedActivity());

        text(a, R.id.emailText, me);
        text(a, R.id.pwdText, "secret");
        click(a, R.id.loginBtn);
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        assertEquals(UsersActivity.class.getName(), shadowOf(a).getNextStartedActivity().getComponent().getClassName());
        assertEquals(me, prefs.getUserId());
        // Login copies the stored pid and ulist into preferences.
        assertEquals("3", prefs.getProfilePicId());
        assertEquals(me + ",3:" + friend + ",1:", prefs.getUsersList());
        // rid, smessage, notify and vcall are back at the user() defaults, while pid and ulist are
        // kept.
        server("users/" + me, user(me, "3", "ulist", me + ",3:" + friend + ",1:"));
    }

    @Test
    public void aPictureChosenInProfilePicShowsInSignUp() {
        SignupActivity a = Robolectric.buildActivity(SignupActivity.class).setup().get();
        // Tapping the picture opens ProfilePicActivity for a result with request code 1.
        click(a, R.id.imageView1);
        IntentForResult started = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(1, started.requestCode);
        assertEquals(ProfilePicActivity.class.getName(), started.intent.getComponent().getClassName());

        ProfilePicActivity pick = Robolectric.buildActivity(ProfilePicActivity.class, started.intent).setup().get();
        GridView pics = pick.findViewById(R.id.profilepicgridview);
        // a recycled cell shows the picture of its new position
        View recycled = pics.getAdapter().getView(4, pics.getChildAt(0), pics);
        // Position 4 maps to avater5, so drawable numbers run one above grid positions.
        assertEquals(R.drawable.avater5, resId(((ImageView) recycled.findViewById(R.id.grid_item_image)).getDrawable()));
        // Choosing cell 3 finishes the picker with RESULT_OK, puts picid 3 in the result and saves
        // "3" to preferences.
        shadowOf(pics).performItemClick(3);
        assertTrue(pick.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(pick).getResultCode());
        Intent result = shadowOf(pick).getResultIntent();
        assertEquals(3, result.getIntExtra("picid", -1));
        assertEquals("3", prefs.getProfilePicId());

        // Setting "0" first proves that delivering the result writes picid 3 back to preferences.
        // It also shows that the sign-up button then displays avater4, one above the id.
        prefs.setProfilePicId("0");
        shadowOf(a).receiveResult(started.intent, Activity.RESULT_OK, result);
        assertEquals(R.drawable.avater4, resId(a.findViewById(R.id.imageView1).getBackground()));
        assertEquals("3", prefs.getProfilePicId());
    }
}
