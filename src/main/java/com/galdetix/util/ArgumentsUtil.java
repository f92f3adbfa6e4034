/*
 * Checks that an argument array matches a list of expected classes position by position, either
 * exactly or allowing subclasses, and logs the mismatch it stops on through Ln.
 */
package com.galdetix.util;

public class ArgumentsUtil {
	@SuppressWarnings("serial")
	private static class ArgumentException extends ArrayStoreException{
		ArgumentException() {
			super("args did not match what was expected");
		}
	}
	
	public static void logArgumentException(Object o, @SuppressWarnings("rawtypes") Class c) {
		Ln.i( "ArgumentException", "Argument passed in was not expected or doesn't have functionality written for it\n"
					+ "arg=" + o.getClass() + " expected=" + c );
	}
	
	public static boolean verifyArgs(Object[] args, @SuppressWarnings("rawtypes") Class... classes) {
		return verifyArgs(false, args, classes);
	}
	
	/**
	 * Returns false for a null array, unequal lengths or any null entry. In exact mode an Integer
	 * fails against Number; with allowSubClasses true it passes through isAssignableFrom. The loop
	 * returns on the first mismatch, so only that one is logged.
	 */
	public static boolean verifyArgs(boolean allowSubClasses, Object[] args, @SuppressWarnings("rawtypes") Class... classes) {
		if (args == null || classes == null)
			return false;
		
		if (args.length != classes.length)
			return false;
		
		for (int i = 0; i < args.length; i++) {
			if (args[i] == null) {
				return false;
			} else if (classes[i] == null) {
				return false;
			} else if (allowSubClasses) {
				if (args[i].getClass() != classes[i] && !classes[i].isAssignableFrom(args[i].getClass())) {
					logArgumentException(args[i], classes[i]);
					return false;
				}
			} else if (classes[i] != args[i].getClass()) {
				logArgumentException(args[i], classes[i]);
				return false;
			}
		}
		
		return true;
	}
}
