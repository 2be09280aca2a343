/*
 * Stand-in for the CollectionReference class of the Firebase Firestore Android SDK (not served
 * here): names a collection of the in-memory document store used by this app's uploader.
 */
package com.google.firebase.firestore;

public final class CollectionReference {
  private final FirebaseFirestore db;
  private final String path;

  CollectionReference(FirebaseFirestore db, String path) {
    this.db = db;
    this.path = path;
  }

  public DocumentReference document(String id) {
    return new DocumentReference(db, path + "/" + id);
  }
}
