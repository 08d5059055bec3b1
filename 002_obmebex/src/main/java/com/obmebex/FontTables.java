package com.obmebex;

/**
 * Holds two constant lookup tables of three values each.
 */
final public class FontTables 
{
	/**
	 * First lookup table.
	 **/
	public static final int[] bonusOffsetX = 
	{                       	
		3, 
		29, 
		16
	}; 
	
	/**
	 * Second lookup table.
	 */
	public static final int[] bonusOffsetY = 
	{                       	
		24, 
		24, 
		4
	}; 
}
