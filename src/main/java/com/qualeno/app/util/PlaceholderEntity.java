/*
 * A light that implements both LightEntity and LightTarget but does nothing. It reports LUID.NULL,
 * an empty name and member list, the default color and unknown power. Every update is ignored.
 * Each callback-taking update returns null, so callers must not dereference those results.
 */
package com.qualeno.app.util;

import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.LightTarget;
import com.qualeno.core.entity.PendingResult;
import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;

import java.util.Collections;
import java.util.List;

public class PlaceholderEntity implements LightEntity, LightTarget {

    @Override
    public LightTarget getLightTarget() {
        // It is its own target, so target-level calls land on the same no-op methods.
        return this;
    }

    @Override
    public LUID getID() {
        // Every instance reports the same shared LUID.NULL rather than a distinct ID.
        return LUID.NULL;
    }

    @Override
    public String getName() {
        return "";
    }

    @Override
    public List<LUID> getMembers() {
        return Collections.emptyList();
    }

    @Override
    public HSBKColor getColor() {
        return HSBKColor.DEFAULT_COLOR;
    }

    @Override
    public void updateColor(HSBKColor color) {
    }

    @Override
    public void updateColor(HSBKColor color, long durationMillis) {
    }

    @Override
    public PendingResult<LightTarget.ColorChangeResult> updateColor(HSBKColor color, PendingResult.ResultCallback<LightTarget.ColorChangeResult> callback) {
        // The callback passed in is never invoked, and the caller gets null instead of a
        // PendingResult.
        return null;
    }

    @Override
    public PendingResult<LightTarget.ColorChangeResult> updateColor(HSBKColor color, long durationMillis, PendingResult.ResultCallback<LightTarget.ColorChangeResult> callback) {
        return null;
    }

    @Override
    public PowerState getPowerState() {
        return PowerState.UNKNOWN;
    }

    @Override
    public void updatePowerState(PowerState powerState) {
    }

    @Override
    public void updatePowerState(PowerState powerState, long durationMillis) {
    }

    @Override
    public PendingResult<LightTarget.PowerStateChangeResult> updatePowerState(PowerState powerState, PendingResult.ResultCallback<LightTarget.PowerStateChangeResult> callback) {
        // As with the color updates, no callback is invoked and the result is null.
        return null;
    }

    @Override
    public PendingResult<LightTarget.PowerStateChangeResult> updatePowerState(PowerState powerState, long durationMillis, PendingResult.ResultCallback<LightTarget.PowerStateChangeResult> callback) {
        return null;
    }

    @Override
    public String getSelectorName() {
        return "";
    }
}
