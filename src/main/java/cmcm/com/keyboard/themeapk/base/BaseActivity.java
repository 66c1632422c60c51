/*
 * Hosts GL-rendered content inside an ordinary activity. A subclass first calls attachGLContainer,
 * which gets the engine instance bound to this activity and adds its root layout to the window,
 * and then calls setGLContentView. After that, the lifecycle callbacks reach the same engine
 * through peekInstance and forward pause and resume to it.
 */
package cmcm.com.keyboard.themeapk.base;

import android.app.Activity;
import android.view.ViewGroup;

import com.cmcm.gl.engine.GLEngine;
import com.cmcm.gl.view.GLView;

/**
 * An activity that shows GL views: it places the GL engine's render surface in a container of
 * its window, sets the GL content and pauses and resumes the surface with the activity.
 */
public abstract class BaseActivity extends Activity {
    /** Puts the engine's root layout, which holds the render surface, into the container. */
    protected void attachGLContainer(ViewGroup container) {
        container.addView(GLEngine.getInstance(this, false).getRootLayout());
    }

    /** Makes the view the engine's content; attachGLContainer must have run. */
    protected void setGLContentView(GLView view) {
        GLEngine.peekInstance().setContentView(view);
    }

    @Override
    protected void onResume() {
        super.onResume();
        // The null check lets an activity that never attached a GL container resume without
        // touching an engine.
        if (GLEngine.peekInstance() != null) {
            GLEngine.peekInstance().onResume();
        }
    }

    @Override
    protected void onPause() {
        // The engine pauses before super.onPause(). onResume does the reverse and resumes the
        // engine after super.onResume().
        if (GLEngine.peekInstance() != null) {
            GLEngine.peekInstance().onPause();
        }
        super.onPause();
    }
}
