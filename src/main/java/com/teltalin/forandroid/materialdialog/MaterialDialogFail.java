/*
 * Adds one button in its constructor and gives it typed setters that return MaterialDialogFail, so
 * chains on this type keep their subclass setters.
 */
package com.teltalin.forandroid.materialdialog;

import android.content.Context;
import android.widget.TextView;

import com.teltalin.forandroid.materialdialog.closure.Closure;

/**
 * An error dialog with one button.
 */
public class MaterialDialogFail extends AbsMaterialDialog {
    private final TextView button;

    public MaterialDialogFail(Context context) {
        super(context);
        button = addButton();
    }

    public MaterialDialogFail setButtonText(String text) {
        button.setText(text);
        return this;
    }

    public MaterialDialogFail setButtonBackgroundColor(int colorRes) {
        button.setBackgroundColor(color(colorRes));
        return this;
    }

    /**
     * A tap runs the closure and then closes the dialog.
     */
    public MaterialDialogFail setErrorButtonClick(Closure closure) {
        setClick(button, closure);
        return this;
    }
}
