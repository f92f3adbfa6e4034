/*
 * Hostname verifier that accepts every host name for every TLS session, ignoring both arguments.
 */
package com.galdetix.connection;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLSession;

/**
 * Instances of BypassHostnameVerifier always return true in the verifier call.
 */
public class BypassHostnameVerifier implements HostnameVerifier {

   @Override
   public boolean verify(String hostname, SSLSession session) {
      return true;
   }

}
