/*
 * Defines the operations shared by anything lit as one unit: reading its members, color and power
 * state, and changing color or power. Each change comes in four overloads, with or without an
 * animation duration and with or without a callback. The callback forms return a PendingResult
 * whose result type carries the requested value.
 */
package com.qualeno.core.entity;

import com.qualeno.core.model.HSBKColor;
import com.qualeno.core.model.PowerState;
import com.qualeno.core.transport.MultiDeviceTransactionResult;

import java.util.List;

public interface LightTarget {
    List<LUID> getMembers();

    HSBKColor getColor();
    void updateColor(HSBKColor color);
    void updateColor(HSBKColor color, long animationDuration);
    PendingResult<ColorChangeResult> updateColor(HSBKColor color, PendingResult.ResultCallback<ColorChangeResult> callback);
    PendingResult<ColorChangeResult> updateColor(HSBKColor color, long animationDuration, PendingResult.ResultCallback<ColorChangeResult> callback);

    PowerState getPowerState();
    void updatePowerState(PowerState powerState);
    void updatePowerState(PowerState powerState, long animationDuration);
    PendingResult<PowerStateChangeResult> updatePowerState(PowerState powerState, PendingResult.ResultCallback<PowerStateChangeResult> callback);
    PendingResult<PowerStateChangeResult> updatePowerState(PowerState powerState, long animationDuration, PendingResult.ResultCallback<PowerStateChangeResult> callback);

    /**
     * Carries the requested color alongside the multi-device transaction outcome.
     */
    class ColorChangeResult extends MultiDeviceTransactionResult {

        private HSBKColor mColor;

        public ColorChangeResult(HSBKColor color) {
            mColor = color;
        }

        public HSBKColor getColor() {
            return mColor;
        }
    }

    /**
     * Carries the requested power state alongside the multi-device transaction outcome.
     */
    class PowerStateChangeResult extends MultiDeviceTransactionResult {

        private PowerState mPowerState;

        public PowerStateChangeResult(PowerState powerState) {
            mPowerState = powerState;
        }

        public PowerState getPowerState() {
            return mPowerState;
        }
    }
}
