/*
 * The start host: stands in for Android and the user's hands under Robolectric. It opens the app
 * as Android does (MainApplication, then the launcher activity), starts and finishes the activities
 * the app asks for, with their results, and carries out a user's actions: tap a view by its text,
 * its description or its id name, hold it, drag it, type into the focused field, drag a seek bar,
 * press back, wait, save a screenshot. describe() tells what the screen shows. The app does the rest.
 */
package com.jieli.speaker;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.view.ViewPager;
import android.support.v4.widget.DrawerLayout;
import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.AdapterView;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.jieli.jl_aimate.ui.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadow.api.Shadow;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.util.ReflectionHelpers;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import static org.robolectric.Shadows.shadowOf;

public class Host {
    /** How long the host lets the app run after each action. */
    static final int SETTLE_MS = 300;

    public final Application app;
    public final Speaker speaker;
    private final List<ActivityController<? extends Activity>> stack = new ArrayList<>();
    private final List<Integer> requestCodes = new ArrayList<>();
    private int toastsSeen;
    private Bitmap frame;

    private Host(Application app, Speaker speaker) {
        this.app = app;
        this.speaker = speaker;
    }

    /** A phone with the speaker in range; the app opened from its launcher. */
    public static Host start() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        Host host = new Host(app, Phone.prepare(app));
        host.launch(new Intent(app, MainActivity.class));
        host.settle(SETTLE_MS);
        return host;
    }

    public Activity top() {
        return stack.isEmpty() ? null : stack.get(stack.size() - 1).get();
    }

    // ---------------------------------------------------------------- the user's actions

    /** Taps the shown view with this text, description or id name; an item of a list taps its row. */
    public void tap(String target) {
        View view = find(target);
        View clickable = view;
        while (clickable != null && !clickable.isClickable() && !(clickable.getParent() instanceof AdapterView)) {
            ViewParent parent = clickable.getParent();
            clickable = parent instanceof View ? (View) parent : null;
        }
        if (clickable != null && clickable.getParent() instanceof AdapterView && !clickable.isClickable()) {
            AdapterView<?> list = (AdapterView<?>) clickable.getParent();
            int position = list.getPositionForView(clickable);
            list.performItemClick(clickable, position, list.getItemIdAtPosition(position));
        } else {
            (clickable != null ? clickable : view).performClick();
        }
        settle(SETTLE_MS);
    }

    /** Presses the view and lets go after ms, as a finger would. */
    public void hold(String target, int ms) throws InterruptedException {
        View view = find(target);
        long down = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        // A finger is held in real time too: the app's recording threads run meanwhile.
        for (int t = 0; t < ms; t += 50) {
            settle(Math.min(50, ms - t));
            Thread.sleep(10);
        }
        long up = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(down, up, MotionEvent.ACTION_UP, view.getWidth() / 2f, view.getHeight() / 2f, 0));
        settle(SETTLE_MS);
    }

    /**
     * A finger's swipe on the shown view: down at its middle, moved by dx and dy (dp) a frame at a
     * time, held still a moment and lifted; the window hands the touches on as Android does.
     */
    public void drag(String target, float dx, float dy) {
        View view = find(target);
        View root = view.getRootView();
        int[] at = new int[2];
        view.getLocationInWindow(at);
        float x = at[0] + view.getWidth() / 2f, y = at[1] + view.getHeight() / 2f;
        float density = app.getResources().getDisplayMetrics().density;
        long down = SystemClock.uptimeMillis();
        root.dispatchTouchEvent(MotionEvent.obtain(down, down, MotionEvent.ACTION_DOWN, x, y, 0));
        int steps = 20;
        for (int i = 1; i <= steps; i++) {
            settle(16);
            root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_MOVE,
                    x + dx * density * i / steps, y + dy * density * i / steps, 0));
        }
        settle(200);
        root.dispatchTouchEvent(MotionEvent.obtain(down, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP,
                x + dx * density, y + dy * density, 0));
        // long enough for a wheel that snaps to a row to come to rest
        settle(2 * SETTLE_MS);
    }

    /** Types into the focused field, or the only shown one. */
    public void type(String text) {
        View focus = null;
        for (View root : roots()) {
            View f = root.findFocus();
            if (f instanceof EditText) focus = f;
        }
        if (focus == null) {
            List<View> fields = new ArrayList<>();
            for (View root : roots()) collect(root, fields, EditText.class);
            if (fields.size() != 1) throw new IllegalStateException("no field to type into");
            focus = fields.get(0);
        }
        ((EditText) focus).setText(text);
        settle(SETTLE_MS);
    }

    /** Drags the seek bar with this id name to the given share (0..100) of its length. */
    public void seek(String target, int percent) {
        View bar = find(target);
        float y = bar.getHeight() / 2f;
        float x = bar.getPaddingLeft() + (bar.getWidth() - bar.getPaddingLeft() - bar.getPaddingRight()) * percent / 100f;
        long t = SystemClock.uptimeMillis();
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_MOVE, x, y, 0));
        bar.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, x, y, 0));
        settle(SETTLE_MS);
    }

    public void back() {
        Dialog dialog = shownDialog();
        if (dialog != null) {
            dialog.onBackPressed();
        } else {
            top().onBackPressed();
        }
        settle(SETTLE_MS);
    }

    /** Lets the app and the speaker run for ms, starting and finishing activities as asked. */
    public void settle(long ms) {
        long step = 50;
        for (long t = 0; t < ms; t += step) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(Math.min(step, ms - t)));
            while (transition()) {
                shadowOf(Looper.getMainLooper()).idle();
            }
            drawFrame();
        }
    }

    /** Draws the screen where it changed, as Android draws a frame: sliding views (a drawer, a pager, a wheel) move on draws. */
    private void drawFrame() {
        for (View root : roots()) {
            if (root.getWidth() == 0 || !root.isDirty()) continue;
            if (frame == null || frame.getWidth() != root.getWidth() || frame.getHeight() != root.getHeight()) {
                frame = Bitmap.createBitmap(root.getWidth(), root.getHeight(), Bitmap.Config.ARGB_8888);
            }
            root.draw(new Canvas(frame));
        }
    }

    /** Draws the screen, with a shown dialog over it, to a PNG file. */
    public void screenshot(String path) throws Exception {
        View decor = top().getWindow().getDecorView();
        Bitmap bitmap = Bitmap.createBitmap(Math.max(1, decor.getWidth()), Math.max(1, decor.getHeight()), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(bitmap);
        decor.draw(canvas);
        Dialog dialog = shownDialog();
        if (dialog != null) {
            View d = dialog.getWindow().getDecorView();
            canvas.drawARGB(0x80, 0, 0, 0);
            canvas.save();
            canvas.translate((bitmap.getWidth() - d.getWidth()) / 2f, (bitmap.getHeight() - d.getHeight()) / 2f);
            d.draw(canvas);
            canvas.restore();
        }
        File file = new File(path);
        if (file.getAbsoluteFile().getParentFile() != null) file.getAbsoluteFile().getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(file)) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }

    // ---------------------------------------------------------------- what the screen shows

    /** The top screen's shown texts, a shown dialog's texts, and the toasts since the last call. */
    public String describe() {
        StringBuilder sb = new StringBuilder();
        Activity top = top();
        sb.append("screen: ").append(top == null ? "(the app has closed)" : top.getClass().getSimpleName()).append('\n');
        if (top != null) {
            sb.append("  ").append(texts(top.getWindow().getDecorView())).append('\n');
        }
        Dialog dialog = shownDialog();
        if (dialog != null) {
            sb.append("dialog: ").append(texts(dialog.getWindow().getDecorView())).append('\n');
        }
        for (String toast : newToasts()) {
            sb.append("toast: ").append(toast).append('\n');
        }
        return sb.toString();
    }

    /** Texts of the toasts shown since the last call. */
    public List<String> newToasts() {
        List<String> texts = new ArrayList<>();
        List<Toast> toasts = shadowOf(app).getShownToasts();
        for (int i = toastsSeen; i < toasts.size(); i++) {
            texts.add(String.valueOf(ReflectionHelpers.<Object>getField(Shadow.extract(toasts.get(i)), "text")));
        }
        toastsSeen = toasts.size();
        return texts;
    }

    public Dialog shownDialog() {
        Dialog shown = null;
        for (Dialog dialog : ShadowDialog.getShownDialogs()) {
            if (dialog.isShowing()) shown = dialog;
        }
        return shown;
    }

    private String texts(View root) {
        List<View> views = new ArrayList<>();
        collect(root, views, View.class);
        StringBuilder sb = new StringBuilder();
        for (View v : views) {
            String text = null;
            if (v instanceof TextView && ((TextView) v).getText().length() > 0) {
                text = ((TextView) v).getText().toString().replace('\n', ' ');
                if (v instanceof EditText) text = "[" + text + "]";
            } else if (v instanceof ImageView && v.isClickable()) {
                text = "(" + (v.getContentDescription() != null ? v.getContentDescription() : idName(v)) + ")";
            }
            if (v instanceof CompoundButton) {
                text = (((CompoundButton) v).isChecked() ? "[x]" : "[ ]") + (text == null ? "" : " " + text);
            }
            if (text != null) {
                if (sb.length() > 0) sb.append(" | ");
                sb.append(text);
            }
        }
        return sb.toString();
    }

    /** Views under root that a user sees, in drawing order; a closed drawer and a pager's other pages hide theirs. */
    private static <T extends View> void collect(View view, List<View> out, Class<T> type) {
        if (view.getVisibility() != View.VISIBLE) return;
        if (view.getLayoutParams() instanceof DrawerLayout.LayoutParams
                && ((DrawerLayout.LayoutParams) view.getLayoutParams()).gravity != Gravity.NO_GRAVITY
                && view.getParent() instanceof DrawerLayout
                && !((DrawerLayout) view.getParent()).isDrawerVisible(view)) {
            return;
        }
        if (view.getParent() instanceof ViewPager) {
            // a pager's pages beside the one shown are off the screen
            ViewPager pager = (ViewPager) view.getParent();
            if (view.getRight() <= pager.getScrollX() || view.getLeft() >= pager.getScrollX() + pager.getWidth()) return;
        }
        if (type.isInstance(view)) out.add(view);
        if (view instanceof ViewGroup) {
            ViewGroup group = (ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) collect(group.getChildAt(i), out, type);
        }
    }

    private List<View> roots() {
        List<View> roots = new ArrayList<>();
        Dialog dialog = shownDialog();
        if (dialog != null) {
            roots.add(dialog.getWindow().getDecorView());
        } else if (top() != null) {
            roots.add(top().getWindow().getDecorView());
        }
        return roots;
    }

    /** Whether a view with this text, description or id name is shown. */
    public boolean shows(String target) {
        try {
            find(target);
            return true;
        } catch (IllegalArgumentException e) {
            return false;
        }
    }

    /** The last shown view whose text, description or id name is target (a dialog first). */
    public View find(String target) {
        for (View root : roots()) {
            List<View> views = new ArrayList<>();
            collect(root, views, View.class);
            View found = null;
            for (View v : views) {
                if (matches(v, target)) found = v;
            }
            if (found != null) return found;
        }
        throw new IllegalArgumentException("nothing shown is \"" + target + "\"");
    }

    private String idName(View v) {
        try {
            return app.getResources().getResourceEntryName(v.getId());
        } catch (Exception e) {
            return "?";
        }
    }

    private boolean matches(View v, String target) {
        if (v instanceof TextView && target.contentEquals(((TextView) v).getText())) return true;
        if (v.getContentDescription() != null && target.contentEquals(v.getContentDescription())) return true;
        return v.getId() != View.NO_ID && target.equals(idName(v));
    }

    // ---------------------------------------------------------------- activities, as Android runs them

    private void launch(Intent intent) {
        launch(intent, -1);
    }

    private void launch(Intent intent, int requestCode) {
        Class<? extends Activity> type;
        try {
            type = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
        if (!stack.isEmpty()) {
            stack.get(stack.size() - 1).pause().stop();
        }
        ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent);
        stack.add(controller);
        requestCodes.add(requestCode);
        controller.setup();
    }

    /** Starts one activity the app asked for, or finishes one that finished; false when none. */
    private boolean transition() {
        Intent next = shadowOf(app).getNextStartedActivity();
        if (next != null && next.getComponent() != null) {
            int requestCode = -1;
            Activity top = top();
            if (top != null) {
                ShadowActivity.IntentForResult forResult = shadowOf(top).peekNextStartedActivityForResult();
                if (forResult != null && forResult.intent.filterEquals(next)) {
                    requestCode = shadowOf(top).getNextStartedActivityForResult().requestCode;
                }
            }
            launch(next, requestCode);
            return true;
        }
        for (int i = stack.size() - 1; i >= 0; i--) {
            Activity activity = stack.get(i).get();
            if (!activity.isFinishing()) continue;
            if (i == 0) {
                // The app's last activity exits the process when destroyed: it is left as it is.
                stack.clear();
                return false;
            }
            ActivityController<? extends Activity> controller = stack.remove(i);
            int requestCode = requestCodes.remove(i);
            if (i == stack.size()) {
                controller.pause().stop();
            }
            controller.destroy();
            if (i == stack.size()) {
                Activity below = top();
                if (requestCode >= 0) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(below).receiveResult(activity.getIntent(), finished.getResultCode(), finished.getResultIntent());
                }
                stack.get(stack.size() - 1).restart().resume();
            }
            return true;
        }
        return false;
    }
}
