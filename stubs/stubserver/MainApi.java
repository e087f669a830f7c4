// Part of the replacement server stand-in: home, banners, adverts, promo codes, notifications and push state.
package stubserver;

final class MainApi {

    private MainApi() {
    }

    static void register(StubServer s) {
    }
}
