package com.ralnodor.stub;

/** Backend stand-in: the Image area's endpoints (shared/BACKEND.md). */
final class ImageApi {
    private ImageApi() {
    }

    static void install(Backend b) {
    }
}
