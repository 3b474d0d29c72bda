/*
 * Declares an empty class with no fields or methods.
 */
package com.draveno.drawable;

public class ShapeDrawableUtils {
}
