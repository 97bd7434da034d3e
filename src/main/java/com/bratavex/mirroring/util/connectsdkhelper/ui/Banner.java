/*
 * Holds the fixed data for one pager page: an id, the image and text resource ids, and a click
 * handler. BannerAdapter reads these values when it builds the page, and it compares the ids to
 * skip redundant replacements.
 */
package com.bratavex.mirroring.util.connectsdkhelper.ui;

import android.view.View;

import androidx.annotation.DrawableRes;
import androidx.annotation.StringRes;

class Banner {

    /**
     * BannerAdapter.isSameBanner compares only this value, so two banners with equal ids count as
     * the same page even if their resources differ.
     */
    private final int id;

    @DrawableRes
    private final int imageResource;

    @StringRes
    private final int longActionTitle;

    @StringRes
    private final int shortActionTitle;

    @StringRes
    private final int longDescription;

    private final View.OnClickListener onClickListener;

    /**
     * The parameter order (long title, short title, description, image) differs from the field
     * order, so positional callers must follow this signature.
     */
    public Banner(int id, @StringRes int longActionTitle, @StringRes int shortActionTitle, @StringRes int longDescription, @DrawableRes int imageResource, View.OnClickListener onClickListener) {
        this.id = id;
        this.longActionTitle = longActionTitle;
        this.shortActionTitle = shortActionTitle;
        this.longDescription = longDescription;
        this.imageResource = imageResource;
        this.onClickListener = onClickListener;
    }

    public int getId() {
        return id;
    }

    public int getImageResource() {
        return imageResource;
    }

    public int getLongActionTitle() {
        return longActionTitle;
    }

    public int getLongDescription() {
        return longDescription;
    }

    public View.OnClickListener getOnClickListener() {
        return onClickListener;
    }

    public int getShortActionTitle() {
        return shortActionTitle;
    }

    @Override
    public String toString() {
        // Resource fields print as raw integer ids, not as resolved strings or drawables.
        return "Banner{" +
                "id=" + id +
                ", longDescription=" + longDescription +
                ", imageResource=" + imageResource +
                ", onClickListener=" + onClickListener +
                ", longActionTitle=" + longActionTitle +
                ", shortActionTitle=" + shortActionTitle +
                '}';
    }
}
