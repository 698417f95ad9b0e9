/*
 * Checks each upload path from the page. A bridge call with the upload URL opens a source dialog,
 * the camera, a picker screen or the recorder. The test plays the outside app's part by writing a
 * file and answering the pending intent, and the app then posts the file to the school server.
 * Success is judged by the JavaScript callback the page receives and by the bytes the server
 * stored under the path that callback names. assertUploaded() also checks that the progress bar is
 * hidden afterwards.
 */
package com.drarotra.thirdschool;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.media.MediaRecorder;
import android.net.Uri;
import android.provider.MediaStore.Images;
import android.view.View;

import com.drarotra.thirdschool.modules.photopicker.PhotoPickerActivity;
import com.drarotra.thirdschool.modules.ui.HomeActivity;
import com.drarotra.thirdschool.utils.MediaRecorderUtils;
import com.ess.filepicker.SelectFileActivity;
import com.luck.picture.lib.PictureSelectorActivity;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;

/** Jobs 14-21: uploads from the page, each stored by the school server and reported to the page. */
public class UploadTest extends AppTest {

    /**
     * The upload endpoint given to every bridge call below except the webviewFileUpload ones.
     */
    static final String UPLOAD = "http://school.example/app/upload";

    /** The page got fn(name, path) and the server holds what was sent under that path. */
    void assertUploaded(String function, String name, String content) throws Exception {
        // Waits for the page callback. For these calls the first argument is the file name and the
        // second is the path the server keyed the bytes under.
        String[] call = awaitCall(function);
        assertEquals(name, call[0]);
        assertEquals(content, new String(server.files.get(call[1]), StandardCharsets.UTF_8));
        assertEquals(View.GONE, home.findViewById(R.id.upload_progress).getVisibility());
    }

    /** The camera app writes its photo where the app asked. */
    void takePhoto(String content) throws Exception {
        Intent camera = started();
        // The app chooses where the photo goes and passes it as EXTRA_OUTPUT. The camera result
        // carries no data, so the file must be written before the answer.
        Uri output = camera.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT);
        Files.write(new File(MediaStore.path(output)).toPath(), content.getBytes(StandardCharsets.UTF_8));
        answer(camera, Activity.RESULT_OK, null);
    }

    /** A picker screen the app started, where the user taps the items. */
    void pick(Class<? extends ListActivity> picker, int... positions) {
        Intent request = started();
        ListActivity screen = open(picker, request);
        // Clicks the given list positions in order, then forwards the picker's result to the
        // activity that started it.
        for (int position : positions) screen.getListView().performItemClick(null, position, position);
        answer(request, screen);
    }

    @Test
    public void uploadImageFromTheGallery() throws Throwable {
        page("uploadImage", UPLOAD);
        // Option 1 of the source dialog is the gallery.
        choose(1);
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("DCIM/class.jpg", "class photo"))));
        assertUploaded("setImagePath", "class.jpg", "class photo");
    }

    @Test
    public void uploadImageTakesAPhotoOrADocument() throws Throwable {
        page("uploadImage", UPLOAD);
        choose(0);
        takePhoto("camera photo");
        String[] call = awaitCall("setImagePath");
        assertEquals("camera photo", new String(server.files.get(call[1]), StandardCharsets.UTF_8));

        web.loadUrl("about:blank");
        // The mp3 sits beside the text file as a non-document; picking position 0 must upload
        // notes.txt.
        file("Download/notes.txt", "lesson notes");
        file("Download/song.mp3", "not a document");
        page("uploadImage", UPLOAD);
        // Option 2 opens the file picker.
        choose(2);
        pick(SelectFileActivity.class, 0);
        assertUploaded("setImagePath", "notes.txt", "lesson notes");
    }

    @Test
    public void uploadAvatarCropsThenUploads() throws Throwable {
        page("uploadAvatar", UPLOAD);
        // The avatar's source dialog lists two entries.
        assertEquals(2, find(org.robolectric.shadows.ShadowDialog.getLatestDialog().getWindow().getDecorView(),
                android.widget.ListView.class).getCount());
        choose(1);
        answer(started(), Activity.RESULT_OK, new Intent().setData(Uri.fromFile(file("DCIM/me.jpg", "whole photo"))));
        // After the gallery pick the app starts a crop with its own output file; the test writes
        // the cropped bytes there before answering.
        Intent crop = started();
        assertEquals("com.android.camera.action.CROP", crop.getAction());
        File cropped = new File(((Uri) crop.getParcelableExtra(android.provider.MediaStore.EXTRA_OUTPUT)).getPath());
        Files.write(cropped.toPath(), "cropped face".getBytes(StandardCharsets.UTF_8));
        answer(crop, Activity.RESULT_OK, null);
        String[] call = awaitCall("setAvatarPath");
        // setAvatarPath passes the stored path as its first argument, unlike setImagePath.
        assertEquals("cropped face", new String(server.files.get(call[0]), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadCircleTakesAPhoto() throws Throwable {
        page("uploadCircle", UPLOAD);
        choose(0);
        takePhoto("sports day");
        String[] call = awaitCall("setCirclePath");
        assertEquals("sports day", new String(server.files.get(call[1]), StandardCharsets.UTF_8));
    }

    @Test
    public void uploadMultiplePicUploadsEachPickedPhotoWithoutGifs() throws Throwable {
        // Three images are indexed, one of them a GIF. The picker lists the two JPEGs after a
        // camera entry at position 0, hence a count of 3.
        MediaStore.add(Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/1.jpg", "one").getPath(), "image/jpeg");
        MediaStore.add(Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/2.gif", "gif").getPath(), "image/gif");
        MediaStore.add(Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/3.jpg", "three").getPath(), "image/jpeg");
        page("uploadMultiplePic", UPLOAD, "2");
        Intent request = started();
        PhotoPickerActivity picker = open(PhotoPickerActivity.class, request);
        assertEquals(3, picker.getListAdapter().getCount());
        assertEquals("拍照", picker.getListAdapter().getItem(0));
        picker.getListView().performItemClick(null, 1, 1);
        // One tap leaves the picker open; the second pick is then returned.
        assertTrue(!picker.isFinishing());
        picker.getListView().performItemClick(null, 2, 2);
        answer(request, picker);
        // The photos are stored one by one, so the test waits until both 1.jpg and 3.jpg are on
        // the server before expecting the page callback.
        await(() -> server.files.size() >= 2 && server.files.keySet().stream().anyMatch(p -> p.endsWith("/3.jpg"))
                && server.files.keySet().stream().anyMatch(p -> p.endsWith("/1.jpg")));
        awaitCall("setCirclePath");
    }

    @Test
    public void uploadVideoSendsThePickedVideo() throws Throwable {
        // The only indexed video is the selector's item at position 0.
        MediaStore.add(android.provider.MediaStore.Video.Media.EXTERNAL_CONTENT_URI, file("Movies/v.mp4", "video").getPath(), "video/mp4");
        page("uploadVideo", UPLOAD);
        pick(PictureSelectorActivity.class, 0);
        assertUploaded("setVideoPath", "v.mp4", "video");
    }

    @Test
    public void uploadAudioSendsThePickedAudio() throws Throwable {
        MediaStore.add(android.provider.MediaStore.Audio.Media.EXTERNAL_CONTENT_URI, file("Music/a.mp3", "audio").getPath(), "audio/mpeg");
        page("uploadAudio", UPLOAD);
        pick(PictureSelectorActivity.class, 0);
        assertUploaded("setAudioPath", "a.mp3", "audio");
    }

    @Test
    public void recordingIsUploadedAsAudio() throws Throwable {
        // confirmRecord sets the upload URL, and startRecord creates the recorder held by
        // mMediaRecorderUtils.
        page("confirmRecord", UPLOAD);
        page("startRecord");
        MediaRecorder recorder = (MediaRecorder) field(field(home, "mMediaRecorderUtils"), "mMediaRecorder");
        // Recording is capped at 60000 ms, one minute, and encoded as AMR wideband.
        assertEquals(60_000, shadowOf(recorder).getMaxDuration());
        assertEquals(MediaRecorder.AudioEncoder.AMR_WB, shadowOf(recorder).getAudioEncoder());
        page("stopRecord");
        // The test writes the recording's bytes itself at the path the recorder used, then
        // uploadRecord sends that file.
        File recording = new File(((MediaRecorderUtils) field(home, "mMediaRecorderUtils")).getPath());
        Files.write(recording.toPath(), "spoken answer".getBytes(StandardCharsets.UTF_8));
        page("uploadRecord");
        assertUploaded("setAudioPath", recording.getName(), "spoken answer");
    }

    @Test
    public void webviewFileUploadPostsThePhotoAndGivesThePageTheStoredPath() throws Throwable {
        MediaStore.add(Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/hw.jpg", "homework").getPath(), "image/jpeg");
        // Read access is denied at the call, so the upload has to wait for the permission result.
        // Granting it and replaying the result with FILE_READ_CODE and 0, PERMISSION_GRANTED, lets
        // it go on.
        shadowOf(app).denyPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        page("webviewFileUpload", "http://school.example/app/fileUpload", "L1");
        shadowOf(app).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        home.onRequestPermissionsResult(HomeActivity.FILE_READ_CODE, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{0});
        // Position 1 is the photo, after the camera entry.
        pick(PhotoPickerActivity.class, 1);
        String[] call = awaitCall("setImageWithPath");
        // For setImageWithPath the stored path is the first argument.
        assertArrayEquals("homework".getBytes(StandardCharsets.UTF_8), server.files.get(call[0]));
    }

    @Test
    public void aRefusedUploadToastsAndHidesTheBar() throws Throwable {
        MediaStore.add(Images.Media.EXTERNAL_CONTENT_URI, file("DCIM/hw.jpg", "homework").getPath(), "image/jpeg");
        // Nothing accepts connections on port 1, so the post fails. The failure is toasted, and
        // the bar must still be hidden.
        page("webviewFileUpload", "http://127.0.0.1:1/fileUpload", "L1");
        pick(PhotoPickerActivity.class, 1);
        await(() -> String.valueOf(ShadowToast.getTextOfLatestToast()).startsWith("上传失败"));
        assertEquals(View.GONE, home.findViewById(R.id.upload_progress).getVisibility());
    }
}
