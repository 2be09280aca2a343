/*
 * Stand-in for the Firebase Storage Android SDK (not served here): an in-memory blob store for
 * this app's uploader. Blobs live in one process-wide map from path to bytes, guarded by one lock.
 */
package com.google.firebase.storage;

import java.util.HashMap;
import java.util.Map;

public final class FirebaseStorage {
  private static final FirebaseStorage INSTANCE = new FirebaseStorage();

  private final Map<String, byte[]> blobs = new HashMap<>();

  private FirebaseStorage() {}

  public static FirebaseStorage getInstance() {
    return INSTANCE;
  }

  public StorageReference getReference() {
    return new StorageReference(this, "");
  }

  synchronized void put(String path, byte[] bytes) {
    blobs.put(path, bytes.clone());
  }

  /** A copy of the stored bytes, or null when nothing was put at the path. */
  synchronized byte[] get(String path) {
    byte[] bytes = blobs.get(path);
    return bytes == null ? null : bytes.clone();
  }
}
