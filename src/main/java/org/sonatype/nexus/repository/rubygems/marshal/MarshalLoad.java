/*
 * Decodes Ruby Marshal data into Java values. fromBytes checks the two header bytes, then
 * loadObject reads one type byte and hands the stream to the LoadVisitor registered for it in the
 * static loaders table. Visitors recurse through loadObject for nested values and use loadInteger,
 * loadSize and loadBytes for packed numbers and byte runs. Each MarshalLoad owns a symbol factory
 * and an ObjectCache, and visitors for strings, arrays, hashes, objects and user types register
 * their results so that later '@' references resolve by position. Neither is ever cleared, so one
 * instance's numbering carries across fromBytes calls.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

/**
 * Loads/Unmarshal a Ruby marshaled object.
 */
public class MarshalLoad {

  /**
   * Shared by all instances and filled once in the static block; keyed by the type byte that comes
   * before every marshaled value.
   */
  private static Map<Byte, LoadVisitor> loaders = new HashMap<>();

  /**
   * Per-instance symbol table: ':' entries go through create, and ';' back-references go through
   * get with an integer read from the stream.
   */
  private final Symbol.Factory factory = new Symbol.Factory();

  /**
   * Holds every registered non-symbol object in stream order; the integer after an '@' is a
   * position in it.
   */
  private final ObjectCache cache = new ObjectCache();

  static {
    // Type bytes with no entry here make loadObject throw.
    loaders.put((byte) '[', new ListLoadVisitor());
    loaders.put((byte) '{', new MapLoadVisitor());
    // nil, true, false and fixnums become plain Java values and are never cached.
    loaders.put((byte) '0', new NullLoadVisitor());
    loaders.put((byte) 'i', new IntegerLoadVisitor());
    loaders.put((byte) 'T', new TrueLoadVisitor());
    loaders.put((byte) 'F', new FalseLoadVisitor());
    loaders.put((byte) ':', new SymbolLoadVisitor());
    loaders.put((byte) ';', new SymbolReferenceLoadVisitor());
    loaders.put((byte) '"', new RawStringLoadVisitor());
    loaders.put((byte) 'I', new IVarLoadVisitor());
    loaders.put((byte) 'U', new UserMarshaledLoadVisitor());
    loaders.put((byte) 'u', new UserDefMarshaledLoadVisitor());
    loaders.put((byte) '@', new ObjectReferenceLoadVisitor());
    loaders.put((byte) 'o', new RubyObjectLoadVisitor());
  }

  interface LoadVisitor {

    Object accept(MarshalLoad marshal, InputStream is) throws IOException;
  }

  static class NullLoadVisitor implements LoadVisitor {

    @Override
    public Object accept(MarshalLoad marshal, InputStream is) throws IOException {
      return null;
    }
  }

  static class TrueLoadVisitor implements LoadVisitor {

    @Override
    public Object accept(MarshalLoad marshal, InputStream is) throws IOException {
      return true;
    }
  }

  static class FalseLoadVisitor implements LoadVisitor {

    @Override
    public Object accept(MarshalLoad marshal, InputStream is) throws IOException {
      return false;
    }
  }

  static class SymbolLoadVisitor implements LoadVisitor {

    @Override
    public Symbol accept(MarshalLoad marshal, InputStream is) throws IOException {
      // A symbol is a length followed by that many bytes, read as UTF-8 text.
      byte[] bytes = marshal.loadBytes(is);
      return marshal.factory.create(new String(bytes, Charset.forName("UTF-8")));
    }
  }

  static class SymbolReferenceLoadVisitor implements LoadVisitor {

    @Override
    public Symbol accept(MarshalLoad marshal, InputStream is) throws IOException {
      // A ';' carries only a packed integer, which is passed to the factory as the symbol's index
      // instead of repeating its name.
      return marshal.factory.get(marshal.loadInteger(is));
    }
  }

  static class RawStringLoadVisitor implements LoadVisitor {

    @Override
    public RawString accept(MarshalLoad marshal, InputStream is) throws IOException {
      byte[] bytes = marshal.loadBytes(is);
      RawString result = new RawString(bytes);
      // Cached at once so a later '@' can point to this string; an 'I' wrapper read afterwards
      // takes over the same slot in ObjectCache.add.
      marshal.cache.add(result);
      return result;
    }
  }

  static class RubyObjectLoadVisitor implements LoadVisitor {

    @Override
    public Object accept(MarshalLoad marshal, InputStream is) throws IOException {
      // The class name comes first as a symbol or symbol reference; colons are stripped, so
      // Gem::Specification becomes GemSpecification.
      Symbol classConstant = (Symbol) marshal.loadObject(is);
      String className = classConstant.name.replace(":", "");
      RubyObject result;
      try {
        // Looks for a same-named class in this package and builds it through its no-argument
        // constructor, even a private one; when none exists, a generic RubyObject keeps the symbol
        // instead.
        String fullClassName = this.getClass().getPackage().getName() + "." + className;
        Class<?> clazz = this.getClass().getClassLoader().loadClass(fullClassName);
        Constructor<?> ctor = clazz.getDeclaredConstructor();
        ctor.setAccessible(true);
        result = (RubyObject) ctor.newInstance();
      }
      catch (ClassNotFoundException e) {
        result = new RubyObject(classConstant);
      }
      catch (InstantiationException e) {
        throw new IOException("could not instantiate " + className, e);
      }
      catch (IllegalAccessException | NoSuchMethodException | InvocationTargetException e) {
        throw new IOException(className, e);
      }
      // Registered before its instance variables are read, so a nested '@' back to this object
      // finds it.
      marshal.cache.add(result);
      int len = marshal.loadInteger(is);
      for (int i = 0; i < len; i++) {
        // Java evaluates the two loadObject arguments left to right, so each symbol key is read
        // before its value.
        result.put(((Symbol) marshal.loadObject(is)), marshal.loadObject(is));
      }
      return result;
    }
  }

  static class IVarLoadVisitor implements LoadVisitor {

    @Override
    public Object accept(MarshalLoad marshal, InputStream is) throws IOException {
      // An 'I' wraps the next value, then gives a count of symbol-keyed instance variables.
      IVar<Object> ivar = new IVar<>(marshal.loadObject(is));
      int len = marshal.loadInteger(is);
      for (int i = 0; i < len; i++) {
        ivar.put(((Symbol) marshal.loadObject(is)), marshal.loadObject(is));
      }
      // Added after the wrapped value, so when that value was cached, ObjectCache.add puts the
      // wrapper into its slot instead of making a second entry.
      marshal.cache.add(ivar);
      return ivar;
    }
  }

  static class IntegerLoadVisitor implements LoadVisitor {

    @Override
    public Integer accept(MarshalLoad marshal, InputStream is) throws IOException {
      return marshal.loadInteger(is);
    }
  }

  static class ListLoadVisitor implements LoadVisitor {

    @Override
    public List<Object> accept(MarshalLoad marshal, InputStream is) throws IOException {
      // loadSize rejects a negative element count with an IOException.
      int size = marshal.loadSize(is);
      List<Object> result = new ArrayList<Object>();
      // Cached before its elements, so the container gets a lower index than its contents and a
      // nested '@' can refer back to it.
      marshal.cache.add(result);
      for (int i = 0; i < size; i++) {
        result.add(marshal.loadObject(is));
      }
      return result;
    }
  }

  static class MapLoadVisitor implements LoadVisitor {

    @Override
    public Map<Object, Object> accept(MarshalLoad marshal, InputStream is) throws IOException {
      int size = marshal.loadSize(is);
      // LinkedHashMap keeps stream order; a repeated key keeps its first position but takes the
      // last value.
      Map<Object, Object> result = new LinkedHashMap<>();
      marshal.cache.add(result);
      for (int i = 0; i < size; i++) {
        result.put(marshal.loadObject(is), marshal.loadObject(is));
      }
      return result;
    }
  }

  static class UserMarshaledLoadVisitor implements LoadVisitor {

    @Override
    public UserMarshaled<?> accept(MarshalLoad marshal, InputStream is) throws IOException {
      Symbol constant = (Symbol) marshal.loadObject(is);
      String className = constant.name.replace(":", "");
      UserMarshaled<?> result;
      try {
        String fullClassName = this.getClass().getPackage().getName() + "." + className;
        Class<?> clazz = this.getClass().getClassLoader().loadClass(fullClassName);
        result = (UserMarshaled<?>) clazz.newInstance();
      }
      catch (ClassNotFoundException e) {
        // Unlike 'u', an unknown class here falls back to a generic UserMarshaled holding the
        // symbol.
        result = new UserMarshaled<>(constant);
      }
      catch (InstantiationException e) {
        throw new IOException("could not instantiate " + className, e);
      }
      catch (IllegalAccessException e) {
        throw new IOException(className, e);
      }

      marshal.cache.add(result);
      // The payload is a full nested object, decoded after the result is cached and then handed to
      // marshalLoad.
      result.marshalLoad(marshal.loadObject(is));
      return result;
    }
  }

  static class UserDefMarshaledLoadVisitor implements LoadVisitor {

    @Override
    public UserDefMarshaled<?> accept(MarshalLoad marshal, InputStream is) throws IOException {
      Symbol constant = (Symbol) marshal.loadObject(is);
      // Ruby's Time is RubyTime here
      String className = "Time".equals(constant.name) ? "RubyTime" : constant.name.replace(":", "");
      UserDefMarshaled<?> result;
      try {
        String fullClassName = this.getClass().getPackage().getName() + "." + className;
        Class<?> clazz = this.getClass().getClassLoader().loadClass(fullClassName);
        result = (UserDefMarshaled<?>) clazz.newInstance();
      }
      catch (ClassNotFoundException e) {
        // Every 'u' type needs a matching class in this package; otherwise decoding stops with an
        // unchecked exception rather than an IOException.
        throw new RuntimeException("not implement", e);
      }
      catch (InstantiationException e) {
        throw new IOException("could not instantiate " + className, e);
      }
      catch (IllegalAccessException e) {
        throw new IOException(className, e);
      }

      marshal.cache.add(result);
      // The payload is a length-prefixed byte run, not a nested object, and goes raw to
      // marshalLoad.
      result.marshalLoad(marshal.loadBytes(is));
      return result;
    }
  }

  static class ObjectReferenceLoadVisitor implements LoadVisitor {

    @Override
    public Object accept(MarshalLoad marshal, InputStream is) throws IOException {
      int index = marshal.loadInteger(is);
      // No range check here: an index past the end surfaces as the list's
      // IndexOutOfBoundsException.
      return marshal.cache.get(index);
    }
  }

  public <T extends Marshaled<?>> T fromBytesAs(byte[] bytes, Class<T> clazz) throws IOException {
    return fromBytesAs(new ByteArrayInputStream(bytes), clazz);
  }

  @SuppressWarnings("unchecked")
  public <T extends Marshaled> T fromBytesAs(final InputStream is, Class<T> clazz) throws IOException {
    Object obj = fromBytes(is);
    // A 'u' value is already the typed result, so it is only cast; a different class gives
    // ClassCastException.
    if (obj instanceof UserDefMarshaled<?>) {
      return clazz.cast(obj);
    }
    try {
      // Otherwise a new clazz instance from its no-argument constructor receives the whole decoded
      // value, for example SpecsIndex takes the decoded array.
      T result = clazz.newInstance();
      ((Marshaled<Object>) result).marshalLoad(obj);
      return result;
    }
    catch (InstantiationException | IllegalAccessException e) {
      throw new IOException(e);
    }
  }

  public Object fromBytes(final byte[] bytes) throws IOException {
    return fromBytes(new ByteArrayInputStream(bytes));
  }

  public Object fromBytes(final InputStream is) throws IOException {
    int b = loadByte(is);
    // Bytes 4 and 8 are the Marshal format version; a mismatch throws IllegalArgumentException
    // rather than IOException.
    if (b != 4) {
      throw new IllegalArgumentException("not an ruby marshaled object - expected first byte 4 and not " + b);
    }
    b = loadByte(is);
    if (b != 8) {
      throw new IllegalArgumentException("not an ruby marshaled object - expected second byte 8 and not " + b);
    }
    return loadObject(is);
  }

  private Object loadObject(final InputStream is) throws IOException {
    int b = loadByte(is);
    LoadVisitor loadVisitor = loaders.get((byte) b);
    if (loadVisitor == null) {
      // The message shows the code both as a character and as its signed byte value.
      throw new RuntimeException("unknown object code: '" + Character.toString((char) b) + "' (" + b + ")");
    }
    return loadVisitor.accept(this, is);
  }

  private byte loadByte(final InputStream is) throws IOException {
    int b = is.read();
    // End of stream is an error, so truncated input never yields a partial value.
    if (b == -1) {
      throw new IOException("end of stream");
    }
    return (byte) b;
  }

  /**
   * Decodes the packed integer: first byte 0 means 0, bytes from 6 up stand for the value plus 5,
   * bytes from -6 down for the value minus 5, and otherwise the byte's magnitude is how many
   * little-endian bytes follow.
   */
  private int loadInteger(final InputStream is) throws IOException {
    int i = loadByte(is);
    if (i > 0) {
      if (i > 5) {
        // Example: byte 6 returns 1 and byte 127 returns 122.
        return i - 5;
      }
      byte[] bytes = new byte[4];
      Arrays.fill(bytes, (byte) 0);
      for (int j = 0; j < i; j++) {
        // The first byte read fills the lowest position, so 01 C8 becomes 00 00 00 C8, which is
        // 200.
        bytes[3 - j] = loadByte(is);
      }
      return new BigInteger(bytes).intValue();
    }
    else if (i < 0) {
      if (i < -5) {
        // Example: byte 0xFA, which is -6, returns -1.
        return i + 5;
      }
      byte[] bytes = new byte[4];
      // Starting from all ones lets unread high bytes sign-extend, so FF 38 becomes FF FF FF 38,
      // which is -200.
      Arrays.fill(bytes, (byte) 0xff);
      for (int j = 0; j < -i; j++) {
        bytes[3 - j] = loadByte(is);
      }
      return new BigInteger(bytes).intValue();
    }
    return 0;
  }

  private int loadSize(final InputStream is) throws IOException {
    int size = loadInteger(is);
    if (size < 0) {
      throw new IOException("negative size: " + size);
    }
    return size;
  }

  private byte[] loadBytes(final InputStream is) throws IOException {
    int i = loadSize(is);
    ByteArrayOutputStream bytes = new ByteArrayOutputStream();
    // Reading through loadByte means a short stream fails instead of returning fewer bytes.
    for (int j = 0; j < i; j++) {
      bytes.write(loadByte(is));
    }
    return bytes.toByteArray();
  }
}
