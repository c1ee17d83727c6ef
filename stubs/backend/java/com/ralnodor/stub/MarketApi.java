package com.ralnodor.stub;

/** Backend stand-in: the Market area's endpoints (shared/BACKEND.md). */
final class MarketApi {
    private MarketApi() {
    }

    static void install(Backend b) {
    }
}
