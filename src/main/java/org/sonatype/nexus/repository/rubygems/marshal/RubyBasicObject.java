/*
 * Pairs a Ruby class name, kept as a Symbol, with the data held by BasicObject, and uses that name
 * in toString, equality and hashing.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * RubyBasicObject with className.
 * 
 * @see RawString
 */
class RubyBasicObject<T> extends BasicObject<T> {

  final Symbol className;

  RubyBasicObject(final String className, final T data) {
    this(Symbol.create(className), data);
  }

  RubyBasicObject(final Symbol className, final T data) {
    super(data);
    this.className = className;
  }

  @Override
  public String toString() {
    return "#<" + className.name + " " + super.toString() + ">";
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    if (o == null || getClass() != o.getClass()) {
      return false;
    }

    RubyBasicObject<?> that = (RubyBasicObject<?>) o;

    // Equal only with the same runtime class, equal class symbols and equal BasicObject state.
    return className.equals(that.className) && super.equals(that);
  }

  @Override
  public int hashCode() {
    return className.hashCode() + 31 * super.hashCode();
  }
}
