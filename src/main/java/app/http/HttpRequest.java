/*
 * Performs one HTTPS GET. execute appends the params map as a query string to the URL, sets
 * 10-second connect and read timeouts, and adds the headers collected through addHeader. It
 * returns the status code and the UTF-8 body as an HttpResponse. Headers must be added before
 * execute, and the finally block closes the stream and disconnects even when the request fails.
 */
package app.http;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.URL;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;

import logging.AppLog;

public class HttpRequest {
  public final String url;
  public final Map<String, String> params;
  public final Map<String, String> headers;

  public HttpRequest(String url, Map<String, String> params) {
    this.url = url;
    this.params = params;
    this.headers = new HashMap<String, String>();
  }

  public final String buildQuery(Map<String, String> params) {
    StringBuilder sb = new StringBuilder();
    Iterator<Map.Entry<String, String>> i = params.entrySet().iterator();
    if (!i.hasNext()) {
      return "";
    }
    Map.Entry<String, String> pair = i.next();
    // Keys and values are appended as given, without URL encoding, in the map's iteration order; a
    // null value becomes an empty string, as in "a=&b=2".
    sb.append(pair.getKey()).append("=")
       .append(pair.getValue() != null ? pair.getValue() : "");
    while (i.hasNext()) {
      pair = i.next();
      sb.append("&").append(pair.getKey()).append("=")
         .append(pair.getValue() != null ? pair.getValue() : "");
    }
    return sb.toString();
  }

  public final String appendQuery(String url, Map<String, String> params) {
    String query = buildQuery(params);
    String result = url;
    if (query.isEmpty()) {
      ; // keep the url unchanged
    } else if (url.contains("?")) {
      result = url + (url.endsWith("&") ? query : "&" + query);
    } else {
      result = url + "?" + query;
    }
    return result;
  }

  public HttpResponse execute() throws IOException {
    InputStream is = null;
    HttpsURLConnection conn = null;
    HttpResponse res = null;
    try {
      String request = appendQuery(url, params);
      AppLog.getLogger().info("GET Request URL: " + request);
      URL url = new URL(request);
      // The cast requires an https URL; an http URL fails here with a ClassCastException.
      conn = (HttpsURLConnection) url.openConnection();
      conn.setReadTimeout(10000);
      conn.setConnectTimeout(10000);
      conn.setRequestMethod("GET");
      Iterator<Map.Entry<String, String>> i = headers.entrySet().iterator();
      Map.Entry<String, String> pair = null;
      while (i.hasNext()) {
        pair = i.next();
        // Headers are set before connect because request properties cannot be changed once the
        // connection is open.
        conn.addRequestProperty(pair.getKey(), pair.getValue());
      }
      conn.connect();
      int statusCode = conn.getResponseCode();
      is = conn.getInputStream();
      String body = null;
      if (is != null)
        body = readStream(is);
      res = new HttpResponse(statusCode, body);
    } finally {
      if (is != null)
        is.close();
      if (conn != null)
        conn.disconnect();
    }
    return res;
  }

  public final String readStream(InputStream is) throws IOException {
    Reader reader = null;
    reader = new BufferedReader(new InputStreamReader(is, "UTF-8"));
    char[] buffer = new char[8192];
    StringBuilder sb = new StringBuilder();
    for (;;) {
      int rsz = reader.read(buffer);
      if (rsz < 0) {
        break;
      }
      sb.append(buffer, 0, rsz);
    }
    return sb.toString();
  }

  public HttpRequest addHeader(String key, String value) {
    this.headers.put(key, value);
    return this;
  }

}
