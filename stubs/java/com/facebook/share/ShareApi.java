/*
 * Stand-in for the Facebook SDK (com.facebook.share): instead of posting, share saves the photo as
 * facebook_share.png and its caption as facebook_share.txt in the files folder of the app that last
 * signed in (LoginManager), then reports success; content without a bitmap is reported as an error.
 */
package com.facebook.share;

import android.graphics.Bitmap;

import com.facebook.FacebookCallback;
import com.facebook.FacebookException;
import com.facebook.login.LoginManager;
import com.facebook.share.model.SharePhoto;
import com.facebook.share.model.SharePhotoContent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

public final class ShareApi {
    public static final String PHOTO_FILE = "facebook_share.png";
    public static final String CAPTION_FILE = "facebook_share.txt";

    private ShareApi() {
    }

    public static void share(SharePhotoContent content, FacebookCallback<Sharer.Result> callback) {
        if (content.getPhotos().isEmpty() || content.getPhotos().get(0).getBitmap() == null) {
            callback.onError(new FacebookException("The content holds no bitmap"));
            return;
        }
        SharePhoto photo = content.getPhotos().get(0);
        File folder = LoginManager.getInstance().getContext().getFilesDir();
        try {
            FileOutputStream out = new FileOutputStream(new File(folder, PHOTO_FILE));
            try {
                photo.getBitmap().compress(Bitmap.CompressFormat.PNG, 100, out);
            } finally {
                out.close();
            }
            out = new FileOutputStream(new File(folder, CAPTION_FILE));
            try {
                out.write((photo.getCaption() == null ? "" : photo.getCaption()).getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            callback.onError(new FacebookException(e.getMessage()));
            return;
        }
        callback.onSuccess(new Sharer.Result());
    }
}
