package com.qualeno.app.scenes;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.RectF;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.util.TypedValue;

import com.qualeno.app.util.ColorUtil;
import com.qualeno.core.model.HSBKColor;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.Collections;
import java.util.List;

/**
 * Preview images of a scene's colours: a disc cut into one slice per light, kept as a PNG per
 * scene id in the app's files.
 */
public class ScenePreviewGenerator {

  private static final int SIZE = 150;

  private static File getSceneFile(Context context, long id) {
    return new File(context.getFilesDir(), "scene-" + id + ".png");
  }

  /**
   * Saves the preview of the scene's colours. A scene saved without colours (an edit that keeps
   * its lights) drops the stored preview, so the next load draws it from the colours read back.
   */
  public static void saveScenePreview(Context context, Scene scene) {
    File file = getSceneFile(context, scene.id);
    if (scene.colors == null || scene.colors.isEmpty()) {
      file.delete();
      return;
    }
    FileOutputStream out = null;
    try {
      out = new FileOutputStream(file);
      createPreviewBitmap(scene.colors).compress(Bitmap.CompressFormat.PNG, 100, out);
    } catch (IOException e) {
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
  }

  /**
   * The stored preview of the scene, made and stored first when there is none.
   */
  public static Bitmap loadScenePreview(Context context, Scene scene) {
    File file = getSceneFile(context, scene.id);
    if (!file.exists()) {
      saveScenePreview(context, scene);
    }
    Bitmap bitmap = null;
    try {
      FileInputStream in = new FileInputStream(file);
      try {
        bitmap = BitmapFactory.decodeStream(in);
      } finally {
        in.close();
      }
    } catch (IOException e) {
      // Not stored (no colours yet): drawn below.
    }
    return bitmap != null ? bitmap : createPreviewBitmap(scene.colors);
  }

  /**
   * The preview over its shadow, inset by 4dp so the shadow shows around it.
   */
  public static Drawable createLayeredDrawable(Resources r, BitmapDrawable shadowDrawable,
                                               Drawable previewDrawable) {
    int inset = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 4, r.getDisplayMetrics());
    LayerDrawable layerDrawable = new LayerDrawable(new Drawable[] { shadowDrawable, previewDrawable });
    layerDrawable.setLayerInset(1, inset, inset, inset, inset);
    return layerDrawable;
  }

  /**
   * One slice per colour, clockwise from the top, in the colours the light list shows; a null
   * colour (a light whose colour was unknown) is black, and no colours give a plain white disc.
   */
  public static Bitmap createPreviewBitmap(List<HSBKColor> colors) {
    if (colors == null || colors.isEmpty()) {
      colors = Collections.singletonList(HSBKColor.DEFAULT_COLOR);
    }
    Bitmap bitmap = Bitmap.createBitmap(SIZE, SIZE, Bitmap.Config.ARGB_8888);
    Canvas canvas = new Canvas(bitmap);
    Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    RectF bounds = new RectF(0, 0, SIZE, SIZE);
    float sweep = 360f / colors.size();
    for (int i = 0; i < colors.size(); i++) {
      paint.setColor(ColorUtil.getDisplayColor(colors.get(i), .4f, 1));
      canvas.drawArc(bounds, -90f + i * sweep, sweep, true, paint);
    }
    return bitmap;
  }
}
