/*
 * Reads a keyboard from an XML layout resource and caches it. The Builder collects the editor,
 * pixel size, subtype and feature flags; getKeyboard builds a cache id from them and parses only
 * on a miss. Parsing walks Row and Key elements and skips those whose enabledBy flag is not set.
 * It turns each key, or each character of a keys attribute, into a Key. At each row end it gives
 * fill keys the leftover width and converts widths from percent to fractions, and Keyboard then
 * lays the keys out in pixels.
 */
package com.android.inputmethod.keyboard;

import android.content.Context;
import android.content.res.Resources;
import android.content.res.XmlResourceParser;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodSubtype;

import com.cmcm.keyboard.base.R;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;

/**
 * The keyboards of one editor, size and subtype, one per mode, read from the subtype's layout
 * resource (res/xml/keyboard_NAME, NAME from the subtype's "KeyboardLayoutSet" extra value).
 */
public final class KeyboardLayoutSet {
    public static final int MODE_ALPHABET = 0;

    /**
     * In percent of the keyboard width, so ten default keys fill a row.
     */
    private static final float DEFAULT_KEY_WIDTH = 10f;

    private final Context context;
    private final EditorInfo editorInfo;
    private final int width, height;
    /**
     * A copy taken at build, so later flag calls on the Builder change neither this set nor the
     * ids it produces.
     */
    private final HashSet<String> flags;
    private final InputMethodSubtype subtype;

    private KeyboardLayoutSet(Builder builder) {
        context = builder.context;
        editorInfo = builder.editorInfo;
        width = builder.width;
        height = builder.height;
        flags = new HashSet<>(builder.flags);
        subtype = builder.subtype;
    }

    /** The keyboard of the mode, built on first use. */
    public Keyboard getKeyboard(int mode) {
        // The layout name picks both the keyboard_NAME resource and the first part of the cache
        // id.
        final String layout = subtype.getExtraValueOf("KeyboardLayoutSet");
        // The id combines layout, mode, size, flags, editor action bits and locale; any difference
        // gives a separate cache entry and a fresh parse.
        final String id = layout + ':' + mode + ':' + width + 'x' + height + ':' + flags + ':'
                + (editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION) + ':' + subtype.getLocale();
        Keyboard keyboard = KeyboardCache.get(id);
        if (keyboard == null) {
            final Resources res = context.getResources();
            // try-with-resources closes the parser even when parsing throws.
            try (XmlResourceParser parser = res.getXml(
                    res.getIdentifier("keyboard_" + layout, "xml", context.getPackageName()))) {
                keyboard = parse(parser);
            } catch (XmlPullParserException | IOException e) {
                // Parser errors become an unchecked exception before the put, so nothing is cached
                // for this id and the next call parses again.
                throw new IllegalStateException("Bad keyboard layout " + layout, e);
            }
            KeyboardCache.put(id, keyboard);
        }
        return keyboard;
    }

    private Keyboard parse(XmlResourceParser parser) throws XmlPullParserException, IOException {
        // The enter key's label comes from the editor action: the masked imeOptions value indexes
        // keyboard_action_labels, so that array needs an entry for every action value an editor
        // may send.
        final String actionLabel = context.getResources().getStringArray(
                R.array.keyboard_action_labels)[editorInfo.imeOptions & EditorInfo.IME_MASK_ACTION];
        final List<Key> keys = new ArrayList<>();
        final List<Key> row = new ArrayList<>();
        // Starts at -1 so the first enabled row gets index 0. Rows skipped by enabledBy take no
        // index, so the rows after them move up.
        int rowIndex = -1;
        // Remembers whether the current row is kept; Key elements and the closing tag of a skipped
        // row are ignored.
        boolean rowEnabled = false;
        for (int event = parser.next(); event != XmlPullParser.END_DOCUMENT; event = parser.next()) {
            // Null for text and document events; the comparisons below put the literal first, so a
            // null tag never matches.
            final String tag = parser.getName();
            if (event == XmlPullParser.START_TAG && "Row".equals(tag)) {
                rowEnabled = isEnabled(parser);
                if (rowEnabled) {
                    rowIndex++;
                    row.clear();
                    // A Row may carry keys inline in a keys attribute, as well as or instead of
                    // nested Key elements.
                    if (parser.getAttributeValue(null, "keys") != null) {
                        // keys.size() is the index the row's first key will have in the keyboard,
                        // because the row joins keys only at its closing tag.
                        addKeys(parser, row, keys.size(), rowIndex, actionLabel);
                    }
                }
            } else if (event == XmlPullParser.START_TAG && "Key".equals(tag) && rowEnabled
                    && isEnabled(parser)) {
                addKeys(parser, row, keys.size(), rowIndex, actionLabel);
            } else if (event == XmlPullParser.END_TAG && "Row".equals(tag) && rowEnabled) {
                // Fill widths and x positions depend on the whole row, so they are set only once
                // the row closes.
                placeRow(row);
                keys.addAll(row);
            }
        }
        // The row count is the number of enabled rows, which Keyboard divides the height by.
        return new Keyboard(keys, rowIndex + 1, width, height);
    }

    private boolean isEnabled(XmlResourceParser parser) {
        final String flag = parser.getAttributeValue(null, "enabledBy");
        // Elements without enabledBy are always kept; the others only when their flag was set on
        // the Builder.
        return flag == null || flags.contains(flag);
    }

    /** Adds the element's key, or one key per character of its "keys" attribute. */
    private static void addKeys(XmlResourceParser parser, List<Key> row, int firstIndex,
            int rowIndex, String actionLabel) {
        final String chars = parser.getAttributeValue(null, "keys");
        final String widthValue = parser.getAttributeValue(null, "width");
        // A "fill" key is given its width when the row ends; 0 marks it until then.
        final float width = widthValue == null ? DEFAULT_KEY_WIDTH
                : "fill".equals(widthValue) ? 0f : Float.parseFloat(widthValue);
        // One label per key to make. This is either each code point of keys, so characters outside
        // the BMP stay whole, or the single label attribute, which may be null for an icon-only
        // key.
        final List<String> labels = new ArrayList<>();
        if (chars != null) {
            chars.codePoints().forEach(c -> labels.add(new String(Character.toChars(c))));
        } else {
            labels.add(parser.getAttributeValue(null, "label"));
        }
        final String moreKeys = parser.getAttributeValue(null, "moreKeys");
        for (String label : labels) {
            // An explicit code attribute overrides the label's first code point for every key the
            // element makes. With neither a label nor a code, the code is 0.
            final int code = parser.getAttributeIntValue(null, "code",
                    label == null ? 0 : label.codePointAt(0));
            // A key whose code is newline shows the editor's action label instead of its own.
            // Indices run on from firstIndex, so they are consecutive across the keyboard. All
            // keys of one element share the icon, moreKeys and width.
            row.add(new Key(firstIndex + row.size(), code, code == '\n' ? actionLabel : label,
                    parser.getAttributeResourceValue(null, "icon", 0),
                    moreKeys == null ? null : moreKeys.split(","), width, rowIndex));
        }
    }

    /** Gives "fill" keys what the row leaves of 100% and centers a narrower row. */
    private static void placeRow(List<Key> row) {
        float used = 0;
        int fillCount = 0;
        for (Key key : row) {
            used += key.relativeWidth;
            // addKeys gave fill keys width 0, so they add nothing to used and are counted here.
            fillCount += key.relativeWidth == 0 ? 1 : 0;
        }
        // Widths are still percentages here. A row of 10, fill, 10 gives used 20 and a fill width
        // of 80, with x starting at 0. A row of nine 10s has no fill key, so x starts at 5 and the
        // row is centred.
        final float fillWidth = fillCount == 0 ? 0 : (100f - used) / fillCount;
        float x = fillCount == 0 ? (100f - used) / 2 : 0;
        for (Key key : row) {
            if (key.relativeWidth == 0) {
                key.relativeWidth = fillWidth;
            }
            // x is summed in percent and stored as a fraction; the width becomes a fraction only
            // after x has advanced by its percent value.
            key.relativeX = x / 100f;
            x += key.relativeWidth;
            key.relativeWidth /= 100f;
        }
    }

    /** Builds the keyboards of an editor. */
    public static final class Builder {
        private final Context context;
        private final EditorInfo editorInfo;
        private final HashSet<String> flags = new HashSet<>();
        private int width, height;
        private InputMethodSubtype subtype;

        public Builder(Context context, EditorInfo editorInfo) {
            this.context = context;
            this.editorInfo = editorInfo;
        }

        /** The keyboard size in pixels. */
        public Builder setKeyboardGeometry(int width, int height) {
            // Width and height stay 0 until set. Both go into the cache id and into the first
            // layout of every key.
            this.width = width;
            this.height = height;
            return this;
        }

        /** Shows the language switch key. */
        public Builder setLanguageSwitchKeyEnabled(boolean enabled) {
            return flag("languageSwitch", enabled);
        }

        /** Shows the voice input key. */
        public Builder setVoiceInputKeyEnabled(boolean enabled) {
            return flag("voice", enabled);
        }

        /** Shows the number row. */
        public Builder setNumberRowEnabled(boolean enabled) {
            return flag("numberRow", enabled);
        }

        /**
         * Adding or removing the name decides which enabledBy elements parse keeps.
         */
        private Builder flag(String name, boolean enabled) {
            if (enabled) {
                flags.add(name);
            } else {
                flags.remove(name);
            }
            return this;
        }

        public Builder setSubtype(InputMethodSubtype subtype) {
            this.subtype = subtype;
            return this;
        }

        /**
         * The set copies the flags, so the Builder can be changed and reused for another set.
         */
        public KeyboardLayoutSet build() {
            return new KeyboardLayoutSet(this);
        }
    }
}
