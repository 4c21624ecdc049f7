/*
 * An empty abstract base type with no members or behaviour.
 */
package com.teltalin.forandroid.modeller;

public abstract class BaseModel {
}
