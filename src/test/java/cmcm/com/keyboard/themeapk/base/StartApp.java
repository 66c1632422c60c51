/*
 * Registers the keyboard package and its theme service with Robolectric's package manager, steps
 * the GL renderer by hand, and renders the theme screen to a PNG. The other tests reuse
 * installKeyboard and drawFrames. start() chains the same pieces: install, set up MainActivity,
 * draw ten frames, paint the Android decor view onto a bitmap, then overlay the GL content tree
 * offset to where the render surface sits in the window. Native graphics mode lets Bitmap and
 * Canvas produce real pixels.
 */
package cmcm.com.keyboard.themeapk.base;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.Looper;
import android.view.View;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.engine.node.RenderNode;
import com.cmcm.gl.engine.renderer.FrameClock;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.HardwareCanvas;
import com.cmcm.keyboard.theme.ThemeManagerService;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowChoreographer;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.File;
import java.io.FileOutputStream;
import java.time.Duration;

/**
 * The start: installs the keyboard app with its theme service (the stand-in from stubs/), opens
 * the theme screen, draws a few frames of the keyboard preview and writes target/start.png.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {
    static final String KEYBOARD = "panda.keyboard.emoji.theme";
    static final ComponentName SERVICE =
            new ComponentName(KEYBOARD, "com.cmcm.keyboard.theme.ThemeManagerService");

    /** Installs the keyboard at the version (0 asks for an update) with its bound theme service. */
    static void installKeyboard(int versionCode) {
        Application app = RuntimeEnvironment.getApplication();
        PackageInfo pkg = new PackageInfo();
        pkg.packageName = KEYBOARD;
        pkg.versionCode = versionCode;
        pkg.applicationInfo = new ApplicationInfo();
        pkg.applicationInfo.packageName = KEYBOARD;
        // Only the package and its applicationInfo are filled in; no other package fields are set.
        ShadowPackageManager pm = shadowOf(app.getPackageManager());
        pm.installPackage(pkg);
        // addServiceIfNotPresent keeps repeated installs in one test from adding the service
        // twice.
        pm.addServiceIfNotPresent(SERVICE);
        // Lets intents with this action resolve to SERVICE.
        pm.addIntentFilterForService(SERVICE, new IntentFilter("android.service.keyboardTheme.ManagerService"));
        // Binding to SERVICE now returns the binder of a freshly created ThemeManagerService.
        // ThemeDetailActivityTest.installAnswering replaces it afterwards with its own binder.
        shadowOf(app).setComponentNameAndServiceForBindService(SERVICE,
                Robolectric.buildService(ThemeManagerService.class).create().get().onBind(null));
    }

    /**
     * Draws frames of the GL preview, idling the main looper 16 ms between them. The GL thread
     * does not run here, so its first calls, surface created and sized, are made here too.
     */
    static void drawFrames(int count) {
        // The renderer serves as the frame clock; it is read again for every frame, so a relayout
        // between frames is picked up.
        FrameClock clock = GLEngine.peekInstance().getRenderer();
        View surface = GLEngine.peekInstance().getRenderSurface();
        for (int i = 0; i < count; i++) {
            // Advancing the main looper's clock by 16 ms runs the work due by then, including the
            // paused Choreographer's frames.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(16));
            // Any size mismatch, such as before the renderer has been sized or after a relayout,
            // replays surface creation and change. Frames with an unchanged size only draw.
            if (clock.getWidth() != surface.getWidth() || clock.getHeight() != surface.getHeight()) {
                // Null GL10 and config arguments are passed because no GL thread supplies them
                // here.
                clock.onSurfaceCreated(null, null);
                clock.onSurfaceChanged(null, surface.getWidth(), surface.getHeight());
            }
            clock.onDrawFrame(null);
        }
    }

    /**
     * Draws GL views onto a bitmap, each child at its place, where the surface would show them:
     * their backgrounds, images and Canvas drawing (the keys); what they draw with GL is absent.
     */
    private static class ViewCanvas extends HardwareCanvas {
        ViewCanvas(Bitmap bitmap) {
            setBitmap(bitmap);
        }

        @Override
        public void drawRenderNode(RenderNode node) {
            GLView view = node.getView();
            // Save, translate and clip put the view at its place within its parent. restoreToCount
            // undoes them, so the next sibling starts from the parent's state.
            int saved = save();
            translate(view.getLeft(), view.getTop());
            clipRect(0, 0, view.getWidth(), view.getHeight());
            view.draw(this);
            restoreToCount(saved);
        }
    }

    @Test
    public void start() throws Exception {
        // Android frames only as the clock moves: free-running ones never let the clock pass the
        // effects' endless TimeAnimator.
        ShadowChoreographer.setPaused(true);
        installKeyboard(1);
        ActivityController<MainActivity> controller =
                Robolectric.buildActivity(MainActivity.class).setup();
        drawFrames(10);
        // The decor view is drawn first with a plain Canvas. The GL render surface adds nothing to
        // it, so its content is overlaid next.
        View window = controller.get().getWindow().getDecorView();
        Bitmap shot = Bitmap.createBitmap(window.getWidth(), window.getHeight(), Bitmap.Config.ARGB_8888);
        window.draw(new Canvas(shot));
        int[] at = new int[2];
        // Where the render surface sits in the window; the GL tree is shifted by that offset.
        GLEngine.peekInstance().getRenderSurface().getLocationInWindow(at);
        ViewCanvas canvas = new ViewCanvas(shot);
        canvas.translate(at[0], at[1]);
        // updateDisplayListIfDirty supplies the content view's render node, which drawRenderNode
        // places and draws.
        canvas.drawRenderNode(GLEngine.peekInstance().getContentView().updateDisplayListIfDirty());
        // mkdirs does nothing when target already exists.
        new File("target").mkdirs();
        try (FileOutputStream out = new FileOutputStream("target/start.png")) {
            shot.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        System.out.println("wrote " + new File("target/start.png").getAbsolutePath());
        controller.pause().stop().destroy();
    }
}
