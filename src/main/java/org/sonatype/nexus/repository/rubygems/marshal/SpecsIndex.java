/*
 * Holds a gem specs index as an insertion-ordered set of entries, each a list indexed by NAME,
 * VERSION and PLATFORM. marshalLoad replaces the set with a decoded collection, and marshalDump
 * and getList return the live set. add, remove, removeAll and merge edit it in place, while
 * toLatest builds a separate index with one entry per name and platform.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.IOException;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

/**
 * SpecsIndex object.
 */

public class SpecsIndex implements Marshaled<Object> {

  public static final int NAME = 0;

  public static final int VERSION = 1;

  public static final int PLATFORM = 2;

  public static final SpecsIndex EMPTY = new SpecsIndex(Collections.emptyList());

  /**
   * Being a set, identical entries collapse into one, and two indexes with the same entries in any
   * order are equal.
   */
  private LinkedHashSet<List<?>> list;

  public SpecsIndex() {
    list = new LinkedHashSet<>();
  }

  public SpecsIndex(final Collection<List<?>> list) {
    this.list = new LinkedHashSet<>(list);
  }

  public void merge(final Collection<List<?>> more) {
    list.addAll(more);
  }

  public SpecsIndex toLatest() throws IOException {
    Map<String,List<?>> merged = new HashMap<>();
    for (List<?> item : list) {
      // Joins name and platform text with no separator, so rake and ruby give the key rakeruby.
      String key = item.get(NAME).toString() + item.get(PLATFORM).toString();
      List<?> other = merged.get(key);
      // Keeps the highest GemVersion per key, and on an equal version the entry met first stays;
      // the HashMap result does not keep input order.
      if (other == null || ((GemVersion) item.get(VERSION)).compareTo((GemVersion) other.get(VERSION)) > 0) {
        merged.put(key, item);
      }
    }
    return new SpecsIndex(merged.values());
  }

  /**
   * Add new gem spec to index.
   */
  public void add(GemCoordinate gem) {
    List<?> data = gem.toList();
    if (!list.contains(data)) {
      list.add(data);
    }
  }

  /**
   * Remove gem spec from index.
   */
  public boolean remove(GemCoordinate gem) {
    return list.remove(gem.toList());
  }

  /**
   * Remove all gems with name and version.
   */
  public void removeAll(String name, GemVersion version) {
    RubyString rname = new RubyString(name);
    // Matches every platform; the name is wrapped as a RubyString before comparing.
    list.removeIf(entry -> entry.get(NAME).equals(rname) && entry.get(VERSION).equals(version));
  }

  public Collection<List<?>> getList() {
    return list;
  }

  @Override
  public Object marshalDump() {
    return list;
  }

  @SuppressWarnings("unchecked")
  @Override
  public void marshalLoad(Object data) {
    // Copies the decoded collection; a value that is not a collection throws ClassCastException.
    list = new LinkedHashSet<>((Collection<List<?>>) data);
  }

  @Override
  public String toString() {
    return list.toString();
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    SpecsIndex that = (SpecsIndex) o;
    return Objects.equals(list, that.list);
  }

  @Override
  public int hashCode() {
    return (list != null ? list.hashCode() : 0);
  }
}
