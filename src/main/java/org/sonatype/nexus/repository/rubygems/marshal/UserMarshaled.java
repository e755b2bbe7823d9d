/*
 * A base class for classes written with marshal_dump and read with marshal_load, which by default
 * dumps and loads its data unchanged.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

/**
 * UserMarshaled ('U'): an object that Ruby writes with marshal_dump and reads with marshal_load.
 * Classes without a Java counterpart keep the loaded data as it is.
 */
public class UserMarshaled<T> extends RubyBasicObject<T> implements Marshaled<Object> {

  UserMarshaled(final Symbol className) {
    // Used with only a class name, so the data stays null until marshalLoad.
    super(className, null);
  }

  UserMarshaled(final String className, final T data) {
    super(className, data);
  }

  @Override
  public Object marshalDump() {
    return getData();
  }

  @SuppressWarnings("unchecked")
  @Override
  public void marshalLoad(final Object data) {
    // The unchecked cast is not checked here; a wrong type shows only when the data is used.
    // GemRequirement and GemVersion override this.
    setData((T) data);
  }
}
