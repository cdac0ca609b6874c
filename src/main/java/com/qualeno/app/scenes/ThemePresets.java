package com.qualeno.app.scenes;

import com.qualeno.core.model.HSBKColor;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/**
 * The palettes of the smarts tab's preset buttons, by button number 1 to 11. The lists are
 * mutable: applying a preset shuffles its list in place before dealing its colours to the lights.
 */
public class ThemePresets {

  public static final Map<Integer, List<HSBKColor>> presets;

  static {
    Map<Integer, List<HSBKColor>> map = new HashMap<>();
    // 1 sunset: red, orange and amber
    map.put(1, palette(hsb(5, 1f, .8f), hsb(20, 1f, .9f), hsb(35, .95f, 1f), hsb(340, .8f, .6f)));
    // 2 ocean: blues and teal
    map.put(2, palette(hsb(190, 1f, .9f), hsb(210, .9f, .8f), hsb(230, .8f, .7f), hsb(175, .7f, .8f)));
    // 3 forest: greens and moss
    map.put(3, palette(hsb(100, .9f, .7f), hsb(125, .8f, .6f), hsb(80, .7f, .8f), hsb(150, .6f, .5f)));
    // 4 candlelight: warm whites
    map.put(4, palette(white(2500, .5f), white(2750, .6f), white(3000, .7f)));
    // 5 daylight: cool whites
    map.put(5, palette(white(5500, 1f), white(6500, 1f), white(7500, .9f)));
    // 6 rainbow
    map.put(6, palette(hsb(0, 1f, 1f), hsb(60, 1f, 1f), hsb(120, 1f, 1f), hsb(180, 1f, 1f),
        hsb(240, 1f, 1f), hsb(300, 1f, 1f)));
    // 7 pastels
    map.put(7, palette(hsb(330, .35f, 1f), hsb(50, .35f, 1f), hsb(160, .35f, 1f), hsb(260, .35f, 1f)));
    // 8 romance: reds and pinks, dimmed
    map.put(8, palette(hsb(350, 1f, .5f), hsb(330, .8f, .5f), hsb(0, .9f, .4f)));
    // 9 arctic: icy blues with a cold white
    map.put(9, palette(hsb(200, .3f, 1f), hsb(190, .5f, .9f), white(9000, 1f)));
    // 10 autumn: browns, oranges and gold
    map.put(10, palette(hsb(25, .9f, .6f), hsb(40, 1f, .8f), hsb(10, .8f, .5f), hsb(50, .9f, .7f)));
    // 11 party: purple, magenta, cyan and lime
    map.put(11, palette(hsb(280, 1f, 1f), hsb(310, 1f, 1f), hsb(185, 1f, 1f), hsb(90, 1f, 1f)));
    presets = Collections.unmodifiableMap(map);
  }

  private static HSBKColor hsb(float hue, float saturation, float brightness) {
    return new HSBKColor(hue, saturation, brightness, 3500);
  }

  private static HSBKColor white(int kelvin, float brightness) {
    return new HSBKColor(0, 0, brightness, kelvin);
  }

  private static List<HSBKColor> palette(HSBKColor... colors) {
    return new ArrayList<>(Arrays.asList(colors));
  }
}
