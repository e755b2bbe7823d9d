/*
 * Represents a Ruby symbol by its name. The nested Factory keeps each name's first Symbol in
 * order, so a symbol's position is its back-reference number within one stream.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.ArrayList;
import java.util.List;

/**
 * Ruby Symbol; equal by name, prints as ":name".
 */
public class Symbol {

  final String name;

  private Symbol(final String name) {
    this.name = name;
  }

  public static Symbol create(final String name) {
    // Each call gives a new instance; only equality, not identity, links equal names.
    return new Symbol(name);
  }

  @Override
  public boolean equals(final Object o) {
    return o instanceof Symbol && name.equals(((Symbol) o).name);
  }

  @Override
  public int hashCode() {
    return name.hashCode();
  }

  @Override
  public String toString() {
    return ":" + name;
  }

  /**
   * The symbol table of one Marshal stream: a symbol's index is its ';' reference.
   */
  static class Factory {

    private final List<Symbol> symbols = new ArrayList<>();

    Symbol create(final String name) {
      // create("E") and then create("@name") get 0 and 1, and a second create("E") returns the
      // first instance, still at 0.
      Symbol symbol = new Symbol(name);
      int index = indexOf(symbol);
      if (index > -1) {
        return symbols.get(index);
      }
      symbols.add(symbol);
      return symbol;
    }

    Symbol get(final int index) {
      // An unknown index throws IndexOutOfBoundsException.
      return symbols.get(index);
    }

    int indexOf(final Symbol symbol) {
      // This is a linear scan of the list.
      return symbols.indexOf(symbol);
    }
  }
}
