/*
 * Abstract class with no members, so it adds neither state nor behavior.
 */
package com.belrebex.framework;

public abstract class TaskBase
{
}
