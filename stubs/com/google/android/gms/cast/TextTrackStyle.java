// Plain stand-in for the Google Cast framework (the Chromecast is a device; not served): how the
// receiver draws subtitles.
package com.google.android.gms.cast;

/**
 * Each setter only stores its value. Unlike the library class there are no getters, so a style set
 * here is never read back.
 */
public final class TextTrackStyle {
    private float fontScale = 1f;
    private int backgroundColor;
    private int foregroundColor;
    private int fontStyle;
    private int fontGenericFamily;
    private int edgeType;
    private int edgeColor;

    public void setFontScale(float fontScale) {
        this.fontScale = fontScale;
    }

    public void setBackgroundColor(int backgroundColor) {
        this.backgroundColor = backgroundColor;
    }

    public void setForegroundColor(int foregroundColor) {
        this.foregroundColor = foregroundColor;
    }

    public void setFontStyle(int fontStyle) {
        this.fontStyle = fontStyle;
    }

    public void setFontGenericFamily(int fontGenericFamily) {
        this.fontGenericFamily = fontGenericFamily;
    }

    public void setEdgeType(int edgeType) {
        this.edgeType = edgeType;
    }

    public void setEdgeColor(int edgeColor) {
        this.edgeColor = edgeColor;
    }
}
