/*
 * One shared exception instance, thrown without allocating and without a stack trace because
 * ReaderException suppresses fillInStackTrace.
 */
package com.a9.flow.thirdparty.zxing;

public final class FormatException extends ReaderException {

  private static final long serialVersionUID = -6783016469385810923L;
  private static final FormatException instance = new FormatException();

  private FormatException() {
    // do nothing
  }

  public static FormatException getFormatInstance() {
    return instance;
  }

}
