/*
 * Hosts the app's single content frame and swaps its fragment in response to drawer taps, toolbar
 * buttons and the extras of an intent opened from a push notification. The drawer is a list of
 * KFragment rows that is shared with DrawerListViewAdapter and edited in place by index and by
 * fragment id, with notifyDataSetChanged after each edit. The "cookie" preference acts as the
 * session: when it is empty, onCreate hands off to LoginActivity; otherwise it adds the logged-in
 * rows and shows either a notification-driven screen or the banners screen. Three AbstractRequest
 * fields call backend endpoints and read an XML Document reply in which a root "result" attribute
 * of 0 means success. Views, the tracker and the two back-navigation flags are public static
 * fields, so they are reachable from outside the activity once onCreate has filled them.
 */
package lpm.kz.kopilka.activities;

import android.content.ActivityNotFoundException;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.annotation.NonNull;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.widget.DrawerLayout;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.InputType;
import android.util.Log;
import android.view.Gravity;
import android.view.KeyEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;

import java.util.ArrayList;
import java.util.HashMap;

import lpm.kz.kopilka.R;
import lpm.kz.kopilka.adapters.DrawerListViewAdapter;
import lpm.kz.kopilka.fragments.AuctionFragment;
import lpm.kz.kopilka.fragments.BannersListFragment;
import lpm.kz.kopilka.fragments.CampaignFeedbackActionFragment;
import lpm.kz.kopilka.fragments.CampaignsListFragment;
import lpm.kz.kopilka.fragments.CardsListFragment;
import lpm.kz.kopilka.fragments.GiftsFragment;
import lpm.kz.kopilka.fragments.InvoicesListFragment;
import lpm.kz.kopilka.fragments.KFragment;
import lpm.kz.kopilka.fragments.LoginFragment;
import lpm.kz.kopilka.fragments.MerchantsListFragment;
import lpm.kz.kopilka.fragments.MerchantsMapFragment;
import lpm.kz.kopilka.fragments.MobilePayFragment;
import lpm.kz.kopilka.fragments.NotificationDetailsFragment;
import lpm.kz.kopilka.fragments.NotificationsListFragment;
import lpm.kz.kopilka.fragments.OperationsListFragment;
import lpm.kz.kopilka.fragments.ProductInformationFragment;
import lpm.kz.kopilka.fragments.ProfileFragment;
import lpm.kz.kopilka.fragments.PromoPushFragment;
import lpm.kz.kopilka.fragments.PurchasesAndGiftsFragment;
import lpm.kz.kopilka.fragments.RatingFeedbackFragment;
import lpm.kz.kopilka.fragments.RegisterNameFragment;
import lpm.kz.kopilka.fragments.ShopFragment;
import lpm.kz.kopilka.fragments.TokensFragment;
import lpm.kz.kopilka.taxi.fragments.OrdersListFragment;
import lpm.kz.kopilka.objects.Profile;
import lpm.kz.kopilka.utilities.AbstractRequest;
import lpm.kz.kopilka.utilities.Errors;
import lpm.kz.kopilka.utilities.KopilkaApplication;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Progress;
import lpm.kz.kopilka.utilities.Utilities;

import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

/**
 * class for navigate among fragments
 */

public class MainActivity extends AppCompatActivity {

    /**
     * Shared analytics tracker, taken from the application object in onCreate and null before
     * that. The click handlers and the notification branch send screen views and events through
     * it.
     */
    public static Tracker mTracker;
    /**
     * These view fields are static, so each one holds the view bound by the most recent onCreate.
     * Reading them before onCreate gives null.
     */
    public static TextView textViewTitle, textViewPhone;
    public static TextView textViewName, textViewBalance, textViewDrawerBalance, textViewTickets, textViewDrawerTokens;
    public static RelativeLayout linearLayoutToolbar;
    public static View linearLayoutBalance, linearLayoutTickets, linearLayoutPhoneAndBalance,
                       notificationsLayout;
    public static TextView counterTextView;
    /**
     * The drawer panel itself. openDrawer, closeDrawer and isDrawerOpen all take it, so it must be
     * bound before any of the listeners below can fire.
     */
    private LinearLayout linearLayoutDrawer;
    public static ListView listViewDrawer;
    public static DrawerLayout drawerLayout;
    public static DrawerListViewAdapter drawerListViewAdapter;
    /**
     * Cached profile read from Preferences in getProfile. It supplies the header text until the
     * profile request answers.
     */
    private Profile profile;
    /**
     * Progress wrapper around the progress view. It is passed to getProfileRequest and
     * activateCodeRequest but not to changePMState.
     */
    private Progress linearLayoutProgress;
    /**
     * Session string from the "cookie" preference, where an empty value means logged out. Most
     * handlers reread it before deciding, and showPromoCodeDialog sends whatever value was stored
     * last.
     */
    private String session;

    /**
     * Backing list of drawer rows, also held by drawerListViewAdapter. A row's index here equals
     * its ListView position, which is why onItemClick indexes it directly. Type tags are "ITEM",
     * "PARENT_ITEM" and "SUB_ITEM".
     */
    private ArrayList<KFragment> arrayListMenu;
    private FragmentManager fragmentManager;

    /**
     * Read by onBackPressed to choose between finishing, returning to banners and the default back
     * behaviour. Nothing in this class assigns them, so both start out false.
     */
    public static boolean isStartPage, isMinorPageOpened;

    /**
     * Row ids passed to each newInstance call and matched by value in changeFragment and in the
     * manage methods, so each value must stay distinct. An id with no case in changeFragment, such
     * as FRAGMENT_LOGIN, falls into its default branch.
     */
    private static final int FRAGMENT_LOGIN = 0;
    private static final int FRAGMENT_BANNERS = 1;
    private static final int FRAGMENT_MERCHANTS_LIST = 2;
    private static final int FRAGMENT_CAMPAIGNS_LIST = 3;
    private static final int FRAGMENT_NOTIFICATIONS = 4;
    private static final int FRAGMENT_HELPDESK = 5;
    private static final int FRAGMENT_SOCIAL_NETWORKS = 6;
    private static final int FRAGMENT_MERCHANTS_MAP = 7;
    private static final int FRAGMENT_CARDS = 8;
    private static final int FRAGMENT_OPERATIONS = 9;
    /**
     * Ids for parent rows. Tapping one of these expands or collapses its sub rows instead of
     * opening a screen.
     */
    private static final int ITEM_CARDS_AND_OPERATIONS = 12;
    private static final int ITEM_CAMPAIGNS_AND_PROMO = 13;
    private static final int FRAGMENT_TOKENS = 14;
    private static final int FRAGMENT_GIFTS = 15;
    private static final int FRAGMENT_PROMO_CODE = 16;
    private static final int FRAGMENT_FAQ = 17;
    private static final int ITEM_SHOPPING = 18;
    private static final int FRAGMENT_WATER = 19;
    private static final int FRAGMENT_MARKET = 20;
    private static final int FRAGMENT_PURCHASES = 21;
    private static final int FRAGMENT_AUCTION = 22;
    private static final int FRAGMENT_INVOICES = 23;
    private static final int FRAGMENT_MOBILE_PAY = 24;
    private static final int FRAGMENT_TAXI = 25;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout must be inflated before the findViewById calls below, or each lookup returns
        // null.
        setContentView(R.layout.activity_main);

        // The empty default means a missing preference is treated the same as a logged-out user in
        // every isEmpty check.
        session = Preferences.getString("cookie", "", this);
        Log.d("TAG", "SESSION: " + (session.isEmpty() ? "empty" : "present"));

        Log.d("TAG", "PUSH TOKEN: " + (Preferences.getString("registration_id", "", this).isEmpty() ? "empty" : "present"));

        Log.d("TAG", "DEVICE ID: " + Utilities.getDeviceId(this));

        // Obtain the shared Tracker instance.
        KopilkaApplication application = (KopilkaApplication) getApplication();
        // Stored before any listener is attached, because the click handlers and the notification
        // branch use mTracker without checking it for null.
        mTracker = application.getDefaultTracker();

        textViewTitle = (TextView) findViewById(R.id.textViewTitle);
        counterTextView = (TextView) findViewById(R.id.counterTextView);
        notificationsLayout = findViewById(R.id.notificationsLayout);
        // The notification badge replaces the content directly, without closing the drawer or
        // popping the back stack as drawer navigation does.
        notificationsLayout.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                textViewTitle.setText("Уведомления");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new NotificationsListFragment())
                        .commit();
            }
        });
        linearLayoutToolbar = (RelativeLayout) findViewById(R.id.linearLayoutToolbar);
        textViewName = (TextView) findViewById(R.id.textViewName);
        textViewPhone = (TextView) findViewById(R.id.textViewPhone);
        linearLayoutPhoneAndBalance = findViewById(R.id.phoneAndBalanceLayout);
        textViewDrawerBalance = (TextView) findViewById(R.id.textViewDrawerBalance);
        textViewDrawerTokens = (TextView) findViewById(R.id.textViewDrawerTokens);
        // Created before getProfile runs, because getProfile passes it to the request.
        linearLayoutProgress = new Progress(findViewById(R.id.linearLayoutProgress), this);
        drawerLayout = (DrawerLayout) findViewById(R.id.drawerLayout);
        linearLayoutDrawer = (LinearLayout) findViewById(R.id.linearLayoutDrawer);
        listViewDrawer = (ListView) findViewById(R.id.listViewDrawer);
        linearLayoutBalance = findViewById(R.id.linearLayoutBalance);
        textViewBalance = (TextView) findViewById(R.id.textViewBalance);
        linearLayoutTickets = findViewById(R.id.linearLayoutTickets);
        textViewTickets = (TextView) findViewById(R.id.textViewTickets);

        // Must be assigned before getProfile, because the profile response handler uses
        // fragmentManager to push RegisterNameFragment.
        fragmentManager = getSupportFragmentManager();
        // The balance strip starts hidden, and no line in this class shows it again.
        linearLayoutBalance.setVisibility(View.GONE);
        // Runs after the header views are bound, since it writes to them. With an empty session it
        // sends no request and only sets the sign-in header.
        getProfile();
        // Base menu, six rows in this order: 0 home, 1 merchants, 2 shopping, 3 purchases, 4
        // auction, 5 FAQ. The fixed indices in addFragmentsToDrawer and manageShopping assume
        // exactly this layout.
        arrayListMenu = new ArrayList<KFragment>();

        arrayListMenu.add(BannersListFragment.newInstance(
                getResources().getString(R.string.drawer_home),
                FRAGMENT_BANNERS, R.drawable.icon_drawer_main_purple, "ITEM"));
        arrayListMenu.add(MerchantsListFragment.newInstance(
                getResources().getString(R.string.drawer_merchants_list),
                FRAGMENT_MERCHANTS_LIST, R.drawable.icon_drawer_merchants_list_purple, "ITEM"));


        arrayListMenu.add(ProductInformationFragment.newInstance(
                getResources().getString(R.string.drawer_shopping),
                ITEM_SHOPPING, R.mipmap.shopping, "ITEM"));


        arrayListMenu.add(PurchasesAndGiftsFragment.newInstance(
                getResources().getString(R.string.drawer_purchases_list),
                FRAGMENT_PURCHASES, R.drawable.gift_hi, "ITEM"));
        arrayListMenu.add(AuctionFragment.newInstance(
                getResources().getString(R.string.drawer_auction),
                FRAGMENT_AUCTION, R.drawable.icon_drawer_hammer, "ITEM"));

        // The FAQ row is built from CampaignsListFragment, but changeFragment reads only the row's
        // id and builds a fresh fragment for it. FRAGMENT_FAQ therefore opens a web page, and
        // manageCampaignsAndPromo never removes this row.
        arrayListMenu.add(CampaignsListFragment.newInstance(
                getResources().getString(R.string.drawer_faq),
                FRAGMENT_FAQ, R.drawable.faq, "ITEM"));


        // The adapter receives the same list object, so in-place edits followed by
        // notifyDataSetChanged are all that is needed to refresh the drawer.
        drawerListViewAdapter = new DrawerListViewAdapter(this, arrayListMenu);
        listViewDrawer.setAdapter(drawerListViewAdapter);
        listViewDrawer.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View itemView, int position, long id) {
                // The position maps straight into arrayListMenu, which assumes the ListView has no
                // header rows; none are added here.
                KFragment fragment = arrayListMenu.get(position);
                changeFragment(fragment, itemView);
            }
        });
        listViewDrawer.setSelector(R.drawable.selector_drawer_layout);




        // finish() does not end onCreate early, so the button listeners below are still attached
        // to the closing activity.
        if (session.isEmpty()) {
            startActivity(new Intent(this, LoginActivity.class));
            finish();
        } else {
            // The logged-in rows are added before the drawer can be opened, so the list is already
            // at its full twelve rows when the first click arrives.
            addFragmentsToDrawer();
            // Defaults to false when the extra is absent, so a normal launch falls through to the
            // banners screen.
            boolean opendFromNotification = getIntent().getBooleanExtra("NOTIFICATION_EXTRA", false);
            if (opendFromNotification) {
                // The bundle is dereferenced without a check, so the notification intent must
                // carry it whenever the flag is true. A missing "type" reads as 0, which matches
                // no case, and no fragment is placed by this branch.
                Bundle bundle = getIntent().getBundleExtra("NOTIFICATION_BUNDLE");
                int notificationType = bundle.getInt("type");
                String title = bundle.getString("title");
                // Each opened push is counted as one analytics event whose label is the push
                // title.
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("Push-Notification")
                        .setAction("Opened")
                        .setLabel(title)
                        .build());
                // This local copy shadows the session field but holds the same preference value.
                String session = Preferences.getString("cookie", "", this);
                HashMap<String, Object> args = new HashMap<>();
                args.put("sessionId", session);
                // The push id identifies the message. The two state fields are sent as fixed
                // strings with every report.
                args.put("gateRef", bundle.getString("pushID"));
                args.put("gateType", "3");
                args.put("msgState", "3");
                // Reports the opened push to the backend. changePMState only logs failures, so the
                // screen chosen below does not wait for it.
                changePMState.execute(this, args);
                // Types 1 and 5 both open the notifications list, and types 3 and 4 both open the
                // detail screen. Types 2, 3, 4, 6 and 7 receive the whole notification bundle as
                // fragment arguments.
                switch (notificationType) {
                    case 1:
                        fragmentManager.beginTransaction()
                                .replace(R.id.frameLayout, new NotificationsListFragment())
                                .commit();
                        break;
                    case 2:
                        Fragment ratingFragment = new RatingFeedbackFragment();
                        ratingFragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, ratingFragment).commit();
                        break;
                    case 3:
                    case 4:
                        Fragment notificationDetailsFragment = new NotificationDetailsFragment();
                        notificationDetailsFragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, notificationDetailsFragment).commit();
                        break;
                    case 5:
                        fragmentManager.beginTransaction()
                                .replace(R.id.frameLayout, new NotificationsListFragment())
                                .commit();
                        break;
                    case 6:
                        Fragment fragment = new CampaignFeedbackActionFragment();
                        fragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
                        break;
                    case 7:
                        // This reuses the fragment variable declared under case 6, which is legal
                        // because all cases of a switch share one scope.
                        fragment = new PromoPushFragment();
                        fragment.setArguments(bundle);
                        getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, fragment).commit();
                        break;
                    default:
                        break;
                }
            } else {
                // Default landing screen for a logged-in launch that did not come from a
                // notification.
                fragmentManager.beginTransaction().replace(R.id.frameLayout, new BannersListFragment()).commit();
            }

        }

        findViewById(R.id.imageButtonMenu).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.openDrawer(linearLayoutDrawer);
            }
        });

        // The session is reread on each click because it may have changed since onCreate. When
        // logged out, this shows the login form and strips the logged-in rows, and it is safe to
        // repeat because removal matches rows by id.
        findViewById(R.id.relativeLayoutHeader).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session = Preferences.getString("cookie", "", v.getContext());
                if (session.isEmpty()) {
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new LoginFragment()).commit();
                    removeFragmentsFromDrawer();
                } else {
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new ProfileFragment()).commit();
                }
                drawerLayout.closeDrawers();
            }
        });
        // Opens the cards list only while logged in. With an empty session the click does nothing,
        // and the drawer stays as it is.
        findViewById(R.id.balanceLayout).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session = Preferences.getString("cookie", "", v.getContext());
                if (!session.isEmpty()) {
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new CardsListFragment()).commit();
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(linearLayoutDrawer)) {
                        drawerLayout.closeDrawer(linearLayoutDrawer);
                    }
                }

            }
        });
        // Same behaviour as the balanceLayout handler above, attached to the toolbar balance
        // strip.
        linearLayoutBalance.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                session = Preferences.getString("cookie", "", v.getContext());
                if (!session.isEmpty()) {
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new CardsListFragment()).commit();
                    if (drawerLayout != null && drawerLayout.isDrawerOpen(linearLayoutDrawer)) {
                        drawerLayout.closeDrawer(linearLayoutDrawer);
                    }
                }

            }
        });

        findViewById(R.id.imageButton_map).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                // A null name with POP_BACK_STACK_INCLUSIVE clears every back stack entry, so Back
                // cannot return to a screen that was stacked earlier.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                textViewTitle.setText("Где накопить?");
                mTracker.setScreenName("MerchantsMap");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new MerchantsMapFragment())
                        .commit();
            }
        });

        findViewById(R.id.imageButton_call).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                // Only a dialog opens here, and the current content fragment stays in place. The
                // back stack is still cleared, though.
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mTracker.setScreenName("HelpDesk");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                showHelpdeskDialog();
            }
        });

        findViewById(R.id.imageButton_social).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                drawerLayout.closeDrawers();
                fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
                mTracker.setScreenName("SocialNetworks");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                showSocialNetworksDialog();
            }
        });

    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Any key, not only Back, closes an open drawer and is consumed. The key reaches the
        // default handling only when the drawer is shut.
        if (drawerLayout != null && drawerLayout.isDrawerOpen(linearLayoutDrawer)) {
            drawerLayout.closeDrawer(linearLayoutDrawer);
            return true;
        }
        return super.onKeyDown(keyCode, event);
    }


    /**
     * Insert order matters because each index counts the rows already present. Starting from the
     * six base rows: Notifications goes at 1, the Cards/Operations parent at 3, Invoices at 4, the
     * Campaigns/Promo parent at 8, mobile top-up at 9 and taxi at 10. That gives 12 rows, with FAQ
     * last at 11.
     * Each index must be no greater than the current size or add() throws.
     */
    public void addFragmentsToDrawer() {

        // Assumes the logged-in rows are absent, since nothing checks for them. A second call
        // inserts another copy of each row.
        arrayListMenu.add(1, NotificationsListFragment.newInstance(
                getResources().getString(R.string.drawer_notifications),
                FRAGMENT_NOTIFICATIONS, R.drawable.icon_drawer_notifications_purple, "ITEM"));
        arrayListMenu.add(3, KFragment.newInstance(
                getResources().getString(R.string.drawer_cards_and_operations),
                ITEM_CARDS_AND_OPERATIONS, R.drawable.icon_drawer_cards_and_operations_purple, "PARENT_ITEM"));

        arrayListMenu.add(4, InvoicesListFragment.newInstance(
                getResources().getString(R.string.drawer_invoices),
                FRAGMENT_INVOICES, R.drawable.bill, "ITEM"));


        arrayListMenu.add(8, KFragment.newInstance(
                getResources().getString(R.string.drawer_campaigns_and_promo),
                ITEM_CAMPAIGNS_AND_PROMO, R.drawable.icon_drawer_campaigns_list_purple, "PARENT_ITEM"));
        arrayListMenu.add(9, MobilePayFragment.newInstance("Пополнение телефона", FRAGMENT_MOBILE_PAY, R.drawable.bill, "ITEM"));
        arrayListMenu.add(10, OrdersListFragment.newInstance("Такси", FRAGMENT_TAXI, R.drawable.icon_taxi_green_marker, "ITEM"));
        // A single notify after all six inserts is enough, because nothing reads the adapter in
        // between.
        drawerListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Toggles the cards and operations sub rows under their parent. Any that exist are removed; if
     * none were found and delete is false, both are inserted right after the parent. Example: with
     * the parent at 3 and collapsed, cards goes to 4 and operations to 5, and the next tap removes
     * them again.
     */
    public void manageCardsAndOperations(boolean delete) {
        boolean found = false;
        // Fallback insertion point, used only when the parent row is not in the list.
        int positionCards = 3;
        for (int i = 0, lSize = arrayListMenu.size(); i < lSize; i++) {
            KFragment kFragment = arrayListMenu.get(i);
            if (kFragment.getFragmentId() == FRAGMENT_CARDS) {
                // List.remove(Object) drops the first element equal to this row. The i-- and
                // lSize-- that follow make the loop examine the element that shifted into slot i,
                // so adjacent sub rows are not skipped.
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
            if (kFragment.getFragmentId() == FRAGMENT_OPERATIONS) {
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
            if (kFragment.getFragmentId() == ITEM_CARDS_AND_OPERATIONS) {
                // Sub rows always sit after their parent, so removing them never shifts the
                // parent's recorded index.
                positionCards = i;
            }
        }

        if (!delete) {
            if (!found) {
                // The found check keeps a second tap from re-adding the rows it just removed,
                // which is what makes the parent row act as a toggle.
                arrayListMenu.add(positionCards + 1, CardsListFragment.newInstance(
                        getResources().getString(R.string.drawer_cards),
                        FRAGMENT_CARDS, R.drawable.icon_drawer_cards_purple, "SUB_ITEM"));
                arrayListMenu.add(positionCards + 2, OperationsListFragment.newInstance(
                        getResources().getString(R.string.drawer_operations),
                        FRAGMENT_OPERATIONS, R.drawable.icon_drawer_operations_purple, "SUB_ITEM"));
            }
        }

        drawerListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Removes the water and market sub rows if present, or otherwise inserts them when delete is
     * false. Unlike the other two toggles, it inserts at fixed indices 5 and 6 rather than after a
     * parent row, so the list must hold at least five rows.
     */
    public void manageShopping(boolean delete) {
        boolean found = false;
        for (int i = 0, lSize = arrayListMenu.size(); i < lSize; i++) {
            KFragment kFragment = arrayListMenu.get(i);
            if (kFragment.getFragmentId() == FRAGMENT_WATER) {
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
            if (kFragment.getFragmentId() == FRAGMENT_MARKET) {
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
        }

        if (!delete) {
            if (!found) {
                // The row objects' classes do not matter to changeFragment, which builds the
                // screen from the id alone.
                arrayListMenu.add(5, PurchasesAndGiftsFragment.newInstance(
                        getResources().getString(R.string.drawer_water),
                        FRAGMENT_WATER, R.mipmap.ic_water, "SUB_ITEM"));

                arrayListMenu.add(6, ShopFragment.newInstance(
                        getResources().getString(R.string.drawer_market),
                        FRAGMENT_MARKET, R.mipmap.shopping, "SUB_ITEM"));

            }
        }

        drawerListViewAdapter.notifyDataSetChanged();
    }


    /**
     * Toggles the tokens, campaigns and promo code sub rows under the campaigns parent. The
     * parent's index is found at run time, so it stays correct when the cards group above it is
     * expanded. Example: collapsed, the parent sits at 8; with cards expanded it sits at 10, and
     * its sub rows then go to 11, 12 and 13.
     */
    public void manageCampaignsAndPromo(boolean delete) {
        boolean found = false;
        // Fallback insertion point, used only when the parent row is absent.
        int positionCampaigns = 5;
        for (int i = 0, lSize = arrayListMenu.size(); i < lSize; i++) {
            KFragment kFragment = arrayListMenu.get(i);
            if (kFragment.getFragmentId() == FRAGMENT_TOKENS) {
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
            // Only rows whose id is FRAGMENT_CAMPAIGNS_LIST are removed here. The FAQ row, though
            // built from the same fragment class, keeps its own id and stays.
            if (kFragment.getFragmentId() == FRAGMENT_CAMPAIGNS_LIST) {
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
            if (kFragment.getFragmentId() == FRAGMENT_PROMO_CODE) {
                arrayListMenu.remove(kFragment);
                found = true;
                i--;
                lSize--;
            }
            if (kFragment.getFragmentId() == ITEM_CAMPAIGNS_AND_PROMO) {
                positionCampaigns = i;
            }
        }

        if (!delete) {
            if (!found) {
                // The three inserts go in one after another at parent+1 to parent+3. This keeps
                // their order, and the row that followed the parent ends up after all three.
                arrayListMenu.add(positionCampaigns + 1, CardsListFragment.newInstance(
                        getResources().getString(R.string.drawer_tokens),
                        FRAGMENT_TOKENS, R.drawable.token, "SUB_ITEM"));
                arrayListMenu.add(positionCampaigns + 2, CampaignsListFragment.newInstance(
                        getResources().getString(R.string.drawer_campaigns_list),
                        FRAGMENT_CAMPAIGNS_LIST, R.drawable.icon_drawer_campaigns_list_purple, "SUB_ITEM"));
                arrayListMenu.add(positionCampaigns + 3, OperationsListFragment.newInstance(
                        getResources().getString(R.string.drawer_promo_code),
                        FRAGMENT_PROMO_CODE, R.drawable.promo_code, "SUB_ITEM"));
            }
        }

        drawerListViewAdapter.notifyDataSetChanged();
    }

    /**
     * Brings the drawer back to the six base rows and resets the header to its signed-out state.
     * The three groups are collapsed first, so that only parents and top-level logged-in rows
     * remain to be matched by id.
     */
    public void removeFragmentsFromDrawer() {
        try {
            textViewName.setText("Войти в профиль");
            linearLayoutPhoneAndBalance.setVisibility(View.GONE);
            textViewBalance.setText("");
            manageCardsAndOperations(true);
            manageCampaignsAndPromo(true);
            manageShopping(true);
            // Removes the two parent rows and the notifications, mobile pay, invoices and taxi
            // rows. From the full logged-in list of twelve, this leaves home, merchants, shopping,
            // purchases, auction and FAQ.
            for (int i = 0, lSize = arrayListMenu.size(); i < lSize; i++) {
                KFragment kFragment = arrayListMenu.get(i);
                if (kFragment.getFragmentId() == ITEM_CARDS_AND_OPERATIONS) {
                    arrayListMenu.remove(kFragment);
                    i--;
                    lSize--;
                }
                if (kFragment.getFragmentId() == ITEM_CAMPAIGNS_AND_PROMO) {
                    arrayListMenu.remove(kFragment);
                    i--;
                    lSize--;
                }
                if (kFragment.getFragmentId() == FRAGMENT_NOTIFICATIONS || kFragment.getFragmentId() == FRAGMENT_MOBILE_PAY
                        || kFragment.getFragmentId() == FRAGMENT_INVOICES || kFragment.getFragmentId() == FRAGMENT_TAXI) {
                    arrayListMenu.remove(kFragment);
                    i--;
                    lSize--;
                }
            }
            drawerListViewAdapter.notifyDataSetChanged();
        } catch (Exception ex) {
            ex.printStackTrace();
        }

    }


    /**
     * Builds a new fragment from the row's id and swaps it into the frame, also setting the
     * toolbar title and sending a tracker screen view for some screens.
     */
    private void changeFragment(KFragment fragment, View view) {
        // Parent rows leave the drawer open and the back stack untouched, so tapping one only
        // expands or collapses it. Every other row closes the drawer and clears the whole back
        // stack first.
        if (fragment.getFragmentId() != ITEM_CARDS_AND_OPERATIONS && fragment.getFragmentId() != ITEM_CAMPAIGNS_AND_PROMO) {
            drawerLayout.closeDrawers();
            fragmentManager.popBackStack(null, FragmentManager.POP_BACK_STACK_INCLUSIVE);
        }

        switch (fragment.getFragmentId()) {

            case FRAGMENT_BANNERS:
                textViewTitle.setText("Главная");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new BannersListFragment())
                        .commit();
                drawerLayout.closeDrawers();
                break;
            case FRAGMENT_MERCHANTS_LIST:
                textViewTitle.setText("Партнеры");
                mTracker.setScreenName("MerchantsList");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new MerchantsListFragment())
                        .commit();
                break;
            case FRAGMENT_CAMPAIGNS_LIST:
                textViewTitle.setText("Акции");
                mTracker.setScreenName("CampaignsList");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new CampaignsListFragment())
                        .commit();
                break;
            case FRAGMENT_NOTIFICATIONS:
                textViewTitle.setText("Уведомления");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new NotificationsListFragment())
                        .commit();
                break;
            case FRAGMENT_HELPDESK:
                mTracker.setScreenName("HelpDesk");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                showHelpdeskDialog();
                break;
            case FRAGMENT_SOCIAL_NETWORKS:
                mTracker.setScreenName("SocialNetworks");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                showSocialNetworksDialog();
                break;
            case FRAGMENT_MERCHANTS_MAP:
                textViewTitle.setText("Где накопить?");
                mTracker.setScreenName("MerchantsMap");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new MerchantsMapFragment())
                        .commit();
                break;
            case FRAGMENT_CARDS:
                textViewTitle.setText("Карты");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new CardsListFragment())
                        .commit();
                break;
            case FRAGMENT_OPERATIONS:
                textViewTitle.setText("Операции");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new OperationsListFragment())
                        .commit();
                break;
            case ITEM_CARDS_AND_OPERATIONS:
                manageCardsAndOperations(false);
                break;
            case ITEM_CAMPAIGNS_AND_PROMO:
                manageCampaignsAndPromo(false);
                break;
            case FRAGMENT_TOKENS:
                textViewTitle.setText("Токены");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new TokensFragment())
                        .commit();
                break;
            case FRAGMENT_GIFTS:
                textViewTitle.setText("Подарки");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new GiftsFragment())
                        .commit();
                break;
            // Only the promo code dialog opens; the title and the content stay unchanged.
            case FRAGMENT_PROMO_CODE:
                showPromoCodeDialog();
                break;
            case FRAGMENT_FAQ:
                // Opens the FAQ page in whatever app handles ACTION_VIEW. With no such app,
                // startActivity throws ActivityNotFoundException, and the toast is shown instead.
                try {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://app.example/faq.php")));
                } catch (ActivityNotFoundException ex) {
                    Toast.makeText(this, "Ошибка при переходе на веб-сайт", Toast.LENGTH_SHORT).show();
                }
                break;

            case ITEM_SHOPPING:
                textViewTitle.setText("Smart Shopping");
                mTracker.setScreenName("SmartShopping");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new ProductInformationFragment())
                        .commit();
                break;

            case FRAGMENT_WATER:
                textViewTitle.setText("Доставка воды");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new PurchasesAndGiftsFragment())
                        .commit();
                break;

            case FRAGMENT_MARKET:
                textViewTitle.setText("Магазин подарков");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new ShopFragment())
                        .commit();
                break;
            case FRAGMENT_PURCHASES:
                textViewTitle.setText("Покупки и Подарки");
                mTracker.setScreenName("BuysAndGifts");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new PurchasesAndGiftsFragment())
                        .commit();
                break;
            case FRAGMENT_AUCTION:
                textViewTitle.setText("Аукцион");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new AuctionFragment())
                        .commit();
                break;
            case FRAGMENT_MOBILE_PAY:
                textViewTitle.setText("Пополнение телефона");
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new MobilePayFragment())
                        .commit();
                break;
            case FRAGMENT_TAXI:
                textViewTitle.setText("Такси");
                // A new list screen loads its orders on its first resume.
                OrdersListFragment.NEED_REFRESH = true;
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new OrdersListFragment())
                        .commit();
                break;
            case FRAGMENT_INVOICES:
                textViewTitle.setText("Счета к оплате");
                mTracker.setScreenName("InvoicesList");
                mTracker.send(new HitBuilders.ScreenViewBuilder().build());
                fragmentManager.beginTransaction()
                        .replace(R.id.frameLayout, new InvoicesListFragment())
                        .commit();
                break;

            // Reached by any id without a case, such as FRAGMENT_LOGIN. With no session it shows
            // the login form and strips the logged-in rows; otherwise it opens the profile.
            default:
                session = Preferences.getString("cookie", "", this);
                if (session.isEmpty()) {
                    textViewTitle.setText("Войти");
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new LoginFragment()).commit();
                    removeFragmentsFromDrawer();
                } else {
                    textViewTitle.setText("Профиль");
                    fragmentManager.beginTransaction().replace(R.id.frameLayout, new ProfileFragment()).commit();
                }
                break;
        }
    }


    /**
     * Fills the header at once from the cached profile, then, when a session exists, asks the
     * backend for a fresh profile that getProfileRequest writes over the header.
     */
    public void getProfile() {
        session = Preferences.getString("cookie", "", this);
        profile = Preferences.getProfile(this);
        if (!session.equals("")) {
            HashMap<String, Object> args = new HashMap<String, Object>();
            args.put("sessionId", session);
            // The request is sent only when a session exists.
            getProfileRequest.execute(this, args, linearLayoutProgress);
        }

        // The || short-circuit means getCellPhone is consulted only when a session exists, and the
        // cached phone must then be non-null. Either an empty session or an empty phone gives the
        // sign-in header.
        if (session.equals("") || profile.getCellPhone().isEmpty()) {
            textViewName.setText("Войти в профиль");
            linearLayoutPhoneAndBalance.setVisibility(View.GONE);
        } else {
            textViewName.setText(profile.getFirstName() + " " + profile.getLastName());
            linearLayoutPhoneAndBalance.setVisibility(View.VISIBLE);
            // The stored number is kept without its country prefix, which is added only for
            // display; for example, a stored 7011234567 shows as +77011234567.
            textViewPhone.setText("+7" + profile.getCellPhone());

        }
    }

    /**
     * Reply handler for the profile request. The root "result" attribute is parsed as an int; a
     * missing attribute reads as an empty string, and parseInt then throws NumberFormatException.
     */
    AbstractRequest getProfileRequest = new AbstractRequest("/j/LS/site/profile/cli_GetProfile") {
        @Override
        public void onResponse(Document response) {
            int resultId = Integer.parseInt(response.getDocumentElement().getAttribute("result"));
            String resultDescription = response.getDocumentElement().getAttribute("resultDescr");
            if (resultId == 0) {
                NodeList nodeList = response.getElementsByTagName("client");
                // One Profile is built and saved per client element. If several are present, the
                // last one written wins both the stored profile and the header.
                for (int i = 0; i < nodeList.getLength(); ++i) {
                    Element client = (Element) nodeList.item(i);
                    Profile profile = new Profile(client);
                    // A first name that is empty or the literal text "null" clears both names and
                    // pushes the name registration form onto the back stack, with the sender
                    // marked as MainActivity.
                    if (profile.getFirstName().equals("null") || profile.getFirstName().isEmpty()) {
                        profile.setFirstName("");
                        profile.setLastName("");
                        Bundle bundle = new Bundle();
                        bundle.putString("sender", "MainActivity");
                        Fragment fragment = new RegisterNameFragment();
                        fragment.setArguments(bundle);
                        // commitAllowingStateLoss lets the transaction go ahead even if the reply
                        // arrives after the activity has saved its state, where commit would
                        // throw. It is added to the back stack, so Back can pop it.
                        fragmentManager.beginTransaction().addToBackStack(null).replace(R.id.frameLayout, fragment).commitAllowingStateLoss();
                    }
                    Preferences.setProfile(MainActivity.this, profile);
                    String fio = profile.getFirstName() + " " + profile.getLastName();
                    // With the names cleared above, the header shows a single space.
                    textViewName.setText(fio);
                    linearLayoutPhoneAndBalance.setVisibility(View.VISIBLE);
                    textViewPhone.setText("+7" + profile.getCellPhone());
                    drawerListViewAdapter.notifyDataSetChanged();
                }
            } else {
                // A locally known code replaces the server's description before the toast.
                // Otherwise the server text is shown as received.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultId)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultId);
                }
                Toast.makeText(MainActivity.this.getApplicationContext(), resultDescription, Toast.LENGTH_LONG).show();

                // Code -20 additionally calls Utilities.logOut after the toast.
                if (resultId == -20) {
                    Utilities.logOut(MainActivity.this);
                }
            }
        }
    };

    /**
     * Reply handler for promo code activation. It follows the same result and error handling as
     * the profile request, including the logOut on -20.
     */
    AbstractRequest activateCodeRequest = new AbstractRequest("/j/LS/site/promocodes/cli_ActivatePromoCode") {
        @Override
        public void onResponse(Document response) {
            Element parentElement = response.getDocumentElement();
            int resultId = Integer.parseInt(parentElement.getAttribute("result"));
            String resultDescription = parentElement.getAttribute("resultDescr");
            if (resultId == 0) {
                // On success the text of the first "res" element is shown. The reply must contain
                // one, because item(0) is used without a null check.
                new AlertDialog.Builder(MainActivity.this)
                        .setTitle(R.string.fragment_promo_code_title)
                        .setMessage(response.getElementsByTagName("res").item(0).getTextContent())
                        .setNegativeButton("Закрыть", new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(DialogInterface dialog, int which) {
                                dialog.dismiss();
                            }
                        })
                        .show();
            } else {
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultId)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultId);
                }
                Toast.makeText(MainActivity.this.getApplicationContext(), resultDescription, Toast.LENGTH_LONG).show();

                if (resultId == -20) {
                    Utilities.logOut(MainActivity.this);
                }
            }
        }
    };


    /**
     * Shows a one-line, upper-case text field in a dialog; Send submits it through
     * activateCodeRequest, and Cancel just dismisses.
     */
    private void showPromoCodeDialog() {
        // Density converts the dp margins to pixels; for example, at density 2.0 the 32 and 16 dp
        // margins become 64 and 32 px.
        float scale = getResources().getDisplayMetrics().density;
        final EditText input = new EditText(this);
        input.setGravity(Gravity.CENTER);
        input.setInputType(InputType.TYPE_CLASS_TEXT | InputType.TYPE_TEXT_FLAG_CAP_CHARACTERS);
        input.setSingleLine();
        input.setHint(R.string.fragment_promo_code_hint);
        // The wrapper gives the field a parent that reads FrameLayout.LayoutParams, which the
        // margins need in order to take effect.
        FrameLayout frameLayout = new FrameLayout(this);
        FrameLayout.LayoutParams layoutParams = new FrameLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT);
        input.setLayoutParams(layoutParams);
        int margin = (int) (32 * scale);
        int margin1 = (int) (16 * scale);
        layoutParams.setMargins(margin, margin1, margin, margin1);
        input.setLayoutParams(layoutParams);
        frameLayout.addView(input);

        new AlertDialog.Builder(this)
                .setTitle(R.string.fragment_promo_code_title)
                .setView(frameLayout)
                .setPositiveButton(R.string.fragment_rating_feedback_send, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        HashMap<String, Object> args = new HashMap<>();
                        args.put("sessionId", session);
                        // The Editable from getText is passed as is, not converted to a String.
                        args.put("code", input.getText());
                        activateCodeRequest.execute(MainActivity.this, args, linearLayoutProgress);
                        dialog.dismiss();
                    }
                })
                .setNegativeButton(R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Offers a call or an email. Each button sends a HelpDesk event before starting the matching
     * activity, then dismisses the dialog.
     */
    private void showHelpdeskDialog() {
        new MaterialDialog.Builder(this)
                .title(R.string.fragment_helpdesk_title)
                .content(R.string.fragment_helpdesk_description)
                .positiveText(R.string.fragment_helpdesk_call)
                .negativeText(R.string.fragment_helpdesk_mail)
                .onPositive(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("HelpDesk")
                                        .setAction("Call")
                                        .build()
                        );
                        // ACTION_DIAL only opens the dialer with the number filled in; the user
                        // still places the call.
                        startActivity(new Intent(Intent.ACTION_DIAL, Uri.parse("tel:+70000000000")));
                        dialog.dismiss();
                    }
                })
                .onNegative(new MaterialDialog.SingleButtonCallback() {
                    @Override
                    public void onClick(@NonNull MaterialDialog dialog, @NonNull DialogAction which) {
                        mTracker.send(new HitBuilders.EventBuilder()
                                        .setCategory("HelpDesk")
                                        .setAction("MailTo")
                                        .build()
                        );

                        // ACTION_SENDTO with a mailto Uri narrows the chooser to mail apps.
                        Intent shareIntent = new Intent(Intent.ACTION_SENDTO,
                                Uri.fromParts("mailto", "support@helpdesk.example", null));

                        startActivity(Intent.createChooser(shareIntent, ""));
                        dialog.dismiss();
                    }
                })
                .show();
    }

    /**
     * Shows a custom layout with three network buttons. Each sends a ShowSocialNetworks event with
     * its own action, opens a page and dismisses the dialog.
     */
    private void showSocialNetworksDialog() {
        final MaterialDialog dialog = new MaterialDialog.Builder(this)
                .title(R.string.fragment_social_networks_title)
                .customView(R.layout.dialog_social_networks, true)
                .show();
        // The buttons are looked up in the dialog's own view, so they can be wired only after
        // show() has returned the built dialog.
        dialog.getView().findViewById(R.id.vkontakte).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ShowSocialNetworks")
                        .setAction("VK")
                        .build()
                );
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://vk.com/example_page")));
                dialog.dismiss();
            }
        });
        dialog.getView().findViewById(R.id.facebook).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ShowSocialNetworks")
                        .setAction("FB")
                        .build()
                );
                startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.facebook.com/example_page")));
                dialog.dismiss();
            }
        });
        dialog.getView().findViewById(R.id.instagram).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                mTracker.send(new HitBuilders.EventBuilder()
                        .setCategory("ShowSocialNetworks")
                        .setAction("IG")
                        .build()
                );
                try {
                    Uri uri = Uri.parse("https://instagram.com/_u/example_page/");
                    Intent likeIng = new Intent(Intent.ACTION_VIEW, uri);

                    // Restricting the intent to the Instagram package opens the app directly. If
                    // it is not installed, startActivity throws ActivityNotFoundException, and the
                    // catch opens the web profile in any viewer.
                    likeIng.setPackage("com.instagram.android");

                    startActivity(likeIng);
                } catch (ActivityNotFoundException anfe) {
                    startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("https://instagram.com/example_page/")));
                } finally {
                    // The finally block dismisses the dialog on both paths.
                    dialog.dismiss();
                }
            }
        });

    }


    /**
     * Reports a push message's state to the backend. Results and errors are only logged, with no
     * toast and no logout on -20, unlike the other two requests.
     */
    AbstractRequest changePMState = new AbstractRequest("/j/LS/site/profile/cli_SetClientPMState") {
        @Override
        public void onError(Exception error) {
            // The base error handling runs first, then a generic message is logged under this
            // request's tag.
            super.onError(error);
            Log.e("changePMStare", MainActivity.this.getString(R.string.common_something_went_wrong_toast));
        }

        @Override
        public void onResponse(Document response) {
            Element parentElement = response.getDocumentElement();
            int resultId = Integer.parseInt(parentElement.getAttribute("result"));
            String resultDescription = parentElement.getAttribute("resultDescr");
            // A success reply also writes its description to the error log, so log entries alone
            // do not tell success from failure.
            if (resultId == 0) {
                response.getElementsByTagName("response");
                Log.e("changePMStare", resultDescription);
            } else {
                // Known codes are logged with their local text in place of the server description.
                if (Errors.BACKEND_ERRORS_DESCRIPTOR.containsKey(resultId)) {
                    resultDescription = Errors.BACKEND_ERRORS_DESCRIPTOR.get(resultId);
                }
                Log.e("changePMStare", resultDescription);
            }
        }
    };

    @Override
    public void onBackPressed() {
        // Unless a minor page is flagged, Back never pops the fragment back stack. On the start
        // page it finishes the activity; anywhere else it replaces the content with the banners
        // screen.
        if (!isMinorPageOpened) {
            if (isStartPage) {
                finish();
            } else {
                fragmentManager.beginTransaction().replace(R.id.frameLayout, new BannersListFragment()).commit();
            }
        } else {
            // With a minor page flagged, the default behaviour runs, which pops the back stack
            // when it has entries, such as the name registration form.
            super.onBackPressed();
        }
    }


}
