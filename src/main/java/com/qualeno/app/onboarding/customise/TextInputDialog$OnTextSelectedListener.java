/*
 * Receives the dialog id and its trimmed text, or null when not confirmed.
 */
package com.qualeno.app.onboarding.customise;

public interface TextInputDialog$OnTextSelectedListener {
    void onTextSelected(int id, String text);
}
