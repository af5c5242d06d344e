/*
 * Drives UsersActivity under Robolectric against data set up through the base class's seed helper.
 * Each test calls start, which logs in as me, checks that VtextService was started and waits until
 * the grid holds the expected number of children. The test then reads the grid's children, clicks
 * items and dialog buttons, and compares the saved preferences with what the server holds.
 */
package com.firebase.vtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Intent;
import android.widget.GridView;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The contacts grid, adding a contact. */
public class ContactsTest extends AppTestBase {

    private UsersActivity start(int entries) {
        prefs.setUserId(me);
        UsersActivity a = Robolectric.buildActivity(UsersActivity.class).setup().get();
        assertEquals(VtextService.class.getName(), shadowOf(a).getNextStartedService().getComponent().getClassName());
        GridView grid = a.findViewById(R.id.userslist);
        // The grid fills asynchronously, so the wait covers both the adapter and the exact child
        // count; asserting before that would read a half-filled grid.
        await(() -> grid.getAdapter() != null && grid.getChildCount() == entries);
        return a;
    }

    @Test
    public void gridShowsTheServersContactsAndOpensAChat() {
        // The list holds "pin,pid:" entries, here me→2, friend→4, x+me→9, so three tiles are
        // expected.
        seed(me, "2", "ulist", me + ",2:" + friend + ",4:x" + me + ",9:");
        prefs.setUsersList("stale,0:");
        UsersActivity a = start(3);
        // The stale local list set just before start must be replaced by the server's copy.
        assertEquals(me + ",2:" + friend + ",4:x" + me + ",9:", prefs.getUsersList());
        assertEquals("2", prefs.getProfilePicId());
        GridView grid = a.findViewById(R.id.userslist);
        String[] pins = {me, friend, "x" + me};
        String[] pids = {"2", "4", "9"};
        // These are the expected icons by position: pid 2 shows avater3, 4 shows avater5 and 9
        // shows silhouette.
        int[] pics = {R.drawable.avater3, R.drawable.avater5, R.drawable.silhouette};
        for (int i = 0; i < 3; i++) {
            TextView title = grid.getChildAt(i).findViewById(R.id.title);
            assertEquals(pins[i], title.getText().toString());
            assertEquals(pids[i], title.getTag());
            assertEquals(pics[i], resId(((ImageView) grid.getChildAt(i).findViewById(R.id.icon)).getDrawable()));
        }

        // Position 1 is friend, so the chat intent must carry friend's pin and its pid "4".
        shadowOf(grid).performItemClick(1);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatStartActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(friend, chat.getStringExtra("receiverId"));
        assertEquals("4", chat.getStringExtra("receiverPid"));
    }

    @Test
    public void addingAnExistingPinExtendsTheListAndAnUnknownOneIsRefused() {
        seed(me, "1");
        seed(friend, "5");
        UsersActivity a = start(1);

        click(a, R.id.adduserButton);
        Dialog d = ShadowDialog.getLatestDialog();
        ((TextView) d.findViewById(R.id.add_username)).setText("nobody" + me);
        d.findViewById(R.id.btn_add).performClick();
        // The dialog closes at once, even though the lookup for the unknown pin fails afterwards
        // and is reported only by a toast.
        assertFalse(d.isShowing());
        await(() -> "Sorry No user Found".equals(ShadowToast.getTextOfLatestToast()));

        click(a, R.id.adduserButton);
        Dialog add = ShadowDialog.getLatestDialog();
        ((TextView) add.findViewById(R.id.add_username)).setText(friend);
        add.findViewById(R.id.btn_add).performClick();
        GridView grid = a.findViewById(R.id.userslist);
        await(() -> grid.getChildCount() == 2);
        assertEquals(friend, ((TextView) grid.getChildAt(1).findViewById(R.id.title)).getText().toString());
        // The new entry is appended after me's entry, both in the preferences and in the server's
        // list.
        assertEquals(me + ",1:" + friend + ",5:", prefs.getUsersList());
        server("users/" + me + "/ulist", me + ",1:" + friend + ",5:");
    }
}
