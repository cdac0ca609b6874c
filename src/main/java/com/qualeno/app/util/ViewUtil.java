package com.qualeno.app.util;

import android.app.ActionBar;
import android.app.Activity;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.os.Build;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.view.WindowManager;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.qualeno.lifx.beta.R;

/**
 * Window, action bar and keyboard set-up shared by the screens and dialogs.
 */
public final class ViewUtil {

    private ViewUtil() {
    }

    /**
     * From Lollipop on, the window draws the status bar in the app's dark colour, which
     * StatusBarColor then animates from.
     */
    public static void setupWindow(Activity activity) {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = activity.getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(activity.getResources().getColor(R.color.lifx_purple_dark));
        }
    }

    /**
     * Shows the up arrow; the activity answers android.R.id.home itself. No-op without an action
     * bar.
     */
    public static void setupActionBar(Activity activity) {
        ActionBar actionBar = activity.getActionBar();
        if (actionBar != null) {
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * A screen opened from the main screen: its window and its up arrow.
     */
    public static void setupActivity(Activity activity) {
        setupWindow(activity);
        setupActionBar(activity);
    }

    public static void setWidth(View view, int width) {
        ViewGroup.LayoutParams params = view.getLayoutParams();
        params.width = width;
        view.setLayoutParams(params);
    }

    /**
     * Focuses the field and brings up the keyboard for it, also when the dialog's window opens.
     */
    public static void showKeyboard(DialogFragment fragment, View view) {
        Dialog dialog = fragment.getDialog();
        if (dialog != null) {
            dialog.getWindow().setSoftInputMode(WindowManager.LayoutParams.SOFT_INPUT_STATE_VISIBLE);
        }
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.showSoftInput(view, InputMethodManager.SHOW_IMPLICIT);
    }

    /**
     * As showKeyboard, with the cursor after the text already in the field.
     */
    public static void requestInputFocus(DialogFragment fragment, TextView view) {
        if (view instanceof EditText) {
            ((EditText) view).setSelection(view.length());
        }
        showKeyboard(fragment, view);
    }

    /**
     * No-op for a null view.
     */
    public static void hideKeyboard(View view) {
        if (view != null) {
            InputMethodManager imm = (InputMethodManager) view.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
            imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
        }
    }
}
