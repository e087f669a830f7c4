/*
 * Drives the shop and the mobile top-up under Robolectric against the stub server, and checks both
 * the screens and the server's seed data. The seed is read and changed by reflection
 * (AppHost.field, setField, call) while holding server.state. Tests snapshot card bonuses, item
 * stock and owned gifts before an action and compare them afterwards. Helpers open the shop pager,
 * the mobile-pay screen, or a PaymentMethodFragment built from arguments, and each one waits until
 * its data is in. A test that changes the seed puts the old values back.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Bundle;
import android.support.design.widget.TabLayout;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.PopupWindow;
import android.widget.Spinner;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.BannersListFragment;
import lpm.kz.kopilka.fragments.MobilePayFragment;
import lpm.kz.kopilka.fragments.PaymentMethodFragment;
import lpm.kz.kopilka.fragments.ProductInformationFragment;
import lpm.kz.kopilka.fragments.PurchaseIssuedFragment;
import lpm.kz.kopilka.fragments.PurchasesFragment;
import lpm.kz.kopilka.fragments.QiwiPaymentFragment;
import lpm.kz.kopilka.fragments.ShopCategoryFragment;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.Operator;
import lpm.kz.kopilka.utilities.Utilities;

import stubserver.GiftsApi;
import stubserver.StubServer;

/** Smart Shopping and mobile top-up against the replacement server (stubs/stubserver/shop.json, cards.json). */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {

    /**
     * JUnit creates a new instance for each test, so every test gets its own fresh login through
     * these initializers.
     */
    private final StubServer server = AppHost.server();
    private final MainActivity main = AppHost.loggedIn();

    @Test
    public void shopTabsPageVisibleItemsInStockAndStopAtTheEnd() throws Exception {
        ViewPager pager = openShop();
        TabLayout tabs = main.findViewById(R.id.tabLayout);
        List<String> titles = new ArrayList<>();
        for (int i = 0; i < tabs.getTabCount(); i++)
            titles.add(String.valueOf(tabs.getTabAt(i).getText()));
        assertEquals(Arrays.asList("Все", "Электроника", "Сертификаты", "Дом"), titles);

        // 13 of 15 items are visible and in stock: a page of 10, then 3, then no more requests.
        ShopCategoryFragment all = tab(pager, 0);
        RecyclerView list = all.getView().findViewById(R.id.recyclerView);
        // The first request fills exactly one page of 10 rows.
        assertEquals(10, list.getAdapter().getItemCount());
        // Scrolling to the last loaded row makes the list request the next page.
        list.smoothScrollToPosition(9);
        AppHost.waitUntil("the second page", () -> {
            AppHost.idleFor(100);
            return list.getAdapter().getItemCount() == 13;
        });
        list.smoothScrollToPosition(12);
        // The two-second idle gives any further request time to add rows. The count staying at 13
        // shows that none did.
        AppHost.idleFor(2000);
        assertEquals(13, list.getAdapter().getItemCount());
        // After the two pages that held items, the fragment's pageNum counter reads 3.
        assertEquals(3, AppHost.field(all, "pageNum"));

        pager.setCurrentItem(2);
        // Tab 2 is loaded only once the pager moves to it, hence the wait for its two
        // certificates.
        AppHost.waitUntil("the certificates", () -> items(tab(pager, 2)) == 2);
        pager.setCurrentItem(3);
        AppHost.waitUntil("the empty category", () -> AppHost.texts(tab(pager, 3).getView()).contains("Категория товаров пуста"));
    }

    @Test
    public void buyingAnItemWithTheOnlyCardThatCanPay() throws Exception {
        // Bonuses, stock and owned count are snapshotted here, so the later assertions check
        // differences and do not depend on values left by other tests.
        double before = bonuses(101);
        int stock = stock(101), owned = owned(101);
        RecyclerView list = tab(openShop(), 0).getView().findViewById(R.id.recyclerView);
        // Row 0 of "Все" is the 400 KZT headphones.
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        View item = AppHost.shown(main).getView();
        assertTrue(AppHost.texts(item).containsAll(Arrays.asList("Купить за 400 KZT", "Беспроводные наушники", "до 10%", "Доставка по городу 1-2 дня")));

        item.findViewById(R.id.priceTextView).performClick();
        // Wheel row 1 means a quantity of 2, so the purchase shows 800 KZT in total and 40 KZT of
        // bonuses, which is 5% of 800.
        pick(1);
        Fragment purchase = AppHost.shown(main);
        assertTrue(purchase instanceof PurchasesFragment);
        assertTrue(AppHost.texts(purchase.getView()).containsAll(Arrays.asList("Бонусы (5%):", "40 KZT", "400 KZT", "800 KZT")));

        purchase.getView().findViewById(R.id.buyBtn).performClick();
        PaymentMethodFragment pay = loaded((PaymentMethodFragment) AppHost.shown(main));
        // Tapping the pay row goes straight to the issued screen, with no card-choice dialog.
        pay.getView().findViewById(R.id.linear).performClick();
        AppHost.screen(main, PurchaseIssuedFragment.class);
        // The card loses the 800 total, and the stock and the owned count both move by the
        // quantity of 2.
        assertEquals(before - 800, bonuses(101), 0.001);
        assertEquals(stock - 2, stock(101));
        assertEquals(owned + 2, owned(101));
    }

    @Test
    public void howToTopUpShowsItsSevenPages() {
        // A payment screen for item 201, quantity 1 and total 100 is opened directly, and its help
        // text leads to the top-up guide.
        pay("201", 1, 100).getView().findViewById(R.id.justTextView).performClick();
        Fragment how = AppHost.shown(main);
        assertTrue(how instanceof QiwiPaymentFragment);
        ViewPager pager = how.getView().findViewById(R.id.viewPager);
        assertEquals(7, pager.getAdapter().getCount());
        for (int i = 0; i < 7; i++) {
            // Switching without smooth scrolling and then idling lets the page settle before its
            // position is checked.
            pager.setCurrentItem(i, false);
            AppHost.idleFor(100);
            View page = pager.getChildAt(i);
            assertTrue(AppHost.texts(page).contains("Шаг " + (i + 1) + " из 7"));
            // Child i is taken as page i. Its left edge equal to the pager's scroll offset means
            // it is the page currently in view.
            assertTrue("page " + i + " on screen", page.getWidth() > 0 && page.getLeft() == pager.getScrollX());
        }
    }

    @Test
    public void mobileTopUpFromTheDrawerTakesSumAndCappedCommissionFromTheCard() throws Exception {
        double before = bonuses(101);
        View screen = openMobilePay().getView();
        Spinner operators = screen.findViewById(R.id.spinnerOperators);
        Spinner cards = screen.findViewById(R.id.spinnerCards);
        assertEquals(2, operators.getAdapter().getCount());
        assertEquals("Мобайл Плюс", ((Operator) operators.getSelectedItem()).getName());
        // By default the first operator and card 101 are selected.
        assertEquals(101, ((Card) cards.getSelectedItem()).getId());
        ImageView logo = screen.findViewById(R.id.imageViewOperator);
        // The operator's logo loads asynchronously and is awaited before the form is filled in.
        AppHost.waitUntil("the operator's image", () -> logo.getDrawable() != null);

        ((EditText) screen.findViewById(R.id.editTextPhone)).setText("7012223344");
        ((EditText) screen.findViewById(R.id.editTextSum)).setText("500");
        // The commission updates as the sum is typed. For 500 it is 10 тг, the same as for 1000,
        // because of the cap.
        assertEquals("10 тг", ((TextView) screen.findViewById(R.id.textViewComission)).getText().toString());
        screen.findViewById(R.id.buttonNext).performClick();
        AppHost.screen(main, BannersListFragment.class);
        assertEquals("Оплата прошла успешно!", ShadowToast.getTextOfLatestToast());
        // The card pays the sum plus the commission: 500 + 10 = 510.
        assertEquals(before - 510, bonuses(101), 0.001);
        // The header balance is the formatted total of cards 101 and 102, taken once the debit is
        // done.
        String balance = Utilities.getUIBonuses(bonuses(101) + bonuses(102));
        AppHost.waitUntil("the new balance", () -> balance.equals(MainActivity.textViewBalance.getText().toString()));
    }

    @Test
    public void onlyUnblockedCardsWithEnoughBonusesCanPay() throws Exception {
        // 100: cards 101 and 102 have enough, 103 is blocked; the app asks which.
        pay("201", 1, 100).getView().findViewById(R.id.linear).performClick();
        // The card choice is compared as a set, so the order of the dialog's list does not matter.
        ListView choice = ShadowDialog.getLatestDialog().findViewById(R.id.listView);
        List<Integer> ids = new ArrayList<>();
        for (int i = 0; i < choice.getAdapter().getCount(); i++)
            ids.add(((Card) choice.getAdapter().getItem(i)).getId());
        assertEquals(new HashSet<>(Arrays.asList(101, 102)), new HashSet<>(ids));
        double before = bonuses(102);
        int at = ids.indexOf(102);
        // The click passes a real row view built by the adapter, because item listeners may read
        // the clicked view.
        choice.performItemClick(choice.getAdapter().getView(at, null, choice), at, at);
        AppHost.screen(main, PurchaseIssuedFragment.class);
        assertEquals(before - 100, bonuses(102), 0.001);

        // 9000: no card has that much.
        pay("106", 1, 9000).getView().findViewById(R.id.linear).performClick();
        // With no card able to pay 9000, a toast is shown instead of the choice dialog.
        assertEquals("На данный момент у Вас еще нет карты Копилка, либо на карте недостаточно средств", ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void cardChangedBeforeThePurchaseGivesTheCodesMessage() throws Exception {
        // Card 101 and its first account are live seed objects, so setting their fields changes
        // what the server answers.
        Object card = card(101);
        Object account = ((List<?>) AppHost.field(card, "accounts")).get(0);
        // Each case gives the object to change, the field, the temporary value and the toast the
        // server's code should produce.
        Object[][] cases = {{card, "blocked", true, "Карта заблокирована"}, {account, "blocked", true, "Карточный счет заблокирован"},
                {account, "bonuses", 10.0, "Не хватает средств на карте"}};
        double bonuses = bonuses(101);
        for (Object[] c : cases) {
            set(account, "bonuses", 1000.0);
            // The screen is opened before the change, so it loads the card as payable and the
            // refusal comes only from the purchase request.
            View screen = pay("101", 1, 400).getView();
            // The old value is kept so the loop can undo its change before the next case.
            Object old = AppHost.field(c[0], (String) c[1]);
            set(c[0], (String) c[1], c[2]);
            screen.findViewById(R.id.linear).performClick();
            AppHost.toast((String) c[3]);
            set(c[0], (String) c[1], old);
            // The balance of 1000 set before the case is untouched, so a refused purchase charged
            // nothing.
            assertEquals(1000.0, bonuses(101), 0.001);
        }
        set(account, "bonuses", bonuses);
    }

    @Test
    public void bonusTiersFollowTheQuantity() {
        ViewPager pager = openShop();
        pager.setCurrentItem(2);
        AppHost.waitUntil("the certificates", () -> items(tab(pager, 2)) == 2);
        RecyclerView list = tab(pager, 2).getView().findViewById(R.id.recyclerView);
        list.findViewHolderForAdapterPosition(0).itemView.performClick();
        AppHost.shown(main).getView().findViewById(R.id.priceTextView).performClick();
        // Tiers: up to 2 at 1%, up to 4 at 3.5% (whole percents shown).
        assertArrayEquals(new String[] {"1 (Бонусы: 1%)", "2 (Бонусы: 1%)", "3 (Бонусы: 3%)", "4 (Бонусы: 3%)"}, wheel().getDisplayedValues());
        // Row 3 is a quantity of 4, and the purchase screen shows a 400 KZT total with 12 KZT of
        // bonuses.
        pick(3);
        assertTrue(AppHost.texts(AppHost.shown(main).getView()).containsAll(Arrays.asList("Бонусы (3%):", "12 KZT", "400 KZT")));

        // Stock 1 below the minimum of 2 and no tiers: nothing to pick.
        PopupWindow tiers = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        RecyclerView all = tab(openShop(), 0).getView().findViewById(R.id.recyclerView);
        // Row 1 of "Все" is the item that offers no quantity to pick.
        all.findViewHolderForAdapterPosition(1).itemView.performClick();
        AppHost.shown(main).getView().findViewById(R.id.priceTextView).performClick();
        // The latest popup is still the earlier one, so tapping the price opened no new wheel.
        assertSame(tiers, shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow());
    }

    @Test
    public void commissionIsCappedAndASumBelowTheMinimumIsRefused() throws Exception {
        View screen = openMobilePay().getView();
        EditText sum = screen.findViewById(R.id.editTextSum);
        TextView commission = screen.findViewById(R.id.textViewComission);
        sum.setText("300");
        // A sum of 300 gives a commission of 9 тг, below the cap, while 1000 is held to 10 тг.
        assertEquals("9 тг", commission.getText().toString());
        sum.setText("1000");
        assertEquals("10 тг", commission.getText().toString());

        double before = bonuses(101);
        ((EditText) screen.findViewById(R.id.editTextPhone)).setText("7012223344");
        sum.setText("50");
        screen.findViewById(R.id.buttonNext).performClick();
        // A sum of 50 is refused on the device with the wrong-sum message.
        assertEquals(main.getString(R.string.registration_wrong_sum_number), ShadowToast.getTextOfLatestToast());
        AppHost.idleFor(500);
        // ShopApi's static pending map is empty, so no payment request reached the server.
        assertTrue(((Map<?, ?>) AppHost.field(Class.forName("stubserver.ShopApi"), "pending")).isEmpty());
        assertEquals(before, bonuses(101), 0.001);
    }

    /** The shop's tab pager once the categories and the first page of "Все" are in. */
    private ViewPager openShop() {
        Fragment shop = AppHost.drawer(main, "Магазин");
        assertTrue(shop instanceof ProductInformationFragment);
        ViewPager pager = shop.getView().findViewById(R.id.viewPager);
        // The adapter stays null until the categories arrive, and items returns -1 until tab 0 has
        // a view, so both keep the wait polling.
        AppHost.waitUntil("the shop's first page", () -> pager.getAdapter() != null && items(tab(pager, 0)) == 10);
        return pager;
    }

    private static ShopCategoryFragment tab(ViewPager pager, int i) {
        // Views are read from the fragment getItem returns, so the tests need it to be the
        // instance the pager shows.
        return (ShopCategoryFragment) ((android.support.v4.app.FragmentStatePagerAdapter) pager.getAdapter()).getItem(i);
    }

    private static int items(ShopCategoryFragment tab) {
        View v = tab.getView();
        // A tab whose view is not created yet reports -1, which no wait condition accepts.
        return v == null ? -1 : ((RecyclerView) v.findViewById(R.id.recyclerView)).getAdapter().getItemCount();
    }

    private MobilePayFragment openMobilePay() {
        MobilePayFragment pay = (MobilePayFragment) AppHost.drawer(main, "Пополнение телефона");
        Spinner operators = pay.getView().findViewById(R.id.spinnerOperators);
        Spinner cards = pay.getView().findViewById(R.id.spinnerCards);
        // Both spinners get adapters only after the operators and the cards load. The extra idle
        // lets the first selection settle.
        AppHost.waitUntil("operators and cards", () -> operators.getAdapter() != null && cards.getAdapter() != null);
        AppHost.idleFor(100);
        return pay;
    }

    /** The payment screen as PurchasesFragment opens it, once the cards are in. */
    private PaymentMethodFragment pay(String itemId, int quantity, double total) {
        PaymentMethodFragment pay = new PaymentMethodFragment();
        Bundle args = new Bundle();
        args.putString("itemId", itemId);
        args.putInt("itemQuantity", quantity);
        args.putDouble("totalSum", total);
        pay.setArguments(args);
        // The screen replaces the main frame and joins the back stack, the way the app opens it.
        main.getSupportFragmentManager().beginTransaction().replace(R.id.frameLayout, pay).addToBackStack(null).commit();
        // shown is called only for its side effect of running the pending transaction, so getView
        // is not null below.
        AppHost.shown(main);
        return loaded(pay);
    }

    private static PaymentMethodFragment loaded(PaymentMethodFragment pay) {
        View overlay = pay.getView().findViewById(R.id.loadingOverlay);
        // The overlay disappears once the cards have loaded, which marks the screen as ready.
        AppHost.waitUntil("the cards", () -> overlay.getVisibility() == View.GONE);
        return pay;
    }

    private static NumberPicker wheel() {
        PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
        // The assertion fails if no quantity wheel is open.
        assertTrue(popup.isShowing());
        // The wheel is the first child of the popup's popwin_wheels container.
        return (NumberPicker) ((ViewGroup) popup.getContentView().findViewById(R.id.popwin_wheels)).getChildAt(0);
    }

    private static void pick(int row) {
        wheel().setValue(row);
        // The pick takes effect only through the confirm button, and the idle lets the resulting
        // screen appear.
        AppHost.popup().findViewById(R.id.popwin_confirm).performClick();
        AppHost.idleFor(100);
    }

    private double bonuses(int cardId) throws Exception {
        // Server threads also touch the seed, so it is read under server.state.
        synchronized (server.state) {
            // The balance is taken from the card's first account, the same field the payment tests
            // change.
            return (double) AppHost.field(((List<?>) AppHost.field(card(cardId), "accounts")).get(0), "bonuses");
        }
    }

    private static Object card(int cardId) throws Exception {
        // CardsApi.card is called by reflection with the seed and the id, and it returns the
        // seed's card object itself.
        return AppHost.call(Class.forName("stubserver.CardsApi"), "card", AppHost.seed(), cardId);
    }

    private int stock(int itemId) throws Exception {
        synchronized (server.state) {
            // ShopApi's static items map is keyed by item id, and each entry's "quantity" is the
            // current stock.
            return ((org.json.JSONObject) ((Map<?, ?>) AppHost.field(Class.forName("stubserver.ShopApi"), "items")).get(itemId)).getInt("quantity");
        }
    }

    private int owned(int itemId) {
        synchronized (server.state) {
            return GiftsApi.count(AppHost.seed(), itemId, 1);
        }
    }

    private void set(Object target, String name, Object value) throws Exception {
        synchronized (server.state) {
            // Writes are made under the same lock as the reads, so the server never sees a partial
            // change.
            AppHost.setField(target, name, value);
        }
    }
}
