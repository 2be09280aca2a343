/*
 * Stand-in for the StorageException class of the Firebase Storage Android SDK (not served here):
 * the error an in-memory blob store call fails with, carrying the codes this app's uploader checks.
 */
package com.google.firebase.storage;

public class StorageException extends Exception {
  public static final int ERROR_UNKNOWN = -1;
  public static final int ERROR_OBJECT_NOT_FOUND = -2;
  public static final int ERROR_BUCKET_NOT_FOUND = -3;
  public static final int ERROR_PROJECT_NOT_FOUND = -4;
  public static final int ERROR_QUOTA_EXCEEDED = -5;
  public static final int ERROR_NOT_AUTHENTICATED = -6;
  public static final int ERROR_NOT_AUTHORIZED = -7;
  public static final int ERROR_RETRY_LIMIT_EXCEEDED = -8;
  public static final int ERROR_INVALID_CHECKSUM = -9;
  public static final int ERROR_CANCELED = -10;

  private final int errorCode;

  public StorageException(int errorCode, String message) {
    super(message);
    this.errorCode = errorCode;
  }

  public int getErrorCode() {
    return errorCode;
  }
}
