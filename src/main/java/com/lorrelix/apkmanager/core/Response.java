/*
 * Built only through getInvalidResponse, which leaves isValid false until a handler such as
 * DownloadInterceptor sets it; the exception, info and event can be set after construction.
 */
package com.lorrelix.apkmanager.core;

import com.lorrelix.apkmanager.db.StatusModel;

/**
 * The answer to one request. status() reads the StatusModel it was built from, so it shows that
 * model's latest status; the info is the model's progress when the response was built.
 */
public class Response {
    public final RequestProtocol request;
    public final int code;
    /**
     * Public and mutable, false from construction; only a handler that acted on the request sets
     * it true.
     */
    public boolean isValid;
    public Exception e;
    private final StatusModel status;
    private DownloadInfo info;
    private Event event;

    private Response(RequestProtocol request, StatusModel status, int code) {
        this.request = request;
        this.status = status;
        this.code = code;
        // With no status model there is no info either, so info() returns null until setInfo is
        // called.
        if (status != null) {
            // Only the byte counts are copied, so rate stays 0 in this snapshot.
            info = new DownloadInfo();
            info.sofar = status.getSofar();
            info.total = status.getTotal();
        }
    }

    /**
     * Uses code 0.
     */
    public static Response getInvalidResponse(RequestProtocol request, StatusModel status) {
        return getInvalidResponse(request, status, 0);
    }

    public static Response getInvalidResponse(RequestProtocol request, StatusModel status, int code) {
        return new Response(request, status, code);
    }

    /**
     * 0 when the response carries no status.
     */
    public int status() {
        return status == null ? 0 : status.getStatus();
    }

    public DownloadInfo info() {
        return info;
    }

    public void setInfo(DownloadInfo info) {
        this.info = info;
    }

    public Event event() {
        return event;
    }

    public void setEvent(Event event) {
        this.event = event;
    }
}
