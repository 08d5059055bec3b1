/*
 * Holds two fixed three-element int tables as public constants.
 */
package com.obmebex;

public final class CodeTables {
    public static final int[] codesA = {19, 73, 45};
    public static final int[] codesB = {79, 79, 37};
}
