// Part of the replacement server stand-in: purchases and gifts (possessions).
package stubserver;

final class GiftsApi {

    private GiftsApi() {
    }

    static void register(StubServer s) {
    }
}
