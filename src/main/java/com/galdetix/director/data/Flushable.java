/*
 * Declares a single no-argument flush operation for implementing types.
 */
package com.galdetix.director.data;

public interface Flushable
{
	public void flush();
}
