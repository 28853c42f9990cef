/*
 * Stand-in for the Facebook SDK (com.facebook.share.model): a photo to share, with its caption.
 */
package com.facebook.share.model;

import android.graphics.Bitmap;

public final class SharePhoto {
    private final Bitmap m_bitmap;
    private final String m_caption;

    private SharePhoto(Builder builder) {
        m_bitmap = builder.m_bitmap;
        m_caption = builder.m_caption;
    }

    public Bitmap getBitmap() {
        return m_bitmap;
    }

    public String getCaption() {
        return m_caption;
    }

    public static final class Builder {
        private Bitmap m_bitmap;
        private String m_caption;

        public Builder setBitmap(Bitmap bitmap) {
            m_bitmap = bitmap;
            return this;
        }

        public Builder setCaption(String caption) {
            m_caption = caption;
            return this;
        }

        public SharePhoto build() {
            return new SharePhoto(this);
        }
    }
}
