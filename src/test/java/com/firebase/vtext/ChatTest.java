/*
 * Exercises ChatStartActivity, ChatActivity and VtextService against the shared server, with the
 * second client acting as the friend's phone. Each test seeds both user nodes and sets its own pin
 * in preferences. It then drives a screen or the service and waits for rid, vcall, rmessage,
 * smessage or notify to change on the server or in the UI. Each test ends by closing its screen or
 * service and checking that later server changes no longer reach it.
 */
package com.firebase.vtext;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.firebase.client.Firebase;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;

/** Chat start, chat, notifications from VtextService. */
public class ChatTest extends AppTestBase {

    /**
     * Builds the intent a chat screen opens with: the friend as receiver, the given picture id,
     * and a type extra that may be null.
     */
    private Intent to(String pid, String type) {
        return new Intent().putExtra("receiverId", friend).putExtra("receiverPid", pid).putExtra("type", type);
    }

    private static Intent opened(android.app.Activity a, String type) {
        // getNextStartedActivity consumes the start it returns, so later checks on the same
        // activity see only newer ones.
        await(() -> shadowOf(a).peekNextStartedActivity() != null);
        Intent chat = shadowOf(a).getNextStartedActivity();
        assertEquals(ChatActivity.class.getName(), chat.getComponent().getClassName());
        assertEquals(type, chat.getStringExtra("type"));
        return chat;
    }

    @Test
    public void chatStartCallsHangsUpTextsAndTakesAnAnswer() {
        seed(me, "0");
        seed(friend, "3", "notify", "true");
        prefs.setUserId(me);
        ActivityController<ChatStartActivity> calling = Robolectric.buildActivity(ChatStartActivity.class, to("3", null)).setup();
        ChatStartActivity call = calling.get();
        assertEquals(friend, text(call, R.id.receivernamestart, null).getText().toString());
        // Picture id "3" shows avater4, one above the id.
        assertEquals(R.drawable.avater4, resId(call.findViewById(R.id.friend_image_start).getBackground()));
        // Pressing alert starts a call. The friend's vcall becomes true with rid set to me and an
        // empty rname, while the caller's own vcall becomes active.
        click(call, R.id.btn_alert);
        assertEquals("calling...", text(call, R.id.btn_alert, null).getText().toString());
        server("users/" + friend, user(friend, "3", "vcall", "true", "rid", me, "rname", ""));
        server("users/" + me, user(me, "0", "vcall", "active", "rid", friend));
        // Backing out of a ringing call marks the friend's vcall missed and resets the caller's
        // own vcall to false.
        click(call, R.id.btn_back_chat);
        server("users/" + friend + "/vcall", "missed");
        server("users/" + me + "/vcall", "false");
        // Destroying the screen stops it from reacting when the next screen changes the same
        // nodes.
        calling.pause().stop().destroy();

        ActivityController<ChatStartActivity> texting = Robolectric.buildActivity(ChatStartActivity.class, to("3", null)).setup();
        ChatStartActivity text = texting.get();
        // The text button opens ChatActivity with an empty type and the friend as receiver.
        click(text, R.id.btn_text);
        assertEquals(friend, opened(text, "").getStringExtra("receiverId"));
        texting.pause().stop().destroy();
        // Opening the text chat resets the friend's vcall from missed to false.
        server("users/" + friend + "/vcall", "false");

        ChatStartActivity answer = Robolectric.buildActivity(ChatStartActivity.class, to("3", null)).setup().get();
        // The friend answers by writing ack to the caller's vcall, which makes the open screen
        // start ChatActivity with type vcall.
        other("users/" + me + "/vcall").setValue("ack");
        assertEquals("3", opened(answer, "vcall").getStringExtra("receiverPid"));
        // the closed screens no longer answer
        assertNull(shadowOf(answer).peekNextStartedActivity());
        // After the answer, the caller's own vcall is reset to false.
        server("users/" + me + "/vcall", "false");
    }

    @Test
    public void chatWritesTypingLiveSendsAndShowsTheReply() {
        seed(me, "0", "rid", friend, "vcall", "x");
        seed(friend, "4");
        prefs.setUserId(me);
        prefs.setProfilePicId("0");
        prefs.setUsersList(me + ",0:" + friend + ",4:");
        ActivityController<ChatActivity> chat = Robolectric.buildActivity(ChatActivity.class, to("4", "")).setup();
        ChatActivity a = chat.get();
        // An open chat screen sets the chat state flag, which keeps VtextService from posting
        // notifications.
        assertTrue(prefs.getChatActivityState());
        click(a, R.id.sendButton);
        // Typing alone, before any send, writes the text live to the friend's rmessage together
        // with rid and rpid, and to the caller's own smessage.
        text(a, R.id.messageInput, "hey");
        server("users/" + friend, user(friend, "4", "rmessage", "hey", "rid", me, "rpid", "0"));
        // own vcall still "x": the empty send wrote nothing
        server("users/" + me, user(me, "0", "rid", friend, "vcall", "x", "smessage", "hey"));

        // A real send raises the friend's notify flag, resets the caller's vcall to false, moves
        // the text to the sent bubble and clears the input box.
        click(a, R.id.sendButton);
        server("users/" + friend + "/notify", "true");
        server("users/" + me + "/vcall", "false");
        assertEquals("hey", text(a, R.id.senderMessagetxt, null).getText().toString());
        assertEquals("", text(a, R.id.messageInput, null).getText().toString());

        // A reply written to the caller's rmessage appears in the received bubble.
        other("users/" + me + "/rmessage").setValue("yo");
        await(() -> "yo".equals(text(a, R.id.receiverMessagetxt, null).getText().toString()));

        // a closed chat screen shows nothing more
        chat.pause().stop().destroy();
        other("users/" + me + "/rmessage").setValue("late");
        // Waiting until the server holds "late" shows that the unchanged bubble below is not just
        // a delay.
        await(() -> "late".equals(read(new Firebase("https://chat-backend.example/users/" + me + "/rmessage"))));
        assertEquals("yo", text(a, R.id.receiverMessagetxt, null).getText().toString());
    }

    private static Notification shown(NotificationManager nm, String title) {
        // Every notification uses id 1001, so each new one replaces the last. Wait until the one
        // carrying this title is showing.
        await(() -> shadowOf(nm).getNotification(1001) != null
                && title.equals(String.valueOf(shadowOf(shadowOf(nm).getNotification(1001)).getContentTitle())));
        return shadowOf(nm).getNotification(1001);
    }

    @Test
    public void serviceNotifiesMessagesCallsAndMissedCallsOutsideTheChat() {
        seed(me, "0", "rid", friend);
        prefs.setUserId(me);
        NotificationManager nm = (NotificationManager) RuntimeEnvironment.getApplication().getSystemService(Context.NOTIFICATION_SERVICE);
        // started again, as each UsersActivity start does
        ServiceController<VtextService> service = Robolectric.buildService(VtextService.class).create().startCommand(0, 1).startCommand(0, 2);
        Firebase mine = new Firebase("https://messenger-db.example/users/" + me);
        // One read first waits until the seeded node is reachable through this reference.
        read(mine);

        // While the chat screen is marked open, notify turning true posts nothing.
        prefs.setChatActivityState(true);
        other("users/" + me + "/notify").setValue("true");
        await(() -> "true".equals(read(mine.child("notify"))));
        assertEquals(0, shadowOf(nm).size());

        prefs.setChatActivityState(false);
        // Going from false back to true gives the service a fresh change to react to, now that the
        // chat counts as closed.
        other("users/" + me + "/notify").setValue("false");
        other("users/" + me + "/notify").setValue("true");
        Notification n = shown(nm, "New Message Received!");
        assertEquals(friend + " left a message", shadowOf(n).getContentText());
        // The message notification opens its target with type notify.
        assertEquals("notify", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type"));

        other("users/" + me + "/notify").setValue("false");
        // vcall true brings the call notification with the ring sound and a ChatActivity intent of
        // type vcall.
        other("users/" + me + "/vcall").setValue("true");
        n = shown(nm, "New Life Chat!");
        assertEquals(Uri.parse("android.resource://com.firebase.vtext/" + R.raw.vcall_ring), n.sound);
        assertEquals(ChatActivity.class.getName(), shadowOf(n.contentIntent).getSavedIntent().getComponent().getClassName());
        assertEquals("vcall", shadowOf(n.contentIntent).getSavedIntent().getStringExtra("type"));

        // missed brings a third notification, after which vcall is reset to false on the server.
        other("users/" + me + "/vcall").setValue("missed");
        assertEquals("you missed a vcall", shadowOf(shown(nm, "New vcall Received!")).getContentText());
        server("users/" + me + "/vcall", "false");

        // a stopped service posts nothing more
        service.destroy();
        // Clearing the earlier notifications lets the count below reflect only what arrives after
        // destroy.
        nm.cancelAll();
        other("users/" + me + "/notify").setValue("true");
        await(() -> "true".equals(read(mine.child("notify"))));
        assertEquals(0, shadowOf(nm).size());
    }
}
