/*
 * Stand-in for the Firebase Auth Android SDK (not served here): an in-memory sign-in service for
 * this app's uploader. Anonymous sign-in makes a user with a random uid and makes it current.
 */
package com.google.firebase.auth;

import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;
import java.util.UUID;

public final class FirebaseAuth {
  private static final FirebaseAuth INSTANCE = new FirebaseAuth();

  private FirebaseUser currentUser;

  private FirebaseAuth() {}

  public static FirebaseAuth getInstance() {
    return INSTANCE;
  }

  public synchronized FirebaseUser getCurrentUser() {
    return currentUser;
  }

  public synchronized Task<FirebaseUser> signInAnonymously() {
    currentUser = new FirebaseUser(UUID.randomUUID().toString());
    return Tasks.forResult(currentUser);
  }
}
