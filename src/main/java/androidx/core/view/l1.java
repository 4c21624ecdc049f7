/*
 * Forwards to WindowInsets.Builder.setInsetsIgnoringVisibility for the given type mask and insets,
 * returning the builder for chaining.
 */
package androidx.core.view;

import android.graphics.Insets;
import android.view.WindowInsets;

public abstract class l1 {

    public static WindowInsets.Builder a(final WindowInsets.Builder builder, final int typeMask, final Insets insets) {
        return builder.setInsetsIgnoringVisibility(typeMask, insets);
    }

}
