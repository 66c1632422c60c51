/*
 * Drives MainActivity's theme screen under Robolectric. It covers opening and the live keyboard
 * preview, the apply button against the answers of the keyboard's theme service, the store
 * fallback, the policy panel in EU locales, and package install and removal broadcasts. It also
 * covers preview key feedback, the volume-key activation and what closing releases. Helpers
 * install the keyboard with a binder that records the apply request, open one screen at a time,
 * and match log lines tagged UserBehavior. After each test every opened controller is torn down
 * and the static EasterEggHelper.activated is reset, so neither leaks into the next test.
 */
package cmcm.com.keyboard.themeapk.base;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.TextView;

import cmcm.com.keyboard.themeapk.base.view.GuideDialog;
import cmcm.com.keyboard.themeapk.base.view.LoadingDialog;

import com.android.inputmethod.keyboard.BaseKeyboardView;
import com.android.inputmethod.keyboard.Key;
import com.android.inputmethod.keyboard.gesture.KeyPreviewView;
import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.view.GLView;
import com.cmcm.keyboard.aidl.ApplyCallback;
import com.cmcm.keyboard.aidl.IThemeManager;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowSystemClock;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

/** What the theme screen does, run through MainActivity. */
@RunWith(RobolectricTestRunner.class)
public class ThemeDetailActivityTest {
    /**
     * The exact store URI the screen must build, query string included; storeIntent compares it
     * whole.
     */
    private static final String STORE = "https://play.google.com/store/apps/details?id="
            + "panda.keyboard.emoji.theme&referrer=utm_source%3Dk_theme_cmcm.com.keyboard.themeapk.base%26cm_cn%3D1";
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Every controller open() creates, so close() can destroy them all.
     */
    private final List<ActivityController<MainActivity>> opened = new ArrayList<>();
    /**
     * The last params string passed to applyTheme by the screen.
     */
    private String sentParams;

    /** Background tasks run at once; frames come only as the clock moves (see StartApp). */
    @Before
    public void setUp() {
        // AsyncTask work runs synchronously on the calling thread, so results are in place when a
        // click returns.
        ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
        ShadowChoreographer.setPaused(true);
    }

    @After
    public void close() {
        for (ActivityController<MainActivity> c : opened) {
            c.pause().stop().destroy();
        }
        opened.clear();
        // A static flag, so it outlives the activity that set it.
        EasterEggHelper.activated = false;
    }

    /** Opens the screen after closing the one opened before, as one process shows one at a time. */
    private MainActivity open() {
        // Tears down earlier screens first, so only one MainActivity is alive when the new one is
        // built.
        close();
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        opened.add(controller);
        // Three frames let the GL keyboard preview lay out and draw before the caller inspects it.
        StartApp.drawFrames(3);
        return controller.get();
    }

    private static TextView control(MainActivity a) {
        return a.findViewById(R.id.theme_controll);
    }

    private static void idle() {
        // 100 ms of main-looper time lets posted callbacks and the bound service's reply run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
    }

    /** A keyboard whose theme service records the request and answers with the given code. */
    private void installAnswering(final int answer) {
        // Installs first for the package, service and intent filter. The line below then replaces
        // the binder that installKeyboard registered.
        StartApp.installKeyboard(1);
        shadowOf(app).setComponentNameAndServiceForBindService(StartApp.SERVICE, new IThemeManager.Stub() {
            public String getToken() {
                return "t";
            }

            public void applyTheme(String params, ApplyCallback callback) throws android.os.RemoteException {
                sentParams = params;
                // Answers synchronously inside the call, before applyTheme returns.
                callback.onResult(answer);
            }
        });
    }

    private boolean reported(String record) {
        // Prefix match, so a log line may carry more fields after the expected ones.
        return ShadowLog.getLogsForTag("UserBehavior").stream().anyMatch(l -> l.msg.startsWith(record));
    }

    private Intent storeIntent(MainActivity a) {
        // Takes the next started activity off the queue, so each call checks a new intent.
        Intent intent = shadowOf(a).getNextStartedActivity();
        assertEquals("com.android.vending", intent.getPackage());
        assertEquals(Uri.parse(STORE), intent.getData());
        return intent;
    }

    @Test
    public void opensThemeScreenWithLivePreviewAndReportsLaunch() {
        StartApp.installKeyboard(1);
        MainActivity a = open();
        assertEquals("Placeholder", ((TextView) a.findViewById(R.id.theme_name)).getText().toString());
        assertEquals("Apply", control(a).getText().toString());
        GLView content = GLEngine.peekInstance().getContentView();
        BaseKeyboardView keyboard = (BaseKeyboardView) content.findViewById(R.id.keyboard_view);
        assertNotNull(keyboard.getKeyboard());
        assertTrue(keyboard.getHeight() > 0);
        assertTrue(content.findViewById(R.id.bg_view).getTop() > 0);
        int children = keyboard.getChildCount();
        // 1100 ms of clock time lets the demo typing reach its first key and add a preview child.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(1100));
        assertTrue("the demo word's first key shows its preview", keyboard.getChildCount() > children);
        // The first open reports action=1 with the keyboard installed; the second open must report
        // action=2.
        assertTrue(reported("cminputbeautify_active realtime=true action=1 inlet=2 keyboard_installed=1"));
        open();
        assertTrue(reported("cminputbeautify_active realtime=true action=2"));
    }

    @Test
    public void applyAnswersOpenThemeCenterToastOrGuide() throws Exception {
        StartApp.installKeyboard(1);
        MainActivity a = open();
        control(a).performClick();
        idle();
        // The apply click with the service from installKeyboard shows a loading dialog, stores
        // this package as current_theme, starts the theme center in the keyboard package and
        // finishes the screen.
        assertTrue(ShadowDialog.getLatestDialog() instanceof LoadingDialog);
        assertEquals("cmcm.com.keyboard.themeapk.base", PreferenceManager.getDefaultSharedPreferences(app)
                .getString("current_theme", null));
        Intent center = shadowOf(a).getNextStartedActivity();
        assertEquals("cmcm.keyboard.theme.center", center.getAction());
        assertEquals("panda.keyboard.emoji.theme", center.getPackage());
        assertTrue(a.isFinishing());

        // Answer 1: the params are sent as JSON with the package name and CN, a failure toast
        // appears, the loading dialog closes and the screen stays open.
        installAnswering(1);
        MainActivity b = open();
        control(b).performClick();
        idle();
        JSONObject json = new JSONObject(sentParams);
        assertEquals("cmcm.com.keyboard.themeapk.base", json.getString("PACKAGE_NAME"));
        assertEquals("1", json.getString("CN"));
        assertEquals(b.getString(R.string.theme_changing_fail), ShadowToast.getTextOfLatestToast());
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(b.isFinishing());

        // Answer 2: a guide dialog is shown and left showing.
        installAnswering(2);
        MainActivity c = open();
        control(c).performClick();
        idle();
        assertTrue(ShadowDialog.getLatestDialog() instanceof GuideDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
    }

    /** An answer that comes at once still cancels the apply's 60 s timeout. */
    @Test
    public void fastAnswerCancelsTheTimeout() {
        installAnswering(0);
        MainActivity a = open();
        control(a).performClick();
        idle();
        // java.util.Timer.schedule throws IllegalStateException once the timer is cancelled, so
        // the throw proves the answer cancelled it.
        Timer timeout = ReflectionHelpers.getField(a, "timeoutTimer");
        assertThrows(IllegalStateException.class, () -> timeout.schedule(new TimerTask() {
            public void run() {
            }
        }, 60000));
    }

    @Test
    public void withoutKeyboardOrWithOldOneOpensStore() {
        // Nothing is installed here, so the control offers the keyboard, and a click opens the
        // store and reports the guide click.
        MainActivity a = open();
        assertEquals("Get the keyboard", control(a).getText().toString());
        control(a).performClick();
        storeIntent(a);
        assertTrue(reported("cminputbeautify_guide_click realtime=true click=1"));

        // versionCode 0 makes the control offer an update, which also opens the store.
        StartApp.installKeyboard(0);
        MainActivity b = open();
        assertEquals("Update the keyboard", control(b).getText().toString());
        control(b).performClick();
        storeIntent(b);

        // Answer 2 brings up the guide dialog; its positive button opens the store and dismisses
        // the dialog.
        installAnswering(2);
        MainActivity c = open();
        control(c).performClick();
        idle();
        GuideDialog guide = (GuideDialog) ShadowDialog.getLatestDialog();
        TextView button = guide.findViewById(android.R.id.button1);
        assertEquals("Update the keyboard", button.getText().toString());
        button.performClick();
        storeIntent(c);
        assertFalse(guide.isShowing());
    }

    @Test
    @Config(qualifiers = "de-rDE")
    public void europeanUserAnswersPolicyOnce() {
        MainActivity a = open();
        android.view.ViewGroup root = a.findViewById(R.id.container);
        // Under a German locale the container holds three children with the policy panel among
        // them. Until the policy is answered, a click on the control starts nothing.
        assertEquals(3, root.getChildCount());
        control(a).performClick();
        assertNull("theme clicks are off", shadowOf(a).getNextStartedActivity());
        a.findViewById(R.id.policy_reject).performClick();
        assertEquals(1, root.getChildCount());
        // The default is true, so false shows that reject wrote the answer.
        assertFalse(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gdpr_policy_accepted", true));
        control(a).performClick();
        storeIntent(a);

        // A new screen finds the stored answer and leaves the container at one child.
        android.view.ViewGroup again = open().findViewById(R.id.container);
        assertEquals("an answered policy is not shown again", 1, again.getChildCount());
    }

    @Test
    @Config(qualifiers = "fr-rFR")
    public void acceptRecordsAnswer() {
        MainActivity a = open();
        a.findViewById(R.id.policy_accept).performClick();
        assertEquals(1, ((android.view.ViewGroup) a.findViewById(R.id.container)).getChildCount());
        // The default is false, so true shows that accept wrote the answer.
        assertTrue(PreferenceManager.getDefaultSharedPreferences(app).getBoolean("gdpr_policy_accepted", false));
    }

    @Test
    public void installAndRemovalUpdateControl() {
        MainActivity a = open();
        assertEquals("Get the keyboard", control(a).getText().toString());
        StartApp.installKeyboard(1);
        Uri keyboard = Uri.parse("package:panda.keyboard.emoji.theme");
        // Adding the package and then broadcasting its data URI switches the control to Apply;
        // removal followed by its broadcast switches it back.
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_ADDED, keyboard));
        idle();
        assertEquals("Apply", control(a).getText().toString());
        shadowOf(app.getPackageManager()).removePackage("panda.keyboard.emoji.theme");
        app.sendBroadcast(new Intent(Intent.ACTION_PACKAGE_REMOVED, keyboard));
        idle();
        assertEquals("Get the keyboard", control(a).getText().toString());
    }

    @Test
    public void touchingPreviewKeyGivesFeedback() {
        open();
        BaseKeyboardView keyboard = (BaseKeyboardView) GLEngine.peekInstance().getContentView()
                .findViewById(R.id.keyboard_view);
        Key key = keyboard.getKeyboard().getKey('q');
        // Key centre in keyboard coordinates. The loop adds the left and top of the keyboard and
        // each ancestor to reach view-root coordinates. For example, x 10 plus half of width 40 is
        // 30, and a parent top of 300 adds 300 to y.
        int x = key.getX() + key.getWidth() / 2;
        int y = key.getY() + key.getHeight() / 2;
        for (GLView v = keyboard; v != null; v = v.getParent()) {
            x += v.getLeft();
            y += v.getTop();
        }
        MotionEvent down = MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, x, y, 0);
        int children = keyboard.getChildCount();
        // Dispatched through the view root, so hit-testing must route the event to the key.
        GLEngine.peekInstance().getViewRoot().dispatchTouchEvent(down);
        assertTrue(key.isPressed());
        assertTrue("the key shows its preview", keyboard.getChildCount() > children);
    }

    private static KeyPreviewView press(BaseKeyboardView keyboard, char c) {
        Key key = keyboard.getKeyboard().getKey(c);
        // One pixel inside the key's top-left corner. The newest child is taken to be the preview
        // this press added.
        keyboard.onTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, key.getX() + 1, key.getY() + 1, 0));
        return (KeyPreviewView) keyboard.getChildAt(keyboard.getChildCount() - 1);
    }

    /** Previews have the width of their background: edge ones are pinned, with the edge state. */
    @Test
    public void previewsAreWideAndPinnedAtTheEdges() {
        open();
        BaseKeyboardView keyboard = (BaseKeyboardView) GLEngine.peekInstance().getContentView()
                .findViewById(R.id.keyboard_view);
        // Three presses without release, so all three previews stay up for the frame below.
        KeyPreviewView q = press(keyboard, 'q'), p = press(keyboard, 'p'), g = press(keyboard, 'g');
        StartApp.drawFrames(1);
        Key key = keyboard.getKeyboard().getKey('g');
        assertEquals(1f, q.getPaint().getTextScaleX(), 0f);
        assertTrue(q.getWidth() > key.getWidth());
        assertEquals(0, q.getLeft());
        assertEquals(keyboard.getWidth(), p.getRight());
        // g's preview must be centred on its key, with integer halves on both sides.
        assertEquals(key.getX() + key.getWidth() / 2, (g.getLeft() + g.getRight()) / 2);
        assertArrayEquals(new int[] {R.attr.state_left_edge}, q.getBackground().getState());
        assertArrayEquals(new int[] {R.attr.state_right_edge}, p.getBackground().getState());
        assertArrayEquals(new int[0], g.getBackground().getState());
    }

    @Test
    public void seventeenQuickVolumeDownPressesActivate() {
        MainActivity a = open();
        KeyEvent up = new KeyEvent(KeyEvent.ACTION_UP, KeyEvent.KEYCODE_VOLUME_DOWN);
        // All presses below share one timestamp, so they count as quick ones.
        ShadowSystemClock.advanceBy(Duration.ofSeconds(2));
        // Sixteen presses are not enough; the seventeenth activates it.
        for (int i = 0; i < 16; i++) {
            a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, up);
        }
        assertFalse(EasterEggHelper.activated);
        a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, up);
        assertTrue(EasterEggHelper.activated);
        int toasts = ShadowToast.shownToastCount();
        for (int i = 0; i < 17; i++) {
            a.onKeyUp(KeyEvent.KEYCODE_VOLUME_DOWN, up);
        }
        // Once activated, further presses add no toasts.
        assertEquals("presses are no longer counted", toasts, ShadowToast.shownToastCount());
    }

    @Test
    public void pauseResumeAndCloseReleaseEverything() {
        installAnswering(1);
        // Built here rather than through open(), so it is not in opened and is destroyed in this
        // test.
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity a = controller.get();
        StartApp.drawFrames(3);
        control(a).performClick();
        idle();
        controller.pause();
        // Pausing clears the control's animation, and resuming starts it again.
        assertNull(control(a).getAnimation());
        controller.resume();
        assertNotNull(control(a).getAnimation());
        BaseKeyboardView keyboard = (BaseKeyboardView) GLEngine.peekInstance().getContentView()
                .findViewById(R.id.keyboard_view);
        controller.pause().stop().destroy();
        // Closing unbinds the one theme service connection and unregisters every receiver. It also
        // drops the keyboard, the GL content view and the current theme.
        assertEquals(1, shadowOf(app).getUnboundServiceConnections().size());
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
        assertNull(keyboard.getKeyboard());
        assertNull(GLEngine.peekInstance().getContentView());
        assertNull(com.android.inputmethod.theme.ThemeManager.getInstance().getCurrentTheme());
    }

    /** Closed before its keyboard is laid out, the screen still runs all of onDestroy. */
    @Test
    public void closingBeforeTheKeyboardIsLaidOutReleasesEverything() {
        // Created and started, then destroyed with no resume and no frame drawn.
        Robolectric.buildActivity(MainActivity.class).create().start().destroy();
        assertTrue(shadowOf(app).getRegisteredReceivers().isEmpty());
    }
}
