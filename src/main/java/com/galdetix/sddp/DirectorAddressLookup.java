/*
 * Finds a controller's network address by running a discovery search through SimpleControlPoint
 * and matching the replies against a common name. findDirectorAddress returns a Single whose
 * subscribe starts the search, reads replies on other threads, blocks the subscribing thread for
 * the timeout, then stops the search and fails if nothing matched.
 */
package com.galdetix.sddp;

import io.reactivex.Single;
import io.reactivex.SingleEmitter;
import io.reactivex.SingleOnSubscribe;
import io.reactivex.functions.Consumer;
import io.reactivex.schedulers.Schedulers;

import com.galdetix.util.Ln;
import android.support.v4.util.Preconditions;

import java.io.IOException;
import java.util.NoSuchElementException;

public class DirectorAddressLookup {
  private static final String TAG = "DirectorAddressLookup";
  /**
   * Milliseconds that blockingWait sleeps on the subscribing thread while replies are collected.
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
          // Restores the interrupt flag so callers can still see it; the wait just ends early and
          // the search is stopped.
          Thread.currentThread().interrupt();
      }
  }

  public static DirectorAddressLookup create() {
    return new DirectorAddressLookup(new SimpleControlPoint());
  }

  private static String getCommonName(String metadata) {
      // Keeps the text after the last underscore; for example "name_part_XYZ" becomes "XYZ", and a
      // name without "_" is kept whole.
      final String[] parts = metadata.split("_");
      final String commonName = parts[parts.length - 1];
      return commonName;
  }

  private void logReply(SimpleControlPoint.Reply reply) {
      Ln.d(TAG, "Got reply, msg = " + reply.message + ", address = " + reply.address);
  }

  public Single<String> findDirectorAddress(final String commonName) {
    final String cn = getCommonName(Preconditions.checkNotNull(commonName));
    SingleOnSubscribe<String> future = new SingleOnSubscribe<String>() {
      @Override
      public void subscribe(final SingleEmitter<String> emitter) throws IOException {
        controlPoint.start();
        controlPoint.readReplies()
            .subscribeOn(Schedulers.io())
            .observeOn(Schedulers.computation())
            .subscribe(new Consumer<SimpleControlPoint.Reply>() {
              @Override public void accept(SimpleControlPoint.Reply reply) {
                logReply(reply);
                if (reply.message.contains(cn)) {
                  emitter.onSuccess(reply.address);
                }
              }
            });

        // Collect replies until the timeout, then fail if no matching director answered.
        blockingWait();
        controlPoint.stop();
        // After onSuccess the emitter reports itself disposed, so this error only goes out when no
        // reply contained the name during the wait.
        if (!emitter.isDisposed()) {
          emitter.onError(new NoSuchElementException());
        }
      }
    };
    return Single.create(future);
  }
}
