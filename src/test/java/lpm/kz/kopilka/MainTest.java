/*
 * Robolectric tests that drive the app's main screen, drawer, profile steps, promo codes,
 * notifications and pushes against an in-process stub server. Tests reach the server's shared
 * State object through server.state. They change the client from AppHost.seed() while holding that
 * object's lock, and tests that change it put the old values back in a finally block. Push tests
 * build the XML params with params(), deliver the message to FCMListenerService with push() and
 * pick out the notification it posted. They then replay that notification's content intent through
 * LoginActivity and the PIN step into MainActivity with tapped() or opened().
 */
package lpm.kz.kopilka;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lpm.kz.kopilka.AppHost.drawer;
import static lpm.kz.kopilka.AppHost.drawerRows;
import static lpm.kz.kopilka.AppHost.shown;
import static lpm.kz.kopilka.AppHost.text;

import android.app.Dialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.ViewFlipper;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.Marker;
import com.google.firebase.messaging.RemoteMessage;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.junit.FixMethodOrder;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.MethodSorters;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lpm.kz.kopilka.activities.LoginActivity;
import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.AddBirthDateFragment;
import lpm.kz.kopilka.fragments.AddCityFragment;
import lpm.kz.kopilka.fragments.AddEmailFragment;
import lpm.kz.kopilka.fragments.AddGenderFragment;
import lpm.kz.kopilka.fragments.AdvertFragment;
import lpm.kz.kopilka.fragments.AuctionFragment;
import lpm.kz.kopilka.fragments.BannersListFragment;
import lpm.kz.kopilka.fragments.CampaignFragment;
import lpm.kz.kopilka.fragments.CampaignsListFragment;
import lpm.kz.kopilka.fragments.CardsListFragment;
import lpm.kz.kopilka.fragments.CustomCampaignFragment;
import lpm.kz.kopilka.fragments.InvoicesListFragment;
import lpm.kz.kopilka.fragments.LoginFragment;
import lpm.kz.kopilka.fragments.MerchantFragment;
import lpm.kz.kopilka.fragments.MerchantsListFragment;
import lpm.kz.kopilka.fragments.MerchantsMapFragment;
import lpm.kz.kopilka.fragments.MobilePayFragment;
import lpm.kz.kopilka.fragments.NotificationDetailsFragment;
import lpm.kz.kopilka.fragments.NotificationsListFragment;
import lpm.kz.kopilka.fragments.OperationsListFragment;
import lpm.kz.kopilka.fragments.ProductInformationFragment;
import lpm.kz.kopilka.fragments.ProfileFragment;
import lpm.kz.kopilka.fragments.PurchasesAndGiftsFragment;
import lpm.kz.kopilka.fragments.RegisterNameFragment;
import lpm.kz.kopilka.fragments.TokensFragment;
import lpm.kz.kopilka.services.FCMListenerService;
import lpm.kz.kopilka.utilities.Preferences;
import lpm.kz.kopilka.utilities.Utilities;

import stubserver.State;
import stubserver.StubServer;

/**
 * Runs in name order: the push tests open unread notifications before the tests that list them
 * (reading..., the...) mark them read.
 */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoGeocoder.class)
@FixMethodOrder(MethodSorters.NAME_ASCENDING)
public class MainTest {

    /**
     * The test's changes to server.state are made inside synchronized blocks on that same object.
     */
    private final StubServer server = AppHost.server();
    /**
     * The application context, used for Preferences and the NotificationManager shadow when no
     * activity is at hand.
     */
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void theDrawerHeaderAndButtonsOpenTheirScreens() {
        MainActivity a = AppHost.loggedIn();
        assertEquals("Иван Петров", text(a, R.id.textViewName));
        assertEquals("+77011234567", text(a, R.id.textViewPhone));
        assertFalse(text(a, R.id.textViewDrawerBalance).isEmpty());
        // Twelve top-level rows for a signed-in client, with every group collapsed at this point.
        assertEquals(asList("Главная", "Уведомления", "Партнёры", "Карты и операции", "Счета", "Магазин", "Мои покупки",
                "Аукцион", "Акции и промокоды", "Пополнение телефона", "Такси", "Вопросы и ответы"), drawerRows(a));
        // Expanding a group inserts its children right after it. "Карты и операции" at index 3
        // gains two children at 4 and 5, which pushes "Акции и промокоды" from index 8 to 10, with
        // its three children at 11 to 13.
        drawer(a, "Карты и операции");
        drawer(a, "Акции и промокоды");
        assertEquals(asList("Карты и операции", "Карты", "Операции"), drawerRows(a).subList(3, 6));
        assertEquals(asList("Акции и промокоды", "Токены", "Акции", "Промокод"), drawerRows(a).subList(10, 14));
        // Each row holds the drawer label to click, the expected title text and the expected
        // fragment class. The label and the title can differ, as with "Партнёры" and "Партнеры".
        Object[][] screens = {{"Главная", "Главная", BannersListFragment.class}, {"Уведомления", "Уведомления", NotificationsListFragment.class},
                {"Партнёры", "Партнеры", MerchantsListFragment.class}, {"Карты", "Карты", CardsListFragment.class},
                {"Операции", "Операции", OperationsListFragment.class}, {"Счета", "Счета к оплате", InvoicesListFragment.class},
                {"Магазин", "Smart Shopping", ProductInformationFragment.class}, {"Мои покупки", "Покупки и Подарки", PurchasesAndGiftsFragment.class},
                {"Аукцион", "Аукцион", AuctionFragment.class}, {"Токены", "Токены", TokensFragment.class},
                {"Акции", "Акции", CampaignsListFragment.class}, {"Пополнение телефона", "Пополнение телефона", MobilePayFragment.class}};
        // Child rows such as "Карты" and "Токены" can be clicked only because both groups were
        // expanded above and stay open through the loop.
        for (Object[] s : screens) {
            drawer(a, (String) s[0]);
            assertEquals(s[2], shown(a).getClass());
            assertEquals(s[1], text(a, R.id.textViewTitle));
        }
        // A second click on an expanded group collapses it, so its child rows leave the list.
        drawer(a, "Карты и операции");
        assertFalse(drawerRows(a).contains("Карты"));
        // This row starts an outside activity with the FAQ address rather than replacing the
        // fragment.
        drawer(a, "Вопросы и ответы");
        assertEquals("https://app.example/faq.php", shadowOf(a).getNextStartedActivity().getDataString());

        // The header, the balance, the notifications block and the map button each swap the shown
        // fragment.
        a.findViewById(R.id.relativeLayoutHeader).performClick();
        assertEquals(ProfileFragment.class, shown(a).getClass());
        a.findViewById(R.id.balanceLayout).performClick();
        assertEquals(CardsListFragment.class, shown(a).getClass());
        a.findViewById(R.id.notificationsLayout).performClick();
        assertEquals(NotificationsListFragment.class, shown(a).getClass());
        a.findViewById(R.id.imageButton_map).performClick();
        assertEquals(MerchantsMapFragment.class, shown(a).getClass());
        assertEquals("Где накопить?", text(a, R.id.textViewTitle));

        // The call button opens a MaterialDialog. Its positive button starts ACTION_DIAL with the
        // support number.
        a.findViewById(R.id.imageButton_call).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.POSITIVE).performClick();
        Intent dial = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL, dial.getAction());
        assertEquals("tel:+70000000000", dial.getDataString());
        // The negative button starts an intent that carries the mail intent in EXTRA_INTENT, as a
        // chooser does. The address is that intent's scheme-specific part.
        a.findViewById(R.id.imageButton_call).performClick();
        ((MaterialDialog) ShadowDialog.getLatestDialog()).getActionButton(DialogAction.NEGATIVE).performClick();
        Intent mail = shadowOf(a).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("support@helpdesk.example", mail.getData().getSchemeSpecificPart());
        // The social button opens a dialog whose network entries start a browsing intent.
        a.findViewById(R.id.imageButton_social).performClick();
        ShadowDialog.getLatestDialog().findViewById(R.id.vkontakte).performClick();
        assertEquals("https://vk.com/example_page", shadowOf(a).getNextStartedActivity().getDataString());
    }

    @Test
    public void loggingOutAndInInTheSameScreenKeepsTheDrawer() {
        // Goes through the PIN start so the drawer matches a normal launch before the session is
        // removed.
        MainActivity a = AppHost.loaded(loginWithPin(new Intent(context, LoginActivity.class)));
        List<String> before = drawerRows(a);
        // With an empty cookie, a header click finds no session and shows LoginFragment, and the
        // drawer shrinks to the six rows a guest sees.
        Preferences.setString("cookie", "", a);
        a.findViewById(R.id.relativeLayoutHeader).performClick();
        assertEquals(LoginFragment.class, shown(a).getClass());
        assertEquals(asList("Главная", "Партнёры", "Магазин", "Мои покупки", "Аукцион", "Вопросы и ответы"), drawerRows(a));
        drawer(a, "Главная");
        // After the posted work has run, the home screen as a guest leaves no view tagged
        // "progress".
        AppHost.idleFor(100);
        assertNull(a.getWindow().getDecorView().findViewWithTag("progress"));
        // Signing back in within the same activity must rebuild exactly the rows seen before
        // logging out.
        Utilities.logIn(a, AppHost.SEED_SESSION);
        assertEquals(before, drawerRows(a));
    }

    @Test
    public void homeCarouselAdvertCardsBalanceAndCardCode() {
        MainActivity a = AppHost.loggedIn();
        View home = shown(a).getView();
        ViewFlipper flipper = home.findViewById(R.id.bannerFlipper);
        // The two banners arrive asynchronously, so each check waits instead of asserting at once.
        AppHost.waitUntil("the banners", () -> flipper.getChildCount() == 2);
        // The bonuses card and the profile text come from separate requests, and both must be
        // present before the balance checks.
        AppHost.waitUntil("the cards and profile", () -> home.findViewById(R.id.bonusesCard).isShown()
                && AppHost.texts(home).contains("AB12CD"));
        // Home, the drawer balance and textViewBalance all show the same figure.
        assertEquals(text(a, R.id.textViewDrawerBalance), ((TextView) home.findViewById(R.id.textViewAllBonuses)).getText().toString());
        assertEquals(text(a, R.id.textViewDrawerBalance), text(a, R.id.textViewBalance));
        assertEquals("5", text(a, R.id.textViewDrawerTokens));
        assertTrue(AppHost.texts(home).containsAll(asList("Кофейня «Зерно»", "Действительны до: 31.12.2030", "200",
                "Мойка за бонусы в «Блеске»", "Подробнее", "Подарки за бонусы", "В магазин")));

        // A down and an up at the same x form a tap. The first banner opens the campaign with id
        // 101.
        touch(flipper, 100, 100);
        assertEquals(101, shown(a).getArguments().getInt("CAMPAIGN_ID"));
        back(a);
        // Down at 300 and up at 100 is a leftward swipe that flips to the second banner. The tap
        // that follows opens merchant 2.
        touch(flipper, 300, 100);
        touch(flipper, 100, 100);
        assertEquals(MerchantFragment.class, shown(a).getClass());
        assertEquals(2, shown(a).getArguments().getInt("MERCHANT_ID"));
        back(a);
        // "В магазин" starts a browsing intent, while "Подробнее" opens merchant 3 inside the app.
        AppHost.withText(home, "В магазин").performClick();
        assertEquals("https://bonus-shop.example/", shadowOf(a).getNextStartedActivity().getDataString());
        AppHost.withText(home, "Подробнее").performClick();
        assertEquals(3, shown(a).getArguments().getInt("MERCHANT_ID"));

        // Reopening home builds a new fragment, so the views are looked up again from it and not
        // from the stale home.
        drawer(a, "Главная");
        View again = shown(a).getView();
        AppHost.waitUntil("the cards", () -> again.findViewById(R.id.bonusesCard).isShown());
        // The share button opens a list dialog. Item 0 requests the card code, which arrives later
        // in a platform AlertDialog.
        again.findViewById(R.id.shareButton).performClick();
        MaterialDialog choice = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((ListView) choice.getCustomView()).performItemClick(null, 0, 0);
        AppHost.waitUntil("the card code", () -> ShadowDialog.getLatestDialog() instanceof android.app.AlertDialog);
        android.app.AlertDialog code = (android.app.AlertDialog) ShadowDialog.getLatestDialog();
        // The dialog's texts, joined with "|", must be exactly the code line with six digits
        // followed by the close label, and nothing else.
        assertTrue(String.join("|", AppHost.texts(code.getWindow().getDecorView())).matches("Код карты: \\d{6}\\|Закрыть"));
        code.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        again.findViewById(R.id.shareButton).performClick();
        ((ListView) ((MaterialDialog) ShadowDialog.getLatestDialog()).getCustomView()).performItemClick(null, 2, 2);
        AppHost.toast("Карта заблокирована");
    }

    @Test
    public void homeShowsTheFullScreenAdvertOnceToAClientOfItsCity() throws Exception {
        // The test's name says the advert goes to clients of its city. The client is moved to city
        // 2 here, and city 1 is restored in finally so later tests see the usual seed.
        MainActivity a = AppHost.loggedIn();
        State.Client client = AppHost.seed();
        synchronized (server.state) {
            client.cityId = 2;
        }
        try {
            drawer(a, "Главная");
            // The first home visit shows the full-screen AdvertFragment, and its image opens
            // campaign 101.
            View advert = AppHost.screen(a, AdvertFragment.class).getView();
            assertTrue(AppHost.texts(advert).contains("Двойные бонусы за кофе в «Зерне» всю неделю"));
            advert.findViewById(R.id.imageViewMain).performClick();
            assertEquals(CampaignFragment.class, shown(a).getClass());
            assertEquals(101, shown(a).getArguments().getInt("CAMPAIGN_ID"));
            // The second visit waits for the banners, then lets 500 ms of real time and the posted
            // work pass, so an advert due to appear would already be shown. Home staying on screen
            // proves the advert is shown only once.
            drawer(a, "Главная");
            View home = shown(a).getView();
            AppHost.waitUntil("the banners", () -> ((ViewFlipper) home.findViewById(R.id.bannerFlipper)).getChildCount() == 2);
            Thread.sleep(500);
            AppHost.idleFor(100);
            assertEquals(BannersListFragment.class, shown(a).getClass());
        } finally {
            synchronized (server.state) {
                client.cityId = 1;
            }
        }
    }

    @Test
    public void homeRedirectsToTheMissingProfileField() {
        MainActivity a = AppHost.loggedIn();
        State.Client client = AppHost.seed();
        // The original values are kept so finally can restore them whatever step fails.
        String name = client.firstName, email = client.email;
        java.time.LocalDate birthDate = client.birthDate;
        try {
            synchronized (server.state) {
                // Only one field is missing at a time, and each block restores the previous one.
                // Home must redirect to the screen for that field: email, then birth date, then
                // name.
                client.email = null;
            }
            drawer(a, "Главная");
            AppHost.screen(a, AddEmailFragment.class);
            synchronized (server.state) {
                client.email = email;
                client.birthDate = null;
            }
            drawer(a, "Главная");
            AppHost.screen(a, AddBirthDateFragment.class);
            synchronized (server.state) {
                client.birthDate = birthDate;
                client.firstName = null;
            }
            drawer(a, "Главная");
            // The name step is told through its "sender" argument that MainActivity sent it.
            assertEquals("MainActivity", AppHost.screen(a, RegisterNameFragment.class).getArguments().getString("sender"));
        } finally {
            synchronized (server.state) {
                client.firstName = name;
                client.email = email;
                client.birthDate = birthDate;
            }
        }
    }

    @Test
    public void profileStepsLeftWhileTheySaveStillSave() {
        // No activity is started first; profileStep builds a fresh MainActivity for each step.
        State.Client client = AppHost.seed();
        java.time.LocalDate birthDate = client.birthDate;
        try {
            synchronized (server.state) {
                // With both name and birth date missing, home sends the client to the name step
                // first.
                client.firstName = null;
                client.birthDate = null;
            }
            ActivityController<MainActivity> c = profileStep(RegisterNameFragment.class);
            ((TextView) c.get().findViewById(R.id.editTextFirstName)).setText("Иван");
            ((TextView) c.get().findViewById(R.id.editTextLastName)).setText("Петров");
            // Next is tapped and the activity is destroyed at once. The server must still receive
            // the name afterwards.
            leave(c);
            AppHost.answered("the name", () -> "Иван".equals(client.firstName));

            // The name is now set, so the fresh start lands on the birth date step.
            c = profileStep(AddBirthDateFragment.class);
            pickBirthDate(c.get());
            leave(c);
            AppHost.answered("the birth date", () -> client.birthDate != null);

            // The birth date is cleared again so this run walks on through gender and city before
            // leaving.
            synchronized (server.state) {
                client.birthDate = null;
            }
            c = profileStep(AddBirthDateFragment.class);
            pickBirthDate(c.get());
            c.get().findViewById(R.id.buttonNext).performClick();
            AppHost.screen(c.get(), AddGenderFragment.class);
            c.get().findViewById(R.id.radioButtonMale).performClick();
            c.get().findViewById(R.id.buttonNext).performClick();
            AppHost.screen(c.get(), AddCityFragment.class);
            Spinner cities = c.get().findViewById(R.id.spinnerCity);
            // The last city in the spinner is the one the server stores as id 8, checked below
            // after the activity is gone.
            cities.setSelection(cities.getCount() - 1);
            leave(c);
            AppHost.answered("the city", () -> client.cityId == 8);
        } finally {
            synchronized (server.state) {
                client.firstName = "Иван";
                client.birthDate = birthDate;
                client.cityId = 1;
            }
        }
    }

    @Test
    public void promoCodeIsAppliedOncePerClient() {
        MainActivity a = AppHost.loggedIn();
        View home = shown(a).getView();
        AppHost.waitUntil("the balance", () -> home.findViewById(R.id.bonusesCard).isShown());
        // The balance text has its spaces, the group separators, removed before parsing. For
        // example "1 200" becomes 1200.0.
        double before = Utilities.getDouble(((TextView) home.findViewById(R.id.textViewAllBonuses)).getText().toString().replace(" ", ""));
        drawer(a, "Акции и промокоды");
        // promoCode returns its input dialog. The answer is the next dialog, so the wait is for
        // the latest dialog to change.
        Dialog answer = promoCode(a, "bonus500");
        AppHost.waitUntil("the answer", () -> ShadowDialog.getLatestDialog() != answer);
        assertTrue(AppHost.texts(ShadowDialog.getLatestDialog().getWindow().getDecorView())
                .contains("Промокод активирован: на Вашу карту начислено 500 бонусов"));
        drawer(a, "Главная");
        View again = shown(a).getView();
        // The new balance must equal the old one plus 500, formatted the same way. From 1200 the
        // screen must show getUIBonuses(1700).
        AppHost.waitUntil("the new balance", () -> ((TextView) again.findViewById(R.id.textViewAllBonuses)).getText().toString()
                .equals(Utilities.getUIBonuses(before + 500)));
        // The same code in capitals is refused as already used, so the server matches codes
        // without regard to case.
        promoCode(a, "BONUS500");
        AppHost.toast("Промокод уже активирован");
        promoCode(a, "NOSUCHCODE");
        AppHost.toast("Промокод не найден");
    }

    @Test
    public void readingNotificationsPagesThemAndOpensTheirLinks() {
        MainActivity a = AppHost.loggedIn();
        // The server's unread count is read before any listing, because listing clears it.
        int unread = unread();
        assertTrue(unread > 0);
        drawer(a, "Главная");
        // The home counter shows the same count as the server.
        assertEquals(String.valueOf(unread), text(a, R.id.counterTextView));
        a.findViewById(R.id.notificationsLayout).performClick();
        ListView list = shown(a).getView().findViewById(R.id.notifications_list);
        // The first page holds 10 items. Selecting the last one, index 9, loads the second page,
        // which brings the total to 12.
        AppHost.waitUntil("page 1", () -> list.getAdapter().getCount() == 10);
        list.setSelection(9);
        AppHost.waitUntil("page 2", () -> list.getAdapter().getCount() == 12);
        List<String> messages = new ArrayList<>();
        for (int i = 0; i < 12; i++)
            messages.add(((lpm.kz.kopilka.objects.Notification) list.getAdapter().getItem(i)).getMessage());
        // The newest message comes first, and the code message is never listed.
        assertEquals("Бонусы за июль начислены", messages.get(0));
        assertFalse(messages.contains("Ваш код: 4821"));
        // Listing the notifications marks every one of them read on the server.
        assertEquals(0, unread());

        // Items are found by their message text, so the test does not rely on their positions.
        Fragment details = open(a, list, messages.indexOf("Книжный «Страница» теперь с нами"));
        assertTrue(AppHost.texts(details.getView()).containsAll(asList("Новый партнер", "Бонусы до 7% за книги")));
        details.getView().findViewById(R.id.buttonShow).performClick();
        assertEquals(2, shown(a).getArguments().getInt("MERCHANT_ID"));
        // Two backs return from the merchant to the details and then to the list.
        back(a);
        back(a);
        details = open(a, list, messages.indexOf("Новая акция: осенний розыгрыш"));
        // The campaign's show button appears only after the campaign has loaded.
        View show = details.getView().findViewById(R.id.buttonShow);
        AppHost.waitUntil("the campaign", show::isShown);
        show.performClick();
        assertEquals(CustomCampaignFragment.class, shown(a).getClass());
        back(a);
        back(a);
        // The link starts an outside activity without adding a fragment, so a single back returns
        // to the list.
        details = open(a, list, messages.indexOf("Мы обновили условия программы"));
        AppHost.withText(details.getView(), "Посмотреть").performClick();
        assertEquals("https://app.example/faq.php", shadowOf(a).getNextStartedActivity().getDataString());
        back(a);
        details = open(a, list, messages.indexOf("Вам подарок!"));
        assertTrue(AppHost.texts(details.getView()).contains("Уведомление о подарке!"));
        AppHost.withText(details.getView(), "Открыть").performClick();
        // The gift notification opens the purchases screen on tab 1.
        assertEquals(1, shown(a).getArguments().getInt("selectedTab"));
    }

    @Test
    public void pushAskingACampaignQuestionIsAnsweredOnce() {
        // Type 6 is a question push. It is posted on the feedback channel with the given title.
        Notification n = push("309", "Интересна ли Вам акция «Двойные бонусы»?", params(6, "title", "Вопрос", "campaignId", "101",
                "merchantId", "1", "descr", "Хотите получать двойные бонусы за кофе?", "img", image("309"), "btn", "Да", "btnNegative", "Нет"));
        assertEquals("Вопрос", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(FCMListenerService.CHANNEL_ID_FEEDBACK, n.getChannelId());
        // opened also waits until the server counts the message as opened.
        MainActivity a = opened(n);
        View question = shown(a).getView();
        assertTrue(AppHost.texts(question).containsAll(asList("Вопрос", "Хотите получать двойные бонусы за кофе?", "Да", "Нет")));
        question.findViewById(R.id.buttonPositive).performClick();
        AppHost.screen(a, BannersListFragment.class);
        assertEquals("Спасибо за ответ!", ShadowToast.getTextOfLatestToast());
        // Tapping the same notification again reaches the question screen, but a second answer is
        // refused.
        MainActivity again = tapped(n);
        shown(again).getView().findViewById(R.id.buttonNegative).performClick();
        AppHost.toast("Вы уже ответили на этот вопрос");
    }

    @Test
    public void pushOfAPurchaseIsRatedOnce() {
        // Type 2 is a purchase push. It is posted on the transactions channel.
        Notification n = push("310", "Покупка на 24 000 тг: +1 200 бонусов", params(2, "title", "Оцените покупку", "merchantId", "1",
                "descr", "Оцените покупку по карте", "transactionId", "5004", "transactionSum", "24000", "bonusesCharged", "1200",
                "resultAmount", "1500", "cardNum", "6390010000000017", "cardId", "101"));
        assertEquals("Оцените покупку", n.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(FCMListenerService.CHANNEL_ID_TRANSACTIONS, n.getChannelId());
        MainActivity a = opened(n);
        View rating = shown(a).getView();
        // The "0" is bonusesWithdrawn, which params() fills with "0" because the test does not set
        // it.
        assertTrue(AppHost.texts(rating).containsAll(asList("№5004", "Оцените покупку по карте", "24 000", "+1 200", "0", "1 500")));
        rating.findViewById(R.id.imageButton_good).performClick();
        ((EditText) rating.findViewById(R.id.editTextComment)).setText("Всё отлично");
        rating.findViewById(R.id.buttonNext).performClick();
        AppHost.screen(a, BannersListFragment.class);
        assertEquals("Спасибо, Ваш отзыв отправлен!", ShadowToast.getTextOfLatestToast());

        MainActivity again = tapped(n);
        // The card view opens the card whose id, 101, came in the push.
        shown(again).getView().findViewById(R.id.transactionCardView).performClick();
        assertEquals(101, shown(again).getArguments().getInt("cardId"));
        back(again);
        View second = shown(again).getView();
        second.findViewById(R.id.imageButton_bad).performClick();
        second.findViewById(R.id.buttonNext).performClick();
        AppHost.toast("Эта покупка уже оценена");
        // After the server refuses a second rating, Next is enabled again.
        assertTrue(second.findViewById(R.id.buttonNext).isEnabled());
    }

    @Test
    public void pushOfAPromoShowsItsPartnersOnTheMap() {
        // The first location has only a merchant and the second only a campaign, where a blank id
        // leaves the other side unset. The two pins are told apart by latitude.
        String locations = "<locations><location><merchantId>1</merchantId><campaignId> </campaignId><title>Зерно на Абая</title>"
                + "<descr>пр. Абая, 10</descr><latitude>43.2389</latitude><longitude>76.9452</longitude></location><location>"
                + "<merchantId> </merchantId><campaignId>101</campaignId><title>Зерно на Достык</title><descr>пр. Достык, 5</descr>"
                + "<latitude>43.2475</latitude><longitude>76.9571</longitude></location></locations>";
        // Type 7 is a promo push whose locations XML is inserted into params as it stands.
        Notification n = push("308", "Кофе со скидкой рядом с Вами", params(7, "title", "ANDROID_PUSH", "campaignId", "101",
                "merchantId", "1", "descr", "Двойные бонусы в кофейнях «Зерно»", "img", image("308"), "locations", locations));
        MainActivity a = tapped(n);
        View promo = shown(a).getView();
        assertTrue(AppHost.texts(promo).containsAll(asList("Промо уведомление!", "Двойные бонусы в кофейнях «Зерно»")));
        GoogleMap map = AppHost.map(promo);
        AppHost.waitUntil("both pins", () -> map.getMarkers().size() == 2);
        // Comparing doubles exactly works here because the marker positions come from the same
        // decimal text.
        for (Marker m : map.getMarkers())
            if (m.getPosition().latitude == 43.2389)
                map.clickInfoWindow(m);
        assertEquals(1, shown(a).getArguments().getInt("MERCHANT_ID"));
        back(a);
        for (Marker m : map.getMarkers())
            if (m.getPosition().latitude == 43.2475)
                map.clickInfoWindow(m);
        AppHost.screen(a, CampaignFragment.class);
        assertEquals(101, shown(a).getArguments().getInt("CAMPAIGN_ID"));
        back(a);
        View show = shown(a).getView().findViewById(R.id.buttonShow);
        AppHost.waitUntil("the campaign", show::isShown);
        show.performClick();
        assertEquals(CampaignFragment.class, shown(a).getClass());
    }

    @Test
    public void theOtherPushTypesOpenTheListOrTheDetails() {
        // Each row holds the push id, the type and the expected fragment. Types 1 and 5 open the
        // list, while 3 and 4 open the details.
        Object[][] pushes = {{"312", 1, NotificationsListFragment.class}, {"306", 3, NotificationDetailsFragment.class},
                {"307", 4, NotificationDetailsFragment.class}, {"305", 5, NotificationsListFragment.class}};
        for (Object[] p : pushes) {
            Notification n = push((String) p[0], "Сообщение " + p[0], params((Integer) p[1], "title", "ANDROID_PUSH", "img", image((String) p[0])));
            assertEquals(p[2], shown(tapped(n)).getClass());
        }
    }

    @Test
    public void twoPushesOfOneTypeEachOpenTheirOwnText() {
        // Both pushes are of type 3 but have different push ids. Each notification keeps its own
        // intent, so each tap shows its own text.
        Notification first = push("306", "Первое сообщение", params(3, "title", "Первый"));
        Notification second = push("307", "Второе сообщение", params(3, "title", "Второй"));
        assertTrue(AppHost.texts(shown(tapped(first)).getView()).contains("Первое сообщение"));
        assertTrue(AppHost.texts(shown(tapped(second)).getView()).contains("Второе сообщение"));
    }

    @Test
    public void pushOfAnUnknownTypeShowsNothingAndLeavesTheFrameEmpty() {
        // A push of type 9 posts nothing, so the number of notifications stays the same.
        int posted = shadowOf(context.getSystemService(NotificationManager.class)).size();
        assertNull(push("312", "Неизвестный тип", params(9, "title", "ANDROID_PUSH")));
        assertEquals(posted, shadowOf(context.getSystemService(NotificationManager.class)).size());
        Bundle bundle = new Bundle();
        bundle.putInt("type", 9);
        bundle.putString("pushID", "312");
        // The extras a notification tap would carry, built by hand with type 9. After the PIN, no
        // fragment is shown.
        Intent intent = new Intent(context, LoginActivity.class).putExtra("NOTIFICATION_EXTRA", true).putExtra("NOTIFICATION_BUNDLE", bundle);
        assertNull(shown(loginWithPin(intent)));
    }

    @Test
    public void pushTokenIsSentOnlyWithASession() {
        // With a session, a new token reaches the server.
        FCMListenerService service = Robolectric.setupService(FCMListenerService.class);
        Preferences.setString("cookie", AppHost.SEED_SESSION, context);
        service.onNewToken("token-1");
        AppHost.waitUntil("the new token", () -> pushToken().equals("token-1"));
        // Without a session, the token is only stored locally. The idle time below allows for a
        // request that must not happen, so the server keeps token-1.
        Preferences.setString("cookie", "", context);
        service.onNewToken("token-2");
        assertEquals("token-2", Preferences.getString("registration_id", "", context));
        AppHost.idleFor(100);
        assertEquals("token-1", pushToken());
    }

    @Test
    public void expiredSessionAnsweringMinus20LogsOut() {
        // A session made only for this test, so closing it leaves SEED_SESSION usable by the
        // others.
        String session = AppHost.newSession(AppHost.SEED_PHONE);
        MainActivity a = AppHost.loaded(AppHost.startMain(session, AppHost.SEED_PHONE));
        synchronized (server.state) {
            // The test's name says the server answers -20 for a closed session. The next request
            // must log the client out.
            server.state.closeSession(session);
        }
        a.findViewById(R.id.notificationsLayout).performClick();
        // Logging out opens LoginActivity, shows the server's message, clears the stored cookie
        // and finishes MainActivity.
        AppHost.opens(a, LoginActivity.class);
        assertEquals("Сессия не существует или устарела", ShadowToast.getTextOfLatestToast());
        assertEquals("", Preferences.getString("cookie", "", context));
        assertTrue(a.isFinishing());
    }

    private int unread() {
        synchronized (server.state) {
            // androidCount is the server's unread count for the client, read under the state lock.
            return AppHost.seed().androidCount;
        }
    }

    private String pushToken() {
        synchronized (server.state) {
            return AppHost.seed().pushToken;
        }
    }

    private String image(String id) {
        // An image address on the stub server, keyed by push id.
        return server.baseUrl() + "/images/notifications/" + id + ".png";
    }

    /** The push payload as the server sends it: every tag the service reads, the given ones set ("locations" as XML). */
    /** MainActivity started afresh, once home has sent it on to this profile step. */
    private static ActivityController<MainActivity> profileStep(Class<? extends Fragment> step) {
        // The session is stored before the build so MainActivity starts signed in. screen() is
        // given the step that home is expected to redirect to.
        AppHost.storeSession(AppHost.SEED_SESSION, AppHost.SEED_PHONE);
        ActivityController<MainActivity> c = Robolectric.buildActivity(MainActivity.class).setup();
        AppHost.screen(AppHost.loaded(c.get()), step);
        return c;
    }

    private static void pickBirthDate(MainActivity a) {
        // Opens the date popup and confirms the date it already shows.
        a.findViewById(R.id.editTextBirthDate).performClick();
        AppHost.popup().findViewById(R.id.popwin_confirm).performClick();
    }

    /** Taps Next, and the app is closed before the answer comes. */
    private static void leave(ActivityController<MainActivity> c) {
        // The activity goes through pause, stop and destroy in order, right after the tap.
        c.get().findViewById(R.id.buttonNext).performClick();
        c.pause().stop().destroy();
    }

    private static String params(int type, String... tags) {
        // A LinkedHashMap keeps the tag order. Keys ending in "Id" or starting with "bonuses",
        // plus transactionSum and resultAmount, default to "0", and the rest default to empty. For
        // example, params(3, "title", "Первый") gives
        // <params><type>3</type><title>Первый</title><merchantId>0</merchantId>… and ends with
        // <btnNegative></btnNegative></params>.
        Map<String, String> values = new LinkedHashMap<>();
        for (String k : asList("title", "merchantId", "campaignId", "descr", "img", "transactionId", "transactionSum", "bonusesCharged",
                "bonusesWithdrawn", "resultAmount", "cardNum", "androidUrl", "cardId", "btn", "btnNegative"))
            values.put(k, k.endsWith("Id") || k.startsWith("bonuses") || k.equals("transactionSum") || k.equals("resultAmount") ? "0" : "");
        // Tags come in key and value pairs. A given key overwrites its default in place, and a new
        // key such as "locations" is added at the end. An odd count fails at tags[i + 1].
        for (int i = 0; i < tags.length; i += 2)
            values.put(tags[i], tags[i + 1]);
        StringBuilder xml = new StringBuilder("<params><type>" + type + "</type>");
        for (Map.Entry<String, String> e : values.entrySet())
            xml.append(e.getKey().equals("locations") ? e.getValue()
                    : "<" + e.getKey() + ">" + e.getValue() + "</" + e.getKey() + ">");
        return xml.append("</params>").toString();
    }

    /** The host's part of a push: delivers the message to the app's service; the notification it posted, or null. */
    private Notification push(String pushId, String message, String params) {
        // The same three data keys the service reads from a message.
        Map<String, String> data = new HashMap<>();
        data.put("message", message);
        data.put("pushID", pushId);
        data.put("params", params);
        // The session cookie is stored before delivery.
        Preferences.setString("cookie", AppHost.SEED_SESSION, context);
        Robolectric.setupService(FCMListenerService.class).onMessageReceived(new RemoteMessage.Builder("x").setData(data).build());
        // The posted notification is found by its text equal to the message. The first match is
        // returned, so tests give each push a distinct message.
        for (Notification n : shadowOf(context.getSystemService(NotificationManager.class)).getAllNotifications())
            if (message.equals(String.valueOf(n.extras.getCharSequence(Notification.EXTRA_TEXT))))
                return n;
        return null;
    }

    private static Dialog promoCode(MainActivity a, String code) {
        drawer(a, "Промокод");
        // The "Промокод" row opens an AlertDialog with one EditText for the code.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        AppHost.find(dialog.getWindow().getDecorView(), EditText.class).setText(code);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        return dialog;
    }

    /** Back, once the screen has settled (its posted work done). */
    private static void back(MainActivity a) {
        // Lets 10 ms of posted work run before pressing back.
        AppHost.idleFor(10);
        a.onBackPressed();
        shown(a);
    }

    private static Fragment open(MainActivity a, ListView list, int position) {
        // The click has no row view, and the position doubles as the id.
        list.performItemClick(null, position, position);
        return shown(a);
    }

    private static void touch(View view, float fromX, float toX) {
        // Both events use time 0 and y 50. Equal x values make a tap and different ones a
        // horizontal swipe. The view must belong to a MainActivity for the cast below.
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, fromX, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, toX, 50, 0));
        shown((MainActivity) view.getContext());
    }

    /** The app's start after the splash: LoginActivity (with the given intent's extras), PIN, MainActivity. */
    private static MainActivity loginWithPin(Intent intent) {
        // The device id and the stored session must both be in place before LoginActivity starts.
        AppHost.device("seed-device");
        AppHost.storeSession(AppHost.SEED_SESSION, AppHost.SEED_PHONE);
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, intent).setup().get();
        ((EditText) login.findViewById(R.id.editTextPin)).setText("1234");
        return AppHost.follow(login, MainActivity.class);
    }

    /** A tap on the notification: LoginActivity with its intent, PIN, MainActivity. */
    private static MainActivity tapped(Notification n) {
        // The saved intent is the one the notification's PendingIntent would start, so this
        // replays a real tap.
        return loginWithPin(shadowOf(n.contentIntent).getSavedIntent());
    }

    /** The tap, once the server has heard that the message was opened. */
    private MainActivity opened(Notification n) {
        // Takes the count before the tap and waits for it to drop by exactly one.
        int unread = unread();
        MainActivity a = tapped(n);
        AppHost.waitUntil("the opened state", () -> unread() == unread - 1);
        return a;
    }
}
