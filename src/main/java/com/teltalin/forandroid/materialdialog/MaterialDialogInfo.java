/*
 * Creates its two buttons in the constructor and offers a typed setter for each button property,
 * each returning MaterialDialogInfo so calls can be chained.
 */
package com.teltalin.forandroid.materialdialog;

import android.content.Context;
import android.widget.TextView;

import com.teltalin.forandroid.materialdialog.closure.Closure;

/**
 * A question dialog with a negative and a positive button.
 */
public class MaterialDialogInfo extends AbsMaterialDialog {
    private final TextView negativeButton;
    private final TextView positiveButton;

    public MaterialDialogInfo(Context context) {
        super(context);
        // Added first, so the negative button comes before the positive one in the row; each takes
        // half of it.
        negativeButton = addButton();
        positiveButton = addButton();
    }

    public MaterialDialogInfo setPositiveButtonText(String text) {
        positiveButton.setText(text);
        return this;
    }

    public MaterialDialogInfo setPositiveButtonbackgroundColor(int colorRes) {
        positiveButton.setBackgroundColor(color(colorRes));
        return this;
    }

    /**
     * Replaces the white text colour that addButton set.
     */
    public MaterialDialogInfo setPositiveButtonTextColor(int colorRes) {
        positiveButton.setTextColor(color(colorRes));
        return this;
    }

    /**
     * Until a closure is set, a tap on this button does nothing and leaves the dialog open.
     */
    public MaterialDialogInfo setPositiveButtonClick(Closure closure) {
        setClick(positiveButton, closure);
        return this;
    }

    public MaterialDialogInfo setNegativeButtonText(String text) {
        negativeButton.setText(text);
        return this;
    }

    public MaterialDialogInfo setNegativeButtonbackgroundColor(int colorRes) {
        negativeButton.setBackgroundColor(color(colorRes));
        return this;
    }

    public MaterialDialogInfo setNegativeButtonTextColor(int colorRes) {
        negativeButton.setTextColor(color(colorRes));
        return this;
    }

    public MaterialDialogInfo setNegativeButtonClick(Closure closure) {
        setClick(negativeButton, closure);
        return this;
    }
}
