package de.sysaria.minf.auth.config;

import java.io.UnsupportedEncodingException;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.regex.Pattern;

/**
 * Base URL that always ends in "/", with helpers to compose absolute URLs under it.
 */
public class BaseUrl {
  private final String url;
  private final String validUrlPattern;

  public BaseUrl(String url) {
    if (url.endsWith("/")) {
      this.url = url;
    } else {
      this.url = url + "/";
    }

    // When matched as a whole, accepts URLs under the base whose next char is not "/", or
    // root-relative paths like "/" or "/x", but not "//x".
    validUrlPattern = "^(" + Pattern.quote(this.url) + "([^\\/].*))|(\\/|\\/[^\\/].*)$";
  }

  /**
   * Formats given url components as "baseUrl/url" and returns the normalized URL.
   *
   * @param relativeComponent A partial url value.
   * @return The normalized formatted URL.
   * @throws URISyntaxException If the URL cannot be parsed as valid URI.
   */
  public String getAbsoluteUrl(String relativeComponent) throws URISyntaxException {
    String composedUrl = String.format("%s/%s", url, relativeComponent);
    return new URI(composedUrl).normalize().toString();
  }

  /**
   * Formats given pathPattern using URL-encoded parameter as "baseUrl/pathPattern" and returns the normalized URL.
   * If no arguments are given, the pathPattern is returned unchanged.
   *
   * @param pathPattern A format pattern for building a URL path.
   * @param escapedArgs Array of strings to be URL-encoded.
   * @return The normalized formatted URL.
   * @throws URISyntaxException If the URL cannot be parsed as valid URI.
   */
  public String getAbsoluteUrl(String pathPattern, String... escapedArgs) throws URISyntaxException, UnsupportedEncodingException {
    // Without args the pattern comes back as is, not prefixed with the base URL.
    if (escapedArgs == null || escapedArgs.length == 0) {
      return pathPattern;
    }
    // Slot 0 fills the leading "%s/", so the pattern's own placeholders take the escaped args in
    // order. E.g. "user/%s" with "a b" gives "<base>/user/a%20b" before normalizing.
    Object[] args = new Object[escapedArgs.length + 1];
    //inject base URL as first element
    args[0] = url;

    int argI = 1;
    for (String arg : escapedArgs) {
      if (arg == null) {
        // null args stay null, and String.format prints them as "null".
        args[argI++] = null;
        continue;
      }
      try {
        args[argI++] = URLEncoder.encode(arg, StandardCharsets.UTF_8.toString()).replace("+", "%20");
      } catch (UnsupportedEncodingException e) {
        args[argI++] = arg;
        e.printStackTrace();
      }
    }

    // The pattern becomes part of the format string, so any "%" in it is read as a format
    // specifier.
    String composedUrl = String.format("%s/" + pathPattern, args);
    return new URI(composedUrl).normalize().toString();
  }

  @Override
  public String toString() {
    return url;
  }

  public String getUrl() {
    return url;
  }

  public String getValidUrlPattern() {
    return validUrlPattern;
  }
}
