/*
 * Drives the story flow end to end against served data: each test serves a reel, opens the home
 * screen, taps the single avatar in its row and checks what follows. Whether the story screen
 * opens or the subscription screen is offered turns on the subscription preference written through
 * Shareds, so that write must come before tapAvatar.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.widget.VideoView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.fragment.FragLazyTaleVideo;
import com.teltalin.forandroid.fragment.FragSubscription;

import org.junit.Test;
import org.robolectric.shadows.ShadowToast;

/** The story viewer opened from the home screen's avatar row. */
public class TaleTest extends AppTestBase {
    /**
     * One reel of user 1 with three items: image, video, image. The three pages and three tabs
     * asserted below come from these items, and the middle one, at index 1, is the only video.
     */
    private static final String REEL = ",'reels':[{'id':'r1','user':'1','items':[{'type':'image','url':'media/avatar.png'},"
            + "{'type':'video','url':'media/clip.mp4','duration':5},{'type':'image','url':'media/avatar.png'}]}]";

    /**
     * Waits until the row holds exactly one avatar. Measuring and laying the row out by hand is
     * what makes RecyclerView create the view holder; without it findViewHolderForAdapterPosition
     * gives null.
     */
    private void tapAvatar(ActivityHome home) throws Exception {
        RecyclerView row = home.findViewById(R.id.recyclerView);
        waitFor(() -> row.getAdapter().getItemCount() == 1);
        row.measure(0, 0);
        row.layout(0, 0, 1000, 200);
        row.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.story_image).performClick();
    }

    @Test
    public void subscriberWatchesTheReelPageByPage() throws Exception {
        serve("100>1", REEL);
        ActivityHome home = home();
        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        tapAvatar(home);
        ActivityTale tale = (ActivityTale) startNext();
        assertEquals("user1", text(tale, R.id.trayUsername));
        waitFor(() -> tale.findViewById(R.id.trayProgress).getVisibility() == View.GONE);
        ViewPager pager = tale.findViewById(R.id.trayViewPager);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, ((TabLayout) tale.findViewById(R.id.trayTabLayout)).getTabCount());
        waitFor(() -> tale.findViewById(R.id.sListProgress).getVisibility() == View.GONE);

        // Prev on the first page wraps to the last, so index 0 goes to 2. Next from 2 wraps back
        // to 0, and one more next lands on 1, the video item.
        tale.findViewById(R.id.sListViewPrev).performClick();
        assertEquals(2, pager.getCurrentItem());
        tale.findViewById(R.id.sListViewNext).performClick();
        assertEquals(0, pager.getCurrentItem());
        tale.findViewById(R.id.sListViewNext).performClick();
        // Idling lets the pager create the video page's fragment before the fragments are
        // searched.
        idle();
        assertEquals(1, pager.getCurrentItem());
        for (Fragment page : tale.getSupportFragmentManager().getFragments())
            if (page instanceof FragLazyTaleVideo)
                assertTrue(shadowOf((VideoView) page.getView().findViewById(R.id.sListVideoView)).getVideoPath().endsWith("media/clip.mp4"));

        tale.findViewById(R.id.trayImgClose).performClick();
        assertTrue(tale.isFinishing());
    }

    @Test
    public void reelThatIsGoneSaysSoAndCloses() throws Exception {
        serve("100>1", REEL);
        ActivityHome home = home();
        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        // The data is replaced with empty data after the home screen has loaded. The avatar is
        // still there to tap, but the story screen's own load then finds no reel.
        serve("100>1", "");
        tapAvatar(home);
        ActivityTale tale = (ActivityTale) startNext();
        waitFor(tale::isFinishing);
        // startsWith lets the toast carry more text after the error string.
        assertTrue(ShadowToast.getTextOfLatestToast().startsWith(tale.getString(R.string.storie_load_error)));
    }

    @Test
    public void othersAreOfferedTheSubscription() throws Exception {
        serve("100>1", REEL);
        ActivityHome home = home();
        tapAvatar(home);
        assertTrue(toasted(R.string.purchase_for_secret_storie));
        // The subscription flag is not set in this test. Idling runs the pending fragment
        // transaction before frame_main is checked.
        idle();
        assertTrue(home.getSupportFragmentManager().findFragmentById(R.id.frame_main) instanceof FragSubscription);
    }
}
