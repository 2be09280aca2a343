/*
 * Stand-in for the DocumentReference class of the Firebase Firestore Android SDK (not served
 * here): names one document of the in-memory document store used by this app's uploader. Each
 * write is applied atomically and returns an already-completed Task.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.Collections;
import java.util.Map;

public final class DocumentReference {
  private final FirebaseFirestore db;
  final String path;

  DocumentReference(FirebaseFirestore db, String path) {
    this.db = db;
    this.path = path;
  }

  public Task<DocumentSnapshot> get() {
    return Tasks.forResult(new DocumentSnapshot(db.read(path)));
  }

  public Task<Void> set(Map<String, ?> data) {
    return write(FirebaseFirestore.Write.Kind.SET, data);
  }

  public Task<Void> set(Map<String, ?> data, SetOptions options) {
    return write(options.merge ? FirebaseFirestore.Write.Kind.MERGE : FirebaseFirestore.Write.Kind.SET, data);
  }

  public Task<Void> update(Map<String, ?> data) {
    return write(FirebaseFirestore.Write.Kind.UPDATE, data);
  }

  public Task<Void> update(String field, Object value) {
    return update(Collections.singletonMap(field, value));
  }

  private Task<Void> write(FirebaseFirestore.Write.Kind kind, Map<String, ?> data) {
    return db.writeTask(Collections.singletonList(new FirebaseFirestore.Write(kind, path, data)));
  }
}
