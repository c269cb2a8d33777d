/*
 * Declares an empty final class with no fields or methods.
 */
package com.mirivia.printing;

public final class PrintUtils {
}
