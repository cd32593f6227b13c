/*
 * Checks that the up button of an AndromoActivity depends on whether its parent activity can be
 * reached. The Board test subclass takes its parent's class name from the static field parent, and
 * the test builds it twice: once naming MainActivity and once naming a class that doesn't exist.
 */
package com.dalrinor.topnokiaringtone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.support.v7.app.ActionBar;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenuItem;

@RunWith(RobolectricTestRunner.class)
public class AndromoActivityTest {
    /**
     * Read by getParentClassNamesArray while setupActivity runs, so it must be set before each
     * build.
     */
    static String parent;

    public static class Board extends AndromoActivity {
        /**
         * Static, so one checker serves every Board instance.
         */
        private static AndromoActivity.ParentChecker parentChecker = new AndromoActivity.ParentChecker();
        @Override protected void setContentView() { setContentView(R.layout.audio_main); }
        @Override protected boolean isToolbarEnabled() { return true; }
        @Override protected String getActivityTypeForAnalytics() { return "Soundboard"; }
        @Override protected String getActivityTitleForAnalytics() { return ""; }
        @Override protected boolean getHandleCustomWindowColor() { return false; }
        @Override public String[] getParentClassNamesArray() { return new String[] {parent}; }
        @Override protected boolean isDetailActivity() { return false; }
        /**
         * Reachability is delegated to the checker with this activity. As the assertions show, the
         * result decides both the up indicator and whether home starts the parent.
         */
        @Override protected boolean isParentReachable() { return parentChecker.isReachable(this, "material"); }
        @Override protected void onToolbarSwatchReady(int color, int textColor) { }
    }

    @Test
    public void upLeadsToTheParentOnlyWhenItIsReachable() {
        parent = MainActivity.class.getName();
        Board board = Robolectric.setupActivity(Board.class);
        assertTrue((board.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // When the parent is reachable, home is handled: it starts the parent by class name and
        // finishes the board.
        assertTrue(board.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertEquals(parent, shadowOf(board).getNextStartedActivity().getComponent().getClassName());
        assertTrue(board.isFinishing());

        parent = "com.dalrinor.topnokiaringtone.NoSuchActivity";
        board = Robolectric.setupActivity(Board.class);
        assertFalse((board.getSupportActionBar().getDisplayOptions() & ActionBar.DISPLAY_HOME_AS_UP) != 0);
        // When the class doesn't exist, home is not handled, nothing is started and the board
        // stays open.
        assertFalse(board.onOptionsItemSelected(new RoboMenuItem(android.R.id.home)));
        assertNull(shadowOf(board).getNextStartedActivity());
        assertFalse(board.isFinishing());
    }
}
