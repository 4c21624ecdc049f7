/*
 * Builds its whole view tree in code in the constructor: a vertical LinearLayout holding the icon,
 * title, message and a horizontal button row, set as the content of a plain Dialog. Subclasses
 * call addButton from their constructors and wire taps with setClick; callers chain the setters
 * and call show. Sizes go through dp so they scale with screen density, and colours are resource
 * ids resolved through color.
 */
package com.teltalin.forandroid.materialdialog;

import android.app.Dialog;
import android.content.Context;
import android.graphics.drawable.GradientDrawable;
import android.view.Gravity;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.teltalin.forandroid.R;
import com.teltalin.forandroid.materialdialog.closure.Closure;

/**
 * A dialog with an icon on a coloured circle, a title, a message and the buttons a subclass adds.
 * The setters return this base type, so callers cast back to the subclass for its own setters.
 */
public abstract class AbsMaterialDialog {
    protected final Context context;
    private final Dialog dialog;
    private final GradientDrawable circle = new GradientDrawable();
    private final ImageView icon;
    private final TextView title;
    private final TextView message;
    private final LinearLayout buttons;

    protected AbsMaterialDialog(Context context) {
        this.context = context;
        dialog = new Dialog(context);
        // One 16 dp step serves as the outer padding, the icon padding and the gaps around the
        // title and the button row.
        int padding = dp(16);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setGravity(Gravity.CENTER_HORIZONTAL);
        root.setPadding(padding, padding, padding, padding);
        root.setBackgroundColor(color(R.color.colorWhite));
        circle.setShape(GradientDrawable.OVAL);
        icon = new ImageView(context);
        // The circle is the icon's background, so setColoredCircle recolours it while
        // setDialogIconAndColor tints only the icon image.
        icon.setBackground(circle);
        icon.setPadding(padding, padding, padding, padding);
        // A fixed 80 dp square, so the oval background is drawn as a circle.
        root.addView(icon, new LinearLayout.LayoutParams(dp(80), dp(80)));
        title = new TextView(context);
        title.setTextSize(20);
        title.setPadding(0, padding, 0, padding / 2);
        root.addView(title);
        message = new TextView(context);
        message.setGravity(Gravity.CENTER);
        root.addView(message);
        buttons = new LinearLayout(context);
        buttons.setPadding(0, padding, 0, 0);
        // The row spans the dialog's width so that the weighted buttons can divide it.
        root.addView(buttons, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.WRAP_CONTENT));
        dialog.setContentView(root);
    }

    public AbsMaterialDialog setTitle(int titleRes) {
        title.setText(titleRes);
        return this;
    }

    public AbsMaterialDialog setMessage(int messageRes) {
        message.setText(messageRes);
        return this;
    }

    public AbsMaterialDialog setMessage(CharSequence text) {
        message.setText(text);
        return this;
    }

    public AbsMaterialDialog setColoredCircle(int colorRes) {
        circle.setColor(color(colorRes));
        return this;
    }

    public AbsMaterialDialog setDialogIconAndColor(int iconRes, int colorRes) {
        icon.setImageResource(iconRes);
        // A colour filter tints the icon image, apart from the circle behind it.
        icon.setColorFilter(color(colorRes));
        return this;
    }

    public AbsMaterialDialog setCancelable(boolean cancelable) {
        dialog.setCancelable(cancelable);
        return this;
    }

    public void show() {
        dialog.show();
    }

    /**
     * Adds a button in white text; the subclass sets its text, colours and closure.
     */
    protected TextView addButton() {
        TextView button = new TextView(context);
        button.setGravity(Gravity.CENTER);
        button.setPadding(0, dp(12), 0, dp(12));
        button.setTextColor(color(R.color.colorWhite));
        // Zero width with weight 1 splits the row evenly: with two buttons each takes half of the
        // width, less its 4 dp margins.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(0, LinearLayout.LayoutParams.WRAP_CONTENT, 1);
        params.setMargins(dp(4), 0, dp(4), 0);
        buttons.addView(button, params);
        return button;
    }

    /**
     * A tap runs the closure, then closes the dialog.
     */
    protected void setClick(TextView button, Closure closure) {
        // The closure runs before dismiss, so if it throws, the dialog stays open; each call
        // replaces the button's earlier listener.
        button.setOnClickListener(v -> {
            closure.exec();
            dialog.dismiss();
        });
    }

    protected int color(int colorRes) {
        return ContextCompat.getColor(context, colorRes);
    }

    /**
     * Scales by display density and rounds: at density 1.5, dp(12) is 18 pixels and dp(16) is 24.
     */
    private int dp(int value) {
        return Math.round(value * context.getResources().getDisplayMetrics().density);
    }
}
