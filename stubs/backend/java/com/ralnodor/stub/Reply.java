package com.ralnodor.stub;

import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/** Backend stand-in: a reply: status, content type, body bytes and extra headers. */
public final class Reply {
    public final int status;
    public final String contentType;
    public final byte[] body;
    final List<String[]> headers = new ArrayList<>();

    public Reply(int status, String contentType, byte[] body) {
        this.status = status;
        this.contentType = contentType;
        this.body = body;
    }

    /** 200 with the value written by Json (ASCII, non-ASCII as \\uXXXX). */
    public static Reply json(Object value) {
        return new Reply(200, "application/json", Json.write(value).getBytes(StandardCharsets.US_ASCII));
    }

    public static Reply image(byte[] bytes) {
        return new Reply(200, "image/jpeg", bytes);
    }

    /** A bodyless status, e.g. 404 (the client treats any non-200 as a connection failure). */
    public static Reply status(int status) {
        return new Reply(status, "text/plain", new byte[0]);
    }

    // Style U (BACKEND.md §0): {"uniError":0,...} / {"uniError":1,"msg":...}
    public static Reply okU(Object... more) {
        return ok("uniError", more);
    }

    public static Reply errU(String msg) {
        return json(Json.obj("uniError", 1, "msg", msg));
    }

    // Style E: {"err":0,...} / {"err":1,"msg":...}
    public static Reply okE(Object... more) {
        return ok("err", more);
    }

    public static Reply errE(String msg) {
        return json(Json.obj("err", 1, "msg", msg));
    }

    private static Reply ok(String errorKey, Object[] more) {
        Map<String, Object> body = Json.obj(errorKey, 0);
        body.putAll(Json.obj(more));
        return json(body);
    }

    public Reply header(String name, String value) {
        headers.add(new String[] {name, value});
        return this;
    }
}
