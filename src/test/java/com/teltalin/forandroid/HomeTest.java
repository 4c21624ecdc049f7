/*
 * Drives ActivityHome against a stubbed server and checks the header, the story tray, the follower
 * counts and the dialog that each kind of server error brings up. Most tests call home() to get a
 * signed-in screen with one finished analysis. They then change what is served with serve and
 * refresh through swipeAndWait, so later assertions read the newest data. failedAnalysis links the
 * error tests: it refreshes, checks the dialog's message and button and returns the button, so the
 * test can click it and see where the app goes. Results are read back from the app database, the
 * Shareds preferences and Robolectric's toast and started-activity records.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;

import org.junit.Test;
import org.robolectric.Robolectric;

/** The home header, the story tray, the follower analysis and its errors. */
public class HomeTest extends AppTestBase {

    @Test
    public void headerTrayAndAnalysis() throws Exception {
        // In the first argument each "a>b" pair reads as user a follows user b, as the counts
        // checked below bear out: 1 and 2 follow 100, and 100 follows 1 and 3. The second argument
        // adds one story reel from user 1 with a single image.
        serve("1>100 2>100 100>1 100>3", ",'reels':[{'id':'r1','user':'1','items':[{'type':'image','url':'media/avatar.png'}]}]");
        // The checks inside this block run while the analysis is still under way: analyzing() is
        // true, the header shows a percentage, and tapping a tile only toasts that an update is in
        // progress.
        ActivityHome home = withAnswersHeld(() -> {
            ActivityHome opened = (ActivityHome) signIn();
            assertTrue(analyzing());
            assertEquals(View.VISIBLE, opened.findViewById(R.id.hdrTextProgress).getVisibility());
            assertTrue(text(opened, R.id.hdrTextProgress).endsWith("%"));
            opened.findViewById(R.id.middleNewFollowers).performClick();
            assertTrue(toasted(R.string.its_updating));
            return opened;
        });

        waitFor(() -> !analyzing() && !text(home, R.id.hdrFollowersCount).isEmpty());
        // Followers are 1 and 2, and followings are 1 and 3, so both counts are 2.
        assertEquals("2", text(home, R.id.hdrFollowersCount));
        assertEquals("2", text(home, R.id.hdrFollowingCount));
        assertEquals("Me Myself", Shareds.getInstance(app).stringCek(Keys.prefFullName));
        assertEquals(1, count("SELECT * FROM accounts WHERE user_id='100' AND username='me' AND last_reload IS NOT NULL"));
        assertEquals(View.GONE, home.findViewById(R.id.hdrTextProgress).getVisibility());
        // Only user 1 is both followed and following, so there is one mutual. User 3 is followed
        // without following back, which is the one unfollower. User 2 follows without being
        // followed back, which is the one in the next count.
        assertEquals("1", text(home, R.id.middleMutCount));
        assertEquals("1", text(home, R.id.middleUnfCount));
        assertEquals("1", text(home, R.id.middleIdontBackCount));
        // This first analysis has nothing earlier to compare with, so no follower counts as new.
        assertEquals("0", text(home, R.id.middleNewFlwrsCount));
        // The one served reel gives one tray item, and the tray's own spinner is hidden once it is
        // filled.
        assertEquals(1, ((RecyclerView) home.findViewById(R.id.recyclerView)).getAdapter().getItemCount());
        assertEquals(View.GONE, home.findViewById(R.id.recyclerProgress).getVisibility());
    }

    @Test
    public void noStoriesHidesTheTray() throws Exception {
        // An empty second argument serves no reels, so the tray and the storieSecret view both end
        // up hidden.
        serve("1>100", "");
        ActivityHome home = home();
        waitFor(() -> home.findViewById(R.id.recyclerView).getVisibility() == View.GONE);
        assertEquals(View.GONE, home.findViewById(R.id.storieSecret).getVisibility());
    }

    @Test
    public void headerFailureSignsOut() throws Exception {
        // With no follow pairs and an empty sessions list, the header load fails. The activity
        // finishes, the account row and stored user id are cleared, and the sign-in screen opens.
        serve("", ",'sessions':[]");
        ActivityHome home = (ActivityHome) signIn();
        waitFor(home::isFinishing);
        assertTrue(toasted(R.string.signin_again));
        assertEquals(0, count("SELECT * FROM accounts"));
        assertEquals("", Shareds.getInstance(app).stringCek(Keys.prefUserId));
        assertTrue(startNext() instanceof ActivityGetin);
    }

    @Test
    public void pagesUntilTheLastCursor() throws Exception {
        // Each of the 99 users both follows 100 and is followed by 100. Both tables and the mutual
        // tile reaching 99 show that no page of the answer is dropped.
        StringBuilder follows = new StringBuilder();
        for (int i = 1; i <= 99; i++)
            follows.append(i).append(">100 100>").append(i).append(' ');
        serve(follows.toString(), "");
        ActivityHome home = home();
        assertEquals(99, count("SELECT * FROM followers WHERE owner_id='100'"));
        assertEquals(99, count("SELECT * FROM first_followings WHERE owner_id='100'"));
        assertEquals("99", text(home, R.id.middleMutCount));
    }

    @Test
    public void newAndLostFollowersAcrossTwoAnalyses() throws Exception {
        // Followers go from {1,2} to {2,3}, so user 3 is recorded as new and user 1 as lost, each
        // as one lost_earned row.
        serve("1>100 2>100", "");
        ActivityHome home = home();
        serve("2>100 3>100", "");
        swipeAndWait(home);
        assertEquals("1", text(home, R.id.middleNewFlwrsCount));
        assertEquals("1", text(home, R.id.middleLostFlwrsCount));
        assertEquals(1, count("SELECT * FROM lost_earned WHERE userid='3' AND type='newFollowers'"));
        assertEquals(1, count("SELECT * FROM lost_earned WHERE userid='1' AND type='lostFollower'"));
        // Serving {1,2} again gives 0 new and 0 lost. That matches a comparison with the first
        // analysis's {1,2}, not with the previous {2,3}, which would give one of each.
        serve("1>100 2>100", "");
        swipeAndWait(home);
        assertEquals("0", text(home, R.id.middleNewFlwrsCount));
        assertEquals("0", text(home, R.id.middleLostFlwrsCount));
    }

    @Test
    public void analysisUnderSixHoursOldIsReused() throws Exception {
        serve("1>100", "");
        // The first activity is finished after its analysis so that the next one is opened fresh
        // over the stored results.
        home().finish();
        serve("1>100 2>100", "");
        ActivityHome again = Robolectric.buildActivity(ActivityHome.class).setup().get();
        // The served followers changed, yet no analysis starts and the old count of 1 is shown,
        // because the last reload is recent.
        assertFalse(analyzing());
        assertEquals("1", text(again, R.id.middleIdontBackCount));
        // The last reload is moved back 7 hours (25,200,000 ms), past the six-hour limit, so the
        // next opening analyzes again and picks up the served user 2.
        Shareds.getInstance(app).longEkle(Keys.prefReloadTimeLast, System.currentTimeMillis() - 7 * 3600 * 1000L);
        ActivityHome later = Robolectric.buildActivity(ActivityHome.class).setup().get();
        waitFor(() -> !analyzing());
        assertEquals("2", text(later, R.id.middleIdontBackCount));
    }

    @Test
    public void analysisWithoutAnswerOffersRetry() throws Exception {
        serve("1>100", "");
        ActivityHome home = home();
        // With the stub stopped, the refresh gets no answer and ends in the update error dialog.
        stopStub();
        TextView button = failedAnalysis(home, home.getString(R.string.update_err), home.getString(R.string.tryagain));
        // Retrying clears the followers and accounts tables and restarts the app at the splash
        // screen.
        button.performClick();
        assertEquals(0, count("SELECT * FROM followers"));
        assertEquals(0, count("SELECT * FROM accounts"));
        assertTrue(startNext() instanceof ActivitySplash);
    }

    @Test
    public void plainTextErrorEndsTheAnalysis() throws Exception {
        serve("1>100", "");
        ActivityHome home = home();
        answerPlainTextError();
        failedAnalysis(home, home.getString(R.string.update_err), home.getString(R.string.tryagain));
    }

    @Test
    public void challengeAsksToLogInAgain() throws Exception {
        serve("1>100", "");
        ActivityHome home = home();
        // A session flagged with a challenge makes the dialog ask for a new login. Its button
        // clears the account and stored cookies and opens the in-app browser.
        serve("1>100", ",'sessions':[{'sessionid':'s100','user_id':'100','challenge':true}]");
        failedAnalysis(home, home.getString(R.string.challenge_required), home.getString(R.string.login_in)).performClick();
        assertEquals(0, count("SELECT * FROM accounts"));
        assertEquals("", Shareds.getInstance(app).stringCek(Keys.prefCookies));
        assertTrue(startNext() instanceof ActivityBrowser);
    }

    @Test
    public void rateLimitOnlyTellsTheUser() throws Exception {
        serve("1>100", "");
        ActivityHome home = home();
        // A session limit of 0 leads to the rate-limit message. Its OK button keeps the account
        // and starts no activity.
        serve("1>100", ",'sessions':[{'sessionid':'s100','user_id':'100','limit':0}]");
        failedAnalysis(home, home.getString(R.string.rate_limited), home.getString(R.string.oks)).performClick();
        assertEquals(1, count("SELECT * FROM accounts"));
        assertNull(shadowOf(app).getNextStartedActivity());
    }

    @Test
    public void otherErrorOpensTheLoginPage() throws Exception {
        serve("1>100", "");
        ActivityHome home = home();
        // An empty sessions list gives the raw text "login_required" as the message, not a string
        // resource. Its button still clears the account and opens the browser.
        serve("1>100", ",'sessions':[]");
        failedAnalysis(home, "login_required", home.getString(R.string.cancels)).performClick();
        assertEquals(0, count("SELECT * FROM accounts"));
        assertTrue(startNext() instanceof ActivityBrowser);
    }

    /** Swipes to refresh, waits for the failure dialog, checks its message and returns its button. */
    private TextView failedAnalysis(ActivityHome home, String message, String button) throws Exception {
        swipeAndWait(home);
        ViewGroup root = shownDialog();
        // In the dialog's root, child 2 holds the message and child 3 holds the buttons, with the
        // first button at index 0.
        assertEquals(message, text(root.getChildAt(2)));
        TextView found = (TextView) ((ViewGroup) root.getChildAt(3)).getChildAt(0);
        assertEquals(button, text(found));
        return found;
    }
}
