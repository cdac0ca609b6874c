/*
 * Part of the stand-in for Google Play Services' wearable API (not served); not a Play Services
 * class. The in-process wearable network of one application: the phone is its local node, and a
 * run adds the watch nodes (com.qualeno.standin.Watch) through the public methods here. It keeps
 * the data items the nodes put, tells the data listeners (and the app's WearableListenerService)
 * of each change, and delivers messages between the local node and the connected watch nodes.
 * Listeners are told on the main thread; those of a client that has disconnected are dropped.
 */
package com.google.android.gms.wearable;

import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.ServiceConnection;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Handler;
import android.os.IBinder;
import android.os.Looper;

import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.PendingResult;
import com.google.android.gms.common.api.PendingResults;
import com.google.android.gms.common.api.Status;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.WeakHashMap;
import java.util.function.Consumer;

public final class DataLayer {

    /** WearableStatusCodes.TARGET_NODE_NOT_CONNECTED. */
    static final int TARGET_NODE_NOT_CONNECTED = 4000;

    private static final Map<Context, DataLayer> LAYERS = new WeakHashMap<>();

    /** The network of the context's application. */
    public static synchronized DataLayer of(Context context) {
        Context application = context.getApplicationContext() != null ? context.getApplicationContext() : context;
        DataLayer layer = LAYERS.get(application);
        if (layer == null) {
            layer = new DataLayer(application);
            LAYERS.put(application, layer);
        }
        return layer;
    }

    private static final class SimpleNode implements Node {
        final String id;
        final String displayName;

        SimpleNode(String id, String displayName) {
            this.id = id;
            this.displayName = displayName;
        }

        @Override
        public String getId() {
            return id;
        }

        @Override
        public String getDisplayName() {
            return displayName;
        }

        @Override
        public boolean isNearby() {
            // Every node reports nearby in this stub. Play Services gives false for a node that it
            // reaches only through the cloud.
            return true;
        }

        @Override
        public String toString() {
            return "Node{" + displayName + ", id=" + id + "}";
        }
    }

    private static final class StoredItem implements DataItem {
        private final Uri uri;
        private byte[] data;

        StoredItem(Uri uri, byte[] data) {
            this.uri = uri;
            this.data = data;
        }

        @Override
        public Uri getUri() {
            return uri;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public DataItem setData(byte[] data) {
            this.data = data;
            return this;
        }

        @Override
        public DataItem freeze() {
            return new StoredItem(uri, data == null ? null : data.clone());
        }
    }

    private static final class Event implements DataEvent {
        private final int type;
        private final DataItem item;

        Event(int type, DataItem item) {
            this.type = type;
            this.item = item;
        }

        @Override
        public int getType() {
            return type;
        }

        @Override
        public DataItem getDataItem() {
            return item;
        }

        @Override
        public DataEvent freeze() {
            return new Event(type, item.freeze());
        }
    }

    private static final class Message implements MessageEvent {
        private final int requestId;
        private final String path;
        private final byte[] data;
        private final String sourceNodeId;

        Message(int requestId, String path, byte[] data, String sourceNodeId) {
            this.requestId = requestId;
            this.path = path;
            this.data = data;
            this.sourceNodeId = sourceNodeId;
        }

        @Override
        public int getRequestId() {
            return requestId;
        }

        @Override
        public String getPath() {
            return path;
        }

        @Override
        public byte[] getData() {
            return data;
        }

        @Override
        public String getSourceNodeId() {
            return sourceNodeId;
        }
    }

    /** A listener added through a client. */
    private static final class Registration {
        final GoogleApiClient client;
        final Object listener;

        Registration(GoogleApiClient client, Object listener) {
            this.client = client;
            this.listener = listener;
        }
    }

    /** Weakly, as the map of layers holds its application weakly. */
    private final WeakReference<Context> context;
    private final Handler main = new Handler(Looper.getMainLooper());
    private final Node local;
    private final Map<String, Node> peers = new LinkedHashMap<>();
    private final Map<String, MessageApi.MessageListener> inboxes = new LinkedHashMap<>();
    private final Map<Uri, byte[]> items = new LinkedHashMap<>();
    private final List<Registration> registrations = new ArrayList<>();
    private int lastRequestId;

    private DataLayer(Context context) {
        this.context = new WeakReference<>(context);
        local = new SimpleNode(String.format("%08x", new Random().nextInt()), "phone");
    }

    // ---- The nodes' side, for runs -------------------------------------------------------------

    public String getLocalNodeId() {
        return local.getId();
    }

    /** A watch node connects; the messages sent to it go to its inbox. */
    public Node connect(String nodeId, String displayName, MessageApi.MessageListener inbox) {
        final Node node = new SimpleNode(nodeId, displayName);
        synchronized (this) {
            peers.put(nodeId, node);
            inboxes.put(nodeId, inbox);
        }
        tell(NodeApi.NodeListener.class, listener -> listener.onPeerConnected(node));
        return node;
    }

    public void disconnect(String nodeId) {
        final Node node;
        synchronized (this) {
            node = peers.remove(nodeId);
            inboxes.remove(nodeId);
        }
        if (node != null) {
            tell(NodeApi.NodeListener.class, listener -> listener.onPeerDisconnected(node));
        }
    }

    /** Stores the request's data as the node's item at the request's path. */
    public DataItem putDataItem(String nodeId, PutDataRequest request) {
        Uri uri = request.getUri().buildUpon().authority(nodeId).build();
        byte[] data = request.getData() == null ? new byte[0] : request.getData().clone();
        synchronized (this) {
            items.put(uri, data);
        }
        final DataItem item = new StoredItem(uri, data);
        // Listeners here are told of every put, even when the data is the same as before. Play
        // Services calls onDataChanged only when an item's data actually changes.
        tell(DataApi.DataListener.class, listener -> listener.onDataChanged(
                new DataEventBuffer(Collections.singletonList(new Event(DataEvent.TYPE_CHANGED, item.freeze())))));
        return item.freeze();
    }

    /** The items at uri: wear://node/path, or wear:/path for that path on every node. */
    public synchronized List<DataItem> getDataItems(Uri uri) {
        List<DataItem> found = new ArrayList<>();
        for (Map.Entry<Uri, byte[]> item : items.entrySet()) {
            if (matches(uri, item.getKey())) {
                found.add(new StoredItem(item.getKey(), item.getValue().clone()));
            }
        }
        return found;
    }

    public int deleteDataItems(Uri uri) {
        final List<DataEvent> deleted = new ArrayList<>();
        synchronized (this) {
            for (Iterator<Map.Entry<Uri, byte[]>> it = items.entrySet().iterator(); it.hasNext(); ) {
                Map.Entry<Uri, byte[]> item = it.next();
                if (matches(uri, item.getKey())) {
                    deleted.add(new Event(DataEvent.TYPE_DELETED, new StoredItem(item.getKey(), item.getValue())));
                    it.remove();
                }
            }
        }
        if (!deleted.isEmpty()) {
            tell(DataApi.DataListener.class, listener -> listener.onDataChanged(new DataEventBuffer(deleted)));
        }
        return deleted.size();
    }

    private static boolean matches(Uri query, Uri uri) {
        return (query.getAuthority() == null || query.getAuthority().isEmpty() || query.getAuthority().equals(uri.getAuthority()))
                && (query.getPath() == null || query.getPath().isEmpty() || query.getPath().equals(uri.getPath()));
    }

    /**
     * Sends a message from one node to another: its request id, or MessageApi.UNKNOWN_REQUEST_ID
     * when either node is not on the network. The local node's listeners (and
     * WearableListenerService) are told of the messages to it, a watch's inbox of those to it.
     */
    public int sendMessage(String sourceNodeId, String targetNodeId, String path, byte[] data) {
        final MessageApi.MessageListener inbox;
        final MessageEvent message;
        synchronized (this) {
            boolean toLocal = local.getId().equals(targetNodeId);
            if (!(toLocal || peers.containsKey(targetNodeId))
                    || !(local.getId().equals(sourceNodeId) || peers.containsKey(sourceNodeId))) {
                return MessageApi.UNKNOWN_REQUEST_ID;
            }
            inbox = toLocal ? null : inboxes.get(targetNodeId);
            message = new Message(++lastRequestId, path, data == null ? new byte[0] : data.clone(), sourceNodeId);
        }
        if (inbox == null) {
            tell(MessageApi.MessageListener.class, listener -> listener.onMessageReceived(message));
        } else {
            main.post(() -> inbox.onMessageReceived(message));
        }
        return message.getRequestId();
    }

    // ---- Telling listeners ---------------------------------------------------------------------

    /**
     * Calls the listeners of that type added through clients still connected, then the app's
     * WearableListenerServices, on the main thread.
     */
    private <T> void tell(final Class<T> type, final Consumer<T> call) {
        main.post(() -> {
            List<T> listeners = new ArrayList<>();
            synchronized (DataLayer.this) {
                for (Iterator<Registration> it = registrations.iterator(); it.hasNext(); ) {
                    Registration registration = it.next();
                    if (!registration.client.isConnected()) {
                        it.remove();
                    } else if (type.isInstance(registration.listener)) {
                        listeners.add(type.cast(registration.listener));
                    }
                }
            }
            for (T listener : listeners) {
                call.accept(listener);
            }
            tellServices(service -> call.accept(type.cast(service)));
        });
    }

    /** Binds each service of the app that takes BIND_LISTENER, calls it, and lets it go. */
    private void tellServices(final Consumer<WearableListenerService> call) {
        final Context context = this.context.get();
        if (context == null) {
            return;
        }
        Intent query = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION).setPackage(context.getPackageName());
        List<ResolveInfo> services = context.getPackageManager().queryIntentServices(query, 0);
        for (ResolveInfo info : services) {
            Intent intent = new Intent(WearableListenerService.BIND_LISTENER_INTENT_ACTION)
                    .setClassName(info.serviceInfo.packageName, info.serviceInfo.name);
            context.bindService(intent, new ServiceConnection() {
                @Override
                public void onServiceConnected(ComponentName name, IBinder binder) {
                    if (binder instanceof WearableListenerService.ListenerBinder) {
                        call.accept(((WearableListenerService.ListenerBinder) binder).getService());
                    }
                    context.unbindService(this);
                }

                @Override
                public void onServiceDisconnected(ComponentName name) {
                }
            }, Context.BIND_AUTO_CREATE);
        }
    }

    // ---- The API, as the app calls it ------------------------------------------------------------

    /** DataApi, MessageApi and NodeApi: each call goes to the layer of the client's application. */
    static final class Apis implements DataApi, MessageApi, NodeApi {

        private static DataLayer layer(GoogleApiClient client) {
            if (!client.hasConnectedApi(Wearable.API)) {
                throw new IllegalStateException("GoogleApiClient is not connected yet.");
            }
            return of(client.getContext());
        }

        private static PendingResult<Status> add(GoogleApiClient client, Object listener) {
            DataLayer layer = layer(client);
            synchronized (layer) {
                layer.registrations.add(new Registration(client, listener));
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }

        private static PendingResult<Status> remove(GoogleApiClient client, Object listener) {
            DataLayer layer = layer(client);
            synchronized (layer) {
                for (Iterator<Registration> it = layer.registrations.iterator(); it.hasNext(); ) {
                    if (it.next().listener == listener) {
                        it.remove();
                    }
                }
            }
            return PendingResults.immediatePendingResult(new Status(0));
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, DataListener listener) {
            return add(client, listener);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, DataListener listener) {
            return remove(client, listener);
        }

        @Override
        public PendingResult<DataItemResult> putDataItem(GoogleApiClient client, PutDataRequest request) {
            DataLayer layer = layer(client);
            final DataItem item = layer.putDataItem(layer.getLocalNodeId(), request);
            return PendingResults.immediatePendingResult(new DataItemResult() {
                @Override
                public DataItem getDataItem() {
                    return item;
                }

                @Override
                public Status getStatus() {
                    return new Status(0);
                }
            });
        }

        @Override
        public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client) {
            return getDataItems(client, new Uri.Builder().scheme(PutDataRequest.WEAR_URI_SCHEME).build());
        }

        @Override
        public PendingResult<DataItemBuffer> getDataItems(GoogleApiClient client, Uri uri) {
            return PendingResults.immediatePendingResult(new DataItemBuffer(new Status(0), layer(client).getDataItems(uri)));
        }

        @Override
        public PendingResult<DeleteDataItemsResult> deleteDataItems(GoogleApiClient client, Uri uri) {
            final int deleted = layer(client).deleteDataItems(uri);
            return PendingResults.immediatePendingResult(new DeleteDataItemsResult() {
                @Override
                public int getNumDeleted() {
                    return deleted;
                }

                @Override
                public Status getStatus() {
                    return new Status(0);
                }
            });
        }

        @Override
        public PendingResult<SendMessageResult> sendMessage(GoogleApiClient client, String nodeId, String path, byte[] data) {
            DataLayer layer = layer(client);
            final int requestId = layer.sendMessage(layer.getLocalNodeId(), nodeId, path, data);
            return PendingResults.immediatePendingResult(new SendMessageResult() {
                @Override
                public int getRequestId() {
                    return requestId;
                }

                @Override
                public Status getStatus() {
                    return new Status(requestId == UNKNOWN_REQUEST_ID ? TARGET_NODE_NOT_CONNECTED : 0);
                }
            });
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, MessageListener listener) {
            return add(client, listener);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, MessageListener listener) {
            return remove(client, listener);
        }

        @Override
        public PendingResult<Status> addListener(GoogleApiClient client, NodeListener listener) {
            return add(client, listener);
        }

        @Override
        public PendingResult<Status> removeListener(GoogleApiClient client, NodeListener listener) {
            return remove(client, listener);
        }

        @Override
        public PendingResult<GetConnectedNodesResult> getConnectedNodes(GoogleApiClient client) {
            DataLayer layer = layer(client);
            final List<Node> nodes;
            synchronized (layer) {
                nodes = new ArrayList<>(layer.peers.values());
            }
            return PendingResults.immediatePendingResult(new GetConnectedNodesResult() {
                @Override
                public List<Node> getNodes() {
                    return nodes;
                }

                @Override
                public Status getStatus() {
                    return new Status(0);
                }
            });
        }

        @Override
        public PendingResult<GetLocalNodeResult> getLocalNode(GoogleApiClient client) {
            final Node local = layer(client).local;
            return PendingResults.immediatePendingResult(new GetLocalNodeResult() {
                @Override
                public Node getNode() {
                    return local;
                }

                @Override
                public Status getStatus() {
                    return new Status(0);
                }
            });
        }
    }
}
