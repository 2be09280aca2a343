/*
 * Stand-in for the Transaction class of the Firebase Firestore Android SDK (not served here):
 * reads committed documents of the in-memory store and collects writes that are applied together
 * when the function passed to runTransaction returns, for this app's uploader.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public final class Transaction {
  private final FirebaseFirestore db;
  final List<FirebaseFirestore.Write> writes = new ArrayList<>();

  Transaction(FirebaseFirestore db) {
    this.db = db;
  }

  public interface Function<TResult> {
    TResult apply(Transaction transaction) throws FirebaseFirestoreException;
  }

  public DocumentSnapshot get(DocumentReference ref) throws FirebaseFirestoreException {
    return new DocumentSnapshot(db.read(ref.path));
  }

  public Transaction set(DocumentReference ref, Map<String, ?> data, SetOptions options) {
    FirebaseFirestore.Write.Kind kind =
        options.merge ? FirebaseFirestore.Write.Kind.MERGE : FirebaseFirestore.Write.Kind.SET;
    writes.add(new FirebaseFirestore.Write(kind, ref.path, data));
    return this;
  }

  public Transaction update(DocumentReference ref, Map<String, ?> data) {
    writes.add(new FirebaseFirestore.Write(FirebaseFirestore.Write.Kind.UPDATE, ref.path, data));
    return this;
  }
}
