/*
 * Turns a layout XML resource into a GL view tree by walking the pull parser depth first. Each
 * start tag is instantiated through a cached reflective constructor, and every child is built and
 * added before its own parent is added further up. Layout params come from the parent group while
 * the parser still sits on the child's tag. Inflaters are cached per Context until release, and
 * constructors are cached by class name for all contexts.
 */
package com.cmcm.gl.view;

import android.content.Context;
import android.content.res.XmlResourceParser;
import android.util.AttributeSet;
import android.util.Xml;
import android.view.InflateException;

import org.xmlpull.v1.XmlPullParser;

import java.lang.reflect.Constructor;
import java.util.HashMap;

/**
 * Stand-in for the layout inflater of a GL-drawn view system: builds GL views from a layout
 * resource as android.view.LayoutInflater does, each tag the full name of a GL view class built
 * by its (Context, AttributeSet) constructor; ids and layout_* params come from the attributes.
 * One inflater per context.
 */
public class LayoutInflater {
    /**
     * Keyed by the Context itself, so each entry keeps its context reachable until release removes
     * it.
     */
    private static final HashMap<Context, LayoutInflater> INFLATERS = new HashMap<>();
    /**
     * Shared by all inflaters, so the first context to load a name decides which class loader
     * supplies that class.
     */
    private static final HashMap<String, Constructor<? extends GLView>> CONSTRUCTORS = new HashMap<>();

    private final Context context;

    private LayoutInflater(Context context) {
        this.context = context;
    }

    public static LayoutInflater from(Context context) {
        LayoutInflater inflater = INFLATERS.get(context);
        if (inflater == null) {
            inflater = new LayoutInflater(context);
            INFLATERS.put(context, inflater);
        }
        return inflater;
    }

    /** Drops the context's inflater, so the context is not held after it is destroyed. */
    public static void release(Context context) {
        INFLATERS.remove(context);
    }

    /**
     * As LayoutInflater.inflate(resource, root): with a root the inflated tree is added to it and
     * the root is returned; otherwise the tree's top view.
     */
    public GLView inflate(int resource, GLViewGroup root) {
        XmlResourceParser parser = context.getResources().getLayout(resource);
        try {
            // Skips everything before the root element.
            while (parser.next() != XmlPullParser.START_TAG) {
            }
            GLView view = inflateTag(parser, root, Xml.asAttributeSet(parser));
            return root == null ? view : root;
        } catch (Exception e) {
            // Any failure, such as a tag that is not a GLView subclass or a child under a view
            // that is not a GLViewGroup, is rethrown with the parser's position, and the parser is
            // closed either way.
            throw new InflateException(parser.getPositionDescription() + ": " + e.getMessage(), e);
        } finally {
            parser.close();
        }
    }

    /**
     * Builds the view of the current tag with its children and adds it to the parent, if any,
     * with the params the tag's attributes give (taken before the children move the parser on).
     */
    private GLView inflateTag(XmlPullParser parser, GLViewGroup parent, AttributeSet attrs) throws Exception {
        GLView view = createView(parser.getName(), attrs);
        // The AttributeSet wraps the parser and so describes only the current tag until next()
        // moves on; that is why params are made here and why children can be handed the same
        // object.
        GLViewGroup.LayoutParams params = parent == null ? null : parent.generateLayoutParams(attrs);
        int depth = parser.getDepth();
        int type;
        // Reads up to the END_TAG at this tag's own depth; deeper end tags belong to children,
        // which the recursive call has already consumed.
        while ((type = parser.next()) != XmlPullParser.END_TAG || parser.getDepth() > depth) {
            if (type == XmlPullParser.START_TAG) {
                inflateTag(parser, (GLViewGroup) view, attrs);
            }
        }
        if (parent != null) {
            parent.addView(view, params);
        }
        return view;
    }

    private GLView createView(String name, AttributeSet attrs) throws Exception {
        Constructor<? extends GLView> constructor = CONSTRUCTORS.get(name);
        if (constructor == null) {
            constructor = Class.forName(name, false, context.getClassLoader()).asSubclass(GLView.class)
                    .getConstructor(Context.class, AttributeSet.class);
            CONSTRUCTORS.put(name, constructor);
        }
        return constructor.newInstance(context, attrs);
    }
}
