/*
 * Keeps a set of lights keyed by LUID, sends color and power commands to every member, and
 * maintains an aggregate color, power state and reachable count from the reachable members.
 * Membership changes only through addLightInternal and removeLightInternal, and the six Set
 * mutator methods throw. The collection registers itself as a listener on each member. A member's
 * color, power or reachability event then recomputes the matching aggregate and notifies
 * LightCollectionListeners only when the value changes. The instance monitor guards the map and
 * aggregate fields, mListeners has its own lock, and listeners are called on a copied list.
 */
package com.qualeno.core.entity;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.structle.Wan;
import com.qualeno.core.transport.MessageTransactionResult;
import com.qualeno.core.util.Log;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class LightCollection implements Light.LightListener, LightTarget, Set<Light> {

    private final static String ERROR_IMMUTABLE = "Invalid operation, LightCollection cannot be mutated externally";

    /**
     * Null until a recompute stores a color; volatile so getColor can read it without the monitor.
     */
    private volatile HSBKColor mColor;

    private final ArrayList<LightCollectionListener> mListeners = new ArrayList<>();
    /**
     * Keyed by LUID, whose equals treats device IDs with the same target as one key regardless of
     * site.
     */
    private final Map<LUID, Light> mLightMap = new HashMap<>();

    /**
     * Starts as UNKNOWN and is volatile, so getPowerState reads it without the monitor.
     */
    private volatile PowerState mPowerState = PowerState.UNKNOWN;
    /**
     * Starts at 0 and is written only by updateReachableCount.
     */
    private volatile int reachableCount = 0;

    public synchronized Light get(LUID id) {
        // LUID equality ignores the site for device IDs, so a device LUID with another site still
        // finds the light.
        return mLightMap.get(id);
    }

    @Override
    public synchronized List<LUID> getMembers() {
        // Built fresh on each call, so the caller gets a list it may change; the order follows the
        // map.
        List<LUID> members = new ArrayList<>();
        for (Light light: this) {
            members.add(light.getID());
        }
        return members;
    }

    @Override
    public HSBKColor getColor() {
        return mColor == null ? HSBKColor.DEFAULT_COLOR : mColor;
    }

    @Override
    public PowerState getPowerState() {
        return mPowerState;
    }

    @Override
    public synchronized void updateColor(HSBKColor color) {
        updateColor(color, 0);
    }

    @Override
    public synchronized void updateColor(HSBKColor color, long animationDuration) {
        for (Light light: mLightMap.values()) {
            light.updateColorInternal(color, animationDuration, false, null);
        }
    }

    @Override
    public synchronized PendingResult<ColorChangeResult> updateColor(HSBKColor color, PendingResult.ResultCallback<ColorChangeResult> callback) {
        return updateColor(color, 0, callback);
    }

    @Override
    public synchronized PendingResult<ColorChangeResult> updateColor(HSBKColor color, long animationDuration, PendingResult.ResultCallback<ColorChangeResult> callback) {
        // The caller's callback is set on the pending result and the child count is fixed at the
        // map size before any light gets its command. One child callback is drawn per light, and
        // the pending result returned is the one the aggregate was built with.
        PendingResult<ColorChangeResult> pendingResult = new PendingResult<>();
        ColorChangeResult result = new ColorChangeResult(color);
        AggregatePendingResult<ColorChangeResult, MessageTransactionResult> aggregateResult =
                new AggregatePendingResult<ColorChangeResult, MessageTransactionResult>(pendingResult, result, this);
        pendingResult.setResultCallback(callback);
        aggregateResult.setChildCallbackCount(mLightMap.size());
        Log.d("set child count: " + mLightMap.size());
        for (Light light: mLightMap.values()) {
            PendingResult.ResultCallback<MessageTransactionResult> childCallback = aggregateResult.getNextChildCallback();
            light.updateColorInternal(color, animationDuration, true, childCallback);
        }
        return pendingResult;
    }

    @Override
    public synchronized void updatePowerState(PowerState powerState) {
        updatePowerState(powerState, 0);
    }

    @Override
    public synchronized void updatePowerState(PowerState powerState, long animationDuration) {
        for (Light light: mLightMap.values()) {
            light.updatePowerStateInternal(powerState, animationDuration, false, null);
        }
    }

    @Override
    public synchronized PendingResult<PowerStateChangeResult> updatePowerState(PowerState powerState, PendingResult.ResultCallback<PowerStateChangeResult> callback) {
        return updatePowerState(powerState, 0, callback);
    }

    @Override
    public synchronized PendingResult<PowerStateChangeResult> updatePowerState(PowerState powerState, long animationDuration, PendingResult.ResultCallback<PowerStateChangeResult> callback) {
        // Same fan-out as the color version, except that the aggregate is built without the
        // collection reference.
        PendingResult<PowerStateChangeResult> pendingResult = new PendingResult<>();
        PowerStateChangeResult result = new PowerStateChangeResult(powerState);
        AggregatePendingResult<PowerStateChangeResult, MessageTransactionResult> aggregateResult =
                new AggregatePendingResult<PowerStateChangeResult, MessageTransactionResult>(pendingResult, result);
        pendingResult.setResultCallback(callback);
        aggregateResult.setChildCallbackCount(mLightMap.size());
        for (Light light: mLightMap.values()) {
            PendingResult.ResultCallback<MessageTransactionResult> childCallback = aggregateResult.getNextChildCallback();
            light.updatePowerStateInternal(powerState, animationDuration, true, childCallback);
        }
        return pendingResult;
    }

    public void addListener(LightCollectionListener listener) {
        synchronized (mListeners) {
            // Duplicates, judged by equals, are skipped so each listener is notified once per
            // event.
            if (!mListeners.contains(listener)) {
                mListeners.add(listener);
            }
        }
    }

    public void removeListener(LightCollectionListener listener) {
        synchronized (mListeners) {
            // Only the first matching entry is removed; the duplicate check in addListener means
            // there is at most one.
            mListeners.remove(listener);
        }
    }

    /**
     * A light whose ID is already present is ignored, even if it is a different object. Listeners
     * hear onLightAdded before the aggregates are recomputed, and every notification here runs
     * while this method still holds the monitor.
     */
    public synchronized void addLightInternal(Light light) {
        if (!mLightMap.containsKey(light.getID())) {
            mLightMap.put(light.getID(), light);
            onLightAdded(light);
            // Subscribing lets later changes on this light update the aggregates. The three
            // recomputes that follow fold the new light in straight away.
            light.addListener(this);
            updatePowerState();
            updateColor();
            updateReachableCount();
        }
    }

    public synchronized void removeLightInternal(Light light) {
        // Removal is by ID, so any Light carrying the same ID removes the stored one; an absent ID
        // does nothing.
        if (mLightMap.remove(light.getID()) != null) {
            onLightRemoved(light);
            // Unsubscribing stops the removed light from triggering recomputes in a collection it
            // no longer belongs to.
            light.removeListener(this);
            updatePowerState();
            updateColor();
            updateReachableCount();
        }
    }

    private void onLightAdded(Light light) {
        // Copying under the lock lets listeners add or remove listeners during dispatch without
        // disturbing the loop. It also keeps callbacks from running while mListeners is locked.
        List<LightCollectionListener> snapshot;
        synchronized (mListeners) {
            snapshot = new ArrayList<>(mListeners);
        }
        for (LightCollectionListener listener: snapshot) {
            listener.onLightAdded(this, light);
        }
    }

    private void onLightRemoved(Light light) {
        List<LightCollectionListener> snapshot;
        synchronized (mListeners) {
            snapshot = new ArrayList<>(mListeners);
        }
        for (LightCollectionListener listener: snapshot) {
            listener.onLightRemoved(this, light);
        }
    }

    private void onColorChanged(HSBKColor color) {
        List<LightCollectionListener> snapshot;
        synchronized (mListeners) {
            snapshot = new ArrayList<>(mListeners);
        }
        for (LightCollectionListener listener: snapshot) {
            listener.onColorChanged(this, color);
        }
    }

    private void onPowerStateChanged(PowerState powerState) {
        List<LightCollectionListener> snapshot;
        synchronized (mListeners) {
            snapshot = new ArrayList<>(mListeners);
        }
        for (LightCollectionListener listener: snapshot) {
            listener.onPowerStateChanged(this, powerState);
        }
    }

    private void onReachableCountChanged(int reachableCount) {
        List<LightCollectionListener> snapshot;
        synchronized (mListeners) {
            snapshot = new ArrayList<>(mListeners);
        }
        for (LightCollectionListener listener: snapshot) {
            listener.onReachableCountChanged(this, reachableCount);
        }
    }

    private synchronized HSBKColor calculateColor() {
        // Only reachable lights contribute, so an unreachable member does not affect the result;
        // the averaging itself is done by HSBKColor.getAverageColor.
        Collection<HSBKColor> colors = new ArrayList<>(size());
        for (Light light: this) {
            if (light.getReachability().isReachable()) {
                colors.add(light.getColor());
            }
        }
        return HSBKColor.getAverageColor(colors);
    }

    private synchronized PowerState calculatePowerState() {
        // Example: reachable lights in states A, A, B give A after the first two and MIXED at the
        // third, where the loop stops. Unreachable lights are skipped, so when none are reachable
        // the result stays UNKNOWN.
        PowerState powerState = PowerState.UNKNOWN;
        for (Light light: this) {
            if (light.getReachability().isReachable()) {
                if (powerState == PowerState.UNKNOWN) {
                    powerState = light.getPowerState();
                } else if (powerState != light.getPowerState()) {
                    powerState = PowerState.MIXED;
                    break;
                }
            }
        }
        return powerState;
    }

    /**
     * Counts the members whose reachability reports reachable; unreachable members stay in the
     * collection.
     */
    private synchronized int calculateReachableCount() {
        int reachableCount = 0;
        for (Light light: this) {
            if (light.getReachability().isReachable()) {
                reachableCount++;
            }
        }
        return reachableCount;
    }

    /**
     * A null result notifies every time, even if mColor was already null. Otherwise only a change
     * notifies. getColor reports DEFAULT_COLOR while mColor is null.
     */
    // Each aggregate is compared and stored under the lock, and its listeners are called outside it.
    private void updateColor() {
        HSBKColor color;
        synchronized (this) {
            color = calculateColor();
            if ((color != null) && color.equals(mColor)) {
                return;
            }
            mColor = color;
        }
        onColorChanged(color);
    }

    private void updatePowerState() {
        PowerState powerState;
        synchronized (this) {
            powerState = calculatePowerState();
            // An unchanged state returns before any listener is called.
            if (powerState == mPowerState) {
                return;
            }
            mPowerState = powerState;
        }
        // Runs after this method's synchronized block ends, though a caller such as
        // addLightInternal may still hold the monitor.
        onPowerStateChanged(powerState);
    }

    private void updateReachableCount() {
        int newReachableCount;
        synchronized (this) {
            newReachableCount = calculateReachableCount();
            // The field is written only when the count differs, and listeners then receive the new
            // count.
            if (reachableCount == newReachableCount) {
                return;
            }
            reachableCount = newReachableCount;
        }
        onReachableCountChanged(newReachableCount);
    }

    public int getReachableCount() {
        return reachableCount;
    }

    @Override
    public boolean equals(Object object) {
        // Identity equality: two collections with the same lights are not equal, and the inherited
        // identity hashCode stays consistent with this.
        return this == object;
    }

    // Light Listener
    @Override
    public void onNameChanged(Light light, String name) {
        // no-op
    }

    @Override
    public void onColorChanged(Light light, HSBKColor color) {
        // A light's color affects only the color aggregate, so the other two are not recomputed.
        updateColor();
    }

    @Override
    public void onPowerStateChanged(Light light, PowerState powerState) {
        updatePowerState();
    }

    @Override
    public void onReachabilityChanged(Light light, Reachability reachability) {
        // Reachability feeds all three aggregates because each one counts only reachable lights.
        updatePowerState();
        updateColor();
        updateReachableCount();
    }

    @Override
    public void onHostFirmwareVersionChanged(Light light, FirmwareVersion hostFirmwareVersion) {
        // no-op
    }

    @Override
    public void onWifiFirmwareVersionChanged(Light light, FirmwareVersion wifiFirmwareVersion) {
        // no-op
    }

    @Override
    public void onWanStatusChanged(Light light, Wan.Status wanStatus) {
        // no-op
    }

    @Override
    public void onWanAuthKeyChanged(Light light, String wanAuthKey) {
        // no-op
    }

    @Override
    public void onWanHostChanged(Light light, String wanHost) {
        // no-op
    }


    // Collection interface
    @Override
    public int size() {
        return mLightMap.size();
    }

    @Override
    public boolean isEmpty() {
        return mLightMap.isEmpty();
    }

    @Override
    public boolean contains(Object object) {
        // Membership is by ID, so a different Light object with a stored light's ID counts as
        // contained; an object that is not a Light never does.
        return (object instanceof Light) && mLightMap.containsKey(((Light)object).getID());
    }

    @Override
    public Iterator<Light> iterator() {
        // Returns the map's live values iterator without taking the monitor.
        return mLightMap.values().iterator();
    }

    @Override
    public synchronized Object[] toArray() {
        return mLightMap.values().toArray();
    }

    @Override
    public <T> T[] toArray(T[] array) {
        Collection<Light> values = mLightMap.values();
        return values.toArray(array);
    }

    @Override
    public boolean containsAll(Collection<?> collection) {
        // Goes through the values view, so this matches with Light.equals rather than by ID as
        // contains does.
        Collection<Light> values = mLightMap.values();
        return values.containsAll(collection);
    }

    @Override
    public boolean add(Light object) {
        throw new UnsupportedOperationException(ERROR_IMMUTABLE);
    }

    @Override
    public boolean remove(Object object) {
        throw new UnsupportedOperationException(ERROR_IMMUTABLE);
    }

    @Override
    public boolean addAll(Collection<? extends Light> collection) {
        throw new UnsupportedOperationException(ERROR_IMMUTABLE);
    }

    @Override
    public boolean retainAll(Collection<?> collection) {
        throw new UnsupportedOperationException(ERROR_IMMUTABLE);
    }

    @Override
    public boolean removeAll(Collection<?> collection) {
        throw new UnsupportedOperationException(ERROR_IMMUTABLE);
    }

    @Override
    public void clear() {
        throw new UnsupportedOperationException(ERROR_IMMUTABLE);
    }

    /**
     * Each callback fires after the collection's own state has changed. onLightAdded and
     * onLightRemoved come before the aggregates are recomputed.
     */
    public interface LightCollectionListener {
        void onLightAdded(LightCollection lightCollection, Light light);
        void onLightRemoved(LightCollection lightCollection, Light light);
        void onColorChanged(LightCollection lightCollection, HSBKColor color);
        void onPowerStateChanged(LightCollection lightCollection, PowerState powerState);
        void onReachableCountChanged(LightCollection lightCollection, int reachableCount);
    }
}
