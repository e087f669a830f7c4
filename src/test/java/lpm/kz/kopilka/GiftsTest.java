/*
 * Robolectric tests that drive the purchases-and-gifts screen against an in-process stub server
 * and check both the views and the server's recorded state. Most tests follow one path. tab()
 * opens a pager page and waits for its list. row() finds a row by its first two texts. menu()
 * opens that row's popup, and choose() taps an entry. The test then checks the fragment, dialog or
 * toast that follows. main is filled lazily by tab() unless a test sets it first, and shown() and
 * history() read from it. Reads of the shared State hold its monitor, and expected dates come from
 * date(), relative to today.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;
import com.airbnb.lottie.LottieAnimationView;

import java.text.SimpleDateFormat;
import java.time.LocalDate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;

import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.adapters.GiftsListViewAdapter;
import lpm.kz.kopilka.fragments.GetDeliveryGiftFragment;
import lpm.kz.kopilka.fragments.GetDescriptionGiftFragment;
import lpm.kz.kopilka.fragments.GetGiftFragment;
import lpm.kz.kopilka.fragments.GiftActivateFragment;
import lpm.kz.kopilka.fragments.GiveAGiftFragment;
import lpm.kz.kopilka.fragments.PurchasesAndGiftsFragment;
import lpm.kz.kopilka.utilities.DB;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;

import stubserver.GiftsApi;
import stubserver.State;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class GiftsTest {

    /**
     * One stub server and its seeded client are shared by every helper. friend is looked up by the
     * ten-digit number that the gift form turns "+7 701 765 43 21" into.
     */
    private final StubServer server = AppHost.server();
    private final State.Client me = AppHost.seed();
    private final State.Client friend = server.state.client("7017654321");
    /**
     * Null until tab() logs in or a test assigns it; shown() and history() depend on it.
     */
    private MainActivity main;

    @Test
    public void tabsFilterPossessionsAndArchiveHoldsExpiredReceivedAndBlocked() {
        // Row texts come in order, title then status, so index 1 is the first row's status.
        List<String> purchases = AppHost.texts(tab(0));
        assertTrue(purchases.containsAll(Arrays.asList("Вода 19 л (2 шт.)", "В ОБРАБОТКЕ", "Билет в кино (2 шт.)",
                "С " + date(3) + " по " + date(40))));
        // The four-tulip row and the expired date must appear only on the other tabs, not among
        // purchases.
        assertFalse(purchases.contains("Букет тюльпанов (4 шт.)") || purchases.contains("Срок истек " + date(-3)));
        assertEquals("В ОБРАБОТКЕ", purchases.get(1));
        List<String> gifts = AppHost.texts(tab(1));
        assertEquals(Arrays.asList("Билет в кино (1 шт.)", "В ОЖИДАНИИ"), gifts.subList(0, 2));
        assertFalse(gifts.contains("Вода 19 л (2 шт.)"));
        List<String> archive = AppHost.texts(tab(2));
        assertTrue(archive.containsAll(Arrays.asList("Кофе латте (1 шт.)", "Срок истек " + date(-3), "Букет тюльпанов (2 шт.)",
                "ПОЛУЧЕНО", "Вода 19 л (1 шт.)", "ЗАБЛОКИРОВАНО")));
        // The blocked row is expected to be the last entry of the archive.
        assertEquals("ЗАБЛОКИРОВАНО", archive.get(archive.size() - 1));
        assertFalse(archive.contains("В ОБРАБОТКЕ") || archive.contains("Билет в кино (2 шт.)"));
        // Opening the screen is expected to have reset the client's unread counter on the server.
        synchronized (server.state) {
            assertEquals(0, me.unreadPosessionOperationsCount);
        }
    }

    @Test
    public void rowMenusFollowStatusRedeemTypeAndActivationDate() {
        ListView list = tab(0);
        // A row that is simply valid offers delivery but not "Получить", while the in-processing
        // row on the next line offers only "Получить".
        assertEquals(Arrays.asList("Описание", "Оформить доставку"), menu(row(list, "Вода 19 л (2 шт.)", "Действует до")));
        assertEquals(Arrays.asList("Описание", "Получить"), menu(row(list, "Вода 19 л (1 шт.)", "В ОБРАБОТКЕ")));
        // A row that shows a "С … по …" range, with a start date still ahead, offers only giving
        // to a friend.
        assertEquals(Arrays.asList("Описание", "Подарить другу"), menu(row(list, "Билет в кино (2 шт.)", "С ")));
        // The popup from the first line was closed, so it is opened again before choose() needs
        // it.
        menu(row(list, "Вода 19 л (2 шт.)", "Действует до"));
        choose("Оформить доставку");
        Dialog dialog = ShadowDialog.getLatestDialog();
        // Delivery from a two-item row is refused with this title, though the delivery form itself
        // allows picking from two (see the next test).
        assertEquals("Недостаточно подарков", ((MaterialDialog) dialog).getTitleView().getText().toString());
        dialog.dismiss();
        // Pending, expired and blocked rows keep their menu button disabled, so no menu can open
        // for them.
        assertFalse(row(tab(1), "Билет в кино (1 шт.)", "В ОЖИДАНИИ").findViewById(R.id.buttonGet).isEnabled());
        ListView archive = tab(2);
        assertFalse(row(archive, "Кофе латте (1 шт.)", "Срок истек").findViewById(R.id.buttonGet).isEnabled());
        assertFalse(row(archive, "Вода 19 л (1 шт.)", "ЗАБЛОКИРОВАНО").findViewById(R.id.buttonGet).isEnabled());
    }

    @Test
    public void descriptionShowsTheGiftAndItsLastDayIsStillValid() {
        ListView list = tab(1);
        // date(0) is today; a row whose last day is today must still read "Действует до", not
        // expired.
        menu(row(list, "Билет в кино (1 шт.)", "Действует до " + date(0)));
        choose("Описание");
        View description = shown(GetDescriptionGiftFragment.class).getView();
        List<String> texts = AppHost.texts(description);
        assertTrue(texts.containsAll(Arrays.asList("Билет в кино (1 шт.)", "Билет на любой сеанс в 2D", "Доступно до " + date(0))));
        assertFalse(texts.contains("Срок истек " + date(0)));
        // The description screen has its own buttonGet, so menu() works on its view as well as on
        // list rows.
        assertEquals(Arrays.asList("Получить", "Подарить другу"), menu(description));
        choose("Подарить другу");
        assertTrue(AppHost.texts(shown(GiveAGiftFragment.class).getView()).contains("Доступно до " + date(0)));
    }

    @Test
    public void getShowsWhereToRedeemAndRenewsTheQrCode() throws Exception {
        assertEquals(Arrays.asList("Описание", "Получить", "Подарить другу"), menu(row(tab(0), "Кофе латте (", "Действует до")));
        choose("Получить");
        // Chooses two possessions. Their ids reach GetGiftFragment as the "posessionId" string
        // list, and the code shown is for the first.
        pickQuantity(2);
        GetGiftFragment get = shown(GetGiftFragment.class);
        int first = Integer.parseInt(get.getArguments().getStringArrayList("posessionId").get(0));
        TextView code = get.getView().findViewById(R.id.textViewShortCode);
        AppHost.waitUntil("the QR code", () -> code.getText().length() > 0);
        // Read from the stub, so the expectation is the code the server issued for that
        // possession.
        String firstCode = GiftsApi.code(first);
        assertEquals("Код подарка: " + firstCode, code.getText().toString());
        assertNotNull(((ImageView) get.getView().findViewById(R.id.imageView)).getDrawable());
        assertTrue(AppHost.texts(get.getView()).contains("Кофейня «Зерно»\nАлматы, пр. Абая 10\nАстана, ул. Кенесары 5"));
        // "00:5x" means the countdown has started and is still within its first ten seconds.
        AppHost.waitUntil("the countdown", () -> ((TextView) get.getView().findViewById(R.id.textView_QR_timer)).getText().toString().startsWith("Новый код через: 00:5"));
        AppHost.setField(get, "counter", 1000); // the lifetime's last second
        AppHost.waitUntil("a renewed code", () -> !code.getText().toString().equals("Код подарка: " + firstCode));
        // GiftsApi.code is read again after the renewal, so the expectation follows the code the
        // stub issued last.
        assertEquals("Код подарка: " + GiftsApi.code(first), code.getText().toString());
    }

    @Test
    public void deliveryOrderWithANewAddressMarksPossessionsInProcessing() {
        // Logs in here so the DB instance exists before tab() runs; tab() then reuses this main.
        DB db = DB.getInstance(main = AppHost.loggedIn());
        assertEquals(Arrays.asList("Описание", "Получить", "Оформить доставку", "Подарить другу"),
                menu(row(tab(1), "Букет тюльпанов (4 шт.)", "Действует до")));
        choose("Оформить доставку");
        View form = shown(GetDeliveryGiftFragment.class).getView();
        form.findViewById(R.id.editTextCount).performClick();
        NumberPicker picker = AppHost.find(ShadowAlertDialog.getLatestAlertDialog().getWindow().getDecorView(), NumberPicker.class);
        // With four tulips available the picker runs from 2 to 4, so delivery cannot be ordered
        // for a single item.
        assertEquals(2, picker.getMinValue());
        assertEquals(4, picker.getMaxValue());
        pickQuantity(2);
        form.findViewById(R.id.editTextAddress).performClick();
        // Item 0 of the address list opens the dialog for a new address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(0);
        MaterialDialog newAddress = (MaterialDialog) ShadowDialog.getLatestDialog();
        ((EditText) newAddress.findViewById(R.id.editTextStreet)).setText("Абая");
        ((EditText) newAddress.findViewById(R.id.editTextBuilding)).setText("10");
        ((EditText) newAddress.findViewById(R.id.editTextApartment)).setText("5");
        newAddress.getActionButton(DialogAction.POSITIVE).performClick();
        // The three fields are saved as one string: city, street and building, then "кв." and the
        // apartment.
        assertTrue(db.getAllAddresses().contains("Алматы, Абая 10, кв. 5"));
        form.findViewById(R.id.editTextAddress).performClick();
        // Index + 1 because item 0 of the list is the "new address" entry, not a stored address.
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(db.getAllAddresses().indexOf("Алматы, Абая 10, кв. 5") + 1);
        assertEquals("Алматы, Абая 10, кв. 5", ((TextView) form.findViewById(R.id.editTextAddress)).getText().toString());
        form.findViewById(R.id.deliveryDateTextView).performClick();
        // Confirms the date wheels as they open, without turning them.
        AppHost.popup().findViewById(R.id.popwin_confirm).performClick();
        form.findViewById(R.id.buttonSend).performClick();
        AppHost.screen(main, PurchasesAndGiftsFragment.class);
        assertEquals("Заказ оформлен!", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            // The stub now counts two possessions under these arguments, one for each item in the
            // order.
            assertEquals(2, GiftsApi.count(me, 2, 2));
        }
        // row() fails if the row is missing: the remaining two tulips now show as in processing.
        row(tab(1), "Букет тюльпанов (2 шт.)", "В ОБРАБОТКЕ");
    }

    @Test
    public void deliveryFormLimitsQuantityAndDateAndExplainsWhatIsMissing() throws Exception {
        menu(row(tab(1), "Букет тюльпанов (", "Действует до"));
        choose("Оформить доставку");
        View form = shown(GetDeliveryGiftFragment.class).getView();
        EditText count = form.findViewById(R.id.editTextCount);
        EditText address = form.findViewById(R.id.editTextAddress);
        // The number of possessions the form was opened with; it caps what the count field
        // accepts.
        int available = shown(GetDeliveryGiftFragment.class).getArguments().getInt("count");
        // Sent with an empty count first, so the quantity check is the first to fail.
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals("Введено неверное количество", ShadowToast.getTextOfLatestToast());
        count.setText("99");
        // Typing more than is available is clamped, e.g. 99 becomes the available count.
        assertEquals(String.valueOf(available), count.getText().toString());
        count.setText("0");
        // Zero is refused by clearing the field rather than keeping "0".
        assertEquals("", count.getText().toString());
        count.setText("2");
        form.findViewById(R.id.buttonSend).performClick();
        // The empty address fails next, then the missing date, so the checks run in that order.
        assertEquals(main.getString(R.string.wrong_address_format), ShadowToast.getTextOfLatestToast());
        address.setText("Астана, Кенесары 5, кв. 1");
        form.findViewById(R.id.buttonSend).performClick();
        assertEquals("Укажите дату доставки", ShadowToast.getTextOfLatestToast());

        form.findViewById(R.id.deliveryDateTextView).performClick();
        ViewGroup wheels = AppHost.popup().findViewById(R.id.popwin_wheels);
        for (int i = wheels.getChildCount() - 1; i >= 0; i--) // as a user's fling would, telling the listener
            AppHost.call(wheels.getChildAt(i), "setValueInternal", ((NumberPicker) wheels.getChildAt(i)).getMaxValue(), true);
        AppHost.popup().findViewById(R.id.popwin_confirm).performClick();
        assertEquals(LocalDate.now().plusDays(13).toString(), form.findViewById(R.id.deliveryDateTextView).getTag());
        form.findViewById(R.id.deliveryDateTextView).performClick();
        wheels = AppHost.popup().findViewById(R.id.popwin_wheels);
        for (int i = wheels.getChildCount() - 1; i >= 0; i--)
            AppHost.call(wheels.getChildAt(i), "setValueInternal", ((NumberPicker) wheels.getChildAt(i)).getMinValue(), true);
        AppHost.popup().findViewById(R.id.popwin_confirm).performClick();
        assertEquals(LocalDate.now().plusDays(1).toString(), form.findViewById(R.id.deliveryDateTextView).getTag());
    }

    @Test
    public void giveToAFriendMovesPossessions() {
        ListView list = tab(0);
        int mine, friends;
        // Both counts are taken before sending, so the asserts check a move of exactly one
        // possession.
        synchronized (server.state) {
            mine = GiftsApi.count(me, 1, 1);
            friends = GiftsApi.count(friend, 1, 1);
        }
        menu(row(list, "Кофе латте (", "Действует до"));
        choose("Подарить другу");
        View form = shown(GiveAGiftFragment.class).getView();
        ((EditText) form.findViewById(R.id.editTextName)).setText("Аня");
        ((EditText) form.findViewById(R.id.editTextPhone)).setText("+7 701 765 43 21");
        form.findViewById(R.id.editTextCount).performClick();
        pickQuantity(1);
        form.findViewById(R.id.buttonSend).performClick();
        AppHost.screen(main, PurchasesAndGiftsFragment.class);
        assertEquals("Подарок отправлен!", ShadowToast.getTextOfLatestToast());
        synchronized (server.state) {
            assertEquals(mine - 1, GiftsApi.count(me, 1, 1));
            assertEquals(friends + 1, GiftsApi.count(friend, 1, 1));
        }
    }

    @Test
    public void phoneFieldKeepsTheTenDigitNumberAndAnUnknownPhoneIsRefused() {
        menu(row(tab(0), "Кофе латте (", "Действует до"));
        choose("Подарить другу");
        View form = shown(GiveAGiftFragment.class).getView();
        EditText phone = form.findViewById(R.id.editTextPhone);
        // Each form reduces to the same ten digits: a leading 8, 7 or +7 is dropped and extra
        // digits are cut, e.g. "8701765432199" gives "7017654321".
        for (String typed : new String[] {"87017654321", "77017654321", "+77017654321", "8701765432199"}) {
            phone.setText(typed);
            // The typed input is the assert message, so a failure shows which form broke.
            assertEquals(typed, "7017654321", phone.getText().toString());
        }
        // A stored contact whose number, with spaces, must come back as ten plain digits once
        // picked.
        DB.getInstance(main).addContact("777 123 45 67", "Саша");
        form.findViewById(R.id.contactBtn).performClick();
        shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(1);
        assertEquals("7771234567", phone.getText().toString());
        ((EditText) form.findViewById(R.id.editTextName)).setText("Некто");
        // A number the stub has no client for, so sending is refused by the server.
        phone.setText("7009998877");
        ((EditText) form.findViewById(R.id.editTextCount)).setText("1");
        form.findViewById(R.id.buttonSend).performClick();
        AppHost.toast("Введённый телефонный номер не зарегистрирован");
    }

    @Test
    public void activationPlaysTheAnimationsAndShowsTheWish() {
        List<String> played = new ArrayList<>();
        // Records each media source the app opens, so the number of sounds played can be counted.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            played.add(source.toString());
            return new ShadowMediaPlayer.MediaInfo();
        });
        assertEquals(Arrays.asList("Описание", "Активировать"), menu(row(tab(1), "Шкатулка желаний (1 шт.)", "Действует до")));
        choose("Активировать");
        View screen = shown(GiftActivateFragment.class).getView();
        LottieAnimationView box = screen.findViewById(R.id.gift_animated_box);
        // All three Lottie views must have loaded before the box can react to the tap.
        AppHost.waitUntil("the animations", () -> box.getComposition() != null
                && ((LottieAnimationView) screen.findViewById(R.id.gift_show_up_animated_box)).getComposition() != null
                && ((LottieAnimationView) screen.findViewById(R.id.background_animation)).getComposition() != null);
        box.performClick();
        TextView wish = screen.findViewById(R.id.textViewWish);
        // The back button becomes enabled only once the wish is shown, so it marks the end of the
        // sequence.
        AppHost.waitUntil("the wish", () -> screen.findViewById(R.id.back_from_activated_fragment).isEnabled());
        assertTrue(Arrays.asList("Скоро вас ждёт приятная встреча", "Удача улыбнётся вам на этой неделе", "Загаданное сбудется")
                .contains(wish.getText().toString()));
        assertEquals("Ваше предсказание", ((TextView) screen.findViewById(R.id.textTitleWish)).getText().toString());
        assertNotNull(wish.getTypeface());
        assertEquals(2, played.size());
        synchronized (server.state) {
            // Activation is expected to leave one possession counted under these arguments.
            assertEquals(1, GiftsApi.count(me, 4, 3));
        }
    }

    @Test
    public void historyPagesToTheEndAndHidesAnOperation() {
        // tab(3) returns null; the history tab is a RecyclerView, reached through history().
        tab(3);
        RecyclerView history = history();
        // The first page holds ten operations; loadAll pages the rest in.
        AppHost.waitUntil("the first page", () -> history.getAdapter().getItemCount() == 10);
        int all = loadAll(history);
        // After scrolling to the end, the last attached child is the oldest operation.
        View oldest = history.getChildAt(history.getChildCount() - 1);
        assertTrue(AppHost.texts(oldest).containsAll(Arrays.asList("Неизвестный статус", "Пожалуйста обновите приложение", "2")));
        oldest.findViewById(R.id.view_delete).performClick();
        AlertDialog confirm = ShadowAlertDialog.getLatestAlertDialog();
        assertEquals("Скрыть операцию", shadowOf(confirm).getTitle().toString());
        confirm.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.toast("Операция успешно скрыта!");
        // Lets the history reload after hiding before the pager position is checked.
        AppHost.idleFor(100);
        // After the operation is hidden, the pager is expected to still show the history tab.
        assertEquals(3, ((ViewPager) AppHost.shown(main).getView().findViewById(R.id.purchasesAndGiftsViewPager)).getCurrentItem());
        RecyclerView reloaded = history();
        AppHost.waitUntil("the history again", () -> reloaded.getAdapter().getItemCount() == 10);
        // The reloaded history, paged to its end, holds one row fewer.
        assertEquals(all - 1, loadAll(reloaded));
        assertFalse(AppHost.texts(reloaded).contains("Пожалуйста обновите приложение"));
    }

    /** Opens "Покупки и Подарки" from the drawer on a fresh main screen and shows the tab's loaded list. */
    private ListView tab(int index) {
        // Lazily logs in on first use; later calls reuse the same activity.
        if (main == null)
            main = AppHost.loggedIn();
        // Reopens the screen from the drawer on each call, so lists are loaded fresh.
        Fragment screen = AppHost.drawer(main, "Мои покупки");
        ((ViewPager) screen.getView().findViewById(R.id.purchasesAndGiftsViewPager)).setCurrentItem(index);
        AppHost.idleFor(100);
        // The history tab has no ListView to return.
        if (index == 3)
            return null;
        // The three list pages are told apart by their "page" argument, not by their position
        // among the child fragments.
        String page = new String[] {"purchases", "gifts", "archive"}[index];
        Fragment gifts = screen.getChildFragmentManager().getFragments().stream()
                .filter(f -> f.getArguments() != null && page.equals(f.getArguments().getString("page"))).findFirst().get();
        ListView list = gifts.getView().findViewById(R.id.listView);
        AppHost.waitUntil("the " + page + " list", () -> list.getAdapter().getCount() > 0);
        // Idles again after the adapter fills, so row() finds laid-out children to read.
        AppHost.idleFor(100);
        return list;
    }

    /**
     * Only attached children are searched, so a row scrolled out of view is not found. The title
     * and status are matched by prefix.
     */
    private static View row(ListView list, String title, String status) {
        for (int i = 0; i < list.getChildCount(); i++) {
            List<String> texts = AppHost.texts(list.getChildAt(i));
            if (texts.get(0).startsWith(title) && texts.get(1).startsWith(status))
                return list.getChildAt(i);
        }
        // The error lists every row's texts, which shows why the match failed.
        throw new AssertionError("no row " + title + " / " + status + " in " + AppHost.texts(list));
    }

    /** Taps the row's (or screen's) button and gives the items of the popup menu it opened. */
    private List<String> menu(View row) {
        // Rows and the description screen both expose buttonGet as the menu trigger.
        row.findViewById(R.id.buttonGet).performClick();
        AppHost.idleFor(100);
        ListView items = AppHost.find(AppHost.popup(), ListView.class);
        List<String> out = new ArrayList<>();
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            out.add(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString());
        return out;
    }

    private void choose(String item) {
        ListView items = AppHost.find(AppHost.popup(), ListView.class);
        // Every item whose title matches is clicked; an absent title clicks nothing, and nothing
        // fails here.
        for (int i = 0; i < items.getAdapter().getCount(); i++)
            if (item.equals(((MenuItem) items.getAdapter().getItem(i)).getTitle().toString()))
                items.performItemClick(null, i, i);
        AppHost.idleFor(100);
    }

    private void pickQuantity(int value) {
        // Assumes the latest alert dialog is the quantity picker opened just before.
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        AppHost.find(dialog.getWindow().getDecorView(), NumberPicker.class).setValue(value);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        AppHost.idleFor(100);
    }

    @SuppressWarnings("unchecked")
    private <T extends Fragment> T shown(Class<T> type) {
        Fragment f = AppHost.shown(main);
        // Fails unless the front fragment is exactly this class; subclasses do not match.
        assertEquals(type, f.getClass());
        return (T) f;
    }

    private RecyclerView history() {
        // Finds the history page as the child fragment whose view contains recycler_view.
        for (Fragment f : AppHost.shown(main).getChildFragmentManager().getFragments())
            if (f.getView() != null && f.getView().findViewById(R.id.recycler_view) != null)
                return f.getView().findViewById(R.id.recycler_view);
        throw new AssertionError("no history tab");
    }

    /** Scrolls the history to its end as a user would, page after page, and gives the number of rows. */
    private static int loadAll(RecyclerView list) {
        // The progress bar is a sibling of the list; it is visible while a page loads.
        View progress = ((View) list.getParent()).findViewById(R.id.progress_bar);
        int before;
        do {
            before = list.getAdapter().getItemCount();
            // Scrolling to the last row is what asks for the next page.
            list.smoothScrollToPosition(before - 1);
            AppHost.idleFor(1000);
            AppHost.waitUntil("the next page", () -> progress.getVisibility() != View.VISIBLE);
            AppHost.idleFor(100);
        } while (list.getAdapter().getItemCount() > before);
        // When a pass adds no rows, before equals the final count.
        return before;
    }

    /** A date as the gift rows print it, days from today. */
    private static String date(int days) {
        Calendar c = Calendar.getInstance();
        c.add(Calendar.DATE, days);
        // Today + days is formatted as yyyy.MM.dd and passed through the adapter's own converter,
        // so it matches the rows whatever display form that converter uses.
        return GiftsListViewAdapter.convertDate(new SimpleDateFormat("yyyy.MM.dd", Locale.US).format(c.getTime()));
    }
}
