/*
 * Fills children of the inflated layout by looking them up by id. The layout must therefore
 * contain policy_theme_name, policy_icon, policy_accept and policy_reject before these setters
 * run. Calling setOperateListener again replaces the handlers on both buttons.
 */
package cmcm.com.keyboard.themeapk.base.view;

import android.content.Context;
import android.util.AttributeSet;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import cmcm.com.keyboard.themeapk.base.R;

/** The privacy policy card: the theme's icon and name, the policy text, accept and reject. */
public class EuropeProtocolView extends LinearLayout {
    /** Told which of the two buttons the user pressed. */
    public interface OperateListener {
        void onAccept();

        void onReject();
    }

    public EuropeProtocolView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setThemeName(String name) {
        ((TextView) findViewById(R.id.policy_theme_name)).setText(name);
    }

    public void setIconDrawable(int resId) {
        ((ImageView) findViewById(R.id.policy_icon)).setImageResource(resId);
    }

    public void setOperateListener(final OperateListener listener) {
        // Each button calls the listener captured at this call, so the accept and reject paths
        // always go to the same listener.
        findViewById(R.id.policy_accept).setOnClickListener(v -> listener.onAccept());
        findViewById(R.id.policy_reject).setOnClickListener(v -> listener.onReject());
    }
}
