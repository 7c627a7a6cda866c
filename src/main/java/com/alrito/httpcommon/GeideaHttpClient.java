/*
 * Flags a response as an API error only for a 4xx status whose content type is absent or not HTML.
 */
package com.alrito.httpcommon;

import org.apache.hc.client5.http.impl.classic.CloseableHttpResponse;
import org.apache.hc.core5.http.Header;

public class GeideaHttpClient extends DefaultHttpClient {
  
  @Override
  public boolean ifAPIError(CloseableHttpResponse response) {
    return response.getCode() >= 400 && response.getCode() < 500 && !isHtml(response);
  }
  
  private static boolean isHtml(CloseableHttpResponse response) {
      Header contentType = response.getFirstHeader(CONTENT_TYPE);
      // A missing header counts as non-HTML, and the match ignores case, so text/HTML also counts.
      return contentType != null && contentType.getValue().toLowerCase().contains("html");
  }
}
