/*
 * Holds one int, 0 until set, that a callee writes and its caller then reads.
 */
package com.galdetix.util;

/**
 * An int that a method can set for its caller.
 */
public class MutableInt {
	private int mValue;

	public int getValue() {
		return mValue;
	}

	public void setValue(int value) {
		mValue = value;
	}
}
