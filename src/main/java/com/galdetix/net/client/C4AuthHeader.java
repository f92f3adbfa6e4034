/*
 * An Authorization header whose value is "Bearer " followed by a token, with a static getInstance
 * that keeps the last header built and a toString that masks the value.
 */
package com.galdetix.net.client;

public class C4AuthHeader extends Header {
    public static final String BEARER_TOKEN = "Bearer";
    public static final String HEADER_AUTHORIZATION = "Authorization";
    
    private static C4AuthHeader sAuthHeader;

    public C4AuthHeader(String value) {
        super(HEADER_AUTHORIZATION, BEARER_TOKEN + " " + value);
    }
    
    public static C4AuthHeader getInstance(String value) {
        if ((sAuthHeader == null) || (!sAuthHeader.getValue().equals(value))) {
            sAuthHeader = new C4AuthHeader(value);
        }
        
        return sAuthHeader;
    }

    @Override
    public boolean equals(Object o) {
        if (o.equals(getValue())) {
            return true;
        } 
        
        return false;
    }

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder();
        // Every character of the value, prefix included, becomes '*', so token "abc" prints as
        // "Authorization: **********".
        return sb.append(HEADER_AUTHORIZATION).append(": ")
                .append(getValue().replaceAll(".", "*")).toString();
    }
}
