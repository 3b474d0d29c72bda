package it.sauronsoftware.base64;

import java.nio.charset.Charset;

/**
 * Stand-in for javabase64's Base64 (not served by any registry), written for this project with
 * only the member the app calls. It hands on to java.util.Base64 and adds no line breaks.
 */
public class Base64
{
  public static String encode(String string, String charset)
  {
    return java.util.Base64.getEncoder().encodeToString(string.getBytes(Charset.forName(charset)));
  }
}
