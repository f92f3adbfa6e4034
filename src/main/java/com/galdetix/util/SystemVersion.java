/*
 * Represents a version as major, minor, build and revision numbers, compared in that order, and
 * checks a fixed version against the one reported by a director's open system. The director's
 * version string is parsed into major and minor only, with build and revision left at 0, and a
 * null string falls back to 0.0. The is... helpers return a caller-chosen default when the
 * director reports no open system.
 */
package com.galdetix.util;

import com.galdetix.director.Control4System;
import com.galdetix.director.Director;

/**
 * Simple class to improve readability of system version comparisons.
 */
public final class SystemVersion implements Comparable<SystemVersion> {

	public final static SystemVersion VERSION_2_0 = new SystemVersion(2, 0);
	public final static SystemVersion VERSION_2_9 = new SystemVersion(2, 9);
	public final static SystemVersion VERSION_2_8 = new SystemVersion(2, 8);
	public final static SystemVersion VERSION_2_8_MAX = new SystemVersion(2, 8, Integer.MAX_VALUE, Integer.MAX_VALUE);
	public final static SystemVersion VERSION_2_6 = new SystemVersion(2, 6);
	public final static SystemVersion VERSION_2_7 = new SystemVersion(2, 7);
	public final static SystemVersion VERSION_3_0 = new SystemVersion(3, 0);
	
	private final int major;
	private final int minor;
	private final int build;
	private final int revision;

	public SystemVersion(int major, int minor) {
		this(major, minor, 0, 0);
	}

	public SystemVersion(int major, int minor, int build, int revision) {
		this.major = major;
		this.minor = minor;
		this.build = build;
		this.revision = revision;
	}

	/**
	 * Compare first by major version, then minor version, then build, then revision
	 */
	@Override
	public int compareTo(SystemVersion o) {
		// Each field is compared by subtraction, and the first nonzero difference decides; for
		// example, 2.8 against 2.6 returns 2 without looking at build or revision.
		int result;
		result = compareMajor(o);
		if (result != 0)
			return result;
		result = compareMinor(o);
		if (result != 0)
			return result;
		result = compareBuild(o);
		if (result != 0)
			return result;
		return compareRevision(o);
	}

	private int compareBuild(SystemVersion o) {
		return getBuild() - o.getBuild();
	}

	private int compareMajor(SystemVersion o) {
		return getMajor() - o.getMajor();
	}

	private int compareMinor(SystemVersion o) {
		return getMinor() - o.getMinor();
	}

	private int compareRevision(SystemVersion o) {
		return getRevision() - o.getRevision();
	}

	public int getBuild() {
		return build;
	}

	/**
	 * The major version.
	 * 
	 * @return the major
	 */
	public int getMajor() {
		return major;
	}

	/**
	 * The minor version.
	 * 
	 * @return the minor
	 */
	public int getMinor() {
		return minor;
	}

	public int getRevision() {
		return revision;
	}

	public boolean isGreaterOrEqualTo(Director director) {
		return isGreaterOrEqualTo(director, false);
	}

	/**
	 * Compares this version against the director's, so the result is true when this object is at
	 * least the director's version. For example, VERSION_2_8.isGreaterOrEqualTo(d) holds for a
	 * director on 2.6, because minor 8 minus 6 gives 2. returnIfNotAvailable is returned when the
	 * director reports no open system, before getVersion could throw.
	 */
	public boolean isGreaterOrEqualTo(Director director, boolean returnIfNotAvailable) {
		if (!director.hasOpenSystem()) {
			return returnIfNotAvailable;
		}
		int compareValue = compareTo(SystemVersion.getVersion(director));
		return compareValue >= 0;
	}

	public boolean isGreaterThan(Director director) {
		return isGreaterThan(director, false);
	}

	/**
	 * Same pattern as isGreaterOrEqualTo; only the comparison operator on compareValue differs.
	 */
	public boolean isGreaterThan(Director director, boolean returnIfNotAvailable) {
		if (!director.hasOpenSystem()) {
			return returnIfNotAvailable;
		}
		int compareValue = compareTo(SystemVersion.getVersion(director));
		return compareValue > 0;
	}

	public boolean isLessOrEqualTo(Director director) {
		return isLessOrEqualTo(director, false);
	}

	public boolean isLessOrEqualTo(Director director, boolean returnIfNotAvailable) {
		if (!director.hasOpenSystem()) {
			return returnIfNotAvailable;
		}
		int compareValue = compareTo(SystemVersion.getVersion(director));
		return compareValue <= 0;
	}

	public boolean isLessThan(Director director) {
		return isLessThan(director, false);
	}

	public boolean isLessThan(Director director, boolean returnIfNotAvailable) {
		if (!director.hasOpenSystem()) {
			return returnIfNotAvailable;
		}
		int compareValue = compareTo(SystemVersion.getVersion(director));
		return compareValue < 0;
	}

	public static SystemVersion getParsedVersion(String version) {
		SystemVersion versionHelperInfo = getVersionHelperInfo(version);
		if (versionHelperInfo != null) {
			return versionHelperInfo;
		}
		return new SystemVersion(0, 0);
	}

	/**
	 * 
	 * @param director
	 *            to check the version of
	 * @return the parsed SystemVersion based on <code>directorVersion</code> or
	 *         SystemVersion( 0, 0 ) if unable to parse.
	 * @throws IllegalStateException
	 *             if there is no system open
	 */
	public static SystemVersion getVersion(Director director) {
		Control4System openSystem = director.getOpenSystem();
		if (openSystem == null) {
			throw new IllegalStateException("System version is not available.");
		}
		return getParsedVersion(openSystem.getDirectorVersion());
	}

	private static SystemVersion getVersionHelperInfo(String version) {
		if (version != null) {
			String[] strings = version.split("\\.");
			if (strings.length > 0) {
				int major = IntegerUtil.parseInt(strings[0]);
				int minor = 0;
				// if there's a minor version use it, otherwise use 0.
				if (strings.length > 1) {
					minor = IntegerUtil.parseInt(strings[1]);
				}
				return new SystemVersion(major, minor);
			}
		}
		return null;
	}

	@Override
	public String toString() {
		// Only major and minor are printed, so VERSION_2_8_MAX shows as "2.8".
		return String.format("%d.%d", getMajor(), getMinor());
	}
}
