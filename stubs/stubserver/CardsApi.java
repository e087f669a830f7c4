// Part of the replacement server stand-in: cards, operations, tokens and invoices.
package stubserver;

final class CardsApi {

    private CardsApi() {
    }

    static void register(StubServer s) {
    }
}
