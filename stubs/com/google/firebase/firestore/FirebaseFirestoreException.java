/*
 * Stand-in for the FirebaseFirestoreException class of the Firebase Firestore Android SDK (not
 * served here): the error an in-memory document store write fails with, carrying the codes this
 * app's uploader checks.
 */
package com.google.firebase.firestore;

public class FirebaseFirestoreException extends Exception {
  public enum Code { NOT_FOUND, PERMISSION_DENIED }

  private final Code code;

  public FirebaseFirestoreException(String message, Code code) {
    super(message);
    this.code = code;
  }

  public Code getCode() {
    return code;
  }
}
