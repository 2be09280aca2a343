/*
 * Stand-in for the StorageReference class of the Firebase Storage Android SDK (not served here):
 * names one object of the in-memory blob store used by this app's uploader. Every Task returned
 * is already complete.
 */
package com.google.firebase.storage;

import android.net.Uri;
import com.google.android.gms.tasks.Task;
import com.google.android.gms.tasks.Tasks;

public final class StorageReference {
  private final FirebaseStorage storage;
  private final String path;

  StorageReference(FirebaseStorage storage, String path) {
    this.storage = storage;
    this.path = path;
  }

  public StorageReference child(String childPath) {
    StringBuilder joined = new StringBuilder(path);
    for (String part : childPath.split("/")) {
      if (!part.isEmpty()) {
        joined.append(joined.length() == 0 ? "" : "/").append(part);
      }
    }
    return new StorageReference(storage, joined.toString());
  }

  /**
   * Stores the bytes before returning an already-completed Task, unlike Firebase, whose putBytes
   * returns an UploadTask that uploads in the background.
   */
  public Task<Void> putBytes(byte[] bytes) {
    storage.put(path, bytes);
    return Tasks.forResult(null);
  }

  public Task<Uri> getDownloadUrl() {
    if (storage.get(path) == null) {
      return Tasks.forException(notFound());
    }
    return Tasks.forResult(Uri.parse("memory://storage/" + Uri.encode(path, "/")));
  }

  public Task<byte[]> getBytes(long maxDownloadSizeBytes) {
    byte[] bytes = storage.get(path);
    if (bytes == null) {
      return Tasks.forException(notFound());
    }
    if (bytes.length > maxDownloadSizeBytes) {
      return Tasks.forException(new StorageException(
          StorageException.ERROR_UNKNOWN, "Object at " + path + " is larger than " + maxDownloadSizeBytes + " bytes"));
    }
    return Tasks.forResult(bytes);
  }

  private StorageException notFound() {
    return new StorageException(StorageException.ERROR_OBJECT_NOT_FOUND, "Object does not exist at " + path);
  }
}
