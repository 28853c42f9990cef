/*
 * Stand-in for the Facebook SDK (com.facebook.share.model): the photos of one share.
 */
package com.facebook.share.model;

import java.util.ArrayList;
import java.util.List;

public final class SharePhotoContent {
    private final List<SharePhoto> m_photos;

    private SharePhotoContent(Builder builder) {
        m_photos = new ArrayList<SharePhoto>(builder.m_photos);
    }

    public List<SharePhoto> getPhotos() {
        return m_photos;
    }

    public static final class Builder {
        private final List<SharePhoto> m_photos = new ArrayList<SharePhoto>();

        public Builder addPhoto(SharePhoto photo) {
            m_photos.add(photo);
            return this;
        }

        public SharePhotoContent build() {
            return new SharePhotoContent(this);
        }
    }
}
