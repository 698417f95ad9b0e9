/*
 * Maps an image Uri to a filesystem path. File Uris give their path, document Uris are resolved by
 * provider authority, and any other content Uri is looked up through its _data column via
 * getDataColumn. A null Uri, an unknown authority, another scheme or a failed lookup returns null.
 */
package com.drarotra.thirdschool.modules.ui;

import android.content.ContentUris;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.os.Environment;
import android.provider.DocumentsContract;
import android.provider.MediaStore;

/**
 * 图片 Uri 转文件路径
 */
public class ImageUtil {

    /**
     * file: 或 content: (媒体库, 文档) Uri 对应的文件路径, 没有则返回 null
     */
    public static String getImageAbsolutePath(Context context, Uri uri) {
        if (uri == null) {
            return null;
        }
        if ("file".equalsIgnoreCase(uri.getScheme())) {
            return uri.getPath();
        }
        // Checked before the plain content branch, because document Uris also use the content
        // scheme and need their document id split first.
        if (DocumentsContract.isDocumentUri(context, uri)) {
            // A document id has the form prefix:rest, e.g. "image:17" splits into ["image", "17"].
            String[] split = DocumentsContract.getDocumentId(uri).split(":");
            switch (uri.getAuthority()) {
                case "com.android.externalstorage.documents":
                    // The part before the colon is not used; the rest is appended to the external
                    // storage directory, e.g. "primary:DCIM/a.jpg" gives <external
                    // storage>/DCIM/a.jpg.
                    return Environment.getExternalStorageDirectory() + "/" + split[1];
                case "com.android.providers.downloads.documents":
                    // A raw id already carries the path, e.g. "raw:/sdcard/Download/a.jpg" returns
                    // "/sdcard/Download/a.jpg".
                    if ("raw".equals(split[0])) {
                        return split[1];
                    }
                    // Otherwise the last part is taken as a numeric row id in public downloads; a
                    // non-numeric id throws NumberFormatException out of this method.
                    return getDataColumn(context, ContentUris.withAppendedId(
                            Uri.parse("content://downloads/public_downloads"), Long.parseLong(split[split.length - 1])), null, null);
                case "com.android.providers.media.documents":
                    // The prefix picks the collection: video, audio, else images; "image:17"
                    // queries the images collection for _id 17.
                    Uri contentUri = "video".equals(split[0]) ? MediaStore.Video.Media.EXTERNAL_CONTENT_URI
                            : "audio".equals(split[0]) ? MediaStore.Audio.Media.EXTERNAL_CONTENT_URI
                            : MediaStore.Images.Media.EXTERNAL_CONTENT_URI;
                    return getDataColumn(context, contentUri, MediaStore.MediaColumns._ID + "=?", new String[]{split[1]});
                default:
                    return null;
            }
        }
        if ("content".equalsIgnoreCase(uri.getScheme())) {
            return getDataColumn(context, uri, null, null);
        }
        return null;
    }

    /**
     * Returns the _data value of the first matching row. It returns null when the cursor is null
     * or empty, or when the provider throws IllegalArgumentException (also raised for a missing
     * _data column) or SecurityException. Try-with-resources closes the cursor on every path and
     * skips the close when the query returned null.
     */
    private static String getDataColumn(Context context, Uri uri, String selection, String[] selectionArgs) {
        String[] projection = {MediaStore.MediaColumns.DATA};
        try (Cursor cursor = context.getContentResolver().query(uri, projection, selection, selectionArgs, null)) {
            if (cursor != null && cursor.moveToFirst()) {
                return cursor.getString(cursor.getColumnIndexOrThrow(MediaStore.MediaColumns.DATA));
            }
        } catch (IllegalArgumentException | SecurityException e) {
            return null;
        }
        return null;
    }
}
