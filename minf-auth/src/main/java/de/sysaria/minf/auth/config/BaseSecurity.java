/*
 * Holds common settings for one login method: whether it is enabled, an authorizer name, a sort
 * order that defaults to zero, and display text and an image. It is a plain mutable bean with
 * getters and setters and no checks on the values.
 */
package de.sysaria.minf.auth.config;

public class BaseSecurity {
  private boolean enabled;
  private String authorizerName;
  private int order = 0;
  private String text;
  private String image;

  public boolean isEnabled() {
    return enabled;
  }

  public String getAuthorizerName() {
    return authorizerName;
  }

  public int getOrder() {
    return order;
  }

  public String getText() {
    return text;
  }

  public String getImage() {
    return image;
  }

  public void setEnabled(boolean enabled) {
    this.enabled = enabled;
  }

  public void setAuthorizerName(String authorizerName) {
    this.authorizerName = authorizerName;
  }

  public void setOrder(int order) {
    this.order = order;
  }

  public void setText(String text) {
    this.text = text;
  }

  public void setImage(String image) {
    this.image = image;
  }
}
