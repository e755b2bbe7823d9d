/*
 * Writes Java values in Ruby Marshal format 4.8. toBytes emits the two version bytes, then
 * writeObject picks a visitor from the static dumpers table through getDefiningClass. Each visitor
 * writes its type byte and recurses into writeObject for nested values. The buffer, symbol table
 * and object cache belong to the instance and are never reset, so symbols and '@' back references
 * are numbered across everything it writes. A second toBytes call appends another header and
 * object to the earlier output.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.math.BigInteger;
import java.nio.charset.Charset;
import java.util.Arrays;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class MarshalDump {

  private final ByteArrayOutputStream buffer = new ByteArrayOutputStream();
  /**
   * Symbols already written, so repeats are emitted as ';' plus their index.
   */
  private final Symbol.Factory factory = new Symbol.Factory();
  /**
   * Objects already written, so repeats become '@' plus their index; symbols are numbered
   * separately in the factory.
   */
  private final ObjectCache cache = new ObjectCache();

  /**
   * Keyed by the class getDefiningClass returns, not the runtime class, so an ArrayList is looked
   * up under List.
   */
  private static Map<Class<?>, DumpVisitor> dumpers = new HashMap<>();
  static {
    dumpers.put(Boolean.class, new BooleanVisitor());
    dumpers.put(Integer.class, new NumberVisitor());
    dumpers.put(Long.class, new NumberVisitor());
    dumpers.put(List.class, new ListVisitor());
    dumpers.put(Collection.class, new ListVisitor());
    dumpers.put(Map.class, new MapVisitor());

    dumpers.put(Symbol.class, new SymbolVisitor());
    dumpers.put(RawString.class, new RawStringVisitor());
    dumpers.put(String.class, new StringVisitor());

    dumpers.put(UserMarshaled.class, new UserMarshaledVisitor());
    dumpers.put(RubyObject.class, new RubyObjectVisitor());
    dumpers.put(Marshaled.class, new RubyObjectWrapperVisitor());
    dumpers.put(IVar.class, new IVarVisitor());
    dumpers.put(UserDefMarshaled.class, new BytesVisitor());
  }

  /**
   * The bytes 4 and 8 are the Marshal major and minor version a Ruby reader checks first.
   */
  public byte[] toBytes(final Object object) throws IOException {
    buffer.write(4);
    buffer.write(8);
    writeObject(object);
    return buffer.toByteArray();
  }

  private void writeObject(final Object object) throws IOException {
    // null is written as '0', Ruby's nil.
    if (object == null) {
      buffer.write('0');
    }
    else {
      Class<?> clazz = getDefiningClass(object);
      if (dumpers.containsKey(clazz)) {
        dumpers.get(clazz).accept(this, object);
      }
      else {
        // A value whose defining class has no visitor, such as a Double, fails the whole dump.
        throw new RuntimeException("no such key " + clazz + " superclass of " + object.getClass());
      }
    }
  }

  /**
   * Returns the Class in which the serialization occurs for this object.
   * @param object the object to be dumped
   * @return the class used as key into the dumpers
   */
  private Class<?> getDefiningClass(final Object object) {
    // The order of these tests decides the visitor: List comes before Collection, IVar before
    // Marshaled, and both user-marshaled kinds before plain Marshaled, so an object matching
    // several tests takes the first.
    if (object instanceof List) {
      return List.class;
    }
    else if (object instanceof Map) {
      return Map.class;
    }
    else if (object instanceof Collection) {
      return Collection.class;
    }
    else if (object instanceof IVar) {
      return IVar.class;
    }
    else if (object instanceof Marshaled) {
      if (object instanceof UserMarshaled) {
        return UserMarshaled.class;
      }
      else if (object instanceof UserDefMarshaled) {
        return UserDefMarshaled.class;
      }
      else {
        return Marshaled.class;
      }
    }
    else if (object instanceof RubyObject) {
      return RubyObject.class;
    }
    else {
      // Climbs to the class just below Object or Number: Integer stops at Integer because its
      // superclass is Number, and String stays String.
      Class<?> clazz = object.getClass();
      while (clazz.getSuperclass() != null && clazz.getSuperclass() != Object.class
             && clazz.getSuperclass() != Number.class) {
        clazz = clazz.getSuperclass();
      }
      return clazz;
    }
  }

  /**
   * Ruby's packed integer: 0 is one zero byte, 1..122 are stored plus 5 (5 becomes 10), and
   * -1..-123 minus 5 (-1 becomes 0xFA). Larger values are a signed byte count followed by
   * little-endian magnitude bytes.
   */
  private void writeRawInteger(long value) {
    if (value > 0) {
      if (value < 123) {
        buffer.write((int)value + 5);
      }
      else {
        // more complex
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        // BigInteger adds a zero sign byte when the top bit is set. So 200 gives [0x00, 0xC8] and
        // is written as count 1 then 0xC8, while 300 is written as count 2 then 0x2C, 0x01.
        if (bytes[0] == 0) {
          bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        buffer.write(bytes.length);
        for (int j = bytes.length - 1; j > -1; j--) {
          buffer.write(bytes[j]);
        }
      }
    }
    else if (value < 0) {
      if (value > -124) {
        buffer.write((int)value - 5);
      }
      else {
        byte[] bytes = BigInteger.valueOf(value).toByteArray();
        // Drops a leading 0xFF sign byte. So -256 gives [0xFF, 0x00] and is written as -1 then
        // 0x00, while -124 gives [0x84] and is written as -1 then 0x84.
        if (bytes[0] == -1) {
          bytes = Arrays.copyOfRange(bytes, 1, bytes.length);
        }
        buffer.write(-bytes.length);
        for (int j = bytes.length - 1; j > -1; j--) {
          buffer.write(bytes[j]);
        }
      }
    }
    else { // value == 0
      buffer.write(0);
    }
  }

  /**
   * Length-prefixed bytes, used for symbol names, raw strings and 'u' payloads.
   */
  private void writeBytes(final byte[] bytes) throws IOException {
    writeRawInteger(bytes.length);
    buffer.write(bytes);
  }

  /**
   * First use writes ':' with the UTF-8 name and registers it; later uses write ';' and the index
   * that factory.indexOf reports.
   */
  private void writeSymbol(final Symbol symbol) throws IOException {
    final int index = factory.indexOf(symbol);
    if (index < 0) {
      factory.create(symbol.name);
      buffer.write(':');
      writeBytes(symbol.name.getBytes(Charset.forName("UTF-8")));
    }
    else {
      buffer.write(';');
      writeRawInteger(index);
    }
  }

  /**
   * An IVar is 'I', the wrapped object, then the count and pairs of its instance variables; a
   * repeat is written as a back reference instead.
   */
  private void writeIVar(final IVar<?> ivar) throws IOException {
    if (!writeObjectReference(ivar)) {
      buffer.write('I');
      writeObject(ivar.getInstance());
      writeRawMap(ivar.getData());
    }
  }

  private void writeRawMap(final Map<Symbol, Object> map) throws IOException {
    this.writeRawInteger(map.size());
    for (Map.Entry<Symbol, Object> entry : map.entrySet()) {
      writeObject(entry.getKey());
      writeObject(entry.getValue());
    }
  }

  /**
   * The object is cached before its body is written, so a container takes a lower index than the
   * objects inside it, the order in which a reader numbers them.
   */
  private boolean writeObjectReference(Object object) {
    final int index = cache.indexOf(object);
    if (index == -1) {
      cache.add(object);
      return false;
    }
    else {
      buffer.write('@');
      writeRawInteger(index);
      return true;
    }
  }

  /**
   * Booleans are the single bytes 'T' and 'F'.
   */
  static class BooleanVisitor implements DumpVisitor<Boolean> {
    @Override
    public void accept(final MarshalDump dump, final Boolean bool) {
      if (bool) {
        dump.buffer.write('T');
      }
      else {
        dump.buffer.write('F');
      }
    }
  }

  static class NumberVisitor implements DumpVisitor<Number> {
    @Override
    public void accept(final MarshalDump dump, final Number val) {
      // Every supported number goes through longValue as an 'i' fixnum, or as an 'l' bignum (sign,
      // 16-bit word count, little-endian magnitude) beyond the 32-bit range that Ruby reads as one.
      final long value = val.longValue();
      // True when the long fits in 32 bits, so 2147483647 stays 'i' while 2147483648 goes to 'l'.
      if (value == (int) value) {
        dump.buffer.write('i');
        dump.writeRawInteger(value);
      }
      else {
        final BigInteger magnitude = BigInteger.valueOf(value).abs();
        // Counts 16-bit words, rounded up, and writes twice as many bytes, low byte first. For
        // example, 4294967296 has 33 bits, so 3 words and bytes 00 00 00 00 01 00.
        final int words = (magnitude.bitLength() + 15) / 16;
        dump.buffer.write('l');
        dump.buffer.write(value < 0 ? '-' : '+');
        dump.writeRawInteger(words);
        for (int i = 0; i < words * 2; i++) {
          dump.buffer.write(magnitude.shiftRight(8 * i).intValue());
        }
      }
    }
  }

  /**
   * '[' with the element count, then each element; any Collection, not only List, takes this path.
   */
  static class ListVisitor implements DumpVisitor<Collection<?>> {
    @Override
    public void accept(final MarshalDump dump, final Collection<?> list) throws IOException {
      if (!dump.writeObjectReference(list)) {
        dump.buffer.write('[');
        dump.writeRawInteger(list.size());
        for (Object obj : list) {
          dump.writeObject(obj);
        }
      }
    }
  }

  /**
   * '{' with the entry count, then alternating keys and values in the map's iteration order.
   */
  static class MapVisitor implements DumpVisitor<Map<Object, Object>> {
    @Override
    public void accept(final MarshalDump dump, final Map<Object, Object> map) throws IOException {
      if (!dump.writeObjectReference(map)) {
        dump.buffer.write('{');
        dump.writeRawInteger(map.size());
        for (Map.Entry<Object, Object> entry : map.entrySet()) {
          dump.writeObject(entry.getKey());
          dump.writeObject(entry.getValue());
        }
      }
    }
  }

  static class SymbolVisitor implements DumpVisitor<Symbol> {
    @Override
    public void accept(final MarshalDump dump, final Symbol sym) throws IOException {
      dump.writeSymbol(sym);
    }
  }

  static class StringVisitor implements DumpVisitor<String> {
    @Override
    public void accept(final MarshalDump dump, final String string) throws IOException {
      // A Java String becomes a raw string inside an IVar whose E ivar is true, which Ruby reads
      // as UTF-8 encoding.
      final IVar<RawString> ivar = new IVar<>(new RawString(string));
      ivar.put(Symbol.create("E"), Boolean.TRUE);
      dump.writeIVar(ivar);
    }
  }

  static class RawStringVisitor implements DumpVisitor<RawString> {
    @Override
    public void accept(final MarshalDump dump, final RawString string) throws IOException {
      // Written bare, without an encoding IVar, so Ruby reads it as a binary (ASCII-8BIT) string.
      if (!dump.writeObjectReference(string)) {
        dump.buffer.write('"');
        dump.writeBytes(string.getBytes());
      }
    }
  }

  static class IVarVisitor implements DumpVisitor<IVar<?>> {
    @Override
    public void accept(final MarshalDump dump, final IVar<?> ivar) throws IOException {
      dump.writeIVar(ivar);
    }
  }

  /**
   * 'U' form: the class symbol followed by whatever object marshalDump returns, dumped
   * recursively.
   */
  static class UserMarshaledVisitor implements DumpVisitor<UserMarshaled<?>> {
    @Override
    public void accept(final MarshalDump dump, final UserMarshaled<?> obj) throws IOException {
      if (!dump.writeObjectReference(obj)) {
        dump.buffer.write('U');
        dump.writeSymbol(obj.className);
        dump.writeObject(obj.marshalDump());
      }
    }
  }

  /**
   * 'o' form: the class symbol, then the instance-variable count and pairs from getData.
   */
  static class RubyObjectVisitor implements DumpVisitor<RubyObject> {
    @Override
    public void accept(final MarshalDump dump, final RubyObject obj) throws IOException {
      if (!dump.writeObjectReference(obj)) {
        dump.buffer.write('o');
        dump.writeSymbol(obj.className);
        dump.writeRawMap(obj.getData());
      }
    }
  }

  /**
   * Other Marshaled values have no type byte and no cache entry of their own; the object from
   * marshalDump is written in their place.
   */
  static class RubyObjectWrapperVisitor implements DumpVisitor<Marshaled<?>> {
    @Override
    public void accept(final MarshalDump dump, final Marshaled<?> wrappedObj) throws IOException {
      final Object obj = wrappedObj.marshalDump();
      dump.writeObject(obj);
    }
  }

  /**
   * 'u' form: the class symbol, then marshalDump's byte array as a length-prefixed blob.
   * GemSpecification is dumped this way.
   */
  static class BytesVisitor implements DumpVisitor<UserDefMarshaled<?>> {
    @Override
    public void accept(final MarshalDump dump, final UserDefMarshaled<?> obj) throws IOException {
      if (!dump.writeObjectReference(obj)) {
        dump.buffer.write('u');
        dump.writeSymbol(obj.className);
        dump.writeBytes(obj.marshalDump());
      }
    }
  }

  interface DumpVisitor<T> {
    /**
     * Knows how to dump an object o into the buffer of the given dump. Uses other self-knowing classes if necessary,
     * which in turn write themselves to the buffer.
     * @param dump the dump to write to
     * @param o the object to write
     */
    void accept(MarshalDump dump, T o) throws IOException;
  }
}
