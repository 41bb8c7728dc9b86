/*
 * Parses urlto:TITLE:URI text into a URI result and returns null for any other prefix or when the
 * second colon is missing.
 */
package com.a9.flow.thirdparty.zxing.client.result;

import com.google.zxing.Result;
import com.google.zxing.client.result.ResultParser;
import com.google.zxing.client.result.URIParsedResult;

public final class URLTOResultParser extends ResultParser {

  @Override
  public URIParsedResult parse(Result result) {
    String rawText = getMassagedText(result);
    if (!(rawText.startsWith("urlto:") || rawText.startsWith("URLTO:"))) {
      return null;
    }
    int titleEnd = rawText.indexOf(':', 6);
    if (titleEnd < 0) {
      return null;
    }
    String title = titleEnd > 6 ? rawText.substring(6, titleEnd) : null;
    String uri = rawText.substring(titleEnd + 1);
    return new URIParsedResult(uri, title);
  }

}
