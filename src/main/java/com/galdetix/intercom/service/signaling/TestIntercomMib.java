/*
 * Checks IntercomMib's recognisers for MIB names, MIB types and IPv4 addresses against known-good
 * and near-miss inputs, and checks the width of the first token in a serialised MIB. The methods
 * carry no test annotation, so a caller must invoke them directly.
 */
package com.galdetix.intercom.service.signaling;

import org.junit.Assert;

public class TestIntercomMib {
  /**
   * 65536 iterations for the sequence-number check.
   */
  private static final Integer MAX_TRYS = (1 << 16);
  private static final String TAG = "TestIntercomMib";

  public void TestIsC4MIB() {
    final String[] valid_c4mib = new String[(IntercomMib.c4_mibs.size())];
    IntercomMib.c4_mibs.toArray(valid_c4mib);
    // Near misses such as an empty name, a doubled dot, or a valid-looking name with a trailing
    // space must all be rejected.
    final String[] invalid_c4mib =
        {
            "",
            "c4.ic",
            "c4.ic.error",
            "c4..ready",
            "c4.ic.invite",
            "c4.ic.sip.accept "
        };
    // Every entry of c4_mibs must be accepted, so the accept list and is_c4mib have to stay
    // consistent.
    for (String s : valid_c4mib) {
      Assert.assertTrue(null, IntercomMib.is_c4mib(s));
    }
    for (String s : invalid_c4mib) {
      Assert.assertFalse(IntercomMib.is_c4mib(s));
    }
  }

  public void TestIsC4MIBType() {
    final String[] valid_c4mib_type = new String[(IntercomMib.c4_mib_type.size())];
    IntercomMib.c4_mib_type.toArray(valid_c4mib_type);
    final String[] invalid_c4mib_type =
        {
            "",
            ".",
            "q",
            "err",
            "i.r",
            "0i"
        };
    for (String s : valid_c4mib_type) {
      Assert.assertTrue(null, IntercomMib.is_c4mib_type(s));
    }
    for (String s : invalid_c4mib_type) {
      Assert.assertFalse(IntercomMib.is_c4mib_type(s));
    }
  }

  public void TestIsIPAddress() {
    final String[] valid_ip =
        {
            "0.0.0.0",
            "0.63.127.255",
            "255.127.63.0",
            "255.255.255.255"
        };
    // These cover an empty string, a missing octet, an octet of 256, and a negative or empty
    // octet.
    final String[] invalid_ip =
        {
            "",
            "0.0.0.",
            "256.127.63.0",
            ".63.127.255",
            "255.255.255.-1",
            "255..255.255"
        };
    for (String s : valid_ip) {
      Assert.assertTrue(null, IntercomMib.is_ipaddr(s));
    }
    for (String s : invalid_ip) {
      Assert.assertFalse(IntercomMib.is_ipaddr(s));
    }
  }

  public void TestSeqNumGenerator() {
    for (int i = 0; i < MAX_TRYS; ++i) {
      IntercomMib mib = new IntercomMib("t", "c4.ic.ready");
      // Alternates add_param between false and true so both parameter values are exercised.
      boolean dst_type = ((i % 2) == 1);
      mib.add_param(dst_type);
      String mib_string = mib.toString();
      // The first space-separated token of toString must be exactly six characters on every one of
      // the 65536 builds.
      int length = (mib_string.split(" ")[0].length());
      Assert.assertTrue(null, (length == 6));
    }
  }
}
