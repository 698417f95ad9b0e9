package com.drarotra.thirdschool;

import android.view.View;
import android.view.ViewGroup;

import org.junit.Test;

/**
 * The start (README): HomeActivity launched under Robolectric from the manifest's launcher intent,
 * with the stand-in school server running; prints what the screen holds and the page it loaded.
 */
public class StartApp extends AppTest {

    @Test
    public void start() {
        System.out.println("Launched " + home.getComponentName().flattenToShortString() + " (" + app.getString(R.string.app_name) + ")");
        print(home.getWindow().getDecorView());
        System.out.println("Page loaded: " + loaded());
        System.out.println("School server (the JVM's HTTP proxy): " + System.getProperty("http.proxyHost") + ":" + System.getProperty("http.proxyPort"));
    }

    static void print(View view) {
        if (view.getId() != View.NO_ID && view.getResources().getResourcePackageName(view.getId()).equals(view.getContext().getPackageName())) {
            System.out.println("  " + view.getResources().getResourceEntryName(view.getId()) + ": " + view.getClass().getSimpleName()
                    + (view.getVisibility() == View.VISIBLE ? ", shown" : ", hidden"));
        }
        for (int i = 0; view instanceof ViewGroup && i < ((ViewGroup) view).getChildCount(); i++) print(((ViewGroup) view).getChildAt(i));
    }
}
