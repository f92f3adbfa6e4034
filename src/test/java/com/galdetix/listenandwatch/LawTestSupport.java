/*
 * Support for the listen and watch tests. Robolectric shadows make TabHost, TabSpec and
 * ActivityGroup run their own framework code and start activities that LocalActivityManager
 * embeds. UI steps open a room's home, wait on the main looper, find views by shown text, and
 * click them or pick list rows. Every lookup goes through await, which idles the looper and sleeps
 * 20 ms per round for up to 10 s of real time, then asserts. The tests list these shadows in their
 * @Config.
 */
package com.galdetix.listenandwatch;

import static org.junit.Assert.assertTrue;

import android.app.Activity;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.TextView;

import com.galdetix.app.AppTestSupport;
import com.galdetix.app.activity.HomeActivity;

import java.util.HashMap;
import java.util.Map;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.annotation.RealObject;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowViewGroup;
import org.robolectric.util.ReflectionHelpers;

/** Shared steps of the listen and watch job tests. */
final class LawTestSupport {
    private LawTestSupport() {
    }

    /** Robolectric's TabHost shadow shows no intent content; the framework's own TabHost does, as on a phone. */
    @Implements(android.widget.TabHost.class)
    public static class FrameworkTabHost extends ShadowViewGroup {
    }

    @Implements(android.widget.TabHost.TabSpec.class)
    public static class FrameworkTabSpec {
    }

    /** The same for ActivityGroup, whose shadow does not know the activity it shows. */
    @Implements(android.app.ActivityGroup.class)
    public static class FrameworkActivityGroup extends ShadowActivity {
    }

    /**
     * Robolectric cannot launch embedded activities (ActivityThread.startActivityNow); this starts
     * them through Robolectric's activity controller, as children of the manager's parent.
     */
    @Implements(android.app.LocalActivityManager.class)
    public static class EmbeddedActivities {
        /**
         * Robolectric injects the shadowed manager here, so its private mParent can be read by
         * reflection.
         */
        @RealObject
        private android.app.LocalActivityManager mManager;
        /**
         * Maps each tab id to the activity started for it. An entry is reused while later intents
         * name the same class.
         */
        private final Map<String, Activity> mStarted = new HashMap<>();
        /**
         * The activity last returned by startActivity, served by getCurrentActivity. It is null
         * before the first start.
         */
        private Activity mCurrent;

        @Implementation
        protected android.view.Window startActivity(String id, Intent intent) throws Exception {
            Activity child = mStarted.get(id);
            // A new child is built when the id has none or when the intent names another class.
            // For example, id "a" started first with one class and then with another gets a fresh
            // activity, which replaces the map entry.
            if (child == null || !child.getClass().getName().equals(intent.getComponent().getClassName())) {
                org.robolectric.android.controller.ActivityController<? extends Activity> controller = Robolectric.buildActivity(
                        Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class), intent);
                // The child's mParent is set before create, so it runs as an embedded child of the
                // manager's parent. Its startActivity calls then go through that parent.
                ReflectionHelpers.setField(Activity.class, controller.get(), "mParent", ReflectionHelpers.getField(mManager, "mParent"));
                // The full create, start, postCreate and resume sequence runs, so the child's
                // views exist by the time its window is returned.
                child = controller.create().start().postCreate(null).resume().get();
                mStarted.put(id, child);
            }
            mCurrent = child;
            // The caller receives the child's own window, whose decor view holds its content.
            return child.getWindow();
        }

        @Implementation
        protected Activity getCurrentActivity() {
            return mCurrent;
        }

        @Implementation
        protected Activity getActivity(String id) {
            // Yields null for an id that was never started.
            return mStarted.get(id);
        }
    }

    /** The home of a room (the default room, else as the room selector opens it), once its buttons are drawn. */
    static HomeActivity home(int roomId) throws Exception {
        HomeActivity home = AppTestSupport.connectAndOpenHome();
        // Room 11 is the one connectAndOpenHome shows. Any other id opens a second HomeActivity
        // that carries the room id extra.
        if (roomId != 11) {
            home = Robolectric.buildActivity(HomeActivity.class,
                    new Intent(home, HomeActivity.class).putExtra("com.galdetix.ui.RoomId", roomId)).setup().get();
        }
        // A final copy for the lambda, since home itself is reassigned above.
        HomeActivity shown = home;
        // The Listen button's presence marks the home buttons as drawn.
        await("home buttons", () -> shown.findViewById(com.galdetix.app.R.id.listen) != null);
        return home;
    }


    /** Runs the main looper until the condition holds (bounded). */
    static void await(String what, BooleanSupplier condition) throws InterruptedException {
        long deadline = System.currentTimeMillis() + 10000;
        // No duration is passed to idleMainLooper here, unlike LacJobsSupport.await, which steps
        // the looper 20 ms each round.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < deadline) {
            ShadowLooper.idleMainLooper();
            Thread.sleep(20);
        }
        // The condition is checked once more, so a success at the last moment still passes. The
        // message names what was awaited.
        assertTrue("waited for " + what, condition.getAsBoolean());
    }

    /** Waits until the stand-in's variable has the value. */
    static void await(standin.controller.ControllerStandIn standIn, int item, String name, String value) throws InterruptedException {
        // The message reads like "11.CURRENT_AUDIO_DEVICE=701". Calling equals on the expected
        // value makes a null variable count as not yet set.
        await(item + "." + name + "=" + value, () -> value.equals(standIn.variable(item, name)));
    }

    /** The view showing the text, once there is one (bounded). */
    static View shown(View root, String text) throws InterruptedException {
        // One-element array because the lambda cannot assign a local; it keeps the last lookup.
        View[] found = new View[1];
        // On failure the message appends every visible text under root, one per line, to show what
        // the screen held instead.
        await(text + " in\n" + text(root), () -> (found[0] = AppTestSupport.withText(root, text)) != null);
        return found[0];
    }

    /** Clicks the view that shows the text, or the clickable view holding it. */
    static void click(Activity activity, String text) throws InterruptedException {
        click(activity.getWindow().getDecorView(), text);
    }

    static void click(View root, String text) throws InterruptedException {
        View view = shown(root, text);
        // Climbs to the nearest clickable ancestor. At the root, whose parent is not a View, the
        // climb stops and that view is clicked even if it is not clickable.
        while (!view.isClickable() && view.getParent() instanceof View) {
            view = (View) view.getParent();
        }
        view.performClick();
        // One idle pass lets the click's posted work run before the caller looks at the result.
        ShadowLooper.idleMainLooper();
    }

    /** Taps the list row that shows the text, as the list's own click does. */
    static void pick(Activity activity, String text) throws InterruptedException {
        pick(activity.getWindow().getDecorView(), text);
    }

    static void pick(View root, String text) throws InterruptedException {
        View view = shown(root, text);
        // The text must lie inside an AdapterView; otherwise the climb reaches a parent that is
        // not a View and the cast throws.
        while (!(view.getParent() instanceof AdapterView)) {
            view = (View) view.getParent();
        }
        AdapterView<?> list = (AdapterView<?>) view.getParent();
        // Adapter position, not child index, as in LacJobsSupport.clickItem, so the id passed
        // along matches the item.
        int position = list.getPositionForView(view);
        list.performItemClick(view, position, list.getItemIdAtPosition(position));
        ShadowLooper.idleMainLooper();
    }

    /**
     * Visible non-empty texts in depth-first order, each ending in a newline; for example
     * "Radio\nNow Playing\n".
     */
    static String text(View root) {
        StringBuilder text = new StringBuilder();
        collect(root, text);
        return text.toString();
    }

    private static void collect(View view, StringBuilder text) {
        // A view that is not VISIBLE prunes its whole subtree. Empty texts add nothing.
        if (view.getVisibility() == View.VISIBLE) {
            if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
                text.append(((TextView) view).getText()).append('\n');
            }
            for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), text);
            }
        }
    }
}
