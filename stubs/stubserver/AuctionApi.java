// Part of the replacement server stand-in: auctions, participants and bids.
package stubserver;

final class AuctionApi {

    private AuctionApi() {
    }

    static void register(StubServer s) {
    }
}
