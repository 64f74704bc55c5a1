/*
 * Holds three strings read from a JSON object with the keys bt, n and tt, exposed through named
 * getters and chainable setters. parse fills a fresh instance from a JSON text using Gson; the
 * constructor sets the same factory, so the object can also be written back as JSON.
 */
package com.dalnonia.dalnonia;

import com.google.api.client.json.GenericJson;
import com.google.api.client.json.JsonFactory;
import com.google.api.client.json.gson.GsonFactory;
import com.google.api.client.util.Key;

import java.io.IOException;

public final class ImageDescription extends GenericJson {
  // The field names are the JSON keys.
  @Key public String bt;
  @Key public String n;
  @Key public String tt;

  public ImageDescription() {
    setFactory(GsonFactory.getDefaultInstance());
  }

  public static ImageDescription parse(String textToParse) throws IOException {
    JsonFactory factory = GsonFactory.getDefaultInstance();
    ImageDescription description = new ImageDescription();
    // Fields whose keys are absent stay null, other keys go into the GenericJson map, and
    // malformed text throws IOException.
    factory.createJsonParser(textToParse).parseAndClose(description);
    return description;
  }

  public String getBottomTitle() {
    return bt;
  }

  public String getNote() {
    return n;
  }

  public String getTopTitle() {
    return tt;
  }

  /**
   * Setters return this for chaining, e.g. new ImageDescription().setTopTitle(a).setNote(b).
   */
  public ImageDescription setBottomTitle(String description) {
    bt = description;
    return this;
  }

  public ImageDescription setNote(String description) {
    n = description;
    return this;
  }

  public ImageDescription setTopTitle(String description) {
    tt = description;
    return this;
  }
}
