/*
 * A plain holder pairing a scene's id and name with its list of HSBKColor values.
 */
package com.qualeno.app.scenes;

import com.qualeno.core.model.HSBKColor;

import java.util.List;

public class Scene {
    public String name;
    public long id;
    public List<HSBKColor> colors;

    public Scene(long id, String name, List<HSBKColor> colors) {
        this.id = id;
        this.name = name;
        this.colors = colors;
    }
}
