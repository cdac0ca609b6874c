package com.qualeno.app.schedules;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Typeface;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.Gravity;
import android.widget.Button;
import android.widget.LinearLayout;

import com.qualeno.core.Client;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.lifx.beta.R;

import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Tiles of the smarts tab's schedules: the tile image of a schedule and the button that shows it
 * with the schedule's label and summary.
 */
public class ScheduleUIHelper {

  /** Tiles are 100dp square. */
  private static final int TILE_DP = 100;

  /**
   * Sorts in place by label, ignoring case; unlabelled schedules go last.
   */
  public static void sortByLabel(List<Schedule> schedules) {
    Collections.sort(schedules, new Comparator<Schedule>() {
      @Override
      public int compare(Schedule lhs, Schedule rhs) {
        if (lhs.getLabel() == null || rhs.getLabel() == null) {
          return lhs.getLabel() == null ? (rhs.getLabel() == null ? 0 : 1) : -1;
        }
        return lhs.getLabel().compareToIgnoreCase(rhs.getLabel());
      }
    });
  }

  /**
   * An enabled schedule's tile: the colours of its target over the tile's shadow, with the power
   * symbol of its operation on top.
   */
  public static Drawable createTileDrawable(Context context, Schedule schedule, float density, Client client) {
    Resources r = context.getResources();
    Bitmap preview = SchedulePreviewGenerator.generatePreview(context, schedule, client);
    Drawable d = SchedulePreviewGenerator.createPreviewDrawable(r, r.getDrawable(R.drawable.preset_shadow),
        r.getDrawable(R.drawable.ic_power_translucent), new BitmapDrawable(r, preview));
    return sized(d, density);
  }

  /**
   * A disabled schedule's tile: the shadow and the power symbol, without the target's colours.
   */
  public static Drawable createSurroundTileDrawable(Context context, Schedule schedule, float density, Client client) {
    Resources r = context.getResources();
    Drawable d = SchedulePreviewGenerator.createLayeredDrawable(r.getDrawable(R.drawable.preset_shadow),
        r.getDrawable(R.drawable.ic_power_translucent));
    return sized(d, density);
  }

  private static Drawable sized(Drawable d, float density) {
    int size = (int) (TILE_DP * density);
    d.setBounds(0, 0, size, size);
    return d;
  }

  /**
   * A tile button in the grid's style: the tile image above the label and, under it, the
   * summary line. The tag is the schedule's id (null for no schedule).
   */
  public static Button createButton(Context context, Drawable d, String label, String sub, LUID tag) {
    Resources r = context.getResources();
    String text = (label == null ? "" : label) + "\n" + sub;
    int extraHeight = text.length() / 14 * 15;
    int height = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 150 + extraHeight,
        r.getDisplayMetrics());

    Button b = new Button(context);
    b.setTag(tag);
    b.setText(text);
    b.setTextSize(13);
    b.setGravity(Gravity.CENTER_HORIZONTAL | Gravity.TOP);
    b.setAllCaps(false);
    b.setTypeface(Typeface.create("sans-serif-thin", Typeface.BOLD));
    b.setTextColor(r.getColor(R.color.root_text_default));
    b.setBackgroundColor(0);
    b.setLayoutParams(new LinearLayout.LayoutParams(300, height, 0.33f));
    if (d.getBounds().isEmpty()) {
      d.setBounds(0, 0, 300, 300);
    }
    b.setCompoundDrawables(null, d, null, null);
    return b;
  }
}
