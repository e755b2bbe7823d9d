/*
 * Loads the gzipped specs index sample that Ruby wrote, edits it and checks that the edits survive
 * a Marshal round trip. The edits show that add skips a coordinate already present and that
 * toLatest keeps the highest version per name and platform. They also show that removeAll drops
 * only the named version, that remove reports whether it removed anything and that merge appends
 * at the end.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.InputStream;
import java.util.Arrays;
import java.util.zip.GZIPInputStream;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

import com.google.common.io.ByteStreams;
import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class SpecsIndexTest
{
  private static final GemCoordinate HOLA_1 = new GemCoordinate("hola", "0.1.0", "ruby");

  private static final GemCoordinate HOLA_2 = new GemCoordinate("hola", "0.2.0", "ruby");

  private static final GemCoordinate NATTY_LINUX = new GemCoordinate("natty", "1.2.0", "x86_64-linux");

  private static final GemCoordinate NATTY_1_10 = new GemCoordinate("natty", "1.10.0", "ruby");

  @Test
  public void editsTheIndexThatRubyWrote() throws Exception {
    SpecsIndex index;
    try (InputStream in = new GZIPInputStream(getClass().getResourceAsStream("/samples/specs.4.8.gz"))) {
      index = new MarshalLoad().fromBytesAs(ByteStreams.toByteArray(in), SpecsIndex.class);
    }
    assertEquals(index(HOLA_1, HOLA_2, NATTY_LINUX, NATTY_1_10), index);

    index.add(HOLA_1);
    assertEquals(4, index.getList().size());
    index.add(new GemCoordinate("natty", "1.9.0", "ruby"));
    // Natty 1.10.0 must win over 1.9.0, so the latest pick compares GemVersion values, not
    // strings.
    assertEquals(index(HOLA_2, NATTY_LINUX, NATTY_1_10), index.toLatest());
    index.removeAll("natty", new GemVersion("1.9.0"));
    assertTrue(index.remove(NATTY_LINUX));
    assertFalse(index.remove(NATTY_LINUX));
    index.removeAll("hola", new GemVersion("0.2.0"));
    index.merge(index(HOLA_2).getList());
    assertEquals(index(HOLA_1, NATTY_1_10, HOLA_2), index);

    SpecsIndex reloaded = new MarshalLoad().fromBytesAs(Marshal.dumpAsBytes(index), SpecsIndex.class);
    assertEquals(index, reloaded);
  }

  /**
   * Builds an index by adding the coordinates in argument order.
   */
  private static SpecsIndex index(final GemCoordinate... coordinates) {
    SpecsIndex index = new SpecsIndex();
    Arrays.stream(coordinates).forEach(index::add);
    return index;
  }
}
