/*
 * Abstract Robolectric base for app tests. Before each test it starts the school server once,
 * resets and registers a fake media store under the media authority, grants runtime permissions,
 * launches HomeActivity from the launcher intent and keeps both its X5WebView and the platform
 * WebView inside it. Helpers play the page's side: calling a MobileJavaApi bridge method on its
 * own thread, running the main looper until a server answer or a javascript: call back to the page
 * shows up, and handing started screens' results back to HomeActivity.
 */
package com.drarotra.thirdschool;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.Application;
import android.content.ContentProvider;
import android.content.ContentValues;
import android.content.Intent;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.drarotra.thirdschool.modules.ui.HomeActivity;
import com.drarotra.thirdschool.utils.X5WebView;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import schoolserver.SchoolServer;

/** HomeActivity launched from the launcher intent, its page played through the bridge, the school server running. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {

    /**
     * Static and started only while null, so tests running in the same loaded class share one
     * server.
     */
    static SchoolServer server;
    Application app;
    HomeActivity home;
    X5WebView x5;
    android.webkit.WebView web;

    @Before
    public void launch() throws Exception {
        if (server == null) server = SchoolServer.start();
        // The rows map is static, so it is cleared before each test to keep inserted media from
        // leaking into the next.
        MediaStore.rows.clear();
        // Registered under the media authority, so content Uris built from MediaStore constants
        // reach this fake.
        Robolectric.setupContentProvider(MediaStore.class, "media");
        app = RuntimeEnvironment.getApplication();
        // Granted up front so permission checks pass without any request dialog.
        shadowOf(app).grantPermissions(Manifest.permission.CAMERA, Manifest.permission.READ_EXTERNAL_STORAGE,
                Manifest.permission.WRITE_EXTERNAL_STORAGE, Manifest.permission.RECORD_AUDIO, Manifest.permission.CALL_PHONE);
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        // setup() drives create, start, resume and makes the activity visible.
        home = Robolectric.buildActivity(HomeActivity.class, launcher).setup().get();
        x5 = home.findViewById(R.id.webview);
        // The cast holds only when the X5 view falls back to a platform WebView.
        web = (android.webkit.WebView) x5.getView();
    }

    /** The page calls the bridge, on the web view's bridge thread. */
    void page(String method, Object... args) throws Throwable {
        // The object the app registered on the web view under the name MobileJavaApi.
        Object bridge = shadowOf(web).getJavascriptInterface("MobileJavaApi");
        for (Method m : bridge.getClass().getDeclaredMethods()) {
            // Matched by name and argument count only; the first match in getDeclaredMethods order
            // is called.
            if (m.getName().equals(method) && m.getParameterCount() == args.length) {
                m.setAccessible(true);
                Throwable[] thrown = {null};
                // A separate thread named JavaBridge, off the main thread as a web view calls its
                // bridge, so work the bridge posts to the main thread runs only at the idle()
                // below.
                Thread javaBridge = new Thread(() -> {
                    try {
                        m.invoke(bridge, args);
                    } catch (InvocationTargetException e) {
                        // Unwraps the cause and rethrows it after join, so an exception inside the
                        // bridge fails the test directly.
                        thrown[0] = e.getCause();
                    } catch (IllegalAccessException e) {
                        thrown[0] = e;
                    }
                }, "JavaBridge");
                javaBridge.start();
                javaBridge.join();
                if (thrown[0] != null) throw thrown[0];
                idle();
                return;
            }
        }
        throw new AssertionError("no bridge method " + method);
    }

    static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until done holds (answers from the server arrive on other threads). */
    static void await(BooleanSupplier done) throws InterruptedException {
        // Up to 1000 checks with 10 ms sleeps between them, about ten seconds in all; the sleep in
        // the update clause runs only after a failed check.
        for (int i = 0; i < 1000; i++, Thread.sleep(10)) {
            idle();
            if (done.getAsBoolean()) return;
        }
        throw new AssertionError("timed out");
    }

    String loaded() {
        return shadowOf(web).getLastLoadedUrl();
    }

    void awaitPage(String script) throws InterruptedException {
        await(() -> script.equals(loaded()));
    }

    /** Waits for the page function to be called; returns its arguments. */
    String[] awaitCall(String function) throws InterruptedException {
        // For a loaded "javascript:show('a','b')" and function "show", drops "javascript:show('"
        // and the closing "')" (2 chars) and splits on "','", giving ["a", "b"].
        String call = "javascript:" + function + "('";
        await(() -> loaded().startsWith(call));
        return loaded().substring(call.length(), loaded().length() - 2).split("','");
    }

    Intent started() {
        // Takes the next intent from the started-activity queue; each call returns a later one,
        // null when none are left.
        return shadowOf(home).getNextStartedActivity();
    }

    /** A screen the app started, opened as Android would open it. */
    static <T extends Activity> T open(Class<T> screen, Intent intent) {
        return Robolectric.buildActivity(screen, intent).setup().get();
    }

    /** What another app or screen hands back for the request. */
    void answer(Intent request, int resultCode, Intent data) {
        // Delivers the result to HomeActivity's onActivityResult for the given request, then runs
        // the main looper so its handling completes.
        shadowOf(home).receiveResult(request, resultCode, data);
        idle();
    }

    void answer(Intent request, Activity done) {
        // Hands back what a screen built with open() set before finishing, e.g. a
        // PhotoPickerActivity after a row was tapped.
        answer(request, shadowOf(done).getResultCode(), shadowOf(done).getResultIntent());
    }

    /** Taps an item of the dialog on screen. */
    static void choose(int position) {
        // Clicks the first ListView in the latest dialog, passing the position as the row id too.
        find(ShadowDialog.getLatestDialog().getWindow().getDecorView(), ListView.class).performItemClick(null, position, position);
        idle();
    }

    static <V> V find(View view, Class<V> type) {
        // Depth-first, the view itself first, then children in order; returns the first match or
        // null.
        if (type.isInstance(view)) return type.cast(view);
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) {
            V found = find(((ViewGroup) view).getChildAt(i), type);
            if (found != null) return found;
        }
        return null;
    }

    static File file(String name, String content) throws Exception {
        // Creates parent directories, then writes the content as UTF-8 under external storage.
        File file = new File(Environment.getExternalStorageDirectory(), name);
        file.getParentFile().mkdirs();
        Files.write(file.toPath(), content.getBytes("UTF-8"));
        return file;
    }

    static Object field(Object owner, String name) {
        try {
            // getDeclaredField looks only at the owner's exact runtime class, not its
            // superclasses.
            Field field = owner.getClass().getDeclaredField(name);
            field.setAccessible(true);
            return field.get(owner);
        } catch (ReflectiveOperationException e) {
            throw new AssertionError(e);
        }
    }

    /** The device's media store: rows of _id, _data, mime_type in each collection. */
    public static class MediaStore extends ContentProvider {

        /**
         * Keyed by collection path, e.g. "/external/images/media"; each row is {_id, _data,
         * mime_type}, in insertion order.
         */
        static final Map<String, List<String[]>> rows = new HashMap<>();

        static Uri add(Uri collection, String path, String mimeType) {
            ContentValues values = new ContentValues();
            values.put("_data", path);
            values.put("mime_type", mimeType);
            return new MediaStore().insert(collection, values);
        }

        static String path(Uri item) {
            // Strips the last segment to find the collection: ".../external/images/media/3" looks
            // in "/external/images/media" for _id "3".
            for (String[] row : rows.get(item.getPath().replaceFirst("/[^/]*$", ""))) {
                if (row[0].equals(item.getLastPathSegment())) return row[1];
            }
            return null;
        }

        @Override
        public Cursor query(Uri uri, String[] projection, String selection, String[] args, String order) {
            // Always returns all three columns and ignores projection, selection and sort order,
            // so rows come back in insertion order, not by date.
            MatrixCursor cursor = new MatrixCursor(new String[]{"_id", "_data", "mime_type"});
            for (String[] row : rows.getOrDefault(uri.getPath(), new ArrayList<>())) {
                // With selection args, only rows whose _data equals the first arg are returned.
                if (args == null || row[1].equals(args[0])) cursor.addRow(row);
            }
            return cursor;
        }

        @Override
        public Uri insert(Uri uri, ContentValues values) {
            List<String[]> collection = rows.computeIfAbsent(uri.getPath(), path -> new ArrayList<>());
            // Ids count from 1 per collection and rows are never deleted, so each id is unique:
            // the first insert gives ".../media/1".
            String id = String.valueOf(collection.size() + 1);
            collection.add(new String[]{id, values.getAsString("_data"), values.getAsString("mime_type")});
            return Uri.withAppendedPath(uri, id);
        }

        @Override
        public boolean onCreate() {
            return true;
        }

        @Override
        public String getType(Uri uri) {
            return null;
        }

        @Override
        public int delete(Uri uri, String selection, String[] args) {
            return 0;
        }

        @Override
        public int update(Uri uri, ContentValues values, String selection, String[] args) {
            return 0;
        }
    }
}
