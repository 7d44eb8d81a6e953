/*
 * Keeps one shared Hashtable of named objects behind a singleton that is created lazily. dispose
 * empties the table and drops the instance, so the next getInstance call builds a new, empty one.
 */
package com.gardelin.math;

import java.util.Hashtable;

public final class Registry {

  private static Registry instance = null;

  private Hashtable entries = new Hashtable();

  private int counter = 0;

  private Registry() { }

  public final void putIfAbsent(String key, Object value) {
    // A key that is already present keeps its first value, and a null key or value makes Hashtable
    // throw NullPointerException.
    if (this.get(key) == null) {
      this.entries.put(key, value);
    }
  }

  public final Object get(String key) {
    return this.entries.get(key);
  }

  public final void resetCounter() {
    this.counter = 0;
  }

  public final void clear() {
    this.entries.clear();
    this.counter = 0;
  }

  public final void dispose() {
    this.clear();
    this.entries = null;
    instance = null;
  }

  public static Registry getInstance() {
    if (instance == null) {
      instance = new Registry();
    }
    return instance;
  }

  public final boolean hasFlag(int flag) {
    return false;
  }
}
