/*
 * Robolectric tests of the cards, operations, tokens and invoices screens, run as the seed client
 * against the StubServer. Each test opens a screen through the drawer rows, waits for the list to
 * fill, and then reads either the visible texts or the adapter's Card, Operation, Token and
 * Invoice items. Actions go through the floating buttons, the card-binding MaterialDialog and the
 * row buttons, and results are checked by the toast text they produce. The tall-screen qualifier
 * gives the lists room to lay out their rows at once, because AppHost.texts reads only rows that
 * are shown.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lpm.kz.kopilka.AppHost.text;
import static lpm.kz.kopilka.AppHost.toast;

import android.app.AlertDialog;
import android.graphics.drawable.BitmapDrawable;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.Adapter;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;

import com.afollestad.materialdialogs.DialogAction;
import com.afollestad.materialdialogs.MaterialDialog;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.CardsListFragment;
import lpm.kz.kopilka.fragments.InvoicesListFragment;
import lpm.kz.kopilka.fragments.OperationsListFragment;
import lpm.kz.kopilka.fragments.TokensFragment;
import lpm.kz.kopilka.objects.Card;
import lpm.kz.kopilka.objects.Invoice;
import lpm.kz.kopilka.objects.Operation;
import lpm.kz.kopilka.objects.Token;
import lpm.kz.kopilka.utilities.Utilities;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "w400dp-h2000dp")
public class CardsTest {

    @Test
    public void cardsShowAccountsAndATapWithInactiveHiddenOpensThatCardsOperations() {
        MainActivity main = AppHost.loggedIn();
        ListView list = cards(main);
        List<String> texts = AppHost.texts(list);
        assertTrue(texts.toString(), texts.containsAll(Arrays.asList("№ 6390 0100 0000 0017", "1 500", "Кофейня «Зерно»", "200",
                "№ 6390 0100 0000 3024", "№ 6390 0100 0000 0033", "заблокирована")));
        // The balance counts only the default accounts of unblocked cards (not the 200 nor the blocked 40).
        assertEquals(Utilities.getUIBonuses(1500 + card(list, "6390 0100 0000 3024").getBonuses()), MainActivity.textViewBalance.getText().toString());
        // The virtual card shows its number's first 13 digits as an EAN-13 barcode.
        ImageView barcode = AppHost.row(list, "№ 6390 0100 0000 3024").findViewById(R.id.imageViewBarCode);
        assertEquals(600, ((BitmapDrawable) barcode.getDrawable()).getBitmap().getWidth());

        // The fab opens the menu and fab_2 hides inactive cards, which leaves 2 cards in the
        // adapter.
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_2).performClick();
        assertEquals(2, list.getAdapter().getCount());
        // Taps the second remaining card. Its operations include the 5 010 operation but not the
        // 12 000 one, so the list is filtered to that card.
        list.performItemClick(list.getChildAt(1), 1, 1);
        ListView ops = list(main, OperationsListFragment.class);
        AppHost.waitUntil("the card's operations", () -> ops.getAdapter().getCount() > 0);
        assertTrue(amounts(ops).contains("5 010"));
        assertFalse(amounts(ops).contains("12 000"));
    }

    @Test
    public void bindingAFreeCardAddsItToTheList() {
        MainActivity main = AppHost.loggedIn();
        ListView list = cards(main);
        MaterialDialog dialog = bindDialog(main);
        // The first of the four number fields takes focus when the dialog opens.
        assertTrue(((EditText) dialog.findViewById(R.id.editTextPart0)).isFocused());
        bind(dialog, "6390010000000041");
        toast(main.getString(R.string.fragment_cards_list_register_new_card_success));
        AppHost.waitUntil("the new card", () -> AppHost.texts(list).contains("№ 6390 0100 0000 0041"));
    }

    @Test
    public void bindingRejectsShortMalformedUnknownAndTakenNumbers() {
        MainActivity main = AppHost.loggedIn();
        cards(main);
        MaterialDialog dialog = bindDialog(main);
        ((EditText) dialog.findViewById(R.id.editTextPart3)).setText("004");
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
        toast(main.getString(R.string.wrong_card));
        assertTrue(dialog.isShowing());
        dialog.getActionButton(DialogAction.NEGATIVE).performClick();
        // Cases in order: letters in the number, a number the server does not know, a card already
        // bound to another client, and 0017, which is already in this client's own list.
        String[][] cases = {{"63900100000000ab", "Необходим 16-ти значный номер карты"}, {"6390010000000099", "Карта не найдена"},
                {"6390010000000058", "Карта уже зарегистрирована"}, {"6390010000000017", "Карта уже зарегистрирована"}};
        for (String[] c : cases) {
            // Two cases share the same toast text, so clearing it here makes toast wait for the
            // new toast instead of matching the previous one.
            ShadowToast.reset();
            bind(bindDialog(main), c[0]);
            toast(c[1]);
        }
    }

    @Test
    public void qrButtonShowsTheCardsCodeAndABlockedCardsError() {
        MainActivity main = AppHost.loggedIn();
        ListView list = cards(main);
        AppHost.row(list, "№ 6390 0100 0000 0017").findViewById(R.id.buttonQR).performClick();
        AppHost.waitUntil("the QR dialog", () -> ShadowAlertDialog.getLatestAlertDialog() != null);
        AlertDialog qr = ShadowAlertDialog.getLatestAlertDialog();
        // The title carries a six-digit code after "Код карты: ".
        assertTrue(shadowOf(qr).getTitle().toString().matches("Код карты: \\d{6}"));
        qr.getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        AppHost.row(list, "№ 6390 0100 0000 0033").findViewById(R.id.buttonQR).performClick();
        toast("Карта заблокирована");
    }

    @Test
    public void operationsPageThroughAllCardsNewestFirstWithTheBalance() {
        MainActivity main = AppHost.loggedIn();
        AppHost.drawer(main, "Карты и операции");
        AppHost.drawer(main, "Операции");
        ListView ops = list(main, OperationsListFragment.class);
        // At least 12 operations means the second page has been loaded.
        AppHost.waitUntil("the second page", () -> ops.getAdapter().getCount() >= 12);
        // The seeded amounts in newest-first order. retainAll keeps the shown order while dropping
        // other amounts, so the equality check tests order as well as presence.
        List<String> seeded = Arrays.asList("5 200", "2 050", "2 500", "4 000", "3 100", "3 000", "1 000", "2 000", "24 000", "5 010", "1 500", "12 000");
        List<String> shown = amounts(ops);
        shown.retainAll(seeded);
        assertEquals(seeded, shown);
        assertEquals(View.VISIBLE, MainActivity.linearLayoutBalance.getVisibility());
        assertEquals(MainActivity.textViewDrawerBalance.getText().toString(), MainActivity.textViewBalance.getText().toString());
    }

    @Test
    public void tokensShowCountsByTypeAndOperationsWithTheHeadersIcons() {
        MainActivity main = AppHost.loggedIn();
        AppHost.drawer(main, "Акции и промокоды");
        AppHost.drawer(main, "Токены");
        ListView list = list(main, TokensFragment.class);
        // Five adapter items: the counts header at position 0 and four token operations at
        // positions 1 to 4.
        AppHost.waitUntil("the token operations", () -> list.getAdapter().getCount() == 5);
        AppHost.waitUntil("the token counts", () -> "5".equals(text(list, R.id.textViewCasual)));
        assertEquals("2 1", text(list, R.id.textViewSilver) + " " + text(list, R.id.textViewGold));
        // Indexed by token type 1 to 3. Index 0 is never used because the seeded types are 1, 3,
        // 2, 1.
        int[] icons = {0, R.drawable.token_icon, R.drawable.silver_token, R.drawable.gold_token};
        List<Integer> types = new ArrayList<>();
        for (int i = 1; i < 5; i++) {
            Token t = (Token) list.getAdapter().getItem(i);
            types.add(t.getTokenType());
            // Builds a fresh row view from the adapter, so the icon can be checked even for rows
            // that are not laid out.
            ImageView icon = list.getAdapter().getView(i, null, list).findViewById(R.id.imageViewType);
            assertEquals(icons[t.getTokenType()], shadowOf(icon.getDrawable()).getCreatedFromResId());
        }
        assertEquals(Arrays.asList(1, 3, 2, 1), types);
        assertEquals("- 1", text(list.getChildAt(1), R.id.textViewTokensCharged));
    }

    @Test
    public void payingAnInvoiceTakesItsSumFromTheCardAndRemovesIt() {
        MainActivity main = AppHost.loggedIn();
        // Passing null opens the invoices screen from the drawer. Passing the old list later waits
        // for the screen that replaces it after a payment or cancellation.
        ListView list = invoices(main, null);
        invoiceRow(list, "INV-7001").findViewById(R.id.buttonApply).performClick();
        toast("Счет оплачен");
        assertFalse(refs(invoices(main, list)).contains("INV-7001"));
        // After the payment the card 3024 holds 155.5 bonuses, checked within 0.001.
        assertEquals(155.5, card(cards(main), "6390 0100 0000 3024").getBonuses(), 0.001);
    }

    @Test
    public void payingMoreThanTheBalanceShowsTheErrorAndCancellingRemovesTheInvoice() {
        MainActivity main = AppHost.loggedIn();
        ListView list = invoices(main, null);
        invoiceRow(list, "INV-7002").findViewById(R.id.buttonApply).performClick();
        // Refused for lack of funds, so INV-7002 stays in the current list.
        toast("Недостаточно средств на счёте");
        assertTrue(refs(list).contains("INV-7002"));
        invoiceRow(list, "INV-7003").findViewById(R.id.buttonCancel).performClick();
        toast("Счет отклонен");
        List<String> refs = refs(invoices(main, list));
        assertTrue(refs.contains("INV-7002"));
        assertFalse(refs.contains("INV-7003"));
    }

    private static ListView cards(MainActivity main) {
        AppHost.drawer(main, "Карты и операции");
        AppHost.drawer(main, "Карты");
        ListView list = list(main, CardsListFragment.class);
        AppHost.waitUntil("the cards", () -> AppHost.texts(list).contains("№ 6390 0100 0000 0017"));
        return list;
    }

    /** The invoices list from the drawer, or the one that replaced old. */
    private static ListView invoices(MainActivity main, ListView old) {
        // Only the first call taps the drawer. Later calls rely on the app replacing the screen
        // itself.
        if (old == null) {
            AppHost.drawer(main, "Счета");
        }
        // Compares by identity: with null this holds as soon as any invoices list is shown, and
        // otherwise only once a new fragment's list has replaced old.
        AppHost.waitUntil("a new invoices list", () -> list(main, InvoicesListFragment.class) != old);
        // The invoices have loaded once no view tagged "progress" is left in the window.
        AppHost.waitUntil("the invoices", () -> main.getWindow().getDecorView().findViewWithTag("progress") == null);
        return list(main, InvoicesListFragment.class);
    }

    private static ListView list(MainActivity main, Class<? extends Fragment> type) {
        return AppHost.screen(main, type).getView().findViewById(R.id.listView);
    }

    private static MaterialDialog bindDialog(MainActivity main) {
        // The fab opens the menu and fab_1 opens the bind-card dialog, which is the newest dialog
        // shown.
        main.findViewById(R.id.fab).performClick();
        main.findViewById(R.id.fab_1).performClick();
        return (MaterialDialog) ShadowDialog.getLatestDialog();
    }

    private static void bind(MaterialDialog dialog, String number) {
        int[] parts = {R.id.editTextPart0, R.id.editTextPart1, R.id.editTextPart2, R.id.editTextPart3};
        for (int i = 0; i < 4; i++) {
            ((EditText) dialog.findViewById(parts[i])).setText(number.substring(4 * i, 4 * i + 4));
        }
        dialog.getActionButton(DialogAction.POSITIVE).performClick();
    }

    private static Card card(ListView list, String number) {
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            // Matches the number without the "№ " prefix that the row text shows.
            if (((Card) list.getAdapter().getItem(i)).getCardNumber().equals(number)) {
                return (Card) list.getAdapter().getItem(i);
            }
        }
        // Fails the test when no card in the adapter has this number.
        throw new AssertionError("no card " + number);
    }

    private static View invoiceRow(ListView list, String ref) {
        int i = refs(list).indexOf(ref);
        assertTrue(ref, i >= 0);
        // Builds the row view from the adapter rather than taking a laid-out child, so the row's
        // buttons can be clicked wherever it sits in the list.
        return list.getAdapter().getView(i, null, list);
    }

    private static List<String> refs(ListView list) {
        List<String> out = new ArrayList<>();
        Adapter a = list.getAdapter();
        for (int i = 0; i < a.getCount(); i++) {
            out.add(((Invoice) a.getItem(i)).getRef());
        }
        return out;
    }

    private static List<String> amounts(ListView list) {
        List<String> out = new ArrayList<>();
        for (int i = 0; i < list.getAdapter().getCount(); i++) {
            out.add(((Operation) list.getAdapter().getItem(i)).getTransactionAmountChange());
        }
        return out;
    }
}
