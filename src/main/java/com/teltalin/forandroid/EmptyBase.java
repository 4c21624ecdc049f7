/*
 * Declares an abstract class with no members, so it carries no state or behavior.
 */
package com.teltalin.forandroid;

public abstract class EmptyBase {

}
