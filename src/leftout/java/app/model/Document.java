/*
 * Holds a document's header, item list, meta data and title in final fields, plus a Builder with
 * matching public mutable fields.
 */
package app.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Document {

  public static final int DEFAULT_INDEX = 0;

  private static final List<Item> EMPTY_ITEMS = Collections.unmodifiableList(new ArrayList<>());

  public final Header root;
  public final List<Item> items;

  public final Meta meta;

  public final String title;

  /**
   * Stores each argument as given without checks or copying, so the fields may be null and items
   * shares the caller's list.
   */
  public Document(Header root, List<Item> items, Meta meta, String title) {
    this.root = root;
    this.items = items;
    this.meta = meta;
    this.title = title;
  }

  public static final class Builder {

    public Header root;
    public ArrayList<Item> items;
    public Meta meta;
    public String title;
  }
}
