/*
 * Callback for a tap on a dropdown row whose entry has no LUID.
 */
package com.qualeno.app.onboarding.customise;

public interface NameAdapter$OnNewItemSelectedListener {
    void onItemSelected(int spinnerId, int position);
}
