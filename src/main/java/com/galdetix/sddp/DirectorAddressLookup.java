package com.galdetix.sddp;

import c.a.g_2;
import c.a.h_2;
import c.a.j;
import c.a.m.b_2;

import com.galdetix.util.Ln;
import com.galdetix.util.Preconditions;

import java.io.IOException;
import java.util.NoSuchElementException;

/**
 * Finds a director's address by multicast discovery, matching replies against the common name.
 */
public class DirectorAddressLookup {
  private static final String TAG = "DirectorAddressLookup";
  /**
   * Milliseconds to collect replies before the socket is stopped.
   */
  private static final long TIMEOUT = 3000;

  private final SimpleControlPoint controlPoint;
  private final long delay;

  DirectorAddressLookup(SimpleControlPoint controlPoint) {
    this.controlPoint = controlPoint;
    this.delay = TIMEOUT;
  }

  private void blockingWait() {
      try {
          Thread.sleep(delay);
      } catch (InterruptedException e) {
          // Restores the interrupt flag so callers can still see it. The wait simply ends early.
          Thread.currentThread().interrupt();
      }
  }

  public static DirectorAddressLookup create() {
    return new DirectorAddressLookup(new SimpleControlPoint());
  }

  /**
   * Keeps the text after the last underscore, e.g. "a_b_c" gives "c". With no underscore the whole
   * string is returned.
   */
  private static String getCommonName(String metadata) {
      final String[] parts = metadata.split("_");
      final String commonName = parts[parts.length - 1];
      return commonName;
  }

  private void logReply(SimpleControlPoint.Reply reply) {
      Ln.d(TAG, "Got reply, msg = " + reply.message + ", address = " + reply.address);
  }

  public g_2<String> findDirectorAddress(final String commonName) {
    final String cn = getCommonName(Preconditions.checkNotNull(commonName));
    j<String> future = new j<String>() {
      @Override
      public void subscribe(final h_2<String> emitter) throws IOException {
        controlPoint.start();
        controlPoint.readReplies()
            .b(c.a.q.b_2.b())
            .a(c.a.q.b_2.a())
            .a(new b_2<SimpleControlPoint.Reply>() {
              @Override public void accept(SimpleControlPoint.Reply reply) {
                logReply(reply);
                // This is a substring match, so every reply whose message contains the name is
                // passed on, not only the first.
                if (reply.message.contains(cn)) {
                  emitter.a(reply.address);
                }
              }
            });

        // Collect replies until the timeout, then fail if no matching director answered.
        blockingWait();
        // Closing the socket makes the receive loop in readReplies end.
        controlPoint.stop();
        if (!emitter.b()) {
          emitter.a(new NoSuchElementException());
        }
      }
    };
    c.a.n.b.b_2.a(future, "source is null");
    return c.a.p.a_2.a(new c.a.n.e.b.a_2(future));
  }
}
