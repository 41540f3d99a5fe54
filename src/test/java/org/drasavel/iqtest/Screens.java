/*
 * Drives the app's screens under Robolectric as a user would and reads back what they show. A test
 * begins with firstPage, then moves on with open, which clicks a view, idles the main looper so
 * the click's work runs, and builds whichever activity the click started. Posted work and timers
 * run only when idle or idleFor is called, so each click or wait needs one of them.
 */
package org.drasavel.iqtest;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Intent;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v4.content.ContextCompat;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowAlertDialog;

import java.lang.reflect.Field;
import java.time.Duration;

/** Reaching the screens as a user does, and reading what they show. */
final class Screens {

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    static void idleFor(int seconds) {
        // Moves the looper's clock forward by whole seconds and runs every task falling due on the
        // way, which is how a test lets the app's time limits run out.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(seconds));
    }

    /** The launcher, started as at a fresh start of the app. */
    static FirstPage firstPage() {
        QBook.tests = null;
        return Robolectric.buildActivity(FirstPage.class).setup().get();
    }

    /** Clicks the view and builds the activity of class cls that the click started. */
    static <T extends Activity> T open(Activity from, View button, Class<T> cls) {
        button.performClick();
        // The click's handler may post its work, so the looper is idled before asking what was
        // started.
        idle();
        // getNextStartedActivity takes the intent off the queue; if the click started nothing it
        // returns null and the next line throws.
        Intent next = shadowOf(from).getNextStartedActivity();
        assertEquals(cls.getName(), next.getComponent().getClassName());
        return Robolectric.buildActivity(cls, next).setup().get();
    }

    static <T extends Activity> T open(Activity from, String label, Class<T> cls) {
        return open(from, withText(from.getWindow().getDecorView(), label), cls);
    }

    static View withText(View view, String text) {
        // Depth-first search that checks a view before its children, so the first exact match in
        // layout order wins; unlike findViewsWithText, case and the whole text must match.
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) return view;
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            View found = withText(((ViewGroup) view).getChildAt(i), text);
            if (found != null) return found;
        }
        return null;
    }

    /** Back during a run opens the exit dialog; the time runs out under it, then "Exit and score". */
    static void timeUpUnderTheExitDialog(Activity run, int seconds) {
        run.dispatchKeyEvent(new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
        AlertDialog exit = ShadowAlertDialog.getLatestAlertDialog();
        idleFor(seconds);
        // The start button showing again is taken as the run having ended behind the still-open
        // dialog.
        assertNotNull("time is up", run.findViewById(R.id.button_start));
        exit.getButton(AlertDialog.BUTTON_NEUTRAL).performClick();
        idle();
    }

    static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    /** The option buttons of the question shown. */
    static View option(Activity activity, int index) {
        return ((ViewGroup) activity.findViewById(R.id.button_wrapper)).getChildAt(index);
    }

    /** The score that a running test shows in its title ("... score:5"). */
    static int titleScore(Activity activity) {
        // The greedy pattern strips everything up to the last "score:" or "Score:" and any spaces,
        // so "Run 2 score: 5" gives 5; any text after the number makes parseInt throw.
        return Integer.parseInt(activity.getTitle().toString().replaceAll(".*[Ss]core:\\s*", ""));
    }

    static boolean coloured(View view, int colour) {
        // Only a plain ColorDrawable can match, so a shaped or layered background gives false even
        // in the same colour.
        return view.getBackground() instanceof ColorDrawable && ((ColorDrawable) view.getBackground()).getColor()
                == ContextCompat.getColor(view.getContext(), colour);
    }

    /** A private field of the app: what a user sees but a test cannot read from the screen. */
    @SuppressWarnings("unchecked")
    static <T> T field(Class<?> cls, Object owner, String name) throws Exception {
        // getDeclaredField sees only fields declared on cls itself, which is why the class is
        // passed apart from the owner; a wrong T fails at the caller with a ClassCastException.
        Field field = cls.getDeclaredField(name);
        field.setAccessible(true);
        return (T) field.get(owner);
    }
}
