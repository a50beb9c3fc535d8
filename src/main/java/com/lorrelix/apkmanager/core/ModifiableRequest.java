/*
 * A per-action wrapper around the caller's Request. It forwards every RequestProtocol getter to
 * the original and adds mutable record, status and event fields that interceptors fill while the
 * chain runs. It has no locking, so it should stay owned by the single AsyncAction that created
 * it.
 */
package com.lorrelix.apkmanager.core;

import com.lorrelix.apkmanager.db.AppModel;
import com.lorrelix.apkmanager.db.RecordModel;
import com.lorrelix.apkmanager.db.StatusModel;
import com.lorrelix.apkmanager.interfaces.Config;

public final class ModifiableRequest implements RequestProtocol {

    /**
     * Shared with the caller, so a later reset() on it changes what action() returns here.
     */
    private final Request originRequest;

    private RecordModel record;
    private StatusModel status;

    private Event mEvent;

    public ModifiableRequest(Request outerRequest) {
        this.originRequest = outerRequest;
    }

    public StatusModel status() {
        // Null until an interceptor calls setStatus.
        return status;
    }

    public void setStatus(StatusModel status) {
        this.status = status;
    }

    public Request getOriginRequest() {
        return originRequest;
    }

    public RecordModel record() {
        return record;
    }

    public void setRecord(RecordModel record) {
        this.record = record;
    }

    @Override
    public AppModel model() {
        return originRequest.model();
    }

    @Override
    public int appId() {
        return originRequest.appId();
    }

    @Override
    public int action() {
        return originRequest.action();
    }

    @Override
    public String downloadUrl() {
        return originRequest.downloadUrl();
    }

    @Override
    public String packageName() {
        return originRequest.packageName();
    }

    @Override
    public String filePath() {
        return originRequest.filePath();
    }

    @Override
    public Config config() {
        return originRequest.config();
    }

    public Event event(){
        return mEvent;
    }

    public void setEvent(Event event){
        this.mEvent = event;
    }

    @Override
    public String toString() {
        // The event field is left out of this text.
        return "ModifiableRequest{" +
                "originRequest=" + originRequest +
                ", record=" + record +
                ", statusModel=" + status +
                '}';
    }
}
