/*
 * Robolectric tests of the auction screens, run against the StubServer from AppHost. Each test
 * logs in through AppHost, opens "Аукцион" from the drawer and chooses a ViewPager tab: announces,
 * trades or winners. It then waits for the lists the app fills from the server's answers. The
 * participant session that the app stores in the "participant_Id" preferences is checked against
 * what AuctionApi reports for the same phone. The helpers at the end find tabs, open a trade's bid
 * screen, read the bid rows and place bets.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lpm.kz.kopilka.AppHost.row;
import static lpm.kz.kopilka.AppHost.text;

import android.content.Context;
import android.support.v4.app.Fragment;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.PopupMenu;

import java.util.List;

import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.AnnounceAuctionDetailFragment;
import lpm.kz.kopilka.fragments.AnnounceAuctionFragment;
import lpm.kz.kopilka.fragments.AuctionFragment;
import lpm.kz.kopilka.fragments.HistoryAuctionFragment;
import lpm.kz.kopilka.fragments.TradeAuctionBidFragment;
import lpm.kz.kopilka.fragments.TradeAuctionFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

import stubserver.AuctionApi;
import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
public class AuctionTest {

    /**
     * As an instance field this runs before any test body builds an activity, so the
     * kopilka.server property already points at the running server. AppHost starts only one server
     * per JVM.
     */
    private final StubServer server = AppHost.server();
    private final Context context = RuntimeEnvironment.getApplication();

    @Test
    public void enteringTheAuctionJoinsWithAParticipantSession() {
        AuctionFragment auction = openAuction(AppHost.loggedIn());
        assertEquals("Аукцион", MainActivity.textViewTitle.getText().toString());
        assertTrue(AppHost.texts(auction.getView()).containsAll(List.of("Анонс", "Торги", "Победители")));
        // The participant session arrives asynchronously after the screen opens, so the test polls
        // until the stored id matches the server's.
        AppHost.waitUntil("a participant session", () -> participantId().equals(AuctionApi.participant(server, AppHost.SEED_PHONE)));
        assertTrue(context.getSharedPreferences("participant_Id", 0).getLong("idExpDate", 0) > System.currentTimeMillis());
    }

    @Test
    public void announcesOpenTheirDetails() {
        MainActivity main = AppHost.loggedIn();
        ListView list = list(tab(openAuction(main), 0, AnnounceAuctionFragment.class));
        AppHost.waitUntil("the announces", () -> list.getCount() == 2);
        assertTrue(AppHost.texts(list).containsAll(List.of("Анонс: сертификат в кино", "Анонс: смарт-часы")));
        // The shadow's menu listener is called directly with the detail item, as choosing that
        // item from the popup would.
        row(list, "Анонс: смарт-часы").findViewById(R.id.announcePopUp).performClick();
        PopupMenu popup = ShadowPopupMenu.getLatestPopupMenu();
        shadowOf(popup).getOnMenuItemClickListener().onMenuItemClick(popup.getMenu().findItem(R.id.action_to_detail));
        Fragment detail = AppHost.shown(main);
        assertTrue(detail instanceof AnnounceAuctionDetailFragment);
        assertTrue(AppHost.texts(detail.getView()).containsAll(List.of("Анонс: смарт-часы", "Смарт-часы", "Часы с пульсометром и GPS")));
    }

    @Test
    public void tradesShowBetCountsAndCountdownsAndOpenTheBids() throws Exception {
        MainActivity main = AppHost.loggedIn();
        ListView list = list(tab(openAuction(main), 1, TradeAuctionFragment.class));
        // row can return null before the trades load, so it is checked first. The pattern accepts
        // the hour digit 0 or 1, so the countdown passes whether it reads just above or just below
        // a one-hour boundary, e.g. "01 д 00:59:58" or "01 д 01:00:03".
        AppHost.waitUntil("the bet count and countdown", () -> row(list, "Торги: наушники") != null
                && text(row(list, "Торги: наушники"), R.id.countTextView).equals("2")
                && text(row(list, "Торги: наушники"), R.id.auctionTimerTextView).matches("01 д 0[01]:\\d\\d:\\d\\d"));
        assertEquals(3, list.getCount());
        View row = row(list, "Торги: наушники");
        assertEquals("1 000 KZT", text(row, R.id.auctionPriceTextView));
        row.findViewById(R.id.cardView).performClick();
        Fragment bids = AppHost.shown(main);
        assertTrue(bids instanceof TradeAuctionBidFragment);
        assertEquals("Беспроводные наушники", text(bids.getView(), R.id.auctionProductTitleTextView));
        AppHost.waitUntil("the leaders", () -> bidRows(bids).containsAll(List.of("Айгуль Садыкова", "1 200 KZT", "Ерлан Нурланов", "1 000 KZT")));

        // Leaving the auction stops the trades' countdowns.
        AppHost.drawer(main, "Уведомления");
        // The row view is kept from before leaving the screen. After 1.5 s of real time and a run
        // of the main looper its timer text must be the same as before.
        String left = text(row, R.id.auctionTimerTextView);
        Thread.sleep(1500);
        AppHost.idleFor(10);
        assertEquals(left, text(row, R.id.auctionTimerTextView));
    }

    @Test
    public void aBetMustBeatTheTopOneByTheStep() {
        Fragment bids = openBids(AppHost.loggedIn(), "Торги: кофемашина");
        AppHost.waitUntil("the leaders", () -> bidRows(bids).containsAll(List.of("1", "Айгуль Садыкова", "700 KZT", "2", "600 KZT")));
        // The first two refusals are asserted right after the click, so they are shown without
        // waiting. The refusal of 720 and the acceptance of 750 come later and are waited for.
        // Against a top bid of 700, 650 is too low, 720 beats it but is refused, and 750 is
        // accepted.
        bet(bids, "99999999999");
        assertEquals("Недостаточно средств!", ShadowToast.getTextOfLatestToast());
        bet(bids, "650");
        assertEquals("Перебейте последнюю ставку!", ShadowToast.getTextOfLatestToast());
        bet(bids, "720");
        AppHost.toast("Некорректная ставка!");
        bet(bids, "750");
        AppHost.toast("Ставка принята!");
        // The first six texts are the own-bid header (label, name, amount) followed by rank 1
        // showing the same bid.
        AppHost.waitUntil("the own bid on top", () -> bidRows(bids).subList(0, 6)
                .equals(List.of("Ваша ставка", "Иван Петров", "750 KZT", "1", "Иван Петров", "750 KZT")));
    }

    @Test
    public void anExpiredParticipantSessionIsRenewedAndTheBetResent() {
        Fragment bids = openBids(AppHost.loggedIn(), "Торги: блендер");
        AppHost.waitUntil("a participant session", () -> participantId().equals(AuctionApi.participant(server, AppHost.SEED_PHONE)));
        String expired = participantId();
        // The server invalidates the stored session, so the bet below can only be accepted after
        // the app gets a new session and sends the bet again.
        AuctionApi.expireParticipant(server, AppHost.SEED_PHONE);
        bet(bids, "400");
        AppHost.toast("Ставка принята!");
        String renewed = AuctionApi.participant(server, AppHost.SEED_PHONE);
        assertNotEquals(expired, renewed);
        AppHost.waitUntil("the renewed session stored", () -> participantId().equals(renewed));
        AppHost.waitUntil("the bet among the leaders", () -> bidRows(bids).containsAll(List.of("1", "Иван Петров", "400 KZT")));
    }

    @Test
    public void winnersArePagedByTime() {
        ListView list = list(tab(openAuction(AppHost.loggedIn()), 2, HistoryAuctionFragment.class));
        // The first page holds 10 winners. Selecting the last row (index 9) makes the list load a
        // second page, which brings the count to 12.
        AppHost.waitUntil("the first page", () -> list.getCount() == 10);
        assertEquals(List.of("Блендер", "Победитель: ", "Айгуль Садыкова", "450 KZT"), AppHost.texts(list.getChildAt(0)).subList(0, 4));
        list.setSelection(9);
        AppHost.waitUntil("the next page", () -> list.getCount() == 12);
        list.setSelection(11);
        AppHost.waitUntil("the oldest winner", () -> AppHost.texts(list).contains("Иван Петров"));
        // Winners are listed newest first, so the last row holds the oldest winner, "Кофемашина".
        assertEquals(List.of("Кофемашина", "Победитель: ", "Иван Петров", "450 KZT"), AppHost.texts(list.getChildAt(list.getChildCount() - 1)).subList(0, 4));
    }

    @Test
    public void theWinnerOfTheLastAuctionMayNotTakePart() {
        String phone = "7051112233";
        // A fresh session for a second client, whose refusal by the server is what this test
        // checks, instead of the seed client.
        Fragment bids = openBids(AppHost.startMain(AppHost.newSession(phone), phone), "Торги: кофемашина");
        AppHost.waitUntil("the refusal", () -> !bids.getView().findViewById(R.id.auctionPlaceBidButton).isEnabled());
        assertTrue(ShadowToast.showedToast("Вы выигрывали предыдущий аукцион, поэтому не cможете участвовать!"));
        assertTrue(ShadowToast.showedToast("Вы выигрывали предыдущий аукцион, поэтому не можете участвовать!"));
        // No participant session was created on the server for the refused client.
        assertNull(AuctionApi.participant(server, phone));
    }

    private String participantId() {
        // Returns "" when no participant session has been stored yet, so the equality checks above
        // keep polling.
        return context.getSharedPreferences("participant_Id", 0).getString("auctionParticipantId", "");
    }

    private static AuctionFragment openAuction(MainActivity main) {
        return (AuctionFragment) AppHost.drawer(main, "Аукцион");
    }

    private static <T extends Fragment> T tab(AuctionFragment auction, int index, Class<T> type) {
        // The looper is idled before and after switching pages so the pager has created and
        // attached the tab's fragment before the search.
        AppHost.idleFor(100);
        ((ViewPager) auction.getView().findViewById(R.id.auctionViewPager)).setCurrentItem(index);
        AppHost.idleFor(100);
        for (Fragment f : auction.getChildFragmentManager().getFragments()) {
            if (type.isInstance(f)) {
                return type.cast(f);
            }
        }
        // Thrown when no child fragment of the requested type exists after switching to the tab.
        throw new AssertionError("no tab " + type.getSimpleName());
    }

    private static ListView list(Fragment f) {
        return f.getView().findViewById(R.id.listView);
    }

    /**
     * Waits until the trades list has a row with this name, then taps its card and returns
     * whatever fragment the main frame shows next.
     */
    private static Fragment openBids(MainActivity main, String auctionName) {
        ListView list = list(tab(openAuction(main), 1, TradeAuctionFragment.class));
        AppHost.waitUntil("the trades", () -> row(list, auctionName) != null);
        row(list, auctionName).findViewById(R.id.cardView).performClick();
        return AppHost.shown(main);
    }

    private static List<String> bidRows(Fragment bids) {
        ListView rows = bids.getView().findViewById(R.id.listView_bid);
        // Scrolls past the header views to the first bid row so those rows are laid out and
        // visible to AppHost.texts.
        rows.setSelection(rows.getHeaderViewsCount());
        AppHost.idleFor(50);
        List<String> texts = AppHost.texts(rows);
        // Removes bid times such as "12:03:45.120", which change between runs, so the tests
        // compare only names, ranks and amounts.
        texts.removeIf(t -> t.matches("\\d\\d:\\d\\d:\\d\\d\\.\\d+"));
        return texts;
    }

    private static void bet(Fragment bids, String amount) {
        ((EditText) bids.getView().findViewById(R.id.auctionBidInput)).setText(amount);
        bids.getView().findViewById(R.id.auctionPlaceBidButton).performClick();
    }
}
