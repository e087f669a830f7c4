/*
 * Drives a logged-in MainActivity under Robolectric through the partners grid, the map of sales
 * points and the campaigns list, and checks the texts, dialogs, started intents and map markers
 * each screen shows. Screens load asynchronously, so every check polls through AppHost.waitUntil,
 * and the helpers shows, partners and campaign wrap the common waits. The server's seed is shared
 * by all tests. It is changed only while holding server.state, and a test that changes it restores
 * it in a finally block.
 */
package lpm.kz.kopilka;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;
import static lpm.kz.kopilka.AppHost.text;

import android.content.Intent;
import android.os.SystemClock;
import android.support.v4.app.Fragment;
import android.support.v7.app.AlertDialog;
import android.support.v7.widget.RecyclerView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ListView;

import com.google.android.gms.maps.model.Marker;

import java.util.Arrays;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import lpm.kz.kopilka.activities.MainActivity;
import lpm.kz.kopilka.fragments.CampaignFragment;
import lpm.kz.kopilka.fragments.CustomCampaignFragment;
import lpm.kz.kopilka.fragments.GoodsListFragment;
import lpm.kz.kopilka.fragments.MerchantFragment;
import lpm.kz.kopilka.fragments.MyTicketsFragment;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;

import stubserver.StubServer;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = AppHost.NoGeocoder.class)
public class PartnersTest {

    @Test
    public void aPartnerOfTheClientsCityOpensItsCardWithPointsLinksAndGoods() {
        MainActivity main = AppHost.loggedIn();
        // The grid is tapped only after it shows exactly the two bonus labels of the seeded city's
        // partners, so row 0 is a known partner.
        tap(partners(main, "5%", "до 10%"), 0);
        assertTrue(AppHost.shown(main) instanceof MerchantFragment);
        // The title lives in a static view on MainActivity and is filled once the merchant's data
        // arrives, so it is polled rather than read once.
        AppHost.waitUntil("the partner's card", () -> "Кофейня «Зерно»".equals(MainActivity.textViewTitle.getText().toString()));
        View card = AppHost.shown(main).getView();
        AppHost.waitUntil("the points on the card's map", () -> markers(card).size() == 3);
        assertTrue(shows(card, "Пн-Пт 8:00-22:00\nСб-Вс 9:00-23:00", "+7 727 000 00 01\n+7 701 000 00 01",
                "https://coffee.example", "5%", "Бонусы не начисляются на алкоголь"));

        card.findViewById(R.id.relativeLayoutWebSite).performClick();
        // getNextStartedActivity removes the intent it returns, so each assertion consumes exactly
        // one started activity.
        assertEquals("https://coffee.example", shadowOf(main).getNextStartedActivity().getDataString());
        card.findViewById(R.id.relativeLayoutContacts).performClick();
        ListView numbers = ((AlertDialog) ShadowDialog.getLatestDialog()).getListView();
        // Position 1 picks the second phone number, so the dial intent must carry "+7 701 000 00
        // 01" rather than the first one.
        numbers.performItemClick(null, 1, 1);
        Intent dial = shadowOf(main).getNextStartedActivity();
        assertEquals(Intent.ACTION_DIAL + " tel:+7 701 000 00 01", dial.getAction() + " " + dial.getDataString());

        card.findViewById(R.id.buttonGoods).performClick();
        Fragment goods = AppHost.shown(main);
        assertTrue(goods instanceof GoodsListFragment);
        AppHost.waitUntil("the partner's goods", () -> {
            // Idling inside the condition lets queued adapter work run between polls.
            AppHost.idleFor(50);
            return shows(goods.getView(), "Капучино|Цена: |900| KZT|Бонусы: |45|5%", "Круассан|Цена: |600| KZT|Бонусы: |30|5%");
        });
    }

    @Test
    public void partnersOfAnotherCityAfterTheClientMoved() {
        StubServer server = AppHost.server();
        // The seed is written under the same lock the server code uses, so a request in flight
        // never sees a half-made change.
        synchronized (server.state) {
            AppHost.seed().cityId = 2;
        }
        try {
            // After the move the grid must list exactly two partners, with bonuses 5% and 7%.
            partners(AppHost.loggedIn(), "5%", "7%");
        } finally {
            // The city is restored even when the wait fails, because later tests expect the client
            // in city 1.
            synchronized (server.state) {
                AppHost.seed().cityId = 1;
            }
        }
    }

    @Test
    public void mapShowsEveryPointAndOpensItsPartner() {
        MainActivity main = AppHost.loggedIn();
        main.findViewById(R.id.imageButton_map).performClick();
        View map = AppHost.shown(main).getView();
        // Markers are counted by distinct "lat,lng" strings, so duplicate markers at one point
        // cannot reach five.
        AppHost.waitUntil("every sales point", () -> positions(markers(map)).size() == 5);
        Marker wash = null;
        for (Marker m : markers(map)) {
            // An exact double comparison picks the marker placed at the seeded latitude. If none
            // matches, wash stays null.
            if (m.getPosition().latitude == 51.1694) {
                wash = m;
            }
        }
        // clickMarker returns the info window built for that marker, and its four fields are
        // joined with "|" for one comparison.
        View window = AppHost.map(map).clickMarker(wash);
        assertEquals("Блеск на Сарыарке|пр. Сарыарка, 3|+7 717 000 00 30|7%", text(window, R.id.textViewTitle) + "|"
                + text(window, R.id.textViewAddress) + "|" + text(window, R.id.textViewContacts) + "|" + text(window, R.id.imageViewBonus));
        AppHost.map(map).clickInfoWindow(wash);
        assertTrue(AppHost.shown(main) instanceof MerchantFragment);
        AppHost.waitUntil("the partner's card", () -> "Автомойка «Блеск»".equals(MainActivity.textViewTitle.getText().toString()));
    }

    @Test
    public void plainCampaignOpensItsDetails() {
        Fragment details = campaign(AppHost.loggedIn(), 0);
        // The class is compared with equals, so a subclass such as CustomCampaignFragment would
        // fail here.
        assertEquals(CampaignFragment.class, details.getClass());
        AppHost.waitUntil("the campaign", () -> shows(details.getView(), "Двойные бонусы за кофе|Сроки проведения акции:",
                "Получайте двойные бонусы за каждую чашку кофе.", "Покажите карту на кассе."));
    }

    @Test
    public void customCampaignsShowTheirWinnersOrCountDownAndListMyTickets() {
        MainActivity main = AppHost.loggedIn();
        // Row 2 is the finished custom campaign, which lists its winners instead of a timer.
        View finished = campaign(main, 2).getView();
        AppHost.waitUntil("the winners", () -> {
            AppHost.idleFor(50);
            return shows(finished, "Победители|1|Айгерим С.|Карта: |6392 0000 0000 1234|Билет: |000017|Приз: |Велосипед",
                    "2|Иван П.|Карта: |6392 0000 0000 5678|Билет: |000042|Приз: |Самокат");
        });
        assertEquals(View.GONE, finished.findViewById(R.id.timer_layout).getVisibility());

        Fragment lottery = campaign(main, 1);
        assertEquals(CustomCampaignFragment.class, lottery.getClass());
        // The seeded campaign ends five days after the server started.
        AppHost.waitUntil("the countdown and the ticket count", () -> "3".equals(MainActivity.textViewTickets.getText().toString())
                && shows(lottery.getView(), "Осенний розыгрыш|До розыгрыша осталось:|0|4|:|2|3|:"));
        // While the countdown runs, the winners block stays hidden.
        assertEquals(View.GONE, lottery.getView().findViewById(R.id.winners_container).getVisibility());

        // The ticket counter in the activity's header opens the ticket list.
        MainActivity.linearLayoutTickets.performClick();
        Fragment tickets = AppHost.shown(main);
        assertEquals(MyTicketsFragment.class, tickets.getClass());
        AppHost.waitUntil("my tickets", () -> shows(tickets.getView(), "3|БИЛЕТА", "№000205", "№000318", "№001024"));
    }

    /** True if the screen's visible texts, joined by "|", hold each part. */
    private static boolean shows(View screen, String... parts) {
        // Parts are matched against the joined string, so a part such as "Цена: |900" matches two
        // neighbouring texts in that order.
        String all = String.join("|", AppHost.texts(screen));
        for (String part : parts) {
            if (!all.contains(part)) {
                return false;
            }
        }
        return true;
    }

    /** The partners grid from the drawer, once it shows the given bonuses. */
    private static RecyclerView partners(MainActivity main, String... bonuses) {
        RecyclerView grid = AppHost.drawer(main, "Партнёры").getView().findViewById(R.id.recyclerView);
        AppHost.waitUntil("partners " + Arrays.toString(bonuses), () -> {
            AppHost.idleFor(50);
            // The list must equal the bonuses in order and in count, so an extra or missing
            // partner keeps the wait polling until it gives up.
            return AppHost.texts(grid).equals(Arrays.asList(bonuses));
        });
        return grid;
    }

    /** Taps the campaign at this place in the list from the drawer, once it holds the three seeded campaigns. */
    private static Fragment campaign(MainActivity main, int position) {
        // The group row "Акции и промокоды" is tapped only when its "Акции" row is not yet listed
        // in the drawer.
        if (!AppHost.drawerRows(main).contains("Акции")) {
            AppHost.drawer(main, "Акции и промокоды");
        }
        ListView list = AppHost.drawer(main, "Акции").getView().findViewById(R.id.listView);
        // The click is made only once the adapter holds all three seeded campaigns, so the
        // position refers to a loaded row.
        AppHost.waitUntil("the campaigns", () -> list.getAdapter().getCount() == 3);
        list.performItemClick(null, position, position);
        return AppHost.shown(main);
    }

    /** A finger tap on a row of the grid, through its touch listeners. */
    private static void tap(RecyclerView grid, int position) {
        // This uses the child index, so the position counts from the first laid-out row.
        View row = grid.getChildAt(position);
        // The tap lands at the row's centre, in the grid's own coordinates.
        float x = row.getLeft() + row.getWidth() / 2f, y = row.getTop() + row.getHeight() / 2f;
        long t = SystemClock.uptimeMillis();
        // A DOWN followed by an UP 50 ms later at the same point reaches the grid's touch
        // listeners, which performClick on the row would bypass.
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        grid.dispatchTouchEvent(MotionEvent.obtain(t, t + 50, MotionEvent.ACTION_UP, x, y, 0));
        // Idling lets the fragment change started by the tap take effect before the caller
        // inspects the screen.
        AppHost.idleFor(100);
    }

    private static List<Marker> markers(View screen) {
        // Idling first lets queued marker additions reach the map before they are read.
        AppHost.idleFor(50);
        return AppHost.map(screen).getMarkers();
    }

    /**
     * Each marker becomes a "lat,lng" string, so markers at the same point collapse into one
     * entry.
     */
    private static Set<String> positions(List<Marker> markers) {
        Set<String> out = new HashSet<>();
        for (Marker m : markers) {
            out.add(m.getPosition().latitude + "," + m.getPosition().longitude);
        }
        return out;
    }
}
