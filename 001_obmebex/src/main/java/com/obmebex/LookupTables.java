/*
 * Holds two fixed three-element int arrays as public constants.
 */
package com.obmebex;

public final class LookupTables
{
    public static final int[] first =
        {
            11, 45, 28
        };
    public static final int[] second =
        {
            51, 51, 24
        };

}
