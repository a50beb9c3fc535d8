/*
 * One cached event in two shapes: a database row through modelToValues and cursorToModel, and an
 * upload item through Gson, whose SerializedName keys rename the fields to event_map, event_id,
 * timestamp and seq. The map travels as JSON text in the msg column, and timestamp is in seconds
 * as given by Reporter.currentTimestamp.
 */
package com.lorrelix.sdk.statistic;

import android.content.ContentValues;
import android.database.Cursor;

import com.google.gson.Gson;
import com.google.gson.annotations.SerializedName;
import com.google.gson.reflect.TypeToken;

import java.util.Map;

public class CacheEvent {

    @SerializedName("event_map")
    private Map<String, String> msg;

    @SerializedName("event_id")
    private String event;

    @SerializedName("timestamp")
    private long timestamp;

    /**
     * The UUID doubles as the key CacheDao.cleanAll deletes by.
     */
    @SerializedName("seq")
    private String uuid;

    private static final Gson gson = new Gson();

    CacheEvent(String event, long timestamp, Map<String, String> msg, String uuid) {
        this.msg = msg;
        this.event = event;
        this.uuid = uuid;
        this.timestamp = timestamp;
    }

    private CacheEvent() {
    }

    public String uuid() {
        return uuid;
    }

    static CacheEvent cursorToModel(Cursor c) {
        CacheEvent event = new CacheEvent();
        // Column names must match the statistics table in DbHelper; a missing column makes
        // getColumnIndex return -1.
        event.timestamp = c.getLong(c.getColumnIndex("timestamp"));
        String map = c.getString(c.getColumnIndex("msg"));
        event.msg = gson.fromJson(map, new TypeToken<Map<String, String>>() {}.getType());
        event.event = c.getString(c.getColumnIndex("event"));
        event.uuid = c.getString(c.getColumnIndex("uuid"));
        return event;
    }

    static ContentValues modelToValues(CacheEvent event) {
        ContentValues values = new ContentValues();
        values.put("event", event.event);
        values.put("timestamp", event.timestamp);
        values.put("msg", gson.toJson(event.msg, new TypeToken<Map<String, String>>() {}.getType()));
        values.put("uuid", event.uuid);
        return values;
    }


    @Override
    public String toString() {
        // The UUID is left out of this debug text.
        return "CacheEvent{" +
                "msg='" + msg + '\'' +
                ", event='" + event + '\'' +
                ", timestamp=" + timestamp +
                '}';
    }
}
