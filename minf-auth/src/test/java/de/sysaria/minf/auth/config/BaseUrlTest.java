/*
 * Pins down how BaseUrl normalizes its base, composes absolute URLs from path patterns and builds
 * a regular expression that accepts only URLs under the base or root-relative paths.
 */
package de.sysaria.minf.auth.config;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

class BaseUrlTest {

  @Test
  void composesAbsoluteUrlsUnderTheBase() throws Exception {
    BaseUrl baseUrl = new BaseUrl("http://localhost:8080/app");

    // A base without a trailing slash gets one, and a leading slash in the path is not doubled.
    assertEquals("http://localhost:8080/app/", baseUrl.getUrl());
    assertEquals("http://localhost:8080/app/callback", baseUrl.getAbsoluteUrl("/callback"));
    // Each argument is percent-encoded as one path segment, so "x/y" becomes "x%2Fy" rather than
    // two segments.
    assertEquals("http://localhost:8080/app/user/a%20b/x%2Fy", baseUrl.getAbsoluteUrl("user/%s/%s", "a b", "x/y"));
    // without arguments the pattern comes back unchanged
    assertEquals("user/%s", baseUrl.getAbsoluteUrl("user/%s", new String[0]));
  }

  @Test
  void acceptsOnlyUrlsUnderTheBaseOrRootRelativePaths() {
    String pattern = new BaseUrl("http://localhost:8080/").getValidUrlPattern();

    assertTrue("http://localhost:8080/page".matches(pattern));
    assertTrue("/page".matches(pattern));
    // A protocol-relative URL starts with "/" but names another host, so it must be rejected.
    assertFalse("//evil.example/page".matches(pattern));
    assertFalse("http://evil.example/page".matches(pattern));

    // dots in the base match only dots, not another host
    String dotted = new BaseUrl("https://www.example.org").getValidUrlPattern();
    assertTrue("https://www.example.org/page".matches(dotted));
    assertFalse("https://www-example.org/page".matches(dotted));
  }
}
