/*
 * Collects a pointer's points with uptime timestamps as they arrive, and redraws them as line
 * segments on each draw call after dropping expired points. Each segment's width and alpha come
 * from the age of its end point, measured against the style's times. Both methods synchronize on
 * the path, so adding a point and drawing never interleave.
 */
package com.android.inputmethod.keyboard.gesture;

import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.SystemClock;

import java.util.ArrayList;

/**
 * One pointer's trail: its points with the time each was added. A segment is drawn at full colour
 * until the style's fade-out delay, then fades out over the fade-out duration, and narrows from
 * the start width to the end width as it ages. Faded points are dropped. A point where the
 * pointer went down starts a new stroke: no segment joins it to the point before.
 */
public final class GesturePath {
    private static final class Point {
        final int x, y;
        final long time;
        final boolean down;

        Point(int x, int y, long time, boolean down) {
            this.x = x;
            this.y = y;
            this.time = time;
            this.down = down;
        }
    }

    private final ArrayList<Point> points = new ArrayList<>();

    public synchronized void addPoint(int x, int y, boolean down) {
        // Uses uptime rather than wall-clock time, so ages are unaffected by clock changes.
        points.add(new Point(x, y, SystemClock.uptimeMillis(), down));
    }

    /**
     * Draws the trail and sets outBounds to the area drawn. Returns true while any point is left
     * to fade, so the caller draws again.
     */
    public synchronized boolean draw(Canvas canvas, Paint paint, Rect outBounds,
            GestureTrailStyle style) {
        outBounds.setEmpty();
        final long now = SystemClock.uptimeMillis();
        // Points are in time order, so removing from the front until the first young point drops
        // every expired one.
        while (!points.isEmpty() && now - points.get(0).time >= style.fadeoutEndTime) {
            points.remove(0);
        }
        paint.setStyle(Paint.Style.STROKE);
        paint.setStrokeCap(Paint.Cap.ROUND);
        for (int i = 1; i < points.size(); i++) {
            final Point from = points.get(i - 1);
            final Point to = points.get(i);
            // The segment into a down point is skipped, keeping strokes apart; the down point
            // still starts the next segment.
            if (to.down) {
                continue;
            }
            final long age = now - to.time;
            // Width moves linearly from startWidth at age 0 to endWidth at fadeoutEndTime. With
            // start 20, end 4 and fadeoutEndTime 400, a point 100 ms old gets 16.
            final float width = style.startWidth
                    + (style.endWidth - style.startWidth) * age / style.fadeoutEndTime;
            // Opaque until fadeoutStartDelay, then falling linearly to 0 at fadeoutEndTime. With
            // fadeoutEndTime 400 and fadeoutDuration 200, a point 300 ms old gets alpha 127.
            final int alpha = age < style.fadeoutStartDelay ? 255
                    : (int) (255 * (style.fadeoutEndTime - age) / style.fadeoutDuration);
            // Colour goes before alpha because setColor also sets alpha from the colour's own
            // alpha bits.
            paint.setColor(style.color);
            paint.setAlpha(alpha);
            paint.setStrokeWidth(width * style.bodyRatio);
            if (style.hasShadow) {
                paint.setShadowLayer(width * style.shadowRatio, 0, 0, style.color);
            }
            canvas.drawLine(from.x, from.y, to.x, to.y, paint);
            // Padded by the rounded-up width, so the round caps past the end points fall inside
            // outBounds.
            final int margin = (int) Math.ceil(width);
            outBounds.union(Math.min(from.x, to.x) - margin, Math.min(from.y, to.y) - margin,
                    Math.max(from.x, to.x) + margin, Math.max(from.y, to.y) + margin);
        }
        // Removes the shadow so it does not carry over to later use of the same paint.
        paint.clearShadowLayer();
        // True even when a single point remains and nothing was drawn, so redrawing goes on until
        // that point expires.
        return !points.isEmpty();
    }
}
