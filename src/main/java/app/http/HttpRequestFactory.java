/*
 * Creates an HttpRequest for a URL and a parameter map.
 */
package app.http;

import java.util.Map;

public class HttpRequestFactory {

  public HttpRequest create(String url, Map<String, String> params) {
    return new HttpRequest(url, params);
  }

}
