/*
 * Entity that exposes the light target it can control.
 */
package com.qualeno.core.entity;

public interface LightEntity extends Entity {
    LightTarget getLightTarget();
}
