/*
 * Stand-in for the DocumentSnapshot class of the Firebase Firestore Android SDK (not served here):
 * an immutable copy of one document of the in-memory store, taken at read time, for this app's
 * uploader. Getters hand out fresh copies so callers cannot change the snapshot.
 */
package com.google.firebase.firestore;

import java.util.Map;

public final class DocumentSnapshot {
  private final Map<String, Object> data;

  DocumentSnapshot(Map<String, Object> data) {
    this.data = data;
  }

  public boolean exists() {
    return data != null;
  }

  public Object get(String field) {
    return data == null ? null : FirebaseFirestore.copyValue(data.get(field));
  }

  public Boolean getBoolean(String field) {
    Object value = data == null ? null : data.get(field);
    return value instanceof Boolean ? (Boolean) value : null;
  }
}
