/*
 * Holds the style and content of one text item (type, size, outline size, direction, text color,
 * outline color and text) and turns it into one semicolon-separated string and back. toString
 * writes the seven fields in a fixed order and the String constructor reads them back by position,
 * so the two must change together.
 */
package com.welvatia.photoeditor.ui;

import android.graphics.Color;

public class TextEditorAttr {
    public int textType;
    public int textSize;
    public float boundSize;
    public boolean isHorizontal;
    public int textColor;
    public int boundColor;
    public String text;
    static final float sMaxBoundSize = 2.0f;
    static final boolean sDefaultDirectionHorizon = true;
    static final String sDefalutText = "";
    static final int sDefaultTextSize = 13;
    static final int sDefaultBoundSize = 0;    // Set the default value.
    static final int sMinTextSize = 8;
    static final int sMaxTextSize = 30;
    static final float sMinBoundSize = 0.0f;
    static final int sDefaultType = -1;
    static final int sNormalType = -1;
    static final int sDefalutBoundColor = Color.BLACK;
    static final int sDefalutTextColor = Color.BLACK;

    TextEditorAttr() {
        super();
        textType = sDefaultType;
        textSize = sDefaultTextSize;
        boundSize = sDefaultBoundSize;
        isHorizontal = sDefaultDirectionHorizon;
        textColor = sDefalutTextColor;
        boundColor = sDefalutBoundColor;
        text = sDefalutText;
    }

    TextEditorAttr(String attrStr) {
        super();
        // The limit of 7 keeps any further semicolons inside the last piece, so text "a;b"
        // survives a round trip; missing trailing fields fall back to the defaults, while an empty
        // or non-numeric number field throws NumberFormatException.
        String[] attrs = attrStr.split(";", 7);
        textType = attrs.length > 0 ? Integer.parseInt(attrs[0]) : sDefaultType;
        textSize = attrs.length > 1 ? Integer.parseInt(attrs[1]) : sDefaultTextSize;
        boundSize = attrs.length > 2 ? Float.parseFloat(attrs[2]) : sDefaultBoundSize;
        isHorizontal = attrs.length > 3 ? Boolean.parseBoolean(attrs[3]) : sDefaultDirectionHorizon;
        textColor = attrs.length > 4 ? Integer.parseInt(attrs[4]) : sDefalutTextColor;
        boundColor = attrs.length > 5 ? Integer.parseInt(attrs[5]) : sDefalutBoundColor;
        text = attrs.length > 6 ? attrs[6] : sDefalutText;
    }

    @Override
    public String toString() {
        // With default values this gives "-1;13;0.0;true;-16777216;-16777216;" followed by the
        // text, since boundSize prints as a float and Color.BLACK is -16777216.
        return ((textType + ";")
                + (textSize + ";")
                + (boundSize + ";")
                + (isHorizontal + ";")
                + (textColor + ";")
                + (boundColor + ";")
                + text);
    }
}
