/*
 * Stand-in for the SetOptions class of the Firebase Firestore Android SDK (not served here):
 * marks a set as a merge into the existing document of the in-memory store, for this app's
 * uploader.
 */
package com.google.firebase.firestore;

public final class SetOptions {
  private static final SetOptions MERGE = new SetOptions(true);

  final boolean merge;

  private SetOptions(boolean merge) {
    this.merge = merge;
  }

  public static SetOptions merge() {
    return MERGE;
  }
}
