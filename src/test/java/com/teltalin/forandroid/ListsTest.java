/*
 * Checks the five follower lists that ActivityHome's tiles open, and the follow and unfollow
 * buttons in their rows. homeWithAllLists runs two analyses so that every list has content. open
 * clicks a tile and returns the view of the fragment placed in frame_main. rows reads back the
 * usernames the list's adapter renders. open and rows are static and package-visible so that
 * MaskedListsTest reuses them.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.view.View;
import android.widget.ListAdapter;
import android.widget.ListView;

import com.teltalin.forandroid.actions.teltaLinApp;

import org.junit.Test;

/** The five follower lists and following or unfollowing from their rows. */
public class ListsTest extends AppTestBase {

    /** Followers 2, 3, 5 (1 lost, 5 new), followings 2, 3, 4. */
    private ActivityHome homeWithAllLists() throws Exception {
        serve("1>100 2>100 3>100 100>2 100>3 100>4", "");
        ActivityHome home = home();
        // Follower 1 is swapped for 5 while followings stay {2,3,4}. That gives new 5, lost 1,
        // unfollower 4, unreturned fan 5, and mutuals 2 and 3.
        serve("2>100 3>100 5>100 100>2 100>3 100>4", "");
        swipeAndWait(home);
        return home;
    }

    static View open(ActivityHome home, int tile) throws Exception {
        home.findViewById(tile).performClick();
        // idle() runs the pending main-thread work, so the tile's fragment transaction has taken
        // effect before frame_main's visibility is checked.
        idle();
        assertEquals(View.VISIBLE, home.findViewById(R.id.frame_main).getVisibility());
        return home.getSupportFragmentManager().findFragmentById(R.id.frame_main).getView();
    }

    static String rows(View list) {
        ListView listView = list.findViewById(R.id.listview);
        ListAdapter adapter = listView.getAdapter();
        StringBuilder names = new StringBuilder();
        for (int i = 0; i < adapter.getCount(); i++)
            names.append(names.length() == 0 ? "" : " ").append(text(adapter.getView(i, null, listView).findViewById(R.id.itemUsername)));
        return names.toString();
    }

    @Test
    public void eachListShowsItsUsers() throws Exception {
        ActivityHome home = homeWithAllLists();
        // Another account signed in on this device keeps its own rows, which no list or count shows.
        teltaLinApp.liteDatabase.execSQL("INSERT INTO followings (userid, username, owner_id) VALUES ('9', 'user9', '200')");
        int[] tiles = {R.id.middleNewFollowers, R.id.middleLostFollowers, R.id.middleUnfollowers, R.id.middleIdontBack, R.id.middleMutualFollowers};
        // The names follow the order of the tiles. The expected count is the number of
        // space-separated names, so "user2 user3" expects "2".
        String[] users = {"user5", "user1", "user4", "user5", "user2 user3"};
        for (int i = 0; i < tiles.length; i++) {
            View list = open(home, tiles[i]);
            assertEquals(users[i], rows(list));
            assertEquals(String.valueOf(users[i].split(" ").length), text(list.findViewById(R.id.frgmntCount)));
            assertEquals(View.GONE, list.findViewById(R.id.nodata).getVisibility());
            // The list's back button must hide frame_main again before the next tile opens.
            list.findViewById(R.id.frgmntBack).performClick();
            assertEquals(View.GONE, home.findViewById(R.id.frame_main).getVisibility());
        }
        assertEquals(home.getString(R.string.menu_mutual), text(open(home, R.id.middleMutualFollowers).findViewById(R.id.frgmntTitle)));
    }

    @Test
    public void emptyListOffersGoingBack() throws Exception {
        // With no follows at all, each list shows its own empty notice, and its goback button
        // hides the frame.
        serve("", "");
        ActivityHome home = home();
        int[] tiles = {R.id.middleNewFollowers, R.id.middleLostFollowers, R.id.middleUnfollowers, R.id.middleIdontBack, R.id.middleMutualFollowers};
        int[] notices = {R.string.newfollowers_nodata, R.string.newunfollowers_nodata, R.string.unfollowers_nodata, R.string.fans_nodata, R.string.mutuals_nodata};
        for (int i = 0; i < tiles.length; i++) {
            View list = open(home, tiles[i]);
            assertEquals(home.getString(notices[i]), text(list.findViewById(R.id.nodata)));
            list.findViewById(R.id.goback).performClick();
            assertEquals(View.GONE, home.findViewById(R.id.frame_main).getVisibility());
        }
    }

    @Test
    public void followAndUnfollowFromRows() throws Exception {
        ActivityHome home = homeWithAllLists();
        // The unreturned-fans list holds only user5. Following from its row swaps in the unfollow
        // button and adds a followings row for 5.
        View fans = open(home, R.id.middleIdontBack);
        ListView listView = fans.findViewById(R.id.listview);
        View row = listView.getAdapter().getView(0, null, listView);
        row.findViewById(R.id.itemBtnFlw).performClick();
        waitFor(() -> row.findViewById(R.id.itemBtnUnf).getVisibility() == View.VISIBLE);
        assertEquals(1, count("SELECT * FROM followings WHERE owner_id='100' AND userid='5'"));

        // The unfollowers list holds only user4. Unfollowing empties the list and removes that
        // followings row.
        View unfollowers = open(home, R.id.middleUnfollowers);
        ListView unfollowersList = unfollowers.findViewById(R.id.listview);
        unfollowersList.getAdapter().getView(0, null, unfollowersList).findViewById(R.id.itemBtnUnf).performClick();
        waitFor(() -> unfollowersList.getAdapter().getCount() == 0);
        assertEquals(0, count("SELECT * FROM followings WHERE owner_id='100' AND userid='4'"));

        View mutuals = open(home, R.id.middleMutualFollowers);
        ListView mutualsList = mutuals.findViewById(R.id.listview);
        // After following user5, the mutuals are three rows. Both row views are built before any
        // click, because once the first row is removed, index 1 would point to a different user.
        View first = mutualsList.getAdapter().getView(0, null, mutualsList);
        View second = mutualsList.getAdapter().getView(1, null, mutualsList);
        first.findViewById(R.id.itemBtnUnf).performClick();
        waitFor(() -> mutualsList.getAdapter().getCount() == 2);
        second.findViewById(R.id.itemBtnUnf).performClick();
        waitFor(() -> mutualsList.getAdapter().getCount() == 1);
        assertEquals("user5", rows(mutuals));

        // The refresh still shows only user5 as mutual, so the follows and unfollows made from
        // rows carry into the next analysis.
        swipeAndWait(home);
        assertEquals("user5", rows(open(home, R.id.middleMutualFollowers)));

        // After the unfollows, user2 follows without being followed back and is the first fan row.
        // A failing follow puts its follow button back, hides the spinner and stores no followings
        // row.
        answerPlainTextError();
        View again = open(home, R.id.middleIdontBack);
        ListView againList = again.findViewById(R.id.listview);
        View failing = againList.getAdapter().getView(0, null, againList);
        failing.findViewById(R.id.itemBtnFlw).performClick();
        waitFor(() -> failing.findViewById(R.id.itemBtnFlw).getVisibility() == View.VISIBLE && failing.findViewById(R.id.itemProgressBar).getVisibility() == View.GONE);
        assertEquals(0, count("SELECT * FROM followings WHERE owner_id='100' AND userid='2'"));
    }
}
