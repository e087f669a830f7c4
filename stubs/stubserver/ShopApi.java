// Part of the replacement server stand-in: the bonus shop and mobile top-up.
package stubserver;

final class ShopApi {

    private ShopApi() {
    }

    static void register(StubServer s) {
    }
}
