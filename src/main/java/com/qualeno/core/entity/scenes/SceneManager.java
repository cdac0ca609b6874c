package com.qualeno.core.entity.scenes;

import com.qualeno.core.entity.LUID;

// TODO: Complete this class

/**
 * Provides scene entities.
 */
public class SceneManager {

    /****************
     * Getters
     ****************/

    public Scene getScene(LUID sceneId){
        return null;
    }

}
