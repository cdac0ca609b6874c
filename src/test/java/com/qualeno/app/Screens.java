package com.qualeno.app;

import static com.qualeno.lifx.service.AppHost.waitFor;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.List;

/** What a user sees of a screen. */
public final class Screens {

    private Screens() {
    }

    /** The texts shown in the view and its children, in order. */
    public static List<String> texts(View view) {
        List<String> texts = new ArrayList<>();
        collect(view, texts);
        return texts;
    }

    /** Opens the main screen's drawer as a finger would: it slides out as the screen is drawn. */
    public static void openDrawer(MainActivity main) throws InterruptedException {
        main.drawerLayout.openDrawer(main.lightsDraw);
        Canvas canvas = new Canvas(Bitmap.createBitmap(1, 1, Bitmap.Config.ARGB_8888));
        View window = main.getWindow().getDecorView();
        waitFor("the drawer open", () -> {
            // A device draws what is laid out.
            if (!window.isLayoutRequested()) {
                window.draw(canvas);
            }
            return main.drawerLayout.isDrawerOpen(main.lightsDraw);
        });
    }

    /** The shown view (a tile, a button, a row's text) whose text is this; null if none. */
    public static TextView withText(View view, String text) {
        if (view.getVisibility() != View.VISIBLE) {
            return null;
        }
        if (view instanceof TextView && ((TextView) view).getText().toString().equals(text)) {
            return (TextView) view;
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                TextView found = withText(((ViewGroup) view).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    private static void collect(View view, List<String> texts) {
        if (view.getVisibility() != View.VISIBLE) {
            return;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collect(((ViewGroup) view).getChildAt(i), texts);
            }
        }
    }
}
