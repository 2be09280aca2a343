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
  private final String path;
  private final String id;

  DocumentReference(FirebaseFirestore db, String path, String id) {
    this.db = db;
    this.path = path;
    this.id = id;
  }

  public String getPath() {
    return path;
  }

  public String getId() {
    return id;
  }

  public Task<DocumentSnapshot> get() {
    return Tasks.forResult(new DocumentSnapshot(id, db.read(path)));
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

  @Override
  public boolean equals(Object other) {
    return other instanceof DocumentReference && ((DocumentReference) other).path.equals(path);
  }

  @Override
  public int hashCode() {
    return path.hashCode();
  }

  @Override
  public String toString() {
    return "DocumentReference(" + path + ")";
  }
}
