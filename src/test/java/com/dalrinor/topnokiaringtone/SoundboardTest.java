package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

/** The soundboards' jobs, each run from the launcher for every soundboard class. */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class SoundboardTest {
    @ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
    public static List<Object[]> boards() {
        return Arrays.asList(new Object[][] {
                {"Audio368102"},
                {"Audio368142"},
        });
    }

    private final String board;
    private final Application app = RuntimeEnvironment.getApplication();
    private SoundboardService service;
    private ActivityController<?> controller;
    private Activity activity;
    private String[] titles;
    /** Started-service intents other than the player's. */
    private final List<Intent> started = new ArrayList<>();

    public SoundboardTest(String board) {
        this.board = board;
    }

    @Before
    public void openFromTheLauncher() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(5000, 10));
        service = Robolectric.buildService(SoundboardService.class).create().get();
        shadowOf(app).setComponentNameAndServiceForBindService(new ComponentName(app, SoundboardService.class),
                service.onBind(null));
        titles = app.getResources().getStringArray(res(board + "_track_titles", "array"));

        Activity launcher = Robolectric.setupActivity(MainActivity.class);
        ListView list = (ListView) ((ViewGroup) launcher.findViewById(android.R.id.content)).getChildAt(0);
        Intent open = null;
        for (int i = 0; open == null; i++) {
            list.performItemClick(null, i, i);
            Intent next = shadowOf(launcher).getNextStartedActivity();
            if (next.getComponent().getClassName().endsWith("." + board)) {
                open = next;
            }
        }
        controller = Robolectric.buildActivity(Class.forName(open.getComponent().getClassName()).asSubclass(Activity.class),
                open).setup();
        activity = (Activity) controller.get();
        idle();
    }

    private int res(String name, String type) {
        return app.getResources().getIdentifier(name, type, app.getPackageName());
    }

    private static void idle() {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
    }

    /** Hands the started intents to the player (others are kept), then lets the main looper run. */
    private void deliver() {
        idle();
        for (Intent intent; (intent = shadowOf(app).getNextStartedService()) != null; ) {
            if (SoundboardService.class.getName().equals(intent.getComponent().getClassName())) {
                service.onStartCommand(intent, 0, 1);
            } else {
                started.add(intent);
            }
            idle();
        }
    }

    private RecyclerView recycler() {
        RecyclerView recycler = (RecyclerView) activity.findViewById(R.id.recycler);
        recycler.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY));
        recycler.layout(0, 0, 480, 800);
        return recycler;
    }

    private View row(int position) {
        return recycler().getChildAt(position);
    }

    private String trackTitle() {
        return ((TextView) activity.findViewById(R.id.track_title)).getText().toString();
    }

    @Test
    public void listsItsThreeTracks() {
        RecyclerView recycler = recycler();
        assertEquals(3, recycler.getChildCount());
        for (int i = 0; i < 3; i++) {
            assertEquals(titles[i], ((TextView) recycler.getChildAt(i).findViewById(android.R.id.text1)).getText().toString());
        }
    }

    @Test
    public void aTapPlaysTheTrack() {
        row(1).performClick();
        deliver();
        assertTrue(service.isPlaying());
        assertEquals(titles[1], service.getCurrentItem().title);
        assertTrue(row(1).isActivated());
        assertEquals(titles[1], trackTitle());
    }
}
