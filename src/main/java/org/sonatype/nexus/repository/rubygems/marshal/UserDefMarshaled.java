/*
 * Base for Ruby types restored from a raw byte payload, the form MarshalLoad reads after a 'u'
 * code.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * UserDefMarshaled object.
 */
public abstract class UserDefMarshaled<T> extends RubyBasicObject<T> implements Marshaled<byte[]> {

  UserDefMarshaled(final String className, final T data) {
    this(Symbol.create(className), data);
  }

  UserDefMarshaled(final Symbol className, final T data) {
    super(className, data);
  }

  @Override
  public String toString() {
    // Prints only the class symbol's name and leaves the data out.
    return "#<" + className.name + ">";
  }
}
