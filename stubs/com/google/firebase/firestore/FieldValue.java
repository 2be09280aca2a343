/*
 * Stand-in for the FieldValue class of the Firebase Firestore Android SDK (not served here):
 * sentinels for increment, arrayUnion and arrayRemove, resolved against the current field value
 * when the in-memory document store applies a write, for this app's uploader.
 */
package com.google.firebase.firestore;

import java.util.ArrayList;
import java.util.List;

public final class FieldValue {
  private enum Kind { INCREMENT, ARRAY_UNION, ARRAY_REMOVE }

  private final Kind kind;
  private final Number amount;
  private final List<Object> elements;

  private FieldValue(Kind kind, Number amount, Object[] elements) {
    this.kind = kind;
    this.amount = amount;
    this.elements = new ArrayList<>();
    for (Object e : elements) {
      this.elements.add(FirebaseFirestore.copyValue(e));
    }
  }

  public static FieldValue increment(long l) {
    return new FieldValue(Kind.INCREMENT, l, new Object[0]);
  }

  public static FieldValue increment(double d) {
    return new FieldValue(Kind.INCREMENT, d, new Object[0]);
  }

  public static FieldValue arrayUnion(Object... elements) {
    return new FieldValue(Kind.ARRAY_UNION, null, elements);
  }

  public static FieldValue arrayRemove(Object... elements) {
    return new FieldValue(Kind.ARRAY_REMOVE, null, elements);
  }

  /** The new field value when this sentinel is applied to the current value (null if missing). */
  Object applyTo(Object current) {
    if (kind == Kind.INCREMENT) {
      Number base = current instanceof Number ? (Number) current : Long.valueOf(0);
      if (isIntegral(base) && isIntegral(amount)) {
        return base.longValue() + amount.longValue();
      }
      return base.doubleValue() + amount.doubleValue();
    }
    List<Object> list = new ArrayList<>();
    if (current instanceof List) {
      for (Object o : (List<?>) current) {
        list.add(FirebaseFirestore.copyValue(o));
      }
    }
    for (Object e : elements) {
      if (kind == Kind.ARRAY_REMOVE) {
        while (list.remove(e)) {
          // remove every equal element
        }
      } else if (!list.contains(e)) {
        list.add(FirebaseFirestore.copyValue(e));
      }
    }
    return list;
  }

  private static boolean isIntegral(Number n) {
    return n instanceof Long || n instanceof Integer || n instanceof Short || n instanceof Byte;
  }
}
