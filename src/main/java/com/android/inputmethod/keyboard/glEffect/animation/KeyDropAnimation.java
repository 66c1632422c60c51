/*
 * Drops every key group of the current key layout from the layout's centre into its own place.
 * startDrop first gathers the textures of the single-character groups. For each group it then
 * starts a delayed 500 ms tween on the group's bounds that shrinks an offset toward zero while
 * raising colour and alpha, with single-character keys flickering through the gathered textures.
 * Each started bounds object is kept in targets, and isFinished reports whether any of them still
 * has a tween. The callback's onRelease fires from a completing tween that finds none left.
 */
package com.android.inputmethod.keyboard.glEffect.animation;

import com.android.inputmethod.keyboard.glEffect.EffectGroup;
import com.android.inputmethod.keyboard.glEffect.EffectState;
import com.android.inputmethod.keyboard.glEffect.task.EffectCallback;
import com.cmcm.gl.engine.c3dengine.tween.Easing;
import com.cmcm.gl.engine.c3dengine.tween.Tween;
import com.cmcm.gl.engine.c3dengine.tween.TweenManager;
import com.cmcm.gl.engine.c3dengine.tween.TweenTarget;
import com.cmcm.gl.engine.math.Point2f;
import com.cmcm.gl.engine.texture.atlas.AtlasRegion;

import java.util.ArrayList;

public class KeyDropAnimation {

    private ArrayList<TweenTarget> targets;
    private EffectState state;

    public KeyDropAnimation(EffectState state){
        targets = new ArrayList<>();
        this.state = state;
    }

    public void startDrop(final EffectCallback callback) {
        final ArrayList<EffectGroup> groups = state
                .getManager()
                .getRenderer()
                .getKeyLayout()
                .getGroups();
        float width = state.getManager()
                .getRenderer()
                .getKeyLayout()
                .getWidth();
        float height = state.getManager()
                .getRenderer()
                .getKeyLayout()
                .getHeight();
        // The layout centre in engine coordinates, where downward positions are negative y.
        final Point2f center = new Point2f(width / 2, -height / 2, 0);

        // Targets of an earlier drop are forgotten, so isFinished only looks at this drop.
        targets.clear();

        // Only single-character groups add textures here. The flicker branch runs only for such
        // groups, so it always has at least its own group's texture to pick from.
        final ArrayList<AtlasRegion> letters = new ArrayList<>();

        for (final EffectGroup group : groups) {
            if (group.getName().length() == 1) {
                letters.add(
                        group.getFirstSprite().getTexture());
            }
        }

        for (final EffectGroup group : groups) {

            Point2f trans = group.getTranslation();
            // Difference between the centre and the group's translation. Example: centre (540,
            // -250, 0) and translation (100, -50, 0) give (440, -200, 0), which shrinks to (220,
            // -100, 0) at v = 0.5 and to zero at v = 1.
            final Point2f offset = new Point2f(
                    center.x - trans.x,
                    center.y - trans.y,
                    center.z - trans.z);

            group.getOffset().set(offset);
            // Each group starts invisible at the full offset, and stays so until its delay runs
            // out.
            group.setAlpha(0);
            group.draw();

            Tween tween = new Tween() {
                // Counts updates of this one tween, so each group alternates its flicker on its
                // own frames.
                int frame = 0;
                @Override
                public void onUpdate(float v) {
                    float inv = 1.0f - v;
                    group.getOffset().set(
                            offset.x * inv,
                            offset.y * inv,
                            offset.z * inv);
                    group.getColor().set(v,v,v);
                    group.setAlpha(v);

                    // single-letter keys flicker through random letter textures on every other frame
                    if (group.getName().length() == 1 && frame % 2 == 0) {
                        group.setAlpha((float) Math.random());
                        // Math.random() is below 1, so the index stays within letters.
                        int letterIndex = (int) (Math.random() * letters.size());
                        group.getFirstSprite().setTexture(letters.get(letterIndex));
                    }
                    group.draw();
                    frame++;
                }

                @Override
                public void onComplete() {
                    // The flicker may leave a borrowed texture, so single-character keys go back
                    // to their own. Alpha is forced to 1 because the last update may have left a
                    // random value.
                    if (group.getName().length() == 1) {
                        group.getFirstSprite().resetTexture();
                    }
                    group.setAlpha(1);
                    group.draw();
                    if (isFinished() && callback != null)
                        callback.onRelease();
                }
            };

            tween.setEasing(Easing.EASE_OUT_CUBIC);
            // Grows with the group's depth. With height 400, trans.y of -200 gives 150 and -400
            // gives 300.
            tween.setDelay((int) Math.abs(trans.y / height * 300));

            // A drop started again before the last one finished stops the old tween on the same
            // bounds first.
            TweenManager.stop(group.getBounds());
            TweenManager.start(
                    group.getBounds(),
                    500,
                    tween);
            targets.add(group.getBounds());
        }
    }

    /**
     * True when no stored target has a tween child, including when nothing has been started.
     */
    public boolean isFinished() {
        for (TweenTarget target : targets) {
            if (target != null && target.getTweenChild() != null) {
                return false;
            }
        }
        return true;
    }
}
