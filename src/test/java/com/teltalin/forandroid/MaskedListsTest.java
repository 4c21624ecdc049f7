/*
 * Tests the secret, visitors and blockers lists. ActivityHome opens them in frame_main like the
 * other lists, but masks them while prefSubscription is false. Each test sets prefSubscription
 * through Shareds and reopens the list to see real names. rebuilt detaches and reattaches the
 * fragment to check that a recreated view shows the same rows. open and rows come from ListsTest.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.graphics.drawable.BitmapDrawable;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.fragment.FragSubscription;

import org.junit.Test;

import java.util.Arrays;

/** The secret list, visitors and blockers, masked unless subscribed. */
public class MaskedListsTest extends AppTestBase {

    @Test
    public void secretListIsMaskedAndBlurredUntilSubscribed() throws Exception {
        // With user 1 following 100 and 100 following 1 and 2, the secret list has 3 rows, shown
        // unmasked below as user1 user2 user1.
        serve("1>100 100>1 100>2", "");
        ActivityHome home = home();
        View list = ListsTest.open(home, R.id.middleSecretLayout);
        assertEquals(home.getString(R.string.menu_secret_list), text(list.findViewById(R.id.frgmntTitle)));
        assertEquals("3", text(list.findViewById(R.id.frgmntCount)));
        ListView listView = list.findViewById(R.id.listview);
        View row = listView.getAdapter().getView(0, null, listView);
        assertEquals("@********", text(row.findViewById(R.id.itemUsername)));
        assertEquals("********", text(row.findViewById(R.id.itemFullname)));
        ImageView picture = row.findViewById(R.id.itemProfilePic);
        // The masked picture loads asynchronously and ends up as a bitmap only 20 pixels wide.
        waitFor(() -> picture.getDrawable() instanceof BitmapDrawable);
        assertEquals(20, ((BitmapDrawable) picture.getDrawable()).getBitmap().getWidth());
        // Tapping a masked row opens the subscription screen in place of the list.
        row.findViewById(R.id.itemLayout).performClick();
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof FragSubscription);

        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        list = ListsTest.open(home, R.id.middleSecretLayout);
        assertEquals("user1 user2 user1", ListsTest.rows(list));
        listView = list.findViewById(R.id.listview);
        listView.getAdapter().getView(0, null, listView).findViewById(R.id.itemLayout).performClick();
        // Once subscribed, tapping a row opens the profile address built from that row's username.
        assertEquals("http://instagram.com/_u/user1", shadowOf(app).getNextStartedActivity().getDataString());
        assertEquals("user1 user2 user1", ListsTest.rows(rebuilt(home)));
    }

    /** Builds the open list's view again on the same fragment, as a return from the back stack does. */
    private static View rebuilt(ActivityHome home) {
        FragmentManager manager = home.getSupportFragmentManager();
        Fragment list = manager.findFragmentById(R.id.frame_main);
        // commitNow applies each transaction at once, so getView returns the view made by the
        // reattach.
        manager.beginTransaction().detach(list).commitNow();
        manager.beginTransaction().attach(list).commitNow();
        return list.getView();
    }

    @Test
    public void visitorsListEachUserOnce() throws Exception {
        serve("5>100 6>100 100>1", "");
        ActivityHome home = home();
        // User 7 becomes a follower in the second analysis. Once unmasked, the rows come out as
        // user7 user6 user5, each user once, with a count of 3.
        serve("5>100 6>100 7>100 100>1", "");
        swipeAndWait(home);
        View list = ListsTest.open(home, R.id.middleStalkers);
        assertEquals(home.getString(R.string.menu_visitors), text(list.findViewById(R.id.frgmntTitle)));
        // The masked first row shows starred names even though it is built with a null parent.
        assertEquals("@********", text(((ListView) list.findViewById(R.id.listview)).getAdapter().getView(0, null, null).findViewById(R.id.itemUsername)));
        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        list = ListsTest.open(home, R.id.middleStalkers);
        assertEquals("user7 user6 user5", ListsTest.rows(list));
        assertEquals("3", text(list.findViewById(R.id.frgmntCount)));
        assertEquals("user7 user6 user5", ListsTest.rows(rebuilt(home)));
    }

    @Test
    public void blockersAreCheckedAmongLostFollowersAndStoredOnce() throws Exception {
        serve("1>100 2>100 3>100", "");
        ActivityHome home = home();
        // The blocks data marks users 1, 2 and 3 as blocking 100. Only 1 and 2 were lost between
        // analyses, and only those two are stored, since user 3 still follows.
        serve("3>100", ",'blocks':[['1','100'],['2','100'],['3','100']]");
        swipeAndWait(home);
        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        View list = ListsTest.open(home, R.id.middleBlockers);
        // Both conditions are awaited, because the list fills while rows are still being written
        // and its spinner is still showing.
        waitFor(() -> count("SELECT * FROM blockers") == 2 && list.findViewById(R.id.contentLoadingProgressBar).getVisibility() == View.GONE);
        idle();
        // The names are sorted before comparing, since the test does not rely on the order of the
        // blocker rows.
        assertEquals("user1 user2", sorted(ListsTest.rows(list)));
        assertEquals("2", text(list.findViewById(R.id.frgmntCount)));
        list.findViewById(R.id.frgmntBack).performClick();
        assertEquals("2", text(home, R.id.middleBlockCount));

        View again = ListsTest.open(home, R.id.middleBlockers);
        idle();
        // Opening the list again still leaves two rows for owner 100, so the check does not store
        // duplicates.
        assertEquals(2, count("SELECT * FROM blockers WHERE owner_id='100'"));
        assertEquals("user1 user2", sorted(ListsTest.rows(again)));
    }

    /**
     * Splits the names on single spaces, sorts them and joins them back, for example "user2 user1"
     * becomes "user1 user2".
     */
    private static String sorted(String names) {
        String[] each = names.split(" ");
        Arrays.sort(each);
        return String.join(" ", each);
    }

    @Test
    public void noBlockersOffersGoingBack() throws Exception {
        // A single follower who is never lost leaves no blockers, so the list shows its empty
        // notice.
        serve("1>100", "");
        ActivityHome home = home();
        View list = ListsTest.open(home, R.id.middleBlockers);
        assertEquals(home.getString(R.string.blockers_nodata), text(list.findViewById(R.id.nodata)));
        list.findViewById(R.id.goback).performClick();
        assertEquals(View.GONE, home.findViewById(R.id.frame_main).getVisibility());
    }
}
