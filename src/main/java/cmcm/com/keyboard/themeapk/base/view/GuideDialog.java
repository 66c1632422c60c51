/*
 * Builds its layout in code: a vertical LinearLayout with the content on top and buttons
 * underneath. The positive button is always added; the negative one is added unless its label id
 * is -1. The buttons use the standard android.R.id.button1 and button2 ids, so callers can find
 * them in the dialog. Calling setContent again replaces the whole content view.
 */
package cmcm.com.keyboard.themeapk.base.view;

import android.app.Dialog;
import android.content.Context;
import android.view.View;
import android.view.Window;
import android.widget.Button;
import android.widget.LinearLayout;

/** A dialog of a content view above one or two buttons. */
public class GuideDialog extends Dialog {
    public GuideDialog(Context context) {
        super(context);
        // requestWindowFeature must be called before any content is set, which is why it runs in
        // the constructor.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
    }

    /**
     * Label resources of the positive and negative button (ids android.R.id.button1 and button2);
     * -1 leaves the negative one out. The dialog stays open unless the listeners dismiss it.
     */
    public void setContent(View content, int positiveTextId, int negativeTextId,
                           View.OnClickListener positive, View.OnClickListener negative) {
        LinearLayout layout = new LinearLayout(getContext());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(content);
        addButton(layout, android.R.id.button1, positiveTextId, positive);
        // When the label id is -1, only the positive button exists and the negative listener is
        // never attached.
        if (negativeTextId != -1) {
            addButton(layout, android.R.id.button2, negativeTextId, negative);
        }
        setContentView(layout);
    }

    private void addButton(LinearLayout layout, int id, int textId, View.OnClickListener listener) {
        Button button = new Button(getContext());
        button.setId(id);
        // setText with an int treats textId as a string resource id, not as a number to display.
        button.setText(textId);
        button.setOnClickListener(listener);
        layout.addView(button);
    }
}
