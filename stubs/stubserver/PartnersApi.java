// Part of the replacement server stand-in: partners, sales points, goods and campaigns.
package stubserver;

final class PartnersApi {

    private PartnersApi() {
    }

    static void register(StubServer s) {
    }
}
