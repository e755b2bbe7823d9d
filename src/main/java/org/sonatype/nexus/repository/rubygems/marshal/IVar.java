/*
 * Pairs a wrapped instance with an ordered map of instance variables keyed by Symbol, and bases
 * equality and hashing on both.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;

/**
 * IVar: an instance with instance variables ('I'); its data are the variables. Any two IVars with
 * equal instance and variables are equal, so a RubyString equals the same string loaded back.
 */
public class IVar<T> extends BasicObject<Map<Symbol, Object>> {

  private final T instance;

  public IVar(final T instance) {
    // A LinkedHashMap keeps the variables in the order they were put.
    super(new LinkedHashMap<>());
    this.instance = instance;
  }

  public T getInstance() {
    return instance;
  }

  public void put(final Symbol name, final Object value) {
    getData().put(name, value);
  }

  @Override
  public boolean equals(final Object o) {
    // instanceof rather than a class check, so an IVar and a RubyString with the same instance and
    // variables are equal.
    return this == o || o instanceof IVar && Objects.equals(instance, ((IVar<?>) o).instance)
        && getData().equals(((IVar<?>) o).getData());
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(instance) + 31 * getData().hashCode();
  }

  @Override
  public String toString() {
    // Only the instance is printed, so a RubyString prints its text without :E.
    return String.valueOf(instance);
  }
}
