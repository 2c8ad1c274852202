package com.pritelin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.TextView;

import androidx.core.view.GravityCompat;

import com.pritelin.activity.MainActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import store.CacheStore;

/**
 * The app's start (README): opens MainActivity under Robolectric, the host here, with the API
 * stand-in running, and prints what the screen shows, with the drawer and each new toast.
 * -Dmode=N stores connection mode N first. -Dtaps="a,b,..." then acts in order, printing after
 * each step: a view id name taps that view, id=text types into it, "back" presses back, "ok" /
 * "cancel" press a button of the dialog on top, "wait" waits; id#n taps the n-th view (from 0)
 * with that id, such as a row of a list; any other step taps the view that shows that text. An
 * activity that a step starts opens and takes the steps until it finishes.
 */
public class StartApp extends AppTestSupport {

    /**
     * The activity that steps act on. It is the main screen until a step starts another activity,
     * and it goes back to main when that activity finishes.
     */
    public Activity current;
    public Intent currentIntent;
    /**
     * The toast count already printed, so that print only reports a toast shown since the previous
     * print.
     */
    public int toasts;

    @Test
    public void start() throws Exception {
        if (System.getProperty("mode") != null) {
            // This is stored before MainActivity starts so that the activity reads this mode. A
            // value that is not a number throws NumberFormatException and ends the run.
            CacheStore.put(app(), "sp_protocol", Integer.parseInt(System.getProperty("mode")));
        }
        MainActivity main = startMain();
        current = main;
        // Nothing is printed until both the server list and the current user are set.
        waitUntil(() -> main.serverList != null && main.currentUser != null);
        settle(main);
        print(main, "start");
        // A missing or empty taps value splits into one empty step, which is skipped. Blanks
        // around steps are trimmed, so "a, ,b" runs a, then b.
        for (String step : System.getProperty("taps", "").split(",")) {
            if (!step.trim().isEmpty()) {
                act(step.trim());
                settle(main);
                print(main, step.trim());
            }
        }
    }

    public void act(String step) {
        // This is the latest dialog even if it is no longer showing. "ok" or "cancel" with no
        // dialog throws NullPointerException, and a dialog that is not an AlertDialog throws
        // ClassCastException.
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The checks run in this order. So a step holding "=" always types text, even if it also
        // holds "#", and "wait" only lets settle run.
        if (step.equals("back")) {
            current.onBackPressed();
        } else if (step.equals("ok") || step.equals("cancel")) {
            ((AlertDialog) dialog).getButton(step.equals("ok") ? AlertDialog.BUTTON_POSITIVE : AlertDialog.BUTTON_NEGATIVE).performClick();
        } else if (step.contains("=")) {
            ((EditText) current.findViewById(id(step.substring(0, step.indexOf('='))))).setText(step.substring(step.indexOf('=') + 1));
        } else if (!step.equals("wait")) {
            // "list#2" taps the third view with id list. A step that matches no view, or an index
            // past the matches, throws IndexOutOfBoundsException.
            String[] name = step.split("#");
            List<View> views = new ArrayList<>();
            find(current.getWindow().getDecorView(), id(name[0]), name[0], views);
            views.get(name.length > 1 ? Integer.parseInt(name[1]) : 0).performClick();
        }
    }

    /** The views with that id, or with no id name given, those that show that text. */
    private static void find(View view, int id, String text, List<View> found) {
        // An id of 0 means the name is no id of the app, so the whole shown text must equal the
        // step exactly.
        if (id != 0 ? view.getId() == id
                : view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            found.add(view);
        }
        // The search is depth-first with the parent before its children, so #n counts views in
        // layout order.
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                find(((ViewGroup) view).getChildAt(i), id, text, found);
            }
        }
    }

    private int id(String name) {
        // This gives 0 when the package has no id of that name.
        return current.getResources().getIdentifier(name, "id", current.getPackageName());
    }

    /** Runs the app for two seconds, opening what it starts and returning results to the main screen. */
    public void settle(MainActivity main) throws Exception {
        // Twenty rounds of 100 ms move both real time and looper time on by 2 seconds. The sleep
        // lets background threads finish before idling runs what they posted.
        for (int i = 0; i < 20; i++) {
            Thread.sleep(100);
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            main.binding.drawerLayout.computeScroll();
            runStartedServices();
            // At most one started activity is opened per round. An intent with no component is
            // printed and not opened.
            Intent started = shadowOf(current).getNextStartedActivity();
            if (started != null && started.getComponent() != null) {
                currentIntent = started;
                // setup runs the activity through create, start and resume. The intent is kept so
                // its result can be returned later.
                current = Robolectric.buildActivity(Class.forName(started.getComponent().getClassName()).asSubclass(Activity.class), started).setup().get();
            } else if (started != null) {
                System.out.println("opened: " + started);
            }
            // Every finished activity returns its result to main, even one started from another
            // activity, using the intent of the activity opened last.
            if (current != main && current.isFinishing()) {
                shadowOf(main).receiveResult(currentIntent, shadowOf(current).getResultCode(), shadowOf(current).getResultIntent());
                current = main;
            }
        }
    }

    public void print(MainActivity main, String step) {
        System.out.println("== " + step);
        if (current == main) {
            System.out.println("status: " + main.binding.tvConnectStatus.getText() + " | server: " + main.binding.tvServerName.getText()
                    + " | " + main.binding.tvUid.getText()
                    + (main.binding.tvName.getVisibility() == View.VISIBLE ? " | name: " + main.binding.tvName.getText() : "")
                    + (main.binding.drawerLayout.isDrawerOpen(GravityCompat.START) ? " | drawer open" : "")
                    + (main.binding.viewVip.getVisibility() == View.VISIBLE ? " | VIP until " + main.binding.tvValidTime.getText()
                    + ", days " + main.binding.tvVipDays.getText() + ", " + main.binding.tvProduct.getText() : ""));
        } else {
            System.out.println(current.getClass().getSimpleName() + ": " + texts(current.getWindow().getDecorView()));
        }
        Dialog dialog = ShadowDialog.getLatestDialog();
        if (dialog != null && dialog.isShowing()) {
            System.out.println("dialog: " + texts(dialog.getWindow().getDecorView()));
        }
        // If several toasts appear between prints, only the latest one is printed.
        if (ShadowToast.shownToastCount() > toasts) {
            toasts = ShadowToast.shownToastCount();
            System.out.println("toast: " + ShadowToast.getTextOfLatestToast());
        }
    }

    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        // Views that are INVISIBLE or GONE are left out, along with everything inside them.
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        // A TextView with text is taken whole, and a checked CompoundButton is marked. A TextView
        // with empty text adds nothing.
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            boolean chosen = view instanceof CompoundButton && ((CompoundButton) view).isChecked();
            texts.add((chosen ? "(chosen) " : "") + ((TextView) view).getText());
        } else if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(texts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }
}
