package com.ralnodor.stub;

/** Backend stand-in: the Account area's endpoints (shared/BACKEND.md). */
final class AccountApi {
    private AccountApi() {
    }

    static void install(Backend b) {
    }
}
