// Stands in for a watch paired with the phone: a node of the in-process data layer of the
// wearable stand-in (com.google.android.gms.wearable), whose app puts its own data items, sends
// the phone messages, and reads what the phone puts and sends it.
package com.qualeno.standin;

import android.content.Context;
import android.net.Uri;

import com.google.android.gms.wearable.DataItem;
import com.google.android.gms.wearable.DataLayer;
import com.google.android.gms.wearable.DataMap;
import com.google.android.gms.wearable.MessageApi;
import com.google.android.gms.wearable.MessageEvent;
import com.google.android.gms.wearable.PutDataMapRequest;
import com.google.android.gms.wearable.PutDataRequest;

import java.util.ArrayList;
import java.util.List;

/** A watch node of the phone's wearable network; it keeps the messages it is sent, in order. */
public final class Watch implements MessageApi.MessageListener {

    private final DataLayer layer;
    private final String id;
    private final String displayName;
    private final List<MessageEvent> messages = new ArrayList<>();

    /** The watch of the context's application, with this node id and name, not yet connected. */
    public Watch(Context context, String id, String displayName) {
        this.layer = DataLayer.of(context);
        this.id = id;
        this.displayName = displayName;
    }

    public String getId() {
        return id;
    }

    /** In reach of the phone: the phone's node listeners are told. */
    public void connect() {
        layer.connect(id, displayName, this);
    }

    public void disconnect() {
        layer.disconnect(id);
    }

    /** Puts the map as this watch's data item at path; the phone's data listeners are told. */
    public void putDataItem(String path, DataMap dataMap) {
        PutDataMapRequest request = PutDataMapRequest.create(path);
        request.getDataMap().putAll(dataMap);
        layer.putDataItem(id, request.asPutDataRequest());
    }

    /** Sends the phone a message; false when this watch is not connected. */
    public boolean sendMessage(String path, byte[] data) {
        return layer.sendMessage(id, layer.getLocalNodeId(), path, data) != MessageApi.UNKNOWN_REQUEST_ID;
    }

    /** The data map the phone last put at path, or null. */
    public DataMap getPhoneDataMap(String path) {
        Uri uri = new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).authority(layer.getLocalNodeId()).path(path).build();
        List<DataItem> items = layer.getDataItems(uri);
        return items.isEmpty() ? null : DataMap.fromByteArray(items.get(0).getData());
    }

    /** The paths of the messages the phone sent this watch, in order. */
    public synchronized List<String> getMessagePaths() {
        List<String> paths = new ArrayList<>();
        for (MessageEvent message : messages) {
            paths.add(message.getPath());
        }
        return paths;
    }

    @Override
    public synchronized void onMessageReceived(MessageEvent messageEvent) {
        messages.add(messageEvent);
    }
}
