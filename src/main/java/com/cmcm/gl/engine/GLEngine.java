/*
 * Builds and owns a single static rendering stack. The constructor creates an input manager set to
 * mode 1, a RenderSurface with the chosen translucency, a FrameClock renderer attached to that
 * surface, a GLViewRootImpl and a SceneManager. It then calls attachRenderView, which puts a
 * hidden container and the surface into a fresh root FrameLayout. getInstance hands out the engine
 * and re-attaches it on later calls. setContentView wraps a GLView and installs it in the view
 * root, while removeContentView tears that down and resets the renderer.
 */
package com.cmcm.gl.engine;

import android.content.Context;
import android.opengl.GLSurfaceView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.cmcm.gl.engine.c3dengine.EngineThread;
import com.cmcm.gl.engine.c3dengine.SceneManager;
import com.cmcm.gl.engine.host.HostListener;
import com.cmcm.gl.engine.input.InputManager;
import com.cmcm.gl.engine.node.RenderSurface;
import com.cmcm.gl.engine.renderer.FrameClock;
import com.cmcm.gl.engine.renderer.FrameConfig;
import com.cmcm.gl.engine.timer.FrameTimer;
import com.cmcm.gl.view.GLView;
import com.cmcm.gl.view.GLViewRootImpl;
import com.cmcm.gl.widget.GLFrameLayout;

public final class GLEngine {
    /**
     * Raised by each attachRenderView call; no code here lowers it.
     */
    private static int attachCount;
    private static GLEngine instance;
    private Context context;
    private boolean dispatchEnabled;

    private ViewGroup container;

    private HostListener host;
    private GLView contentView;
    private GLFrameLayout contentLayout;
    private InputManager inputManager;
    private FrameLayout rootLayout;
    private RenderSurface surface;
    private FrameClock renderer;
    private GLViewRootImpl viewRoot;
    private boolean translucent;
    private FrameTimer frameTimer;
    private SceneManager sceneManager;


    static {
        attachCount = 0;
    }

    private GLEngine(Context context, boolean translucent) {
        this.dispatchEnabled = false;
        // Set before the remaining parts are built, so peekInstance already returns this engine
        // while the rest of the constructor runs.
        instance = this;
        this.context = context;
        this.inputManager = new InputManager();
        this.inputManager.setMode(1);
        this.translucent = translucent;
        this.surface = new RenderSurface(context, this, translucent);
        this.renderer = new FrameClock(context, this);
        this.surface.setRenderer(this.renderer);
        // With RENDERMODE_WHEN_DIRTY a GLSurfaceView draws only when a render is requested, not
        // continuously.
        this.surface.setRenderMode(GLSurfaceView.RENDERMODE_WHEN_DIRTY);
        this.viewRoot = new GLViewRootImpl(context, null, this.renderer, this.surface);
        this.sceneManager = new SceneManager(this);
        attachRenderView();
        this.frameTimer = new FrameTimer();
    }

    /**
     * The first call fixes the translucency, and later calls ignore context. A later call with a
     * different flag returns null and leaves the engine as is: created with false, a call with
     * true yields null. A call with the same flag rebuilds the layouts through attachRenderView.
     */
    public static GLEngine getInstance(Context context, boolean translucent) {
        if (instance == null) {
            instance = new GLEngine(context, translucent);
        } else if (instance.isTranslucent() != translucent) {
            return null;
        } else {
            instance.attachRenderView();
        }
        return instance;
    }

    public static GLEngine peekInstance() {
        return instance;
    }

    public static boolean isRenderThread() {
        return Thread.currentThread().getId() == FrameClock.threadId;
    }

    /**
     * Detaches the surface from its previous ViewGroup parent and empties that parent. It then
     * builds a new root and container and forgets the previous content view.
     */
    private void attachRenderView() {
        ViewGroup viewGroup = null;
        try {
            viewGroup = (ViewGroup) this.surface.getParent();
        } catch (Exception ignored) {
        }
        if (viewGroup != null) {
            viewGroup.removeView(this.surface);
            viewGroup.removeAllViews();
        }
        this.rootLayout = new FrameLayout(this.context);
        this.contentView = null;
        this.container = new FrameLayout(this.context);
        this.container.setVisibility(View.GONE);
        // The container stays GONE and gets a fixed 4000 by 400 layout box set directly.
        this.container.layout(0, 0, 4000, 400);
        this.rootLayout.addView(this.container);
        // Added after the container, so the FrameLayout draws the surface above it.
        this.rootLayout.addView(this.surface);
        attachCount++;
    }

    public EngineThread getScene() {
        return this.sceneManager;
    }

    public void setBufferMode(int mode) {
        FrameConfig.apply(mode);
    }

    public void setContentView(GLView view) {
        this.contentView = view;
        this.viewRoot.dispatchDetachedFromWindow();
        // Each call builds a new GLFrameLayout with id android.R.id.content around the view;
        // unlike removeContentView, the previous wrapper is not emptied here.
        this.contentLayout = new GLFrameLayout(this.context);
        this.contentLayout.setId(android.R.id.content);
        this.contentLayout.addView(view);
        this.viewRoot.setView(this.contentLayout, null, null);
        view.invalidate();
    }

    public Context getContext() {
        return this.context;
    }

    public void removeContentView(GLView view) {
        // Acts only for the current content view object. Afterwards getRootLayout and getContainer
        // return null until getInstance runs attachRenderView again.
        if (view == this.contentView) {
            ViewGroup viewGroup = (ViewGroup) this.surface.getParent();
            if (viewGroup != null) {
                viewGroup.removeView(this.surface);
                viewGroup.removeAllViews();
            }
            this.viewRoot.dispatchDetachedFromWindow();
            if (this.contentLayout != null) {
                this.contentLayout.removeAllViews();
            }
            this.contentLayout = null;
            this.contentView = null;
            this.rootLayout = null;
            this.container = null;
            this.renderer.reset();
        }
    }

    public HostListener getHost() {
        return this.host;
    }

    public GLView getContentView() {
        return this.contentView;
    }

    public ViewGroup getContainer() {
        return this.container;
    }

    public FrameLayout getRootLayout() {
        return this.rootLayout;
    }

    public RenderSurface getRenderSurface() {
        return this.surface;
    }

    public GLViewRootImpl getViewRoot() {
        return this.viewRoot;
    }

    public void onResume() {
        this.surface.resume();
    }

    public FrameClock getRenderer() {
        return this.renderer;
    }

    public void onPause() {
        this.surface.pause();
    }

    public void onStop() {
        this.surface.stop();
    }

    public void onLowMemory() {
    }

    public void disableDispatch() {
        this.dispatchEnabled = false;
    }

    public void enableDispatch() {
        this.dispatchEnabled = true;
    }

    public boolean isTranslucent() {
        return this.translucent;
    }
}
