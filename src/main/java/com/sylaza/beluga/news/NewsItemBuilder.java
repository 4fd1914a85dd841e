/*
 * Mutable holder of the field values that NewsItem's constructor copies in build. type, id,
 * creation time and text have chaining setters, while user, URL and call-to-action setters return
 * void and must be called as separate statements. Unset fields stay null, or 0 for the creation
 * time. Each build call creates a new NewsItem from the current values, so the builder can be
 * reused.
 */
package com.sylaza.beluga.news;

import com.sylaza.beluga.pods.User;

public class NewsItemBuilder {
  private String type;
  private String id;
  private long creationTimeMicroSeconds;
  private String text;
  private User user;
  private String url;
  private String callToAction;

  public String getType() {
    return type;
  }

  public NewsItemBuilder setType(String type) {
    this.type = type;
    return this;
  }

  public String getId() {
    return id;
  }

  public NewsItemBuilder setId(String id) {
    this.id = id;
    return this;
  }

  public long getCreationTimeMicroSeconds() {
    return creationTimeMicroSeconds;
  }

  /**
   * The value is in microseconds; NewsItem.getCreationTime divides it by 1000.
   */
  public NewsItemBuilder setCreationTimeMicroSeconds(long creationTimeMicroSeconds) {
    this.creationTimeMicroSeconds= creationTimeMicroSeconds;
    return this;
  }

  public String getText() {
    return text;
  }

  public NewsItemBuilder setText(String text) {
    this.text = text;
    return this;
  }

  public User getUser() {
    return user;
  }

  public void setUser(User user) {
    this.user = user;
  }

  public String getUrl() {
    return url;
  }

  public void setUrl(String url) {
    this.url = url;
  }

  public String getCallToAction() {
    return callToAction;
  }

  public void setCallToAction(String callToAction) {
    this.callToAction = callToAction;
  }
  
  public NewsItem build() {
    return new NewsItem(this);
  }

}
