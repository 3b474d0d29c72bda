/*
 * Sends HTTP GET and POST requests, multipart file uploads and stream downloads through one pooled
 * DefaultHttpClient, which the constructor creates and every call on an instance shares.
 * executeRequest and postFile build a request, rewrite its target through redirect, add a Basic
 * Authorization header from the stored credentials and set per-request timeouts. They then hand
 * the request to getResponseAsString, which either maps the status code to an HttpException or
 * returns the body as a string. getFile instead returns the live response stream to its caller.
 * Client interceptors add default Accept-Encoding and Referer headers and unwrap gzip bodies
 * before any of these methods read them, and cleanup shuts the pool down.
 */
package com.draveno.service;

import com.draveno.util.StringUtils;

import it.sauronsoftware.base64.Base64;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPInputStream;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpEntity;
import org.apache.http.HttpRequest;
import org.apache.http.HttpRequestInterceptor;
import org.apache.http.HttpResponse;
import org.apache.http.HttpResponseInterceptor;
import org.apache.http.HttpStatus;
import org.apache.http.HttpVersion;
import org.apache.http.NameValuePair;
import org.apache.http.ParseException;
import org.apache.http.auth.AuthScope;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.client.methods.HttpUriRequest;
import org.apache.http.conn.HttpHostConnectException;
import org.apache.http.conn.scheme.PlainSocketFactory;
import org.apache.http.conn.scheme.Scheme;
import org.apache.http.conn.scheme.SchemeRegistry;
import org.apache.http.conn.ssl.SSLSocketFactory;
import org.apache.http.entity.HttpEntityWrapper;
import org.apache.http.entity.mime.MultipartEntity;
import org.apache.http.entity.mime.content.FileBody;
import org.apache.http.entity.mime.content.StringBody;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.impl.conn.tsccm.ThreadSafeClientConnManager;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;
import org.apache.http.params.HttpProtocolParams;
import org.apache.http.protocol.HttpContext;
import org.apache.http.util.EntityUtils;

/**
 * Thread-safe DefaultHttpClient wrapper with gzip support and basic authentication.
 * 
 */
public class HttpHelper
{

  // ~ Static fields/initializers ---------------------------------------------

  private static final String TAG = "com.foobar.service.HttpHelper";

  /**
   * Sent on each request that doesn't already carry a Referer; the request interceptor adds it.
   */
  private static final String HTTP_REQUEST_HEADER_REFERER = "Referer";
  private static final String HTTP_REQUEST_HEADER_REFERER_VALUE = "http://www.sample-site.example/";

  private static final String HTTP_REQUEST_HEADER_ACCEPT_ENCODING = "Accept-Encoding";
  /**
   * The response interceptor unwraps only bodies whose Content-Encoding lists gzip.
   */
  private static final String HTTP_REQUEST_HEADER_ACCEPT_ENCODING_GZIP = "gzip, deflate";
  private static final String HTTP_RESPONSE_HEADER_CONTENT_ENCODING = "Content-Encoding";
  private static final String HTTP_RESPONSE_HEADER_CONTENT_ENCODING_GZIP = "gzip";

  /**
   * When this system property is set, for example to "http://127.0.0.1:8765", every request goes
   * to that scheme, host and port instead of the URL's own; path and query are kept.
   */
  public static final String SERVER_PROPERTY = "com.draveno.server";


  /**
   * Method codes for executeRequest; any other value builds a GET that ignores the data map and
   * uses the GET timeouts.
   */
  public static final int METHOD_GET = 1;
  public static final int METHOD_POST = 2;

  /**
   * Image fetch timeouts, used only by the one-argument getFile.
   */
  private static final int CONNECTION_TIMEOUT_FETCH_IMAGE_MS = 10000;

  private static final int SOCKET_TIMEOUT_FETCH_IMAGE_MS = 20000;

  /**
   * Defaults in milliseconds, copied into the per-instance fields below: text POSTs wait up to
   * 60000 ms for data and file uploads 120000 ms, against 30000 ms for GET.
   */
  public static final int CONNECTION_TIMEOUT_GET_MS = 30000;
  public static final int CONNECTION_TIMEOUT_POST_TEXT_MS = 30000;
  public static final int CONNECTION_TIMEOUT_POST_FILE_MS = 30000;

  public static final int SOCKET_TIMEOUT_GET_MS = 30000;
  public static final int SOCKET_TIMEOUT_POST_TEXT_MS = 60000;  // 60 seconds
  public static final int SOCKET_TIMEOUT_POST_FILE_MS = 120000;  // 120 seconds

  /**
   * Per-instance timeouts; only the GET pair can be changed, through the setters near the end, and
   * that pair also covers unknown method codes.
   */
  private int mConnection_Timeout_Get_ms = CONNECTION_TIMEOUT_GET_MS;
  private int mConnection_Timeout_Post_Text_ms = CONNECTION_TIMEOUT_POST_TEXT_MS;
  private int mConnection_Timeout_Post_File_ms = CONNECTION_TIMEOUT_POST_FILE_MS;

  private int mSocket_Timeout_Get_ms = SOCKET_TIMEOUT_GET_MS;
  private int mSocket_Timeout_Post_Text_ms = SOCKET_TIMEOUT_POST_TEXT_MS;
  private int mSocket_Timeout_Post_File_ms = SOCKET_TIMEOUT_POST_FILE_MS;

  // ~ Instance fields --------------------------------------------------------

  private DefaultHttpClient mClient;


  /**
   * Used as the client's default content charset, for URL-encoded query values, for form and
   * multipart text fields, and as the fallback charset when a response body is read as a string.
   */
  private final String mDefaultCharset = "UTF-8";


  // credentials for basic authentication
  private String mUserName;
  /**
   * Read by addBasicAuthHeader on each request; both this and the user name must be non-empty for
   * a header to be added.
   */
  private String mPassword;
  private AuthScope mAuthScope;


  // ~ Constructors -----------------------------------------------------------
  public HttpHelper()
  {
    // The client and its pool exist from construction until cleanup; no other method creates a
    // client.
    prepareThreadSafeHttpClient();
  }

  private void prepareThreadSafeHttpClient()
  {


    // These params become the client defaults, HTTP/1.1 and a UTF-8 content charset; the timeouts
    // set later go on each request's own params on top of them.
    HttpParams params = new BasicHttpParams();
    HttpProtocolParams.setVersion(params, HttpVersion.HTTP_1_1);
    HttpProtocolParams.setContentCharset(params, mDefaultCharset);

    SchemeRegistry schemeRegistry = new SchemeRegistry();
    // Supplies port 80 for http and 443 for https when the URL gives none; https uses the default
    // SSL socket factory.
    schemeRegistry.register(new Scheme("http", PlainSocketFactory.getSocketFactory(), 80));
    schemeRegistry.register(new Scheme("https", SSLSocketFactory.getSocketFactory(), 443));

    // The thread-safe pooled manager lets several threads call execute on the same client at once;
    // each request must release its connection, by reading the body to the end or by aborting,
    // before the pool can reuse it.
    ThreadSafeClientConnManager cm = new ThreadSafeClientConnManager(params, schemeRegistry);

    mClient = new DefaultHttpClient(cm, params);
    /**
     * We need to use HTTP compression to reduce network transfer 
     * for the requests that supports gzip and to uncompress response (the content encoding is gzip).
     * 
     */
    mClient.addRequestInterceptor(new HttpRequestInterceptor() {
      public void process(final HttpRequest request, final HttpContext context) throws org.apache.http.HttpException, IOException
      {
        if (request != null) {
          // Headers are added only when missing, so a value already set on the request takes
          // precedence.
          if (!request.containsHeader(HTTP_REQUEST_HEADER_ACCEPT_ENCODING)) {
            request.addHeader(HTTP_REQUEST_HEADER_ACCEPT_ENCODING, HTTP_REQUEST_HEADER_ACCEPT_ENCODING_GZIP);
          }
          if (!request.containsHeader(HTTP_REQUEST_HEADER_REFERER)) {
            request.addHeader(HTTP_REQUEST_HEADER_REFERER, HTTP_REQUEST_HEADER_REFERER_VALUE);
          }
        }
      }
    });

    mClient.addResponseInterceptor(new HttpResponseInterceptor() {
      public void process(final HttpResponse response, final HttpContext context) throws org.apache.http.HttpException, IOException
      {
        if (response == null) {
          return;
        }
        final HttpEntity entity = response.getEntity();
        if (entity == null) {
          return;
        }
        // Content-Encoding may list several codings; its value is split into elements, and each
        // name is compared with gzip case-insensitively.
        final Header ceheader = entity.getContentEncoding();
        if (ceheader != null) {
          final HeaderElement[] codecs = ceheader.getElements();
          if (codecs != null) {
            final int codecCount = codecs.length;
            for (int i = 0; i < codecCount; i++) {
              if (HTTP_RESPONSE_HEADER_CONTENT_ENCODING_GZIP.equalsIgnoreCase(codecs[i].getName())) {
                // Replacing the entity here happens before any caller reads it, so EntityUtils and
                // getFile see decompressed bytes; returning on the first match keeps the body from
                // being wrapped twice.
                response.setEntity(new GzipDecompressingEntity(response.getEntity()));
                return;
              }
            }
          }
        }
      }
    });
  }


  private static String redirect(String url)
  {
    String server = System.getProperty(SERVER_PROPERTY);
    if (StringUtils.isNullOrEmpty(server) || StringUtils.isNullOrEmpty(url)) {
      return url;
    }
    int hostStart = url.indexOf("://");
    int pathStart = hostStart < 0 ? -1 : url.indexOf('/', hostStart + 3);
    return pathStart < 0 ? server : server + url.substring(pathStart);
  }

  public void prepareBasicAuth(String url)
  {
  }

  public void prepareBasicAuth()
  {

  }

  /**
   * The stored pair is read on every later executeRequest and postFile call on this instance;
   * getFile never sends it.
   */
  public void setCredentials(String userName, String password)
  {
    this.mUserName = userName;
    this.mPassword = password;
  }

  /**
   * Nulling the fields stops the Authorization header, since it needs both values to be non-empty.
   */
  public void clearCredentials()
  {
    this.mUserName = null;
    this.mPassword = null;
  }

  private void addBasicAuthHeader(HttpUriRequest method)
  {

    // Adds the Basic Authorization header when credentials are set.
    if (!StringUtils.isNullOrEmpty(mUserName) && !StringUtils.isNullOrEmpty(mPassword) && method != null) {

      // Sends "name:password", Base64-encoded from its UTF-8 bytes, after "Basic ", on every
      // request rather than only after a 401 challenge.
      String auth = mUserName + ":" + mPassword;
      String baiscAuth = "Basic " + Base64.encode(auth, "UTF-8");
      method.addHeader("Authorization", baiscAuth);
    }
  }

  /**
   * Adds the Referer only when it is absent, the same rule the request interceptor applies.
   */
  private void addRefererHeader(HttpUriRequest method)
  {
    if (method == null) {
      return;
    }

    if (!method.containsHeader(HTTP_REQUEST_HEADER_REFERER)) {
      method.addHeader(HTTP_REQUEST_HEADER_REFERER, HTTP_REQUEST_HEADER_REFERER_VALUE);
    }

  }

  /**
   * Adds Accept-Encoding only when it is absent, the same rule the request interceptor applies.
   */
  private void addGZipHeader(HttpUriRequest method)
  {
    if (method == null) {
      return;
    }
    if (!method.containsHeader(HTTP_REQUEST_HEADER_ACCEPT_ENCODING)) {
      method.addHeader(HTTP_REQUEST_HEADER_ACCEPT_ENCODING, HTTP_REQUEST_HEADER_ACCEPT_ENCODING_GZIP);
    }
  }

  /**
   * Sends a GET or POST to url after redirect and returns the body as a string, or null for an
   * empty url or a response without a body. For GET the data map becomes the query string, and for
   * POST a URL-encoded form body. Other method codes send a GET and ignore data. Status and
   * transport failures arrive as HttpException from getResponseAsString.
   */
  public String executeRequest(String url, int method, Map<String, String> data) throws HttpException
  {
    url = redirect(url);

    if (StringUtils.isNullOrEmpty(url)) {
      return null;
    }

    URI uri = null;
    try {
      if (method == HttpHelper.METHOD_GET) {
        if (data != null && data.size() > 0) {
          // Example: data {q: "a b", n: "1"} gives url + "?q=a+b&n=1", in the map's iteration
          // order; values are URL-encoded and keys are appended as given. The '&' left after the
          // last pair is removed once the loop ends.
          StringBuffer strData = new StringBuffer(url);
          strData.append("?");
          for (String key : data.keySet()) {
            strData.append(key).append("=").append(URLEncoder.encode(data.get(key), mDefaultCharset)).append("&");
          }
          strData.deleteCharAt(strData.lastIndexOf("&"));
          uri = new URI(strData.toString());
        } else {
          uri = new URI(url);
        }
      } else {
        // The data of a POST goes in the body, so the URI is used as given.
        uri = new URI(url);
      }
    } catch (URISyntaxException e) {
      throw new HttpException(HttpHelper.HttpException.EXCEPTION_URL, "URISyntaxException:  Invalid URL.", e);
    } catch (UnsupportedEncodingException e) {
      throw new HttpException(HttpHelper.HttpException.EXCEPTION_URL, "URLEncoder:  UnsupportedEncodingException.", e);
    }


    HttpUriRequest httpMethod = null;
    if (method == HttpHelper.METHOD_POST) {
      HttpPost post = new HttpPost(uri);
      // Turns off Expect: 100-continue, so the form body goes out with the headers instead of
      // waiting for an interim reply from the server.
      post.getParams().setBooleanParameter("http.protocol.expect-continue", false);

      List<NameValuePair> formData = null;
      if (data != null && data.size() > 0) {
        formData = new ArrayList<NameValuePair>();
        for (String key : data.keySet()) {
          formData.add(new BasicNameValuePair(key, data.get(key)));
        }
      }

      // With null or empty data the POST is sent with no entity at all.
      if (formData != null) {
        // Submit data as form.
        try {

          post.setEntity(new UrlEncodedFormEntity(formData, mDefaultCharset));

        } catch (UnsupportedEncodingException e) {
          throw new HttpException("UnsupportedEncodingException: for HTTP.UTF_8", e);
        }
      }
      httpMethod = post;
    } else {
      httpMethod = new HttpGet(uri);
    }

    // Added before execute; the interceptors then add Accept-Encoding and Referer during
    // execution.
    addBasicAuthHeader(httpMethod);

    // The timeouts go on the request's own params, so they apply to this request only and leave
    // the client defaults untouched.
    if (method == HttpHelper.METHOD_GET) {
      HttpConnectionParams.setConnectionTimeout(httpMethod.getParams(), mConnection_Timeout_Get_ms);
      HttpConnectionParams.setSoTimeout(httpMethod.getParams(), mSocket_Timeout_Get_ms);
    } else if (method == HttpHelper.METHOD_POST) {
      HttpConnectionParams.setConnectionTimeout(httpMethod.getParams(), mConnection_Timeout_Post_Text_ms);
      HttpConnectionParams.setSoTimeout(httpMethod.getParams(), mSocket_Timeout_Post_Text_ms);
    } else {  // default
      HttpConnectionParams.setConnectionTimeout(httpMethod.getParams(), mConnection_Timeout_Get_ms);
      HttpConnectionParams.setSoTimeout(httpMethod.getParams(), mSocket_Timeout_Get_ms);
    }

    String response;
    response = getResponseAsString(httpMethod);

    return response;
  }

  /**
   * Upload File to Server. The method will add Basic Authentication Header if needed. however, it does not set the
   * referer header.
   */
  public String postFile(String url, File file, String postFileName, Map<String, String> data) throws HttpException
  {
    // Sends file as a multipart part named postFileName, after one UTF-8 text part for each data
    // entry, and returns the body from getResponseAsString. A null file or an empty url returns
    // null without sending anything.
    url = redirect(url);

    if (StringUtils.isNullOrEmpty(url) || file == null) {
      return null;
    }

    URI uri = null;
    try {
      uri = new URI(url);
    } catch (URISyntaxException e) {
      throw new HttpException(HttpHelper.HttpException.EXCEPTION_URL, "URISyntaxException:  Invalid URL.", e);
    }

    HttpPost post = new HttpPost(uri);
    addBasicAuthHeader(post);

    // Parts keep insertion order: text fields first, then the file.
    MultipartEntity multipartEntity = new MultipartEntity();

    if (data != null && data.size() > 0) {
      try {

        for (String key : data.keySet()) {
          multipartEntity.addPart(key, new StringBody(data.get(key), Charset.forName(mDefaultCharset)));
        }
      } catch (UnsupportedEncodingException e) {
        throw new HttpException(HttpException.EXCEPTION_ENCODING, "UnsupportedEncodingException: for HTTP.UTF_8", e);
      }
    }

    // FileBody reads the file only when the entity is written during execute, so a missing file
    // surfaces there as an IOException wrapped in HttpException.
    multipartEntity.addPart(postFileName, new FileBody(file));
    post.setEntity(multipartEntity);

    // The upload timeouts replace the text POST pair that executeRequest uses.
    HttpConnectionParams.setConnectionTimeout(post.getParams(), mConnection_Timeout_Post_File_ms);
    HttpConnectionParams.setSoTimeout(post.getParams(), mSocket_Timeout_Post_File_ms);


    String response = getResponseAsString(post);

    return response;
  }


  /**
   * Executes the request on the shared client and turns the response into a body string or an
   * HttpException whose code names the case. 401, 403 and 400 keep their own numbers, every other
   * non-200 status gets STATUS_CODE_NON_OK_RESPONSE, and transport errors get the EXCEPTION_
   * codes. Failure paths either abort the request or read the body to its end, which releases the
   * pooled connection.
   */
  private String getResponseAsString(HttpUriRequest httpMethod) throws HttpException
  {

    if (httpMethod == null) {
      return null;
    }

    HttpResponse response = null;

    try {
      // Catch order matters: ClientProtocolException and HttpHostConnectException both extend
      // IOException, so they must come before it. Each branch aborts the request so its connection
      // returns to the pool.
      response = mClient.execute(httpMethod);
    } catch (ClientProtocolException e) {
      httpMethod.abort();
      throw new HttpException(HttpException.EXCEPTION_PROTOCOL, "HTTP protocol error." + e.getMessage(), e);
    } catch (HttpHostConnectException e) {
      httpMethod.abort();
      throw new HttpException(HttpException.EXCEPTION_NETWORK_IOEXCEPTION,  TAG + " getResponseAsString got Network IOException: " + e.getMessage(), e);
    } catch (IOException e) {
      httpMethod.abort();
      throw new HttpException(HttpException.EXCEPTION_NETWORK_IOEXCEPTION,  TAG + " getResponseAsString got Network IOException: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      httpMethod.abort();
      throw new HttpException("getResponseAsString mClient.execute Got an RuntimeException:" + e.getMessage() + ";  " + e.getCause(), e);
    } catch (Exception e) {
      httpMethod.abort();
      throw new HttpException("getResponseAsString mClient.execute Got an Exception:" + e.getMessage() + ";  " + e.getCause(), e);
    }


    if (response == null) {
      return null;
    }

    // Stays 0 when there is no status line, which then falls through to the non-OK branch.
    int statusCode = 0;
    if (response != null && response.getStatusLine() != null) {
      statusCode = response.getStatusLine().getStatusCode();
    }

    if (statusCode == HttpException.STATUS_CODE_UNAUTHORIZED) {
      // The body is not read, so the connection is released here for the pool to reuse.
      httpMethod.abort();
      throw new HttpException(HttpException.STATUS_CODE_UNAUTHORIZED, "401 error: Unauthorized");
    }

    String errMsg;
    if (statusCode == HttpException.STATUS_CODE_FORBIDDEN) {
      // For 403, 400 and the other non-200 codes, the server's body becomes the exception message,
      // and reading it to the end also frees the connection.
      HttpEntity entity = response.getEntity();
      try {
        if (entity != null) {
          errMsg = EntityUtils.toString(entity, this.mDefaultCharset);
        } else {
          errMsg = "403 error: Forbiden";
        }
      } catch (IOException e) {
        httpMethod.abort();
        throw new HttpException(HttpException.STATUS_CODE_FORBIDDEN, "403 error: Forbiden", e);
      }

      throw new HttpException(HttpException.STATUS_CODE_FORBIDDEN,   errMsg);
    }

    if (statusCode == HttpException.STATUS_CODE_BAD_REQUEST) {
      HttpEntity entity = response.getEntity();
      try {
        if (entity != null) {
          errMsg = EntityUtils.toString(entity, this.mDefaultCharset);
        } else {
          errMsg = "Bad Request: " + statusCode;
        }
      } catch (IOException e) {
        httpMethod.abort();
        throw new HttpException(HttpException.STATUS_CODE_BAD_REQUEST, "Bad Request: " + statusCode, e);
      }

      throw new HttpException(HttpException.STATUS_CODE_BAD_REQUEST, errMsg);
    }


    // Any status other than 200, including 201 or 204, counts as an error here.
    if (statusCode != HttpStatus.SC_OK) {
      HttpEntity entity = response.getEntity();
      try {
        if (entity != null) {
          errMsg = EntityUtils.toString(entity, this.mDefaultCharset);
        } else {
          errMsg = "Non OK response code: " + statusCode;
        }
      } catch (IOException e) {
        httpMethod.abort();
        throw new HttpException(HttpException.STATUS_CODE_NON_OK_RESPONSE, "Non OK response code: " + statusCode, e);
      }

      throw new HttpException(HttpException.STATUS_CODE_NON_OK_RESPONSE, errMsg);

    }


    String responseBody = null;
    HttpEntity entity = null;
    try {
      entity = response.getEntity();
      if (entity != null) {
        // Gzip bodies were already unwrapped by the response interceptor; EntityUtils uses the
        // charset the response declares and falls back to UTF-8 only when none is given.
        responseBody = EntityUtils.toString(entity, this.mDefaultCharset);
      }
    } catch (ParseException pe) {
      httpMethod.abort();
      throw new HttpException(HttpException.EXCEPTION_ENTITY_PARSE, "can not parse entity to string", pe);
    } catch (IllegalArgumentException iae) {
      httpMethod.abort();
      throw new HttpException(HttpException.EXCEPTION_ENTITY_PARSE, "can not parse entity to string:  IllegalArgumentException", iae);
    } catch (IOException ioe) {
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (IOException e) {   //  do nothing
        }
      }
      httpMethod.abort();
      throw new HttpException(HttpException.EXCEPTION_NETWORK_IOEXCEPTION, "can not parse entity to string:  IOException", ioe);
    } catch (RuntimeException e) {
      // Unlike those from execute, runtime exceptions here are rethrown unwrapped after the abort.
      httpMethod.abort();
      throw e;
    } catch (Exception e) {
      httpMethod.abort();
      throw new HttpException("getResponseAsString response.getEntity Got an Exception:" + e.getMessage() + ";  " + e.getCause(), e);
    } finally {

      // consume the content so the connection can be re-used
      if (entity != null) {
        try {
          entity.consumeContent();
        } catch (IOException e) {   //  do nothing
        }

      }
    }

    return responseBody;

  }

  /**
   * Fetches a file with the GET method, without credentials, using the image fetch timeouts.
   * @param url
   * @return
   * @throws HttpException
   */
  public InputStream getFile(String url) throws HttpException
  {


    int connection_Timeout_ms = CONNECTION_TIMEOUT_FETCH_IMAGE_MS;
    int socket_Timeout_ms = SOCKET_TIMEOUT_FETCH_IMAGE_MS;

    return getFile(url, connection_Timeout_ms, socket_Timeout_ms);

  }

  /**
   * Returns the open response stream for a 200 reply, already decompressed when the server sent
   * gzip, or null for an empty url or a reply without a body. The caller owns the stream: the
   * pooled connection stays in use until the stream is read to the end or closed. No Authorization
   * header is added; only the interceptors' Referer and Accept-Encoding defaults are sent.
   */
  public InputStream getFile(String url, int connection_Timeout_ms, int socket_Timeout_ms) throws HttpException
  {
    url = redirect(url);

    if (StringUtils.isNullOrEmpty(url)) {
      return null;
    }
    InputStream inputStream = null;


    // Built from the string, so a malformed URL throws IllegalArgumentException here rather than
    // an HttpException.
    HttpUriRequest method = new HttpGet(url);

    //set the connection timeout
    HttpConnectionParams.setConnectionTimeout(method.getParams(), connection_Timeout_ms);
    HttpConnectionParams.setSoTimeout(method.getParams(), socket_Timeout_ms);

    HttpResponse response = null;


    try {
      response = mClient.execute(method);
    } catch (ClientProtocolException e) {
      method.abort();
      throw new HttpException(HttpException.EXCEPTION_PROTOCOL, "HTTP protocol error." + e.getMessage(), e);
    } catch (HttpHostConnectException e) {
      method.abort();
      throw new HttpException(HttpException.EXCEPTION_NETWORK_IOEXCEPTION,  TAG + "  mClient.execute got Network IOException: " + e.getMessage(), e);
    } catch (IOException e) {
      method.abort();
      throw new HttpException(HttpException.EXCEPTION_NETWORK_IOEXCEPTION,  TAG + " getResponseAsString got Network IOException: " + e.getMessage(), e);
    } catch (RuntimeException e) {
      method.abort();
      throw new HttpException("getResponseAsString mClient.execute Got an RuntimeException:" + e.getMessage() + ";  " + e.getCause(), e);
    } catch (Exception e) {
      method.abort();
      throw new HttpException("getResponseAsString mClient.execute Got an Exception:" + e.getMessage() + ";  " + e.getCause(), e);
    }

    if (response == null) {
      return null;
    }

    int statusCode = 0;
    if (response.getStatusLine() != null) {
      statusCode = response.getStatusLine().getStatusCode();
    }

    // Unlike getResponseAsString, every non-200 status, 401 included, maps to
    // STATUS_CODE_NON_OK_RESPONSE, and abort discards the body.
    if (statusCode != HttpStatus.SC_OK) {
      method.abort();
      throw new HttpException(HttpException.STATUS_CODE_NON_OK_RESPONSE, "Non OK response for URL:  " + url);
    }

    HttpEntity entity = response.getEntity();
    if (entity != null) {

      //create an inputstream form content of the http response 
      try {
        // On success the entity is not consumed, since that would drain the content the caller
        // needs.
        inputStream = entity.getContent();
      } catch (IllegalStateException e) {
        if (entity != null) {
          try {
            entity.consumeContent();
          } catch (IOException ce) { //  do nothing
          }
        }
        method.abort();
        throw e;
      } catch (IOException e) {
        if (entity != null) {
          try {
            entity.consumeContent();
          } catch (IOException ce) { //  do nothing
          }
        }
        method.abort();
        throw new HttpException(HttpException.EXCEPTION_NETWORK_IOEXCEPTION, "entity.getContent get IOException for URL" + url, e);
      } catch (RuntimeException e) {
        method.abort();
        throw e;
      } catch (Exception e) {
        method.abort();
        throw new HttpException("entity.getContent get Exception for URL" + url, e);
      }


    }

    return inputStream;
  }

  /**
   * These four accessors read and write only the GET timeouts, which also cover unknown method
   * codes in executeRequest; the POST and upload timeouts stay at their defaults.
   */
  public int getConnection_Timeout_ms()
  {
    return mConnection_Timeout_Get_ms;
  }

  public void setConnection_Timeout_ms(int connection_Timeout_ms)
  {
    this.mConnection_Timeout_Get_ms = connection_Timeout_ms;
  }

  public int getSocket_Timeout_ms()
  {
    return mSocket_Timeout_Get_ms;
  }

  public void setSocket_Timeout_ms(int socket_Timeout_ms)
  {
    this.mSocket_Timeout_Get_ms = socket_Timeout_ms;
  }

  /**
   * Shuts down the connection manager and closes its pooled connections; the client is created
   * only in the constructor, so this helper should send no requests afterwards.
   */
  public void cleanup()
  {
    this.mClient.getConnectionManager().shutdown();
  }




  // ===========================================================
  // Inner and Anonymous Classes
  // ===========================================================

  /**
   * Simple wrapper for an HttpEntity that wraps the content into a GZIP stream.
   */
  static class GzipDecompressingEntity extends HttpEntityWrapper
  {

    public GzipDecompressingEntity(final HttpEntity entity)
    {
      super(entity);
    }

    /**
     * Each call wraps a fresh GZIPInputStream around the wrapped entity's content; its constructor
     * reads the gzip header at once, so a malformed body fails here with an IOException.
     */
    @Override
    public InputStream getContent()
        throws IOException,
        IllegalStateException
    {
      // the wrapped entity's getContent() decides about repeatability
      InputStream wrappedin = wrappedEntity.getContent();
      return new GZIPInputStream(wrappedin);
    }

    @Override
    public long getContentLength()
    {
      // length of ungipped content is not known
      return -1;
    }

  }



  /**
   * Carries a numeric code beside the message, which callers read with getExceptionCode; some
   * codes are HTTP statuses (400, 401, 403) and others are this class's own categories.
   */
  public static class HttpException extends Exception
  {

    private static final long serialVersionUID = -3497886408388416549L;

    public static final int EXCEPTION_PROTOCOL = 1;
    public static final int EXCEPTION_ENCODING = 3;
    public static final int EXCEPTION_ENTITY_PARSE = 5;
    public static final int EXCEPTION_NETWORK_IOEXCEPTION = 4;
    public static final int EXCEPTION_URL = 4;
    public static final int EXCEPTION_EXCEED_RATE_LIMIT = 11;
    public static final int STATUS_CODE_NON_OK_RESPONSE = 402;
    public static final int STATUS_CODE_UNAUTHORIZED = 401;
    public static final int STATUS_CODE_FORBIDDEN = 403;
    public static final int STATUS_CODE_BAD_REQUEST = 400;
    /**
     * Stays 0 for the two message-only constructors, which are used for unexpected exceptions and
     * for form encoding failures.
     */
    private int mExceptionCode = 0;

    public HttpException(int exeptionCode, String message)
    {
      super(message);
      this.mExceptionCode = exeptionCode;
    }

    public HttpException(int exeptionCode, String message, Throwable cause)
    {
      super(message, cause);
      this.mExceptionCode = exeptionCode;
    }

    public HttpException(String message)
    {
      super(message);
    }

    public HttpException(String message, Throwable cause)
    {
      super(message, cause);
    }

    public int getExceptionCode()
    {
      return this.mExceptionCode;
    }


  }

}
