/*
 * Provides one shared wrapper around the app's default SharedPreferences, with a read method and a
 * write method for each of boolean, int, long and string values. Writes go through apply, so
 * in-memory values change at once while the disk write happens in the background. Reads fall back
 * to a default when a key is absent: the caller's value for booleans, 1 for ints and longs, and an
 * empty string for strings.
 */
package com.teltalin.forandroid.actions;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

public class Shareds {
    private static Shareds shareds;
    private SharedPreferences.Editor myEditor;
    private SharedPreferences myShared;

    private Shareds(Context context) {
        this.myShared = PreferenceManager.getDefaultSharedPreferences(context);
    }

    /**
     * Synchronized so that concurrent first calls build only one instance; the context from the
     * first call is kept, and later contexts are ignored unless setContext is used.
     */
    public static synchronized Shareds getInstance(Context context) {
        if (shareds == null) {
            shareds = new Shareds(context);
        }
        return shareds;
    }

    public boolean booleanCek(String key, boolean defdeger) {
        return this.myShared.getBoolean(key, defdeger);
    }

    @SuppressLint({"CommitPrefEdits"})
    public void booleanEkle(String key, boolean deger) {
        // Each write opens a fresh editor; the field only keeps the most recent one.
        this.myEditor = this.myShared.edit();
        this.myEditor.putBoolean(key, deger);
        this.myEditor.apply();
    }

    /**
     * Clears every key in the default preferences file, not just the ones named in Keys.
     */
    public void herseyiTemizle() {
        this.myShared.edit().clear().apply();
    }

    public int integerCek(String key) {
        return this.myShared.getInt(key, 1);
    }

    @SuppressLint({"CommitPrefEdits"})
    public void integerEkle(String key, int deger) {
        this.myEditor = this.myShared.edit();
        this.myEditor.putInt(key, deger);
        this.myEditor.apply();
    }

    public long longCek(String key) {
        return this.myShared.getLong(key, 1);
    }

    @SuppressLint({"CommitPrefEdits"})
    public void longEkle(String key, long deger) {
        this.myEditor = this.myShared.edit();
        this.myEditor.putLong(key, deger);
        this.myEditor.apply();
    }

    /**
     * Rebinds the singleton to another context's default preferences, which every later read and
     * write then uses.
     */
    public void setContext(Context context) {
        this.myShared = PreferenceManager.getDefaultSharedPreferences(context);
    }

    public String stringCek(String key) {
        return this.myShared.getString(key, "");
    }

    @SuppressLint({"CommitPrefEdits"})
    public void stringEkle(String key, String deger) {
        this.myEditor = this.myShared.edit();
        this.myEditor.putString(key, deger);
        this.myEditor.apply();
    }
}
