/*
 * Extends the support-library drawer toggle so that, after the base class has handled a drawer
 * opening or closing, the same event is passed on to the hosting activity through the Callbacks
 * interface. Forwarding stops without error once the activity is gone.
 */
package com.qualeno.app.util;

import android.support.v4.widget.DrawerLayout;
import android.view.View;

import com.qualeno.app.MainActivity;
import com.qualeno.lifx.beta.R;

import java.lang.ref.WeakReference;

/**
 *
 * This class is used to forward drawer open/close events to a listener who is interested in the results
 *
 */

public class ActionBarDrawerToggle extends android.support.v4.app.ActionBarDrawerToggle {

    /**
     * Held weakly so the toggle does not keep the activity alive. get() returns null after the
     * activity is collected, and the event is then dropped.
     */
    private final WeakReference<Callbacks> callbacksRef;

    /**
     * The activity is stored as the Callbacks receiver, so MainActivity has to implement
     * Callbacks.
     */
    public ActionBarDrawerToggle(MainActivity activity, DrawerLayout drawerLayout) {
        super(activity, drawerLayout, R.drawable.ic_drawer, R.string.drawer_open, R.string.drawer_close);
        this.callbacksRef = new WeakReference<Callbacks>(activity);
    }

    @Override
    public final void onDrawerOpened(View drawerView) {
        super.onDrawerOpened(drawerView);
        Callbacks callbacks = callbacksRef.get();
        if (callbacks != null) {
            callbacks.onDrawerOpened(drawerView);
        }
    }

    @Override
    public final void onDrawerClosed(View drawerView) {
        super.onDrawerClosed(drawerView);
        Callbacks callbacks = callbacksRef.get();
        if (callbacks != null) {
            callbacks.onDrawerClosed(drawerView);
        }
    }

    public interface Callbacks {
        void onDrawerOpened(View drawerView);
        void onDrawerClosed(View drawerView);
    }

}
