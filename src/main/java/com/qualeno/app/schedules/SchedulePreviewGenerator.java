/*
 * Builds square preview images for schedules and caches them as PNG files in the app's files
 * directory, one per schedule id. generatePreview collects colors from the schedule's target and
 * gets a base image from ScenePreviewGenerator. It scales that image into a 150-pixel square with
 * a shading gradient, writes it once, and then returns the bitmap decoded from that file. The two
 * drawable helpers stack given drawables into a LayerDrawable for display.
 */
package com.qualeno.app.schedules;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Rect;
import android.graphics.Shader;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import com.qualeno.app.scenes.Scene;
import com.qualeno.app.scenes.ScenePreviewGenerator;
import com.qualeno.core.Client;
import com.qualeno.core.entity.Entity;
import com.qualeno.core.entity.LUID;
import com.qualeno.core.entity.LightEntity;
import com.qualeno.core.entity.scheduling.Schedule;
import com.qualeno.core.model.HSBKColor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class SchedulePreviewGenerator {

  private static File getScheduleFile(Context context, String id) {
    File filesDir = context.getFilesDir();
    File colorFile = new File(filesDir, "schedule-" + id + "-enabled");
    return colorFile;
  }

  public static Bitmap generatePreview(Context context, Schedule schedule, Client client) {
    File file = getScheduleFile(context, schedule.getId().toString());

    // An existing file is decoded as is, so the image is drawn only the first time a schedule id
    // is seen.
    if (!file.exists()) {
      // generate the bitmap
      Entity entity = client.getEntity(schedule.getTarget());

      List<HSBKColor> colors;
      // A scene supplies its own colors. A light entity supplies one color per member that the
      // client still knows, skipping members it returns null for. Any other target, including
      // null, gives an empty list.
      if (entity instanceof Scene) {
        colors = ((Scene) entity).colors;
      } else if (entity instanceof LightEntity) {
        colors = new ArrayList<HSBKColor>();
        for (LUID luid : ((LightEntity) entity).getLightTarget().getMembers()) {
          LightEntity member = client.getLightEntity(luid);
          if (member != null) {
            colors.add(member.getLightTarget().getColor());
          }
        }
      } else {
        colors = new ArrayList<HSBKColor>();
      }

      context.getResources();
      Bitmap baseBitmap = ScenePreviewGenerator.createPreviewBitmap(colors);

      int size = 150;
      Bitmap bitmap = Bitmap.createBitmap(size, size, Bitmap.Config.ARGB_8888);
      Canvas drawCanvas = new Canvas(bitmap);

      Paint paint = new Paint();
      paint.setFlags(Paint.ANTI_ALIAS_FLAG);
      paint.setDither(true);
      paint.setFilterBitmap(true);
      Rect dst = new Rect();
      dst.set(0, 0, size, size);
      drawCanvas.drawBitmap(baseBitmap, null, dst, paint);


      // ARGB colors: translucent black at the left edge fading to fully transparent at the right,
      // painted across the whole square over the scaled base image.
      int[] color = new int[] { 0x4c000000, 0x00000000 };
      LinearGradient shader = new LinearGradient(0f, size / 2, size, size / 2, color, null,
          Shader.TileMode.REPEAT);
      Paint shaderPaint = new Paint();
      shaderPaint.setDither(true);
      shaderPaint.setShader(shader);
      drawCanvas.drawRect(0, 0, size, size, shaderPaint);


      FileOutputStream out = null;
      File colorFile = getScheduleFile(context, schedule.getId().toString());
      try {
        out = new FileOutputStream(colorFile);
        // Write errors are only printed, not thrown.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
      } catch (Exception e) {
        e.printStackTrace();
      } finally {
        try {
          if (out != null) {
            out.close();
          }
        } catch (IOException e) {
          e.printStackTrace();
        }
      }
      file = getScheduleFile(context, schedule.getId().toString());
    }

    Bitmap bitmap = null;
    BitmapFactory.Options options = new BitmapFactory.Options();
    options.inPreferredConfig = Bitmap.Config.ARGB_8888;
    FileInputStream in = null;
    try {
      in = new FileInputStream(file);
      // A missing or undecodable file gives a null bitmap rather than an exception, so callers
      // must handle null.
      bitmap = BitmapFactory.decodeStream(in, null, options);
    } catch (FileNotFoundException e) {
      e.printStackTrace();
    } finally {
      try {
        if (in != null) {
          in.close();
        }
      } catch (IOException e) {
        e.printStackTrace();
      }
    }

    return bitmap;
  }

  public static Drawable createPreviewDrawable(Resources r, Drawable backgroundDrawable,
                                               Drawable overlayDrawable,
                                               Drawable previewDrawable) {
    // Insets are converted from dp to pixels, and the bottom inset is then reduced by 2 pixels. At
    // a density of 2.0 the preview gets 14 px on three sides and 12 px at the bottom, and the
    // overlay gets 40 px and 38 px.
    int previewInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 7, r
        .getDisplayMetrics());
    int overlayInset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 20, r
        .getDisplayMetrics());

    // Layer order sets drawing order: background first, then the preview, then the overlay on top.
    Drawable[] layers = new Drawable[3];
    layers[0] = backgroundDrawable;
    layers[1] = previewDrawable;
    layers[2] = overlayDrawable;

    LayerDrawable layerDrawable = new LayerDrawable(layers);
    layerDrawable.setLayerInset(1, previewInset, previewInset, previewInset, previewInset - 2);
    layerDrawable.setLayerInset(2, overlayInset, overlayInset, overlayInset, overlayInset - 2);

    return layerDrawable;
  }

  public static Drawable createLayeredDrawable(Drawable backgroundDrawable,
                                               Drawable foregroundDrawable) {
    // The foreground is drawn over the background with no insets, so both fill the drawable's
    // bounds.
    Drawable[] layers = new Drawable[2];
    layers[0] = backgroundDrawable;
    layers[1] = foregroundDrawable;

    LayerDrawable layerDrawable = new LayerDrawable(layers);

    return layerDrawable;
  }
}
