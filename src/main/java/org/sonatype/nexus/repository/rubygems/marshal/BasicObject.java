/*
 * A base class that holds one mutable data value and bases equality, hashing and printing on it.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.util.Objects;

/**
 * BasicObject: a Ruby object's data; objects of the same class are equal when their data is.
 */
public class BasicObject<T> {

  private T data;

  BasicObject(final T data) {
    this.data = data;
  }

  public T getData() {
    return data;
  }

  /**
   * This is package-private, so only this package replaces the data; a replacement changes
   * hashCode, so it must not happen while the object sits in a hash set.
   */
  void setData(final T data) {
    this.data = data;
  }

  @Override
  public boolean equals(final Object o) {
    if (this == o) {
      return true;
    }
    // getClass rather than instanceof, so objects of two different subclasses are never equal,
    // even with equal data.
    if (o == null || getClass() != o.getClass()) {
      return false;
    }
    return Objects.equals(data, ((BasicObject<?>) o).data);
  }

  @Override
  public int hashCode() {
    return Objects.hashCode(data);
  }

  @Override
  public String toString() {
    return String.valueOf(data);
  }
}
