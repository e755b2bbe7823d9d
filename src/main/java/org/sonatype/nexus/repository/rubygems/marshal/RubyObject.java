/*
 * Represents a Ruby object by its class name and an insertion-ordered map of instance variables.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * RubyObject ('o'): a class name and its instance variables, such as "@name".
 */
public class RubyObject extends RubyBasicObject<Map<Symbol, Object>> {

  RubyObject(final Symbol className) {
    super(className, new LinkedHashMap<>());
  }

  RubyObject(final String className) {
    this(Symbol.create(className));
  }

  public void put(final Symbol name, final Object value) {
    getData().put(name, value);
  }

  Object get(final String name) {
    // A new Symbol finds the entry because Symbol equality is by name; a missing variable gives
    // null.
    return getData().get(Symbol.create(name));
  }
}
