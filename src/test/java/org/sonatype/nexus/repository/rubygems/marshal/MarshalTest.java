package org.sonatype.nexus.repository.rubygems.marshal;

import java.nio.charset.StandardCharsets;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertSame;

public class MarshalTest
{
  private static final byte[] RUBY_GEM_VERSION =
      "\u0004\bU:\u0011Gem::Version[\u0006I\"\b1.0\u0006:\u0006ET".getBytes(StandardCharsets.ISO_8859_1);

  @Test
  public void dumpsAndLoadsWhatRubyWrites() throws Exception {
    assertArrayEquals(RUBY_GEM_VERSION, new MarshalDump().toBytes(new GemVersion("1.0")));
    assertEquals(new GemVersion("1.0"), new MarshalLoad().fromBytes(RUBY_GEM_VERSION));
    assertEquals(new GemVersion("1.0"), Marshal.load(Marshal.dumpAsBytes(new GemVersion("1.0"))));
  }

  @Test
  public void writesRubyIntegerForms() throws Exception {
    assertArrayEquals(bytes(4, 8, 'i', 0), Marshal.dumpAsBytes(0));
    assertArrayEquals(bytes(4, 8, 'i', 127), Marshal.dumpAsBytes(122));
    assertArrayEquals(bytes(4, 8, 'i', 0xfa), Marshal.dumpAsBytes(-1));
    assertArrayEquals(bytes(4, 8, 'i', 2, 0x2c, 0x01), Marshal.dumpAsBytes(300));
    assertArrayEquals(bytes(4, 8, 'i', 0xff, 0x38), Marshal.dumpAsBytes(-200));
    // beyond 32 bits Ruby writes a bignum: Marshal.dump(2**32)
    assertArrayEquals(bytes(4, 8, 'l', '+', 8, 0, 0, 0, 0, 1, 0), Marshal.dumpAsBytes(4294967296L));
    for (int value : new int[]{123, -124, 300, -200, 70000, -70000, Integer.MAX_VALUE, Integer.MIN_VALUE}) {
      assertEquals(value, Marshal.load(Marshal.dumpAsBytes(value)));
    }
  }

  @Test
  public void sharesObjectsAndSymbolsByReference() throws Exception {
    RubyString name = new RubyString("rake");
    byte[] dumped = Marshal.dumpAsBytes(Arrays.asList(name, name, "x"));
    // [ I"rake" :E T, @1, I"x" ;0 T ]: the second rake is a back-reference, the second :E a symbol reference
    assertArrayEquals(bytes(4, 8, '[', 8, 'I', '"', 9, 'r', 'a', 'k', 'e', 6, ':', 6, 'E', 'T', '@', 6,
        'I', '"', 6, 'x', 6, ';', 0, 'T'), dumped);
    List<?> loaded = (List<?>) Marshal.load(dumped);
    assertSame(loaded.get(0), loaded.get(1));
    assertEquals(Arrays.asList(name, name, new RubyString("x")), loaded);
  }

  @Test(expected = IllegalArgumentException.class)
  public void rejectsOtherFormats() throws Exception {
    Marshal.load(bytes(4, 9, '0'));
  }

  private static byte[] bytes(final int... values) {
    byte[] bytes = new byte[values.length];
    for (int i = 0; i < values.length; i++) {
      bytes[i] = (byte) values[i];
    }
    return bytes;
  }
}
