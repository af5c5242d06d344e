/*
 * Shared setup for the app tests. Before each test it starts the shared server, builds fresh
 * preferences and gives the instance a unique pin, so data left by other runs cannot interfere.
 * Helpers reach the server through separate Firebase references on other hosts and poll the main
 * looper until asynchronous results arrive. Other helpers build or seed user nodes in the shape
 * sign-up writes. read, server and seed all end in await, so every wait is bounded by its limit.
 */
package com.firebase.vtext;

import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.widget.TextView;

import com.firebase.client.DataSnapshot;
import com.firebase.client.Firebase;
import com.firebase.client.ValueEventListener;
import com.firebase.stub.StandInServer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.HashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.BooleanSupplier;

/** Plumbing for the app tests: the shared stand-in server, polling, and a second client ("the other phone"). */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTestBase {
    /** The password "secret" as sign-up stores it. */
    static final String SECRET = Passwords.hash("secret");
    /**
     * System.nanoTime in base 36 after a "p" gives a short per-instance pin with no '/'. friend
     * appends "f", so both stay unique together.
     */
    final String me = "p" + Long.toString(System.nanoTime(), 36);
    final String friend = me + "f";
    AppPrefrences prefs;

    @Before
    public void startServer() {
        // startShared runs before every test, and prefs is rebuilt each time on the Robolectric
        // application.
        StandInServer.startShared();
        prefs = new AppPrefrences(RuntimeEnvironment.getApplication());
    }

    /** A reference through the second client. */
    static Firebase other(String path) {
        return new Firebase("https://other-phone.example/" + path);
    }

    /** Polls the main looper for up to ~10 s until the condition holds. */
    static void await(BooleanSupplier cond) {
        // 500 rounds of 20 ms give the roughly 10 s limit. The condition is checked before each
        // sleep, so one that already holds returns at once.
        for (int i = 0; i < 500 && !cond.getAsBoolean(); i++) {
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
            // Idling the main looper runs the callbacks queued there, so listener results can
            // arrive between checks.
            shadowOf(Looper.getMainLooper()).idle();
        }
        // Fails the test if the limit runs out before the condition holds.
        assertTrue(cond.getAsBoolean());
    }

    /** One value read through the given reference, waited for. */
    static Object read(Firebase ref) {
        // Slot 0 flags that an answer arrived and slot 1 holds the value, so a null value is still
        // told apart from no answer yet.
        final Object[] got = new Object[2];
        ref.addListenerForSingleValueEvent(new ValueEventListener() {
            public void onDataChange(DataSnapshot s) {
                got[1] = s.getValue();
                // The value is stored before the flag, so await never sees the flag with the slot
                // still unset.
                got[0] = true;
            }

            public void onCancelled() {
            }
        });
        await(() -> got[0] != null);
        return got[1];
    }

    /** Waits until the server holds the value at the path (read by a third client). */
    static void server(String path, Object want) {
        // Objects.equals also accepts a null want, which waits until the path is empty.
        await(() -> Objects.equals(want, read(new Firebase("https://reader.example/" + path))));
    }

    /** A user node as sign-up writes it (password "secret"), with fields overridden by name/value pairs. */
    static Map<String, Object> user(String pin, String pid, String... more) {
        Map<String, Object> u = new HashMap<>();
        // The message and receiver fields start empty and the flags start as the string "false".
        // ulist lists only this user, so pin "p1" with pid "2" gives "p1,2:".
        for (String f : "rid rpid smessage rmessage".split(" ")) u.put(f, "");
        u.put("notify", "false");
        u.put("vcall", "false");
        u.put("sid", pin);
        u.put("pid", pid);
        u.put("pwd", SECRET);
        u.put("ulist", pin + "," + pid + ":");
        // Pairs are applied after the defaults, so they override them. more must have even length,
        // or the last index is out of bounds.
        for (int i = 0; i < more.length; i += 2) u.put(more[i], more[i + 1]);
        return u;
    }

    /** Writes users/pin through the second client and waits until the server has it. */
    static void seed(String pin, String pid, String... more) {
        Map<String, Object> u = user(pin, pid, more);
        other("users/" + pin).setValue(u);
        // Waits for the whole node, so a test starts from exactly the seeded state.
        server("users/" + pin, u);
    }

    static TextView text(Activity a, int id, String s) {
        TextView v = a.findViewById(id);
        // A null text only looks the view up, which tests use to read a field's current text.
        if (s != null) v.setText(s);
        return v;
    }

    static void click(Activity a, int id) {
        a.findViewById(id).performClick();
    }

    static int resId(Drawable d) {
        return shadowOf(d).getCreatedFromResId();
    }
}
