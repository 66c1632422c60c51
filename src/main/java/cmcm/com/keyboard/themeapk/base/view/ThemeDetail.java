/*
 * Finds its children once inflation finishes and takes the title and name from static getters on
 * ThemeDetailActivity, so those values must be available before this layout is inflated. The
 * activity then drives the single control through this view. It sets the click listener and picks
 * the label and background for each ThemeStatus. It also calls resume, pause and onPolicyClosed to
 * start or clear the flash.
 */
package cmcm.com.keyboard.themeapk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.RelativeLayout;
import android.widget.TextView;

import cmcm.com.keyboard.themeapk.base.R;
import cmcm.com.keyboard.themeapk.base.ThemeDetailActivity;

/**
 * The theme screen: the theme's icon, title and name, the container of the keyboard preview and
 * the control that installs or updates the keyboard or applies the theme. The control flashes
 * when the screen resumes and when the privacy policy closes.
 */
public class ThemeDetail extends RelativeLayout {
    private HighlightTextView themeControl;

    public ThemeDetail(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    @Override
    protected void onFinishInflate() {
        super.onFinishInflate();
        // The control is looked up once here. Every method below depends on onFinishInflate having
        // run; until then themeControl is null.
        themeControl = (HighlightTextView) findViewById(R.id.theme_controll);
        ((TextView) findViewById(R.id.theme_title)).setText(ThemeDetailActivity.getThemeTitle());
        ((TextView) findViewById(R.id.theme_name)).setText(ThemeDetailActivity.getThemeName());
    }

    /** The control's click listener; null turns theme clicks off. */
    public void setOnThemeClickListener(OnClickListener listener) {
        themeControl.setOnClickListener(listener);
    }

    /** Install, update or apply, each with its own label and colour. */
    public void setLauncherStatus(ThemeDetailActivity.ThemeStatus status) {
        // Only UnInstall and NeedUpdate get their own labels. Every other status falls through to
        // the apply label and background.
        switch (status) {
            case UnInstall:
                themeControl.setText(R.string.theme_detail_btn__install);
                themeControl.setBackgroundResource(R.drawable.btn_install);
                break;
            case NeedUpdate:
                themeControl.setText(R.string.theme_detail_btn_update);
                themeControl.setBackgroundResource(R.drawable.btn_update);
                break;
            default:
                themeControl.setText(R.string.theme_detail_btn_apply);
                themeControl.setBackgroundResource(R.drawable.btn_apply);
                break;
        }
    }

    public void onPolicyClosed() {
        themeControl.highlight();
    }

    public void pause() {
        // Clearing the animation cancels a flash that is still running when the screen pauses.
        themeControl.clearAnimation();
    }

    public void resume() {
        // Each resume starts a fresh flash, so the control flashes every time the screen comes
        // back.
        themeControl.highlight();
    }
}
