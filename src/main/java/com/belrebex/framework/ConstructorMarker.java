/*
 * A private constructor means no instance can be made outside the class.
 */
package com.belrebex.framework;

/**
 * Only marks a constructor apart from another of the same arguments; never made, null is passed.
 */
public final class ConstructorMarker
{
	private ConstructorMarker()
	{
	}
}
