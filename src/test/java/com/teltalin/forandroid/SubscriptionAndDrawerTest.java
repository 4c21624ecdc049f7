/*
 * Tests the subscription screen, the purchase check and the drawer. Product and purchase callbacks
 * are handed straight to ActivityHome through onProductsFetched and onProductsPurchased. Results
 * are read from the prefSubscription flag, toasts, started intents and the database. settle steps
 * the drawer's slide, because no frames are drawn.
 */
package com.teltalin.forandroid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.fragment.FragSubscription;
import com.teltalin.forandroid.iap.models.PurchaseInfo;
import com.teltalin.forandroid.iap.models.PurchaseSkuInfo;

import org.junit.Test;
import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.util.ReflectionHelpers;

import java.util.Arrays;
import java.util.Collections;

/** The subscription screen, the purchase check and the drawer. */
public class SubscriptionAndDrawerTest extends AppTestBase {

    private boolean subscribed() {
        // Reads prefSubscription, treating an unset flag as not subscribed.
        return Shareds.getInstance(app).booleanCek(Keys.prefSubscription, false);
    }

    @Test
    public void subscriptionScreenShowsStoredPricesAndStaysUnpaid() throws Exception {
        serve("", "");
        ActivityHome home = home();
        String id = app.getPackageName();
        // Product ids are the package name plus .weekly, .monthly or .month3, and each price lands
        // in its matching price view.
        home.onProductsFetched(Arrays.asList(new PurchaseSkuInfo(id + ".weekly", "$1"),
                new PurchaseSkuInfo(id + ".monthly", "$3"), new PurchaseSkuInfo(id + ".month3", "$7")));
        home.findViewById(R.id.drwSubscription).performClick();
        idle();
        FragSubscription screen = (FragSubscription) home.getSupportFragmentManager().findFragmentById(R.id.frame_main);
        View view = screen.getView();
        assertEquals("$1", text(view.findViewById(R.id.premium_weekly_prc)));
        assertEquals("$3", text(view.findViewById(R.id.premium_mouthly_prc)));
        assertEquals("$7", text(view.findViewById(R.id.premium_three_prc)));

        // Choosing the three-month plan sets the chosen-plan field to "threeMouth", gives its
        // layout the active background and gives the monthly one the inactive background.
        view.findViewById(R.id.premium_three_layout).performClick();
        assertEquals("threeMouth", ReflectionHelpers.getField(screen, "secilenPlan"));
        assertEquals(R.drawable.png_sactive, shadowOf(view.findViewById(R.id.premium_three_layout).getBackground()).getCreatedFromResId());
        assertEquals(R.drawable.png_sinactive, shadowOf(view.findViewById(R.id.premium_mouthly_layout).getBackground()).getCreatedFromResId());
        // Pressing purchase here starts no activity and leaves the flag false.
        view.findViewById(R.id.premium_btn_purchase).performClick();
        idle();
        assertNull(shadowOf(app).getNextStartedActivity());
        assertFalse(subscribed());
    }

    @Test
    public void subscriptionServerRefusesEveryCheck() throws Exception {
        serve("", "");
        // The flag is set true before opening. The stubbed server refuses the check, so the flag
        // is cleared and both failure toasts appear.
        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        ActivityHome home = home();
        waitFor(() -> !subscribed());
        assertTrue(toasted(R.string.premium_not_confirmed));
        assertTrue(toasted(R.string.is_not_restored));

        ShadowToast.reset();
        // The toasts are reset first, so this wait only passes on a new "not restored" toast from
        // the drawer's restore item.
        home.findViewById(R.id.drwRestore).performClick();
        waitFor(() -> toasted(R.string.is_not_restored));
        assertFalse(subscribed());

        Shareds.getInstance(app).booleanEkle(Keys.prefSubscription, true);
        // A purchase callback with the flag forced true also ends with the flag false, because the
        // server refuses that check too.
        home.onProductsPurchased(Collections.singletonList(new PurchaseInfo(app.getPackageName() + ".weekly", "token", "order")));
        waitFor(() -> !subscribed());
    }

    @Test
    public void drawerItemsStartTheirScreens() throws Exception {
        serve("", "");
        home().finish();
        // A second ActivityHome is opened after the first analysis has run, and its drawer header
        // shows the stored full name.
        ActivityHome home = Robolectric.buildActivity(ActivityHome.class).setup().get();
        assertEquals("Me Myself", text(home, R.id.drwUsername));
        home.findViewById(R.id.tlbrMenu).performClick();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        settle(drawer, true);

        int[] items = {R.id.drwShare, R.id.drwRate, R.id.drwContact, R.id.drwPrivacy, R.id.drwTerms};
        // Each expected action matches the drawer item at the same index: share sends, contact
        // goes through a chooser, and the rest view a link.
        String[] actions = {Intent.ACTION_SEND, Intent.ACTION_VIEW, Intent.ACTION_CHOOSER, Intent.ACTION_VIEW, Intent.ACTION_VIEW};
        for (int i = 0; i < items.length; i++) {
            home.findViewById(items[i]).performClick();
            Intent intent = shadowOf(app).getNextStartedActivity();
            assertEquals(actions[i], intent.getAction());
            // Index 3 is the privacy item, whose link must equal the privacy_policy string.
            if (i == 3)
                assertEquals(home.getString(R.string.privacy_policy), intent.getDataString());
        }
    }

    @Test
    public void deleteAccountAsksFirst() throws Exception {
        serve("1>100", "");
        ActivityHome home = home();
        home.findViewById(R.id.drwDelete).performClick();
        // Child 3 of the dialog holds the buttons: cancel at 0 and the logout confirm at 1.
        ViewGroup buttons = (ViewGroup) shownDialog().getChildAt(3);
        assertEquals(home.getString(R.string.cancels), text(buttons.getChildAt(0)));
        // Cancelling keeps the account row and the stored user id.
        buttons.getChildAt(0).performClick();
        assertEquals(1, count("SELECT * FROM accounts"));
        assertEquals("100", Shareds.getInstance(app).stringCek(Keys.prefUserId));

        home.findViewById(R.id.drwDelete).performClick();
        buttons = (ViewGroup) shownDialog().getChildAt(3);
        assertEquals(home.getString(R.string.menu_logout), text(buttons.getChildAt(1)));
        // Confirming clears the accounts and followers tables and the user id, then opens the
        // sign-in screen.
        buttons.getChildAt(1).performClick();
        assertEquals(0, count("SELECT * FROM accounts"));
        assertEquals(0, count("SELECT * FROM followers"));
        assertEquals("", Shareds.getInstance(app).stringCek(Keys.prefUserId));
        assertTrue(startNext() instanceof ActivityGetin);
    }

    /** Runs the drawer's slide, as drawing frames would, until it is open or closed. */
    private static void settle(DrawerLayout drawer, boolean open) throws InterruptedException {
        waitFor(() -> {
            // computeScroll advances the drawer's slide one step. The wait needs both open and
            // visible to match, so a half-slid drawer does not count.
            drawer.computeScroll();
            return drawer.isDrawerOpen(GravityCompat.START) == open && drawer.isDrawerVisible(GravityCompat.START) == open;
        });
    }

    @Test
    public void backClosesDrawerThenListThenApp() throws Exception {
        serve("", "");
        ActivityHome home = home();
        DrawerLayout drawer = home.findViewById(R.id.drawerLayout);
        home.findViewById(R.id.tlbrMenu).performClick();
        settle(drawer, true);
        // Back first closes the open drawer, then hides the open list without finishing, and only
        // a third press finishes the activity.
        home.onBackPressed();
        settle(drawer, false);
        home.findViewById(R.id.middleMutualFollowers).performClick();
        idle();
        home.onBackPressed();
        assertEquals(View.GONE, home.findViewById(R.id.frame_main).getVisibility());
        assertFalse(home.isFinishing());
        home.onBackPressed();
        assertTrue(home.isFinishing());
    }
}
