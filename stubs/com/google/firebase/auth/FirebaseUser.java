/*
 * Stand-in for the FirebaseUser class of the Firebase Auth Android SDK (not served here): the
 * signed-in user of the in-memory sign-in service used by this app's uploader.
 */
package com.google.firebase.auth;

public final class FirebaseUser {
  private final String uid;

  FirebaseUser(String uid) {
    this.uid = uid;
  }

  public String getUid() {
    return uid;
  }
}
