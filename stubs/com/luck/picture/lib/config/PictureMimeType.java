/* Stand-in for PictureSelector's PictureMimeType (not served): the kinds of media a gallery opens on. */
package com.luck.picture.lib.config;

public final class PictureMimeType {

    public static int ofVideo() {
        return 2;
    }

    public static int ofAudio() {
        return 3;
    }
}
