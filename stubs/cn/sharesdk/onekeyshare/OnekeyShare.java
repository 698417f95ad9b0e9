/*
 * Stand-in for ShareSDK's OnekeyShare (not served): hands the share on to Android's share sheet
 * (an ACTION_SEND chooser with the title, the text and the url).
 */
package cn.sharesdk.onekeyshare;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;

public class OnekeyShare {

    private String mTitle;
    private String mTitleUrl;
    private String mText;
    private String mUrl;

    public void setTitle(String title) {
        mTitle = title;
    }

    public void setTitleUrl(String titleUrl) {
        mTitleUrl = titleUrl;
    }

    public void setText(String text) {
        mText = text;
    }

    /** The text share sheet carries no image. */
    public void setImageData(Bitmap imageData) {
    }

    public void setUrl(String url) {
        mUrl = url;
    }

    public void show(Context context) {
        Intent send = new Intent(Intent.ACTION_SEND)
                .setType("text/plain")
                .putExtra(Intent.EXTRA_SUBJECT, mTitle)
                .putExtra(Intent.EXTRA_TEXT, mText + "\n" + (mUrl != null ? mUrl : mTitleUrl));
        context.startActivity(Intent.createChooser(send, mTitle).addFlags(Intent.FLAG_ACTIVITY_NEW_TASK));
    }
}
