/*
 * Starts MainActivity under Robolectric and finds its ListView. It checks that the list holds ten
 * entries with the first soundboard's title on top. It then draws the whole window into a 480 by
 * 800 bitmap saved as a PNG, and finally clicks an entry to check which activity it launches.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.widget.ListView;
import java.io.FileOutputStream;
import java.io.OutputStream;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

/** The start: also the README's start command, which prints the titles and saves target/launcher.png. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class LauncherTest {
    @Test
    public void listsTheTenSoundboardsAndOpensTheOneTapped() throws Exception {
        MainActivity activity = Robolectric.setupActivity(MainActivity.class);
        ListView list = findList(activity.getWindow().getDecorView());
        assertEquals(10, list.getCount());
        // Printing every title is what makes the start command list them on the console.
        for (int i = 0; i < list.getCount(); i++) System.out.println(list.getItemAtPosition(i));
        assertEquals(activity.getString(R.string.Audio368080_activity_title), list.getItemAtPosition(0));

        View root = activity.getWindow().getDecorView();
        // Measuring with EXACTLY specs and laying out at the same bounds gives every view a size
        // before drawing. The target directory must already exist for the PNG write to succeed.
        root.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 480, 800);
        Bitmap bitmap = Bitmap.createBitmap(480, 800, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        try (OutputStream out = new FileOutputStream("target/launcher.png")) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }

        // Clicking position 2, the third row with id 2, should start the Audio368102 activity, as
        // the next started intent's component shows.
        list.performItemClick(null, 2, 2);
        Intent started = shadowOf(activity).getNextStartedActivity();
        assertEquals("com.dalrinor.topnokiaringtone.Audio368102", started.getComponent().getClassName());
    }

    /**
     * Depth-first search: returns the view itself if it is a ListView, otherwise the first
     * ListView among its descendants in child order, or null when there is none.
     */
    private static ListView findList(View view) {
        if (view instanceof ListView) return (ListView) view;
        if (view instanceof android.view.ViewGroup) {
            android.view.ViewGroup group = (android.view.ViewGroup) view;
            for (int i = 0; i < group.getChildCount(); i++) {
                ListView found = findList(group.getChildAt(i));
                if (found != null) return found;
            }
        }
        return null;
    }
}
