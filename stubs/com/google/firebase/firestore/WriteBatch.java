/*
 * Stand-in for the WriteBatch class of the Firebase Firestore Android SDK (not served here):
 * collects updates to the in-memory document store and commits them all or none, for this app's
 * uploader.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class WriteBatch {
  private final FirebaseFirestore db;
  private final List<FirebaseFirestore.Write> writes = new ArrayList<>();

  WriteBatch(FirebaseFirestore db) {
    this.db = db;
  }

  public WriteBatch update(DocumentReference ref, Map<String, ?> data) {
    writes.add(new FirebaseFirestore.Write(FirebaseFirestore.Write.Kind.UPDATE, ref.path, data));
    return this;
  }

  public Task<Void> commit() {
    return db.writeTask(new ArrayList<>(writes));
  }
}
