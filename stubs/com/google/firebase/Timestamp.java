/*
 * Stand-in for the Firebase Timestamp class of the Firebase Android SDK (not served here): an
 * immutable point in time with millisecond precision, used by this app's uploader in memory.
 */
package com.google.firebase;

import java.util.Date;

public final class Timestamp {
  private final long millis;

  public Timestamp(Date date) {
    this.millis = date.getTime();
  }

  @Override
  public boolean equals(Object other) {
    return other instanceof Timestamp && ((Timestamp) other).millis == millis;
  }

  @Override
  public int hashCode() {
    return Long.hashCode(millis);
  }
}
