/*
 * Stub: stands in for the yarolegovich MaterialPreferences user-input module, which no registry
 * here serves. Only what the app calls: the single-choice input that MaterialChoicePreference asks for.
 */
package com.yarolegovich.mp.io;

/** Asks the user for a preference's value; the app plugs in its own. */
public interface UserInputModule {

    /** Receives the value the user gave. */
    interface Listener<T> {
        void onInput(T value);
    }

    void showSingleChoiceInput(String key, CharSequence title, CharSequence[] entries,
                               CharSequence[] entryValues, Listener<String> listener);
}
