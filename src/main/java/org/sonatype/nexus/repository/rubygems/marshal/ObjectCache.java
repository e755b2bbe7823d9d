/*
 * Numbers objects in the order they are added so positions resolve back to objects; cache holds
 * them by position, and ids maps each object, by identity rather than equals, to its position.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.ArrayList;
import java.util.IdentityHashMap;
import java.util.List;

/**
 * ObjectCache.
 */
public class ObjectCache {
  final List<Object> cache = new ArrayList<>();

  IdentityHashMap<Object,Integer> ids = new IdentityHashMap<>();

  int indexOf(final Object searchObject) {
    Integer pos = ids.get(searchObject);
    if (pos == null) {
      return -1;
    }
    return pos;
  }

  boolean add(final Object object) {
    Object last = cache.isEmpty() ? null : cache.get(cache.size() - 1);
    // When the newest entry is an IVar wrapping this object, the object counts as already present.
    if (last instanceof IVar && ((IVar<?>) last).getInstance() == object) {
      return false; // don't add the instance object to the cache
    }

    if (object instanceof IVar) {
      int index = indexOf(((IVar<?>) object).getInstance());
      if (index > -1) {
        // An IVar whose wrapped object is cached takes over that slot, so the index resolves to
        // the wrapper while the wrapped object still maps to it.
        cache.set(index, object);
        ids.put(object, index);
        return false; // don't add the ivar modified instance object to the cache because it is already cached
      }
    }
    int i = indexOf(object);
    if (i > -1) {
      return false; // object is already cached
    }
    ids.put(object, cache.size());
    cache.add(object);
    return true;
  }

  Object get(final int index) {
    return cache.get(index);
  }

  @Override
  public String toString() {
    return "ObjectCache" + cache;
  }
}
