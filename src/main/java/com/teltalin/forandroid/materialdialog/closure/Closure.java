/*
 * A callback with no arguments or result, run by calling exec.
 */
package com.teltalin.forandroid.materialdialog.closure;

public interface Closure {
    public void exec();
}
