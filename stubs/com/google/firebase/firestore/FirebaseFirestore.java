/*
 * Stand-in for the Firebase Firestore Android SDK (not served here): an in-memory document store
 * for this app's uploader. Documents live in one process-wide map keyed by "collection/id"; every
 * read and write holds one lock, and every Task returned is already complete.
 */
package com.google.firebase.firestore;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

public final class FirebaseFirestore {
  private static final FirebaseFirestore INSTANCE = new FirebaseFirestore();

  final Object lock = new Object();
  private final Map<String, Map<String, Object>> docs = new HashMap<>();

  private FirebaseFirestore() {}

  public static FirebaseFirestore getInstance() {
    return INSTANCE;
  }

  public CollectionReference collection(String path) {
    return new CollectionReference(this, path);
  }

  public WriteBatch batch() {
    return new WriteBatch(this);
  }

  public <T> Task<T> runTransaction(Transaction.Function<T> fn) {
    synchronized (lock) {
      try {
        Transaction tx = new Transaction(this);
        T result = fn.apply(tx);
        commit(tx.writes);
        return Tasks.forResult(result);
      } catch (Exception e) {
        return Tasks.forException(e);
      }
    }
  }

  /** One pending write: a replacing set, a merging set, or an update of an existing doc. */
  static final class Write {
    enum Kind { SET, MERGE, UPDATE }

    final Kind kind;
    final String path;
    final Map<String, ?> data;

    Write(Kind kind, String path, Map<String, ?> data) {
      this.kind = kind;
      this.path = path;
      this.data = data;
    }
  }

  /** A copy of the stored fields of one doc, or null when it does not exist. */
  Map<String, Object> read(String path) {
    synchronized (lock) {
      Map<String, Object> doc = docs.get(path);
      return doc == null ? null : copyMap(doc);
    }
  }

  /** Commits the writes as one unit and reports the outcome as a completed Task. */
  Task<Void> writeTask(List<Write> writes) {
    try {
      commit(writes);
      return Tasks.forResult(null);
    } catch (FirebaseFirestoreException e) {
      return Tasks.forException(e);
    }
  }

  /** Applies the writes in order onto staged copies; nothing is stored unless all succeed. */
  private void commit(List<Write> writes) throws FirebaseFirestoreException {
    synchronized (lock) {
      Map<String, Map<String, Object>> staged = new HashMap<>();
      for (Write w : writes) {
        Map<String, Object> current =
            staged.containsKey(w.path) ? staged.get(w.path) : read(w.path);
        Map<String, Object> next;
        if (w.kind == Write.Kind.UPDATE) {
          if (current == null) {
            throw new FirebaseFirestoreException(
                "No document to update: " + w.path, FirebaseFirestoreException.Code.NOT_FOUND);
          }
          next = current;
        } else if (w.kind == Write.Kind.MERGE && current != null) {
          next = current;
        } else {
          next = new LinkedHashMap<>();
        }
        for (Map.Entry<String, ?> e : w.data.entrySet()) {
          put(next, e.getKey(), e.getValue(), w.kind == Write.Kind.MERGE);
        }
        staged.put(w.path, next);
      }
      docs.putAll(staged);
    }
  }

  /** Stores value under key, resolving FieldValue sentinels and merging nested maps if asked. */
  private static void put(Map<String, Object> target, String key, Object value, boolean merge) {
    Object old = target.get(key);
    if (value instanceof FieldValue) {
      target.put(key, ((FieldValue) value).applyTo(old));
    } else if (value instanceof Map) {
      @SuppressWarnings("unchecked")
      Map<String, Object> sub =
          merge && old instanceof Map ? (Map<String, Object>) old : new LinkedHashMap<>();
      for (Map.Entry<?, ?> e : ((Map<?, ?>) value).entrySet()) {
        put(sub, String.valueOf(e.getKey()), e.getValue(), merge);
      }
      target.put(key, sub);
    } else {
      target.put(key, copyValue(value));
    }
  }

  static Map<String, Object> copyMap(Map<?, ?> map) {
    Map<String, Object> copy = new LinkedHashMap<>();
    for (Map.Entry<?, ?> e : map.entrySet()) {
      copy.put(String.valueOf(e.getKey()), copyValue(e.getValue()));
    }
    return copy;
  }

  /** Deep copy of a stored value; whole numbers become Long and floats Double, as Firestore does. */
  static Object copyValue(Object value) {
    if (value instanceof Map) {
      return copyMap((Map<?, ?>) value);
    }
    if (value instanceof List) {
      List<Object> copy = new ArrayList<>();
      for (Object o : (List<?>) value) {
        copy.add(copyValue(o));
      }
      return copy;
    }
    if (value instanceof Integer || value instanceof Short || value instanceof Byte) {
      return ((Number) value).longValue();
    }
    if (value instanceof Float) {
      return ((Float) value).doubleValue();
    }
    return value;
  }
}
