/*
 * Checks the OpenID userinfo route of the Dropbox client against a fake HttpRequestor that answers
 * every POST with a fixed status and JSON body and records the URL. client builds a new client for
 * each answer, while urls is shared, so calls from all clients append in order and the first one
 * sits at index 0. GET and PUT throw, so a passing test also shows that the route goes out as a
 * POST.
 */
package com.dropbox.core.v2.openid;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.dropbox.core.DbxRequestConfig;
import com.dropbox.core.http.HttpRequestor;
import com.dropbox.core.v2.DbxClientV2;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
/** The Dropbox server is a host: its answers come from a test HttpRequestor. */
public class DbxUserOpenidRequestsTest {
  /**
   * Every POST URL from every client this test builds, in call order.
   */
  final List<String> urls = new ArrayList<>();

  DbxClientV2 client(int status, String body) {
    HttpRequestor requestor = new HttpRequestor() {
      @Override public Response doGet(String url, Iterable<Header> headers) throws IOException { throw new IOException(); }

      @Override public Uploader startPut(String url, Iterable<Header> headers) throws IOException { throw new IOException(); }

      @Override
      public Uploader startPost(String url, Iterable<Header> headers) {
        urls.add(url);
        return new Uploader() {
          final ByteArrayOutputStream sent = new ByteArrayOutputStream();

          @Override public OutputStream getBody() { return sent; }

          @Override public void close() {}

          @Override public void abort() {}

          @Override
          public Response finish() {
            // Each answer carries a request id and a JSON content type beside the given status;
            // the body is read again from the string on each finish, so one client can be called
            // more than once.
            Map<String, List<String>> headers = new HashMap<>();
            headers.put("X-Dropbox-Request-Id", Arrays.asList("req1"));
            headers.put("Content-Type", Arrays.asList("application/json"));
            return new Response(status, new ByteArrayInputStream(body.getBytes(StandardCharsets.UTF_8)), headers);
          }
        };
      }
    };
    return new DbxClientV2(DbxRequestConfig.newBuilder("weltabex-test").withHttpRequestor(requestor).build(), "token");
  }

  @Test
  public void userinfoReturnsTheServersAnswer() throws Exception {
    UserInfoResult info = client(200, "{\"family_name\":\"Kim\",\"given_name\":\"Ana\",\"email\":\"ana@example.com\","
        + "\"email_verified\":true,\"iss\":\"https://www.dropbox.com\",\"sub\":\"dbid:1\"}").openid().userinfo();
    assertEquals("ana@example.com", info.getEmail());
    assertEquals(true, info.getEmailVerified());
    assertEquals("dbid:1", info.getSub());
    assertTrue(urls.get(0).endsWith("/2/openid/userinfo"));
    try {
      // The client turns a 409 answer into the route's own exception, whose errorValue carries the
      // tag from the body.
      client(409, "{\"error_summary\":\"other/\",\"error\":{\".tag\":\"other\"}}").openid().userinfo();
      throw new AssertionError("no error");
    } catch (UserInfoErrorException e) {
      assertTrue(e.errorValue.isOther());
    }
  }
}
