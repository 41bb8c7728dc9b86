package com.a9.flow.thirdparty.zxing;

public abstract class ReaderException extends Exception {

  private static final long serialVersionUID = -7572226924305094843L;

  ReaderException() {
    // do nothing
  }

  // Prevent stack traces from being taken
  @Override
  public final Throwable fillInStackTrace() {
    // Skipping stack capture keeps each throw cheap and lets one shared instance be rethrown.
    return null;
  }

}
