/*
 * Scene entity whose ID and name are both returned as null; its selector name is built by
 * formatting getID() after a "scene_id:" prefix.
 */
package com.qualeno.core.entity.scenes;

import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;

public class Scene implements Entity {

    /****************
     * Overriders
     ****************/

    @Override
    public LUID getID() {
        return null;
    }

    @Override
    public String getName() {
        return null;
    }

    @Override
    public String getSelectorName() {
        return String.format("scene_id:%s", getID());
    }

}
