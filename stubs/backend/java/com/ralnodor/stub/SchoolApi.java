package com.ralnodor.stub;

/** Backend stand-in: the School area's endpoints (shared/BACKEND.md). */
final class SchoolApi {
    private SchoolApi() {
    }

    static void install(Backend b) {
    }
}
