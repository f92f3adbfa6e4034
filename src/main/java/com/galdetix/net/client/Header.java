/*
 * Name/value pair with value equality, where either part may be null.
 */
package com.galdetix.net.client;

/**
 * A name-value component of a REST call.
 */
public class Header {
    private final String mName;
    private final String mValue;

    public Header(String name, String value) {
        mName = name;
        mValue = value;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        // Requires the exact same class, so through this method a subclass instance never equals a
        // plain Header with the same name and value.
        if (null == o || getClass() != o.getClass()) return false;

        Header header = (Header) o;

        if (null != mName ? !mName.equals(header.mName) : null != header.mName) return false;
        if (null != mValue ? !mValue.equals(header.mValue) : null != header.mValue) return false;

        return true;
    }

    public String getName() {
        return mName;
    }

    public String getValue() {
        return mValue;
    }

    @Override
    public int hashCode() {
        // Combines the null-safe hashes with the usual 31 multiplier, so equal headers hash alike.
        int result = null != mName ? mName.hashCode() : 0;
        result = 31 * result + (null != mValue ? mValue.hashCode() : 0);
        return result;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Null parts print as empty text; name null and value "x" give ": x".
        sb.append(null == mName ? "" : mName).append(": ")
                .append(null == mValue ? "" : mValue);
        return sb.toString();
    }
}
