/*
 * Holds a menu entry's caption, image resource id and id for the caller to set and read; the three
 * style getters ignore them and always answer null or -1.
 */
package com.dalvotia;

import android.graphics.drawable.Drawable;

// One item of CustomMenu: its caption, icon and id. The background, text colour and typeface stay
// unset (null and -1), so CustomMenu draws the item with its own defaults.
public class CustomMenuItem {

    /**
     * Null and -1 mean unset, so -1 cannot also serve as a real id or image.
     */
    private String mCaption = null;
    private int mImageResourceId = -1;
    private int mId = -1;

    public void setCaption(String caption) { mCaption = caption; }
    public String getCaption() { return mCaption; }

    public void setImageResourceId(int imageResourceId) { mImageResourceId = imageResourceId; }
    public int getImageResourceId() { return mImageResourceId; }

    public void setId(int id) { mId = id; }
    public int getId() { return mId; }

    public Drawable getBackground() { return null; }
    public int getTextColor() { return -1; }
    public int getTypeFace() { return -1; }
}
