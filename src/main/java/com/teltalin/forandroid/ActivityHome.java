/*
 * Shows the signed-in user's profile and story tray. It pages the account's followers and
 * followings from GetDataRequest into the app database. From those tables it derives counts of new
 * followers, lost followers, mutual follows and users not followed back, and shows them in the
 * middle panel. A full analysis runs as a chain of callbacks (analizStartVer, tEdenAnalizi,
 * tEdilenAnalizi, kazanilanAnalizi, kazanilanAnaliziki, kaybedilenAnalizi, kaybedilenAnalizki,
 * bitirmeHazirligi, bitirVeGoster), and each step starts the next once its rows are written. The
 * stored analyzing flag is set at the start and cleared at the end, and most panel and drawer
 * clicks check it first, so no fragment opens while the tables are rebuilt; mProgCount and
 * mAnimatProgress are shared by every step to drive the percentage text. Subscriptions go through
 * IapConnector, and each purchase or restore is confirmed by posting its details to a remote
 * endpoint whose answer sets the stored subscription flag.
 */
package com.teltalin.forandroid;

import android.annotation.SuppressLint;
import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.database.Cursor;
import android.database.sqlite.SQLiteException;
import android.graphics.Rect;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.view.View;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import androidx.annotation.NonNull;
import androidx.appcompat.app.ActionBarDrawerToggle;
import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.res.ResourcesCompat;
import androidx.core.view.GravityCompat;
import androidx.drawerlayout.widget.DrawerLayout;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.teltalin.forandroid.actions.Keys;
import com.teltalin.forandroid.actions.Shareds;
import com.teltalin.forandroid.actions.teltaLinApp;
import com.teltalin.forandroid.adaps.AdapTales;
import com.teltalin.forandroid.fragment.FragBlocks;
import com.teltalin.forandroid.fragment.FragFans;
import com.teltalin.forandroid.fragment.FragMutuals;
import com.teltalin.forandroid.fragment.FragNewFollowers;
import com.teltalin.forandroid.fragment.FragNewUnfollowers;
import com.teltalin.forandroid.fragment.FragSecrets;
import com.teltalin.forandroid.fragment.FragSubscription;
import com.teltalin.forandroid.fragment.FragUnfollowers;
import com.teltalin.forandroid.fragment.FragVisiteds;
import com.teltalin.forandroid.iap.IapConnector;
import com.teltalin.forandroid.iap.SubscriptionServiceListener;
import com.teltalin.forandroid.iap.enums.SkuType;
import com.teltalin.forandroid.iap.models.PurchaseInfo;
import com.teltalin.forandroid.iap.models.PurchaseResponse;
import com.teltalin.forandroid.iap.models.PurchaseSkuInfo;
import com.teltalin.forandroid.listener.AnimationProgress;
import com.teltalin.forandroid.listener.CircleImageview;
import com.teltalin.forandroid.listener.TextProgress;
import com.teltalin.forandroid.materialdialog.MaterialDialogFail;
import com.teltalin.forandroid.materialdialog.MaterialDialogInfo;
import com.teltalin.forandroid.materialdialog.closure.Closure;
import com.teltalin.forandroid.modeller.ModelTales;
import com.teltalin.forandroid.request.GetDataRequest;
import com.loopj.android.http.AsyncHttpClient;
import com.loopj.android.http.JsonHttpResponseHandler;
import com.onesignal.OneSignal;
import com.squareup.picasso.Picasso;

import cz.msebera.android.httpclient.Header;
import cz.msebera.android.httpclient.entity.StringEntity;

import java.io.UnsupportedEncodingException;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements the billing listener so IapConnector reports prices and purchases here, and the
 * progress-animation callback, whose onAnimationEnd does nothing.
 */
public class ActivityHome extends AppCompatActivity implements SubscriptionServiceListener, AnimationProgress.IProgressBarAnimation {
    /**
     * Shared request helper fetched in onCreate; profile, story and follower-page requests all go
     * through it, and doClean is called on it before leaving for a sign-in screen.
     */
    private GetDataRequest getDataRequest;
    /**
     * Hosts the opened fragment; onBackPressed uses its visibility to decide whether Back closes a
     * fragment or leaves the activity.
     */
    private FrameLayout mFramelayout;
    private ImageView mImageMenu;
    private DrawerLayout mDrawerLayout;
    /**
     * Percentage text that is visible only while an analysis runs; analizStartVer shows it, and
     * bitirmeHazirligi and analizHataVer hide it.
     */
    private TextProgress mTextProgress;
    private CircleImageview mCircleView;
    private CircleImageview mProfilePicView;
    /**
     * Backing list shared with mAdapTales, so rows appended in liveTales appear once the adapter
     * is notified.
     */
    private ArrayList<ModelTales> mTalesArrayList;
    private AdapTales mAdapTales;
    private SwipeRefreshLayout mSwipeRefresh;
    private TextView mFolCount, mFollowingCount;
    /**
     * Latest progress animation; each follower or following page replaces it, and the finish and
     * error paths cancel whichever one is current.
     */
    private AnimationProgress mAnimatProgress;
    /**
     * Running total of rows handled in the current analysis; analizStartVer resets it to 0, and
     * the page callbacks use it as the numerator of the percentage.
     */
    private int mProgCount;
    /**
     * Billing connection built in onCreate; satisBaslat uses it to start a subscription purchase.
     */
    private IapConnector mConnector;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        // Push is disabled for subscribers and enabled for everyone else, based on the stored
        // subscription flag, which reads as false when never set.
        OneSignal.disablePush(Shareds.getInstance(this).booleanCek(Keys.prefSubscription, false));
        // Each subscription id is the package name with a suffix from Keys; satisBaslat and
        // setFiyatlar build the same strings, so all three places must stay in step.
        List<String> subscriptionIds = new ArrayList<>();
        subscriptionIds.add(getPackageName() + Keys.prefWeekSku);
        subscriptionIds.add(getPackageName() + Keys.prefMouthSku);
        subscriptionIds.add(getPackageName() + Keys.pref3MouthsSku);
        // Only the three subscriptions are registered, with no consumable or one-time products;
        // purchases are acknowledged and consumed by the connector itself, and the listener set
        // next receives prices and purchase events.
        mConnector = new IapConnector(this, Keys.prefBillingRsa)
                .setConsumableIds(null)
                .setNonConsumableIds(null)
                .setSubscriptionIds(subscriptionIds)
                .autoAcknowledge()
                .autoConsume()
                .enableLogging()
                .connect();
        mConnector.setBillingEventListener(this);
        getDataRequest = GetDataRequest.getInstance(this);
        mImageMenu = findViewById(R.id.tlbrMenu);
        mFramelayout = findViewById(R.id.frame_main);
        mDrawerLayout = findViewById(R.id.drawerLayout);
        mCircleView = findViewById(R.id.hdrCircleAlpha);
        mSwipeRefresh = findViewById(R.id.swipeRefresh);
        mTextProgress = findViewById(R.id.hdrTextProgress);
        mTalesArrayList = new ArrayList<>();
        // The adapter holds the same list object that liveTales fills, so it needs no second copy.
        mAdapTales = new AdapTales(this, mTalesArrayList, R.layout.adap_tales_profile);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        // Stories scroll horizontally; ItemDecor adds the gap after each item.
        recyclerView.setLayoutManager(new LinearLayoutManager(this, LinearLayoutManager.HORIZONTAL, false));
        recyclerView.addItemDecoration(new ItemDecor());
        recyclerView.setHasFixedSize(true);
        recyclerView.setAdapter(mAdapTales);
        mFolCount = findViewById(R.id.hdrFollowersCount);
        mFollowingCount = findViewById(R.id.hdrFollowingCount);
        mProfilePicView = findViewById(R.id.hdrProfilePicture);
        // The stored picture is shown at once so the header is not blank, and userInfoRequest
        // later loads the fresh URL into the same view.
        if (!Shareds.getInstance(this).stringCek(Keys.prefProfilePic).isEmpty())
            Picasso.get().load(Shareds.getInstance(this).stringCek(Keys.prefProfilePic)).into(mProfilePicView);
        // Clicks are wired and the drawer is filled from stored values before the profile and
        // story requests go out; these two requests run alongside any analysis started below.
        uiClicks();
        drawerSetup();
        userInfoRequest();
        liveTales();
        // Pull-to-refresh starts a new analysis, unless one is already running; in that case it
        // only shows a wait message and stops the spinner that the gesture turned on.
        mSwipeRefresh.setOnRefreshListener(() -> {
            if (Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                Toast.makeText(this, getString(R.string.please_wait), Toast.LENGTH_LONG).show();
                mSwipeRefresh.setRefreshing(false);
            } else {
                analizStartVer();
            }
        });
        // Cached counts are shown without reloading when a last reload time exists, it is at most
        // 6 whole hours old, and no forced reload is stored. TimeUnit truncates the hours, so 6 h
        // 59 min counts as 6 and still uses the cache, while 7 h 1 min gives 7 and starts
        // analizStartVer. A stored reload time of 0 (never analysed) always starts an analysis.
        long diff = System.currentTimeMillis() - Shareds.getInstance(this).longCek(Keys.prefReloadTimeLast);
        long hour = TimeUnit.MILLISECONDS.toHours(diff);
        if (Shareds.getInstance(this).longCek(Keys.prefReloadTimeLast) != 0 && hour <= 6
                && !Shareds.getInstance(this).stringCek(Keys.prefShouldReload).equals("true"))
            bitirVeGoster();
        else
            analizStartVer();
        // Existing subscribers are re-verified on every start, using a placeholder value for the
        // SKU, token and order id; restorePrem is true, so a toast reports the outcome.
        if (Shareds.getInstance(this).booleanCek(Keys.prefSubscription, false))
            satisiKontrolEt("geriyukle", "geriyukle", "geriyukle", true);
    }

    /**
     * The toggle gets no toolbar, so it only tracks drawer state; the drawer header shows the
     * stored full name, or the username when no full name is stored, plus the stored picture when
     * one exists.
     */
    private void drawerSetup() {
        DrawerLayout mDrawer = findViewById(R.id.drawerLayout);
        // The open callback only delegates to the toggle; it is the place to hook drawer-open
        // behaviour.
        ActionBarDrawerToggle drawerToggle = new ActionBarDrawerToggle(this, mDrawer, null, R.string.app_name, R.string.app_name) {
            @Override
            public void onDrawerOpened(View drawerView) {
                super.onDrawerOpened(drawerView);
            }
        };
        mDrawer.addDrawerListener(drawerToggle);
        drawerToggle.syncState();
        String profil = Shareds.getInstance(this).stringCek(Keys.prefProfilePic);
        String username = Shareds.getInstance(this).stringCek(Keys.prefUsername);
        String fullname = Shareds.getInstance(this).stringCek(Keys.prefFullName);
        TextView textView = findViewById(R.id.drwUsername);
        CircleImageview profilePicture = findViewById(R.id.drwProfilePicture);
        if (fullname.isEmpty())
            textView.setText(username);
        else
            textView.setText(fullname);
        if (!profil.isEmpty())
            Picasso.get().load(profil).into(profilePicture);
    }

    /**
     * For each of the three SKUs, a price is stored only when the fetched list contains that SKU;
     * a SKU missing from the list leaves any earlier stored price untouched. getFiyatlar runs
     * twice per SKU, once to test and once to fetch the value.
     */
    private void setFiyatlar(List<PurchaseSkuInfo> purchaseSkuInfos) {
        if (!getFiyatlar(purchaseSkuInfos, getPackageName() + Keys.prefWeekSku).isEmpty())
            Shareds.getInstance(this).stringEkle(Keys.prefWeekPrice, getFiyatlar(purchaseSkuInfos, getPackageName() + Keys.prefWeekSku));
        if (!getFiyatlar(purchaseSkuInfos, getPackageName() + Keys.prefMouthSku).isEmpty())
            Shareds.getInstance(this).stringEkle(Keys.prefMouthPrice, getFiyatlar(purchaseSkuInfos, getPackageName() + Keys.prefMouthSku));
        if (!getFiyatlar(purchaseSkuInfos, getPackageName() + Keys.pref3MouthsSku).isEmpty())
            Shareds.getInstance(this).stringEkle(Keys.pref3MouthsPrice, getFiyatlar(purchaseSkuInfos, getPackageName() + Keys.pref3MouthsSku));
    }

    /**
     * Linear search with a case-insensitive SKU match. It returns the first match's price, or ""
     * when nothing matches, which setFiyatlar reads as "not found"; an empty list returns "" at
     * once.
     */
    private String getFiyatlar(@NonNull List<PurchaseSkuInfo> skuInfoList, String sku) {
        for (PurchaseSkuInfo skuInfo : skuInfoList)
            if (skuInfo.getSku().equalsIgnoreCase(sku))
                return skuInfo.getPrice();
        return "";
    }

    /**
     * Wires every toolbar, panel and drawer button. The panel entries and most drawer entries
     * check the stored analyzing flag and only show an "updating" toast while it is true; share,
     * rate, privacy and terms in the drawer skip that check.
     */
    private void uiClicks() {
        mImageMenu.setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                mDrawerLayout.openDrawer(GravityCompat.START);
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.tlbrShare).setOnClickListener(view -> {
            // Holds whichever message applies, the busy notice or the no-share-app notice, so a
            // single show call covers both; it stays null when the share sheet opens normally.
            Toast toast = null;
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                Intent share = new Intent();
                share.setAction(Intent.ACTION_SEND);
                // The shared text is the localized share string followed by the store listing
                // address built from this package name.
                share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_txt) + "https://play.google.com/store/apps/details?id=" + getPackageName());
                share.setType("text/plain");
                try {
                    startActivity(share);
                } catch (ActivityNotFoundException e) {
                    toast = Toast.makeText(this, getString(R.string.no_activity_for_share), Toast.LENGTH_SHORT);
                }
            } else {
                toast = Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG);
            }
            if (toast != null)
                toast.show();
        });
        findViewById(R.id.middleSecretLayout).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                getFragment(new FragSecrets());
            } else {
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
            }
        });
        // The message starts as the busy notice. When idle, it becomes the "opened" notice for
        // subscribers; non-subscribers instead get the purchase prompt plus the subscription
        // fragment and return early. Subscribers only see a toast here and nothing else opens.
        findViewById(R.id.storieSecret).setOnClickListener(view -> {
            int s = R.string.its_updating;
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                s = R.string.opened_storie_secret;
                if (!Shareds.getInstance(this).booleanCek(Keys.prefSubscription, false)) {
                    s = R.string.purchase_for_secret_storie;
                    Toast.makeText(this, getString(s), Toast.LENGTH_LONG).show();
                    getFragment(new FragSubscription());
                    return;
                }
            }
            Toast.makeText(this, getString(s), Toast.LENGTH_LONG).show();
        });
        // This and the following panel entries share one pattern: when idle, getFragment swaps in
        // that panel's fragment, and when busy, the same updating toast is shown.
        findViewById(R.id.middleNewFollowers).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragNewFollowers());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.middleLostFollowers).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragNewUnfollowers());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.middleUnfollowers).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragUnfollowers());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.middleIdontBack).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragFans());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.middleStalkers).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragVisiteds());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.middleBlockers).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragBlocks());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.middleMutualFollowers).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false))
                getFragment(new FragMutuals());
            else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        // Subscribers get a confirmation toast and non-subscribers the purchase screen; the drawer
        // closes in both cases but stays open while an analysis is running.
        findViewById(R.id.drwSubscription).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                if (Shareds.getInstance(this).booleanCek(Keys.prefSubscription, false))
                    Toast.makeText(this, getString(R.string.premium_activited), Toast.LENGTH_LONG).show();
                else
                    getFragment(new FragSubscription());
                mDrawerLayout.closeDrawers();
            } else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.drwRestore).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                // Restore sends empty SKU, token and order fields, so besides those blanks the
                // request carries only the user id and package name; restorePrem asks for a result
                // toast.
                satisiKontrolEt("", "", "", true);
                mDrawerLayout.closeDrawers();
            } else {
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
            }
        });
        findViewById(R.id.drwDelete).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                // Any argument other than "exception" makes hesabiTamamenSil ask for confirmation
                // before deleting the account.
                hesabiTamamenSil("byuser");
                mDrawerLayout.closeDrawers();
            } else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        // Same share intent as the toolbar button, but without the busy check; the drawer closes
        // whether or not a share app was found.
        findViewById(R.id.drwShare).setOnClickListener(view -> {
            Intent share = new Intent();
            share.setAction(Intent.ACTION_SEND);
            share.putExtra(Intent.EXTRA_TEXT, getString(R.string.share_txt) + "https://play.google.com/store/apps/details?id=" + getPackageName());
            share.setType("text/plain");
            try {
                startActivity(share);
            } catch (ActivityNotFoundException e) {
                Toast.makeText(this, getString(R.string.no_activity_for_share), Toast.LENGTH_SHORT).show();
            }
            mDrawerLayout.closeDrawers();
        });
        findViewById(R.id.drwRate).setOnClickListener(view -> {
            // Opens the store app through the market scheme first; when no app handles it, the web
            // listing is opened instead.
            Uri uri = Uri.parse("market://details?id=" + getPackageName());
            Intent goToMarket = new Intent(Intent.ACTION_VIEW, uri);
            try {
                startActivity(goToMarket);
            } catch (ActivityNotFoundException e) {
                startActivity(new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://play.google.com/store/apps/details?id=" + getPackageName())));
            }
            mDrawerLayout.closeDrawers();
        });
        findViewById(R.id.drwContact).setOnClickListener(view -> {
            if (!Shareds.getInstance(this).booleanCek(Keys.prefAnalyzing, false)) {
                // A mailto intent to the contact address from resources, with the app name as
                // subject and the device model and Android release prefilled in the body, offered
                // through a chooser.
                Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts(
                        "mailto", getString(R.string.contact_mail), null));
                emailIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.app_name));
                emailIntent.putExtra(Intent.EXTRA_TEXT, "Device Model: " + Build.MODEL + "\n" + "Android Version: " + Build.VERSION.RELEASE + "\n");
                startActivity(Intent.createChooser(emailIntent, "Email: "));
                mDrawerLayout.closeDrawers();
            } else
                Toast.makeText(this, getString(R.string.its_updating), Toast.LENGTH_LONG).show();
        });
        findViewById(R.id.drwPrivacy).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            // Privacy policy and terms URLs come from string resources and open in whatever app
            // handles ACTION_VIEW for them.
            intent.setData(Uri.parse(getString(R.string.privacy_policy)));
            startActivity(intent);
            mDrawerLayout.closeDrawers();
        });
        findViewById(R.id.drwTerms).setOnClickListener(view -> {
            Intent intent = new Intent(Intent.ACTION_VIEW);
            intent.setData(Uri.parse(getString(R.string.terms_of_usage)));
            startActivity(intent);
            mDrawerLayout.closeDrawers();
        });

    }

    /**
     * Only calls super; no extra work happens on start or resume.
     */
    @Override
    protected void onStart() {
        super.onStart();
    }

    @Override
    protected void onResume() {
        super.onResume();
    }

    /**
     * Loads the story tray once and fills the horizontal list; the secret-story tile, list and
     * spinner are hidden depending on the outcome.
     */
    private void liveTales() {
        ProgressBar progressBar = findViewById(R.id.recyclerProgress);
        RelativeLayout storieSecretLayout = findViewById(R.id.storieSecret);
        RecyclerView recyclerView = findViewById(R.id.recyclerView);
        getDataRequest.doAStories(new GetDataRequest.ResponseHandler() {
            @Override
            @SuppressLint("NotifyDataSetChanged")
            public void OnSuccess(JSONObject response) {
                try {
                    // Each tray entry gives the story id plus a nested user object, from which the
                    // user pk, username, full name and picture URL are copied into a ModelTales.
                    JSONArray tray = response.getJSONArray("tray");
                    for (int i = 0; i < tray.length(); i++) {
                        ModelTales modelTales = new ModelTales();
                        String storiePk = tray.getJSONObject(i).getString("id");
                        JSONObject user = tray.getJSONObject(i).getJSONObject("user");
                        String userId = user.getString("pk");
                        String username = user.getString("username");
                        String fullname = user.getString("full_name");
                        String profilePic = user.getString("profile_pic_url");
                        modelTales.setUserid(userId);
                        modelTales.setUsername(username);
                        modelTales.setFullname(fullname);
                        modelTales.setProfile_pic(profilePic);
                        modelTales.setStorie_pk(storiePk);
                        mTalesArrayList.add(modelTales);
                    }
                } catch (JSONException e) {
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    storieSecretLayout.setVisibility(View.GONE);
                }
                // The spinner is hidden by default. When no entries were added, the list and
                // spinner are hidden and the secret-story tile is hidden too, so an empty tray
                // leaves no stories row at all.
                mAdapTales.notifyDataSetChanged();
                View removedView = progressBar;
                if (mTalesArrayList.size() == 0) {
                    recyclerView.setVisibility(View.GONE);
                    progressBar.setVisibility(View.GONE);
                    removedView = storieSecretLayout;
                }
                removedView.setVisibility(View.GONE);
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                recyclerView.setVisibility(View.GONE);
                progressBar.setVisibility(View.GONE);
                storieSecretLayout.setVisibility(View.GONE);
                System.out.println("Error Response " + jsonObject);
                Toast.makeText(ActivityHome.this, getString(R.string.storieanalyze_nodata), Toast.LENGTH_LONG).show();
            }
        });
    }

    /**
     * Fetches the stored user's profile, updates the header counts and picture, and writes the
     * name, picture and counts to stored values and to that user's row in accounts.
     */
    public void userInfoRequest() {
        getDataRequest.doUserInfo(Shareds.getInstance(this).stringCek(Keys.prefUserId), new GetDataRequest.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject response) {
                try {
                    JSONObject user = response.getJSONObject("user");
                    String username = user.getString("username");
                    String fullname = user.getString("full_name");
                    String profile_pic = user.getString("profile_pic_url");
                    // The counts arrive as strings and are parsed to ints before storing; their
                    // sum later becomes the denominator of the analysis percentage.
                    String media_count = user.getString("media_count");
                    String following_count = user.getString("following_count");
                    String follower_count = user.getString("follower_count");
                    mFolCount.setText(follower_count);
                    mFollowingCount.setText(following_count);
                    // An empty picture URL is skipped, but it is still written to stored values,
                    // which would then hide the header picture on the next start.
                    if (!profile_pic.isEmpty())
                        Picasso.get().load(profile_pic).into(mProfilePicView);
                    Shareds.getInstance(ActivityHome.this).stringEkle(Keys.prefUsername, username);
                    Shareds.getInstance(ActivityHome.this).stringEkle(Keys.prefFullName, fullname);
                    Shareds.getInstance(ActivityHome.this).stringEkle(Keys.prefProfilePic, profile_pic);
                    Shareds.getInstance(ActivityHome.this).integerEkle(Keys.prefMedCount, Integer.parseInt(media_count));
                    Shareds.getInstance(ActivityHome.this).integerEkle(Keys.prefFollowingsCount, Integer.parseInt(following_count));
                    Shareds.getInstance(ActivityHome.this).integerEkle(Keys.prefFollowersCount, Integer.parseInt(follower_count));
                    // Server values are bound as arguments so quotes in them can't break the statement
                    teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET username = ? WHERE user_id=?", new Object[]{username, Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                    teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET fullname = ? WHERE user_id=?", new Object[]{fullname, Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                    teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET profile_pic = ? WHERE user_id=?", new Object[]{profile_pic, Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                Toast.makeText(ActivityHome.this, getString(R.string.signin_again), Toast.LENGTH_LONG).show();
                hesabiTamamenSil("exception");
            }
        });
    }

    /**
     * Handles one page of the user's followers; end_cursor is "" for the first page, and each
     * callback requests the next page until none remain.
     */
    public void tEdenAnalizi(String end_cursor) {
        getDataRequest.doAUserFollowers(Shareds.getInstance(this).stringCek(Keys.prefUserId), end_cursor, new GetDataRequest.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject response) {
                try {
                    // Edges and the next cursor both sit under data.user.edge_followed_by; each
                    // edge's node holds id, username, full_name and profile_pic_url.
                    JSONArray userArray = response.getJSONObject("data").getJSONObject("user").getJSONObject("edge_followed_by").getJSONArray("edges");
                    String newcursor = response.getJSONObject("data").getJSONObject("user").getJSONObject("edge_followed_by").getJSONObject("page_info").getString("end_cursor");
                    // Denominator is followers + followings + media from the stored profile
                    // counts. Example: 500 + 300 + 200 = 1000; after a first page of 50 rows, 100
                    // * 50 / 1000 = 5 percent, using integer division.
                    int progCountMax = Shareds.getInstance(ActivityHome.this).integerCek(Keys.prefFollowersCount) + Shareds.getInstance(ActivityHome.this).integerCek(Keys.prefFollowingsCount) + Shareds.getInstance(ActivityHome.this).integerCek(Keys.prefMedCount);
                    if (userArray.length() != 0) {
                        mProgCount += userArray.length();
                        // Start and end values are equal, so the animation moves the text straight
                        // to the new percentage over 3 seconds; the text size here is 13 and the
                        // followings pages use 12.
                        mAnimatProgress = new AnimationProgress(mTextProgress, (100 * mProgCount) / progCountMax, 100 * mProgCount / progCountMax, true, ActivityHome.this);
                        mAnimatProgress.setDuration(3000);
                        mTextProgress.setAnimation(mAnimatProgress);
                        mTextProgress.setTextSize(13);
                    }
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject user = userArray.getJSONObject(i).getJSONObject("node");
                        String userId = user.getString("id");
                        String username = user.getString("username");
                        String fullname = user.getString("full_name");
                        String profilePicUrl = user.getString("profile_pic_url");
                        // The first_followers baseline is written only while the first-load flag
                        // is still true (its default), so later runs compare against the followers
                        // from the first analysis.
                        if (Shareds.getInstance(ActivityHome.this).booleanCek(Keys.prefLoadTimeFirst, true)) {
                            // Apostrophes are stripped from the full name before storing, even
                            // though the values are bound as arguments; INSERT OR REPLACE lets a
                            // repeated user overwrite rather than fail, assuming the table has a
                            // unique key.
                            teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO first_followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                    new Object[]{userId, username, profilePicUrl, fullname.replace("'", ""), Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                        }
                        teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO followers (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                new Object[]{userId, username, profilePicUrl, fullname.replace("'", ""), Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                    }
                    // org.json returns the text "null" for a JSON null, so the last page ends with
                    // either "null" or ""; the followings pass then starts from its first page.
                    if (newcursor.equals("null") || newcursor.isEmpty()) {
                        runOnUiThread(() -> tEdilenAnalizi(""));
                    } else {
                        runOnUiThread(() -> tEdenAnalizi(newcursor));
                    }
                } catch (JSONException e) {
                    // e.getMessage() + "" turns a null message into "null", so a parse error
                    // always takes analizHataVer's non-empty branch rather than the retry dialog.
                    e.printStackTrace();
                    analizHataVer(e.getMessage() + "");
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                if (jsonObject != null) {
                    runOnUiThread(() -> {
                        try {
                            analizHataVer(jsonObject.getString("message") + "");
                        } catch (JSONException e) {
                            analizHataVer("");
                        }
                    });
                } else
                    analizHataVer("");
            }
        });
    }

    /**
     * Mirrors tEdenAnalizi for the accounts the user follows, reading data.user.edge_follow and
     * writing the followings and first_followings tables.
     */
    public void tEdilenAnalizi(String end_cursor) {
        getDataRequest.doAUserFollowings(Shareds.getInstance(this).stringCek(Keys.prefUserId), end_cursor, new GetDataRequest.ResponseHandler() {
            @Override
            public void OnSuccess(JSONObject response) {
                try {
                    JSONArray userArray = response.getJSONObject("data").getJSONObject("user").getJSONObject("edge_follow").getJSONArray("edges");
                    String newcursor = response.getJSONObject("data").getJSONObject("user").getJSONObject("edge_follow").getJSONObject("page_info").getString("end_cursor");
                    int progCountMax = Shareds.getInstance(ActivityHome.this).integerCek(Keys.prefFollowersCount) + Shareds.getInstance(ActivityHome.this).integerCek(Keys.prefFollowingsCount) + Shareds.getInstance(ActivityHome.this).integerCek(Keys.prefMedCount);
                    if (userArray.length() != 0) {
                        mProgCount += userArray.length();
                        mAnimatProgress = new AnimationProgress(mTextProgress, (100 * mProgCount) / progCountMax, 100 * mProgCount / progCountMax, true, ActivityHome.this);
                        mAnimatProgress.setDuration(3000);
                        mTextProgress.setAnimation(mAnimatProgress);
                        mTextProgress.setTextSize(12);
                    }
                    for (int i = 0; i < userArray.length(); i++) {
                        JSONObject user = userArray.getJSONObject(i).getJSONObject("node");
                        String userId = user.getString("id");
                        String username = user.getString("username");
                        String fullname = user.getString("full_name");
                        String profilePicUrl = user.getString("profile_pic_url");
                        if (Shareds.getInstance(ActivityHome.this).booleanCek(Keys.prefLoadTimeFirst, true)) {
                            teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO first_followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                    new Object[]{userId, username, profilePicUrl, fullname.replace("'", ""), Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                        }
                        teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO followings (userid, username, has_anonymous, profile_pic_url, fullname, owner_id) VALUES(?,?,'false',?,?,?)",
                                new Object[]{userId, username, profilePicUrl, fullname.replace("'", ""), Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId)});
                    }
                    // After the last followings page on a first load, the first-load flag is
                    // cleared and the first reload time recorded, which freezes both baseline
                    // tables for every later run; the comparison steps then start.
                    if (newcursor.equals("null") || newcursor.isEmpty()) {
                        if (Shareds.getInstance(ActivityHome.this).booleanCek(Keys.prefLoadTimeFirst, true)) {
                            Shareds.getInstance(ActivityHome.this).booleanEkle(Keys.prefLoadTimeFirst, false);
                            Shareds.getInstance(ActivityHome.this).longEkle(Keys.prefReloadTimeFirst, System.currentTimeMillis());
                        }
                        runOnUiThread(() -> kazanilanAnalizi());
                    } else {
                        runOnUiThread(() -> tEdilenAnalizi(newcursor));
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    analizHataVer(e.getMessage() + "");
                }
            }

            @Override
            public void OnFailure(int statusCode, Throwable throwable, JSONObject jsonObject) {
                if (jsonObject != null) {
                    runOnUiThread(() -> {
                        try {
                            analizHataVer(jsonObject.getString("message") + "");
                        } catch (JSONException e) {
                            analizHataVer("");
                        }
                    });
                } else
                    analizHataVer("");
            }
        });
    }

    /**
     * New followers are current followers whose username is absent from the first_followers
     * baseline; each is recorded once in lost_earned as newFollowers with the literal date
     * 'toDay'.
     */
    @SuppressLint("Range")
    private void kazanilanAnalizi() {
        String query;
        Cursor firstFollowersCursor;
        try {
            query = "SELECT * FROM followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND " + "username NOT IN" +
                    "(SELECT username FROM first_followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND username IS NOT NULL)";
            firstFollowersCursor = teltaLinApp.liteDatabase.rawQuery(query, null);
            if (firstFollowersCursor.getCount() != 0) {
                mProgCount += firstFollowersCursor.getCount();
                // 100 * mProgCount / mProgCount is 100 for any positive count, so from this step
                // on the text shows 100 percent.
                mAnimatProgress = new AnimationProgress(mTextProgress, 100 * mProgCount / mProgCount, 100 * mProgCount / mProgCount, true, this);
                mAnimatProgress.setDuration(3000);
                mTextProgress.setAnimation(mAnimatProgress);
                mTextProgress.setTextSize(12);
            }
            // Both branches close the cursor before moving to kazanilanAnaliziki, so the chain
            // continues whether or not new followers were found.
            if (firstFollowersCursor.getCount() == 0) {
                firstFollowersCursor.close();
                kazanilanAnaliziki();
            } else {
                while (firstFollowersCursor.moveToNext()) {
                    String userid = firstFollowersCursor.getString(firstFollowersCursor.getColumnIndex("userid"));
                    String username = firstFollowersCursor.getString(firstFollowersCursor.getColumnIndex("username"));
                    String profilePic = firstFollowersCursor.getString(firstFollowersCursor.getColumnIndex("profile_pic_url"));
                    // Looks up an existing newFollowers row by owner and userid, so a follower
                    // already recorded in an earlier run is not inserted again and its stored row
                    // is kept.
                    query = "SELECT * FROM lost_earned WHERE owner_id=? AND userid=? AND type='newFollowers'";
                    Cursor hasUserId = teltaLinApp.liteDatabase.rawQuery(query, new String[]{Shareds.getInstance(this).stringCek(Keys.prefUserId), userid});
                    if (hasUserId.getCount() == 0) {
                        teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'newFollowers','toDay',?)",
                                new Object[]{userid, username, profilePic, Shareds.getInstance(this).stringCek(Keys.prefUserId)});
                    }
                    hasUserId.close();
                }
                firstFollowersCursor.close();
                kazanilanAnaliziki();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Prunes the newFollowers list. Every recorded entry whose userid no longer appears in the
     * freshly loaded followers is deleted, so someone who followed and then left drops out.
     * Example: three entries with only two still following leaves two rows; then kaybedilenAnalizi
     * runs.
     */
    @SuppressLint("Range")
    private void kazanilanAnaliziki() {
        String query = "SELECT * FROM lost_earned WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND type='newFollowers'";
        Cursor lostCursor = teltaLinApp.liteDatabase.rawQuery(query, null);
        if (lostCursor.getCount() != 0) {
            mProgCount += lostCursor.getCount();
            mAnimatProgress = new AnimationProgress(mTextProgress, 100 * mProgCount / mProgCount, 100 * mProgCount / mProgCount, true, this);
            mAnimatProgress.setDuration(3000);
            mTextProgress.setAnimation(mAnimatProgress);
            mTextProgress.setTextSize(12);
        }
        if (lostCursor.getCount() != 0) {
            while (lostCursor.moveToNext()) {
                String userid = lostCursor.getString(lostCursor.getColumnIndex("userid"));
                query = "SELECT * FROM followers WHERE owner_id=? AND userid=?";
                Cursor alreadyExistCursor = teltaLinApp.liteDatabase.rawQuery(query, new String[]{Shareds.getInstance(this).stringCek(Keys.prefUserId), userid});
                if (alreadyExistCursor.getCount() == 0) {
                    teltaLinApp.liteDatabase.execSQL("DELETE FROM lost_earned WHERE owner_id=? AND type='newFollowers' AND userid=?",
                            new Object[]{Shareds.getInstance(this).stringCek(Keys.prefUserId), userid});
                }
                alreadyExistCursor.close();
            }
        }
        lostCursor.close();
        kaybedilenAnalizi();
    }

    /**
     * Lost followers are baseline users whose username is no longer among the current followers;
     * each is recorded once in lost_earned as lostFollower with the literal date 'toDay'.
     */
    @SuppressLint("Range")
    private void kaybedilenAnalizi() {
        String query;
        Cursor firstFollowersCursor;
        try {
            query = "SELECT * FROM first_followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND " + "username NOT IN" +
                    "(SELECT username FROM followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND username IS NOT NULL)";
            firstFollowersCursor = teltaLinApp.liteDatabase.rawQuery(query, null);
            if (firstFollowersCursor.getCount() != 0) {
                mProgCount += firstFollowersCursor.getCount();
                mAnimatProgress = new AnimationProgress(mTextProgress, 100 * mProgCount / mProgCount, 100 * mProgCount / mProgCount, true, this);
                mAnimatProgress.setDuration(3000);
                mTextProgress.setAnimation(mAnimatProgress);
                mTextProgress.setTextSize(12);
            }
            if (firstFollowersCursor.getCount() == 0) {
                firstFollowersCursor.close();
                kaybedilenAnalizki();
            } else {
                while (firstFollowersCursor.moveToNext()) {
                    String userid = firstFollowersCursor.getString(firstFollowersCursor.getColumnIndex("userid"));
                    String username = firstFollowersCursor.getString(firstFollowersCursor.getColumnIndex("username"));
                    String profilePic = firstFollowersCursor.getString(firstFollowersCursor.getColumnIndex("profile_pic_url"));
                    // The lostFollower check is keyed by owner and userid, so each lost follower
                    // is stored once no matter how many runs notice it.
                    query = "SELECT * FROM lost_earned WHERE owner_id=? AND userid=? AND type='lostFollower'";
                    Cursor hasUserId = teltaLinApp.liteDatabase.rawQuery(query, new String[]{Shareds.getInstance(this).stringCek(Keys.prefUserId), userid});
                    if (hasUserId.getCount() == 0) {
                        teltaLinApp.liteDatabase.execSQL("INSERT or replace INTO lost_earned (userid, username, profile_pic, type, date, owner_id) VALUES(?,?,?,'lostFollower','toDay',?)",
                                new Object[]{userid, username, profilePic, Shareds.getInstance(this).stringCek(Keys.prefUserId)});
                    }
                    hasUserId.close();
                }
                firstFollowersCursor.close();
                kaybedilenAnalizki();
            }
        } catch (SQLiteException e) {
            e.printStackTrace();
        }
    }

    /**
     * Removes every lostFollower entry whose userid is again among the current followers, so users
     * who came back are no longer counted as lost; it then hands off to bitirmeHazirligi.
     */
    @SuppressLint("Range")
    private void kaybedilenAnalizki() {
        String query = "SELECT * FROM lost_earned WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND type='lostFollower'";
        Cursor lostCursor = teltaLinApp.liteDatabase.rawQuery(query, null);
        if (lostCursor.getCount() != 0) {
            mProgCount += lostCursor.getCount();
            mAnimatProgress = new AnimationProgress(mTextProgress, 100 * mProgCount / mProgCount, 100 * mProgCount / mProgCount, true, this);
            mAnimatProgress.setDuration(3000);
            mTextProgress.setAnimation(mAnimatProgress);
            mTextProgress.setTextSize(12);
        }
        if (lostCursor.getCount() != 0) {
            while (lostCursor.moveToNext()) {
                String userid = lostCursor.getString(lostCursor.getColumnIndex("userid"));
                query = "SELECT * FROM followers WHERE owner_id=? AND userid=?";
                Cursor alreadyExistCursor = teltaLinApp.liteDatabase.rawQuery(query, new String[]{Shareds.getInstance(this).stringCek(Keys.prefUserId), userid});
                // The delete happens when the lookup finds a row, the opposite test from
                // kazanilanAnaliziki, because here a match means the user returned.
                if (alreadyExistCursor.getCount() != 0) {
                    teltaLinApp.liteDatabase.execSQL("DELETE FROM lost_earned WHERE owner_id=? AND type='lostFollower' AND userid=?",
                            new Object[]{Shareds.getInstance(this).stringCek(Keys.prefUserId), userid});
                }
                alreadyExistCursor.close();
            }
        }
        lostCursor.close();
        bitirmeHazirligi();
    }

    /**
     * Closes the progress display and saves the run's results: the first-load state, the reload
     * time and the profile values go into the user's accounts row before the counts are shown.
     */
    private void bitirmeHazirligi() {
        mTextProgress.setVisibility(View.GONE);
        mCircleView.setVisibility(View.GONE);
        // The current animation is cancelled before the text is discarded so it does not keep
        // updating a hidden view.
        mAnimatProgress.cancel();
        runOnUiThread(() -> {
            mSwipeRefresh.setRefreshing(false);
            String millis = String.valueOf(System.currentTimeMillis());
            String firstload = String.valueOf(Shareds.getInstance(this).booleanCek(Keys.prefLoadTimeFirst, true));
            // The first-load flag is stored as the text "true" or "false", and last_reload as
            // epoch milliseconds.
            teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET first_load='" + firstload + "' WHERE user_id = " + Shareds.getInstance(this).stringCek(Keys.prefUserId));
            teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET last_reload='" + millis + "' WHERE user_id = " + Shareds.getInstance(this).stringCek(Keys.prefUserId));
            // Name and picture in accounts are refreshed from the stored values that
            // userInfoRequest wrote.
            teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET username=? WHERE user_id = " + Shareds.getInstance(this).stringCek(Keys.prefUserId), new Object[]{Shareds.getInstance(this).stringCek(Keys.prefUsername)});
            teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET fullname=? WHERE user_id = " + Shareds.getInstance(this).stringCek(Keys.prefUserId), new Object[]{Shareds.getInstance(this).stringCek(Keys.prefFullName)});
            teltaLinApp.liteDatabase.execSQL("UPDATE accounts SET profile_pic=? WHERE user_id = " + Shareds.getInstance(this).stringCek(Keys.prefUserId), new Object[]{Shareds.getInstance(this).stringCek(Keys.prefProfilePic)});
            // Clearing the analyzing flag re-enables the menu and panel clicks; the stored time is
            // what onCreate compares against its six-hour window.
            Shareds.getInstance(this).booleanEkle(Keys.prefAnalyzing, false);
            Shareds.getInstance(this).longEkle(Keys.prefReloadTimeLast, System.currentTimeMillis());
            bitirVeGoster();
        });
    }

    /**
     * Recomputes every panel count from the database. It is called after an analysis, on a cached
     * start and whenever a fragment closes, and it clears the analyzing flag itself.
     */
    @SuppressLint({"SetTextI18n", "Recycle", "Range"})
    public void bitirVeGoster() {
        Shareds.getInstance(this).booleanEkle(Keys.prefAnalyzing, false);
        TextView newFlwrsCount = findViewById(R.id.middleNewFlwrsCount);
        TextView lostFlwrsCount = findViewById(R.id.middleLostFlwrsCount);
        TextView unfollowersCount = findViewById(R.id.middleUnfCount);
        TextView idontbackCount = findViewById(R.id.middleIdontBackCount);
        TextView mutCount = findViewById(R.id.middleMutCount);
        TextView blockersCount = findViewById(R.id.middleBlockCount);
        // Not-followed-back count: followers whose username does not appear among the user's
        // followings.
        Cursor cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followers WHERE owner_id=" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + " AND username NOT IN(SELECT username FROM followings WHERE owner_id="
                + Shareds.getInstance(this).stringCek(Keys.prefUserId) + " AND username IS NOT NULL)", null);
        idontbackCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
        // Mutual count: followings joined with followers on username, with both sides limited to
        // this owner.
        cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings INNER JOIN followers ON followings.username = followers.username " +
                "WHERE followings.owner_id=" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + " AND followers.owner_id=" + Shareds.getInstance(this).stringCek(Keys.prefUserId), null);
        mutCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
        // Unfollowers count: followings whose username does not appear among the followers.
        cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM followings WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId)
                + "' AND username NOT IN(SELECT username FROM followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "' AND username IS NOT NULL)", null);
        unfollowersCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
        // Lost and new follower counts are the lostFollower and newFollowers rows that the
        // comparison steps left in lost_earned.
        cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM lost_earned WHERE owner_id=" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + " AND type='lostFollower'", null);
        lostFlwrsCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
        cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM lost_earned WHERE owner_id=" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + " AND type='newFollowers'", null);
        newFlwrsCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
        // Blockers count is the number of rows for this owner in the blockers table; this class
        // does not write that table.
        cursor = teltaLinApp.liteDatabase.rawQuery("SELECT * FROM blockers WHERE owner_id=" + Shareds.getInstance(this).stringCek(Keys.prefUserId), null);
        blockersCount.setText(String.valueOf(cursor.getCount()));
        cursor.close();
    }

    /**
     * Begins a full analysis: it marks the app busy, clears this user's current snapshots, resets
     * the progress display and requests the first followers page.
     */
    public void analizStartVer() {
        Shareds.getInstance(this).booleanEkle(Keys.prefAnalyzing, true);
        // Posts, likers, followers and followings are rebuilt from scratch on each run, so only
        // fresh server data is compared.
        teltaLinApp.liteDatabase.execSQL("DELETE FROM posts WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
        teltaLinApp.liteDatabase.execSQL("DELETE FROM likers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
        teltaLinApp.liteDatabase.execSQL("DELETE FROM followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
        teltaLinApp.liteDatabase.execSQL("DELETE FROM followings WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
        // Baseline tables are cleared only before the first complete load; afterwards they are
        // kept so later runs can detect gains and losses.
        if (Shareds.getInstance(this).booleanCek(Keys.prefLoadTimeFirst, true)) {
            teltaLinApp.liteDatabase.execSQL("DELETE FROM first_followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
            teltaLinApp.liteDatabase.execSQL("DELETE FROM first_followings WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
        }
        mProgCount = 0;
        mTextProgress.clearAnimation();
        mCircleView.setVisibility(View.VISIBLE);
        mTextProgress.setVisibility(View.VISIBLE);
        mTextProgress.setTextSize(12);
        // The opening animation runs from 0 to 100 over one second, until the first page replaces
        // it with the real percentage.
        mAnimatProgress = new AnimationProgress(mTextProgress, 0, 100, true, this);
        mAnimatProgress.setDuration(1000);
        mTextProgress.setProgress(mProgCount);
        mTextProgress.setAnimation(mAnimatProgress);
        mTextProgress.setTextColor(ResourcesCompat.getColor(getResources(), R.color.colorWhite, null));
        // Like and comment totals are reset to 0 for the new run.
        Shareds.getInstance(this).integerEkle(Keys.prefMedLikesCount, 0);
        Shareds.getInstance(this).integerEkle(Keys.prefMedCommentCount, 0);
        // The chain starts with the first followers page; the spinner is turned on afterwards, and
        // the forced-reload flag is cleared so the next start follows the six-hour rule.
        tEdenAnalizi("");
        mSwipeRefresh.setRefreshing(true);
        Shareds.getInstance(this).stringEkle(Keys.prefShouldReload, "false");
    }

    /**
     * Stops the progress display, clears the busy flag and shows a failure dialog whose button
     * action depends on the error text.
     */
    public void analizHataVer(String error) {
        mTextProgress.setVisibility(View.GONE);
        mCircleView.setVisibility(View.GONE);
        mAnimatProgress.cancel();
        Shareds.getInstance(this).booleanEkle(Keys.prefAnalyzing, false);
        mSwipeRefresh.setRefreshing(false);
        MaterialDialogFail failDialog;
        Closure close;
        // No message: the button offers a retry. It deletes this user's posts, likers, account row
        // and follower tables, plus the baselines on a first load, then restarts at
        // ActivitySplash.
        if (error == null || error.isEmpty()) {
            failDialog = ((MaterialDialogFail) new MaterialDialogFail(this)
                    .setTitle(R.string.app_name)
                    .setMessage(R.string.update_err)
                    .setColoredCircle(R.color.dialogErrorColor)
                    .setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.colorWhite)
                    .setCancelable(true))
                    .setButtonText(getString(R.string.tryagain))
                    .setButtonBackgroundColor(R.color.dialogErrorColor);
            close = () -> {
                teltaLinApp.liteDatabase.execSQL("DELETE FROM posts WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                teltaLinApp.liteDatabase.execSQL("DELETE FROM likers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                teltaLinApp.liteDatabase.execSQL("DELETE FROM accounts WHERE user_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                teltaLinApp.liteDatabase.execSQL("DELETE FROM followers WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                teltaLinApp.liteDatabase.execSQL("DELETE FROM followings WHERE owner_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                if (Shareds.getInstance(this).booleanCek(Keys.prefLoadTimeFirst, true)) {
                    teltaLinApp.liteDatabase.execSQL("DELETE FROM first_followers WHERE owner_id='" + Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId) + "'");
                    teltaLinApp.liteDatabase.execSQL("DELETE FROM first_followings WHERE owner_id='" + Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId) + "'");
                }
                startActivity(new Intent(ActivityHome.this, ActivitySplash.class));
                finish();
            };
        } else {
            // Matched as substrings. A challenge error removes the account row, cleans the request
            // helper and opens ActivityBrowser so the user can sign in again.
            if (error.contains("challenge_required")) {
                failDialog = ((MaterialDialogFail) new MaterialDialogFail(this)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.challenge_required))
                        .setColoredCircle(R.color.dialogErrorColor)
                        .setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.colorWhite)
                        .setCancelable(true))
                        .setButtonText(getString(R.string.login_in))
                        .setButtonBackgroundColor(R.color.dialogErrorColor);
                close = () -> {
                    teltaLinApp.liteDatabase.execSQL("DELETE FROM accounts WHERE user_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                    getDataRequest.doClean();
                    startActivity(new Intent(ActivityHome.this, ActivityBrowser.class));
                    finish();
                };
            } else if (error.contains("rate limited")) {
                failDialog = ((MaterialDialogFail) new MaterialDialogFail(this)
                        .setTitle(R.string.app_name)
                        .setMessage(getString(R.string.rate_limited))
                        .setColoredCircle(R.color.dialogErrorColor)
                        .setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.colorWhite)
                        .setCancelable(true))
                        .setButtonText(getString(R.string.oks))
                        .setButtonBackgroundColor(R.color.dialogErrorColor);
                // Rate limiting keeps all data; the button only closes the dialog.
                close = () -> {
                };
            } else {
                // Any other error shows its raw text, and the button signs the user out to
                // ActivityBrowser, as in the challenge case.
                failDialog = ((MaterialDialogFail) new MaterialDialogFail(this)
                        .setTitle(R.string.app_name)
                        .setMessage(error)
                        .setColoredCircle(R.color.dialogErrorColor)
                        .setDialogIconAndColor(R.drawable.ic_dialog_error, R.color.colorWhite)
                        .setCancelable(true))
                        .setButtonText(getString(R.string.cancels))
                        .setButtonBackgroundColor(R.color.dialogErrorColor);
                close = () -> {
                    teltaLinApp.liteDatabase.execSQL("DELETE FROM accounts WHERE user_id='" + Shareds.getInstance(this).stringCek(Keys.prefUserId) + "'");
                    getDataRequest.doClean();
                    startActivity(new Intent(ActivityHome.this, ActivityBrowser.class));
                    finish();
                };
            }
        }
        // The closure chosen above becomes the button's click action.
        failDialog.setErrorButtonClick(close)
                .show();
    }

    /**
     * offFragmentLittle first clears any open fragment view and refreshes counts; a non-null
     * fragment then replaces the frame's contents, and the frame takes the swipe layout's place on
     * screen.
     */
    public void getFragment(Fragment fragment) {
        offFragmentLittle();
        if (fragment != null) {
            getSupportFragmentManager().beginTransaction().replace(R.id.frame_main, fragment).commit();
            mFramelayout.setVisibility(View.VISIBLE);
            mSwipeRefresh.setVisibility(View.GONE);
        }
    }

    /**
     * Back closes an open drawer first, then an open fragment, and only otherwise leaves the
     * activity.
     */
    @Override
    public void onBackPressed() {
        if (mDrawerLayout.isDrawerOpen(GravityCompat.START))
            mDrawerLayout.closeDrawers();
        else if (mFramelayout.getVisibility() == View.VISIBLE)
            offFragmentLittle();
        else
            super.onBackPressed();
    }

    /**
     * "exception" deletes the account and goes to ActivityGetin at once; any other value asks for
     * confirmation first, and cancelling changes nothing.
     */
    public void hesabiTamamenSil(String info) {
        if (info.equals("exception")) {
            Toast.makeText(ActivityHome.this, getString(R.string.signin_again), Toast.LENGTH_LONG).show();
            teltaLinApp.hesabiTamamenSil(Shareds.getInstance(this).stringCek(Keys.prefUserId));
            getDataRequest.doClean();
            startActivity(new Intent(ActivityHome.this, ActivityGetin.class));
            finish();
        } else {
            ((MaterialDialogInfo) new MaterialDialogInfo(ActivityHome.this)
                    .setTitle(R.string.menu_logout)
                    .setMessage(R.string.logout_info)
                    .setColoredCircle(R.color.dialogInfoColor)
                    .setDialogIconAndColor(R.drawable.ic_dialog_info, R.color.colorWhite)
                    .setCancelable(true))
                    .setPositiveButtonText(getString(R.string.menu_logout))
                    .setPositiveButtonbackgroundColor(R.color.dialogErrorColor)
                    .setPositiveButtonTextColor(R.color.colorWhite)
                    .setNegativeButtonText(getString(R.string.cancels))
                    .setNegativeButtonbackgroundColor(R.color.dialogInfoColor)
                    .setNegativeButtonTextColor(R.color.colorWhite)
                    .setPositiveButtonClick(() -> {
                        teltaLinApp.hesabiTamamenSil(Shareds.getInstance(ActivityHome.this).stringCek(Keys.prefUserId));
                        getDataRequest.doClean();
                        startActivity(new Intent(ActivityHome.this, ActivityGetin.class));
                        finish();
                    })
                    .setNegativeButtonClick(() -> {
                    })
                    .show();
        }
    }

    /**
     * Empties and hides the fragment frame, shows the main panel again and recomputes the counts,
     * so changes made inside a fragment appear on return.
     */
    public void offFragmentLittle() {
        mFramelayout.removeAllViews();
        mFramelayout.setVisibility(View.GONE);
        mSwipeRefresh.setVisibility(View.VISIBLE);
        bitirVeGoster();
    }

    /**
     * Maps "weekly", "mouthly" and "threeMouth" to their SKU ids and starts the purchase flow; any
     * other text does nothing.
     */
    public void satisBaslat(String sure) {
        switch (sure) {
            case "weekly":
                mConnector.subscribe(this, getPackageName() + Keys.prefWeekSku);
                break;
            case "mouthly":
                mConnector.subscribe(this, getPackageName() + Keys.prefMouthSku);
                break;
            case "threeMouth":
                mConnector.subscribe(this, getPackageName() + Keys.pref3MouthsSku);
                break;
        }
    }

    /**
     * A consumed purchase is sent for server confirmation with its SKU, token and order id;
     * restorePrem is false, so no restore toast appears.
     */
    @Override
    public void onPurchaseConsumed(@NonNull PurchaseInfo purchaseInfo) {
        satisiKontrolEt(purchaseInfo.getSku(), purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId(), false);
    }

    /**
     * No action is taken on acknowledgement; confirmation runs from the consumed and purchased
     * callbacks instead.
     */
    @Override
    public void onPurchaseAcknowledged(@NonNull PurchaseInfo purchaseInfo) {
    }

    /**
     * Each purchased product is confirmed separately, so one callback can send several requests.
     */
    @Override
    public void onProductsPurchased(@NonNull List<PurchaseInfo> list) {
        for (PurchaseInfo purchaseInfo : list)
            satisiKontrolEt(purchaseInfo.getSku(), purchaseInfo.getPurchaseToken(), purchaseInfo.getOrderId(), false);
    }

    /**
     * Billing errors and fetched purchase history are ignored here.
     */
    @Override
    public void onBillingError(@NonNull IapConnector iapConnector, @NonNull PurchaseResponse purchaseResponse) {
    }

    /**
     * Fetched product details only update the stored prices.
     */
    @Override
    public void onProductsFetched(@NonNull List<PurchaseSkuInfo> list) {
        setFiyatlar(list);
    }

    @Override
    public void onPurchasedProductsFetched(@NonNull SkuType skuType, @NonNull List<PurchaseInfo> list) {
    }

    /**
     * Posts the user id, SKU, token, order id and package name as JSON to the subscription
     * endpoint; the HTTP result alone decides the stored subscription flag.
     */
    public void satisiKontrolEt(String purchase_sku_id, String purchase_token, String purchase_orderId, boolean restorePrem) {
        AsyncHttpClient client = new AsyncHttpClient();
        // The request uses the device's default HTTP user agent from the system property.
        client.setUserAgent(System.getProperty("http.agent"));
        StringEntity entity = null;
        String purchaseURL = "https://subscriptions.example/GetSubscription";
        JSONObject posParams = new JSONObject();
        try {
            posParams.put("purchasePk", Shareds.getInstance(this).stringCek(Keys.prefUserId));
            posParams.put("purchaseSkuId", purchase_sku_id);
            posParams.put("purchaseToken", purchase_token);
            posParams.put("purchaseOrderId", purchase_orderId);
            posParams.put("authoryPackage", getPackageName());
            // The entity is built only when the JSON and encoding steps succeed.
            entity = new StringEntity(posParams.toString());
        } catch (JSONException | UnsupportedEncodingException e) {
            e.printStackTrace();
        }
        client.post(this, purchaseURL, entity, "application/json", new JsonHttpResponseHandler() {
            @Override
            public void onSuccess(int statusCode, Header[] headers, JSONObject response) {
                super.onSuccess(statusCode, headers, response);
                // Success turns push off and marks the user as subscribed; the success toast and
                // fragment close happen only on the change from not subscribed, so repeated
                // confirmations stay quiet.
                OneSignal.disablePush(true);
                if (!Shareds.getInstance(ActivityHome.this).booleanCek(Keys.prefSubscription, false)) {
                    Toast.makeText(ActivityHome.this, getString(R.string.premium_success), Toast.LENGTH_LONG).show();
                    offFragmentLittle();
                }
                Shareds.getInstance(ActivityHome.this).booleanEkle(Keys.prefSubscription, true);
                if (restorePrem)
                    Toast.makeText(ActivityHome.this, getString(R.string.is_restored), Toast.LENGTH_SHORT).show();
            }

            @Override
            public void onFailure(int statusCode, Header[] headers, Throwable throwable, JSONObject errorResponse) {
                super.onFailure(statusCode, headers, throwable, errorResponse);
                // Failure turns push back on and clears the subscription flag; a subscriber who
                // loses it gets a "not confirmed" toast and the fragment closes.
                OneSignal.disablePush(false);
                if (Shareds.getInstance(ActivityHome.this).booleanCek(Keys.prefSubscription, false)) {
                    Toast.makeText(ActivityHome.this, getString(R.string.premium_not_confirmed), Toast.LENGTH_LONG).show();
                    offFragmentLittle();
                }
                Shareds.getInstance(ActivityHome.this).booleanEkle(Keys.prefSubscription, false);
                if (restorePrem)
                    Toast.makeText(ActivityHome.this, getString(R.string.is_not_restored), Toast.LENGTH_SHORT).show();
            }
        });
    }

    /**
     * Required by the progress animation interface; nothing happens when an animation ends.
     */
    @Override
    public void onAnimationEnd(boolean b) {

    }

    /**
     * Only calls super; no state is saved when pausing.
     */
    @Override
    protected void onPause() {

        super.onPause();
    }

    /**
     * Spacing for the horizontal stories list.
     */
    public static class ItemDecor extends RecyclerView.ItemDecoration {
        private static final int vertOverlap = 15;

        @Override
        public void getItemOffsets(@NonNull Rect outRect, @NonNull View view, @NonNull RecyclerView parent, @NonNull RecyclerView.State state) {
            // Only the right edge gets an offset, 15 pixels after each item; the other three sides
            // stay at zero.
            outRect.set(0, 0, vertOverlap, 0);
        }

    }
}
