/*
 * Drives the app from its launcher activity through a chain of at most 20 screens and prints each
 * one. awaitNext runs the main looper until the current screen starts another, and it records in
 * the static forResult whether that start asked for a result. start then keeps the current screen
 * as the caller. When the started screen later finishes without starting anything, start hands its
 * result code and data back to the caller and goes on from there. When a screen just waits, goOn
 * swipes a pager or taps the next control. The run ends when nothing is started and nothing can be
 * tapped.
 */
package com.obdera;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.stub.StubServer;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Starts the app the way its launcher does, under Robolectric, with the stub server running. It
 * follows the screens the app opens by itself and, where a screen waits for the user, does what a
 * new user does to go on (agree to the privacy terms, leave the guide, pick the first major, take the
 * recommended books); it prints each screen and, at the end, the screen reached with its visible texts.
 * Run with: mvn -B test -Dtest=Start
 */
@RunWith(RobolectricTestRunner.class)
public class Start {

    /** The views a new user taps to go on, by resource name, in the order the screens come. */
    private static final String[] GO_ON = {"privacy_privileges_allow", "btn_guide_start", "btn_hot_recommend_ok"};

    @Test
    public void start() throws Exception {
        // The stub server starts before any activity, so requests made during creation reach it.
        StubServer.start();
        Application app = RuntimeEnvironment.getApplication();
        System.out.println("application: " + app.getClass().getName());
        Intent main = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setPackage(app.getPackageName());
        List<ResolveInfo> launchers = app.getPackageManager().queryIntentActivities(main, 0);
        // With no launcher activity there is nothing to drive, and the test ends without failing.
        if (launchers.isEmpty()) {
            System.out.println("no launcher activity in the manifest: the application started alone");
            return;
        }
        // The first launcher found is named explicitly, so launch can load its class by name.
        main.setClassName(app, launchers.get(0).activityInfo.name);
        // the user grants the permissions the app asks for
        Shadows.shadowOf(app).grantPermissions(app.getPackageManager().getPackageInfo(app.getPackageName(), PackageManager.GET_PERMISSIONS).requestedPermissions);
        Activity screen = launch(main);
        Activity caller = null;
        Intent callerIntent = null;
        // The step cap ends the run if screens keep opening one another.
        for (int step = 0; step < 20; step++) {
            Intent next = awaitNext(screen);
            if (next == null && screen.isFinishing() && caller != null) {
                // a screen opened for a result hands it back to the screen that asked
                Shadows.shadowOf(caller).receiveResult(callerIntent, Shadows.shadowOf(screen).getResultCode(), Shadows.shadowOf(screen).getResultIntent());
                screen = caller;
                caller = null;
                continue;
            }
            // When nothing was started, goOn acts on the same screen and the loop waits again; the
            // loop stops once goOn finds nothing to do.
            if (next == null) {
                if (!goOn(screen)) break;
                continue;
            }
            if (next == null || next.getComponent() == null) break;
            // forResult was set by the awaitNext call just above, so it describes this intent.
            if (forResult) {
                caller = screen;
                callerIntent = next;
            }
            screen = launch(next);
        }
        System.out.println("screen reached: " + screen.getClass().getName());
        print(screen.getWindow().getDecorView());
    }

    private static boolean forResult;

    private static Intent awaitNext(Activity a) throws InterruptedException {
        // Makes up to 60 polls, each idling 100 ms of main-looper time and sleeping 20 ms, then
        // gives up with null.
        for (int i = 0; i < 60; i++) {
            ShadowLooper.idleMainLooper(100, TimeUnit.MILLISECONDS);
            ShadowActivity.IntentForResult r = Shadows.shadowOf(a).getNextStartedActivityForResult();
            forResult = r != null;
            // a start for a result is in both of Robolectric's lists
            Intent plain = Shadows.shadowOf(a).getNextStartedActivity();
            Intent next = r != null ? r.intent : plain;
            if (next != null) return next;
            Thread.sleep(20);
        }
        return null;
    }

    /** Taps what a new user taps on this screen; false when the screen offers nothing to go on with. */
    private static boolean goOn(Activity a) {
        ViewPager pages = find(a.getWindow().getDecorView(), ViewPager.class);
        // A pager not yet on its last page moves on one page without animation, so a three-page
        // pager takes two swipes before its buttons are tried.
        if (pages != null && pages.getAdapter() != null && pages.getCurrentItem() < pages.getAdapter().getCount() - 1) {
            System.out.println("  swipe to the next page");
            pages.setCurrentItem(pages.getCurrentItem() + 1, false);
            return true;
        }
        // The names are tried in GO_ON order and the first shown view wins. The value returned is
        // performClick's, which is true only when a click listener ran.
        for (String name : GO_ON) {
            View v = a.findViewById(a.getResources().getIdentifier(name, "id", a.getPackageName()));
            if (v != null && v.isShown()) {
                System.out.println("  tap: " + name);
                return v.performClick();
            }
        }
        View list = a.findViewById(a.getResources().getIdentifier("listview_select_coache", "id", a.getPackageName()));
        if (list instanceof ListView && ((ListView) list).getAdapter() != null && !((ListView) list).getAdapter().isEmpty()) {
            // Row 0 is built through the adapter rather than taken from the list, and its layout0
            // cell is clicked.
            View row = ((ListView) list).getAdapter().getView(0, null, (ListView) list);
            System.out.println("  tap: the first major");
            return row.findViewById(a.getResources().getIdentifier("layout0", "id", a.getPackageName())).performClick();
        }
        return false;
    }

    private static <T> T find(View v, Class<T> type) {
        // Searches depth-first and returns the first match, which may be v itself.
        if (type.isInstance(v)) return type.cast(v);
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                T found = find(((ViewGroup) v).getChildAt(i), type);
                if (found != null) return found;
            }
        }
        return null;
    }

    private static Activity launch(Intent intent) throws Exception {
        System.out.println("screen: " + intent.getComponent().getClassName());
        @SuppressWarnings("unchecked")
        Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
        // setup() takes the activity through create, start, resume and becoming visible, as a real
        // launch would.
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    private static void print(View v) {
        // A view that is not VISIBLE is skipped along with all its children.
        if (v.getVisibility() != View.VISIBLE) return;
        if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
            System.out.println("  text: " + ((TextView) v).getText());
        }
        if (v instanceof ViewGroup) {
            ViewGroup g = (ViewGroup) v;
            for (int i = 0; i < g.getChildCount(); i++) print(g.getChildAt(i));
        }
    }
}
