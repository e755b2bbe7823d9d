/*
 * Checks how GemCoordinate is read from gem and gemspec paths, and which names and paths it
 * derives from them. The natty case keeps the platform as the third part and gives gemPath and
 * gemspecPath without a leading slash. The hola case shows that a path with no platform defaults
 * to ruby, that a .pre version marks a prerelease and that the platform takes part in equality. A
 * path that is no gem file gives null.
 */
package org.sonatype.nexus.repository.rubygems;

import java.util.Arrays;

import org.sonatype.nexus.repository.rubygems.marshal.GemVersion;
import org.sonatype.nexus.repository.rubygems.marshal.RubyString;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

public class GemCoordinateTest
{
  @Test
  public void readsCoordinatesAndTheirPaths() {
    GemCoordinate natty = GemCoordinate.fromPath("/quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz");
    assertEquals(new GemCoordinate("natty", "1.2.0", "x86_64-linux"), natty);
    assertEquals("natty-1.2.0-x86_64-linux.gem", natty.getGemname());
    assertEquals("gems/natty-1.2.0-x86_64-linux.gem", natty.gemPath());
    assertEquals("quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz", natty.gemspecPath());
    assertEquals(Arrays.asList(new RubyString("natty"), new GemVersion("1.2.0"), new RubyString("x86_64-linux")),
        natty.toList());
    assertFalse(natty.isPrereleaseGem());

    GemCoordinate hola = GemCoordinate.fromPath("/gems/hola-0.3.0.pre.gem");
    assertEquals("hola-0.3.0.pre", hola.getBasename());
    assertEquals("ruby", hola.getPlatform());
    assertTrue(hola.isPrereleaseGem());
    assertNotEquals(new GemCoordinate("hola", "0.3.0.pre", "java"), hola);

    assertNull(GemCoordinate.fromPath("/specs.4.8.gz"));
  }

  @Test
  public void addsDependenciesPrefixAndSuffixOnlyWhenMissing() {
    assertEquals("dependencies/hola.ruby", GemCoordinate.dependenciesPath("hola"));
    // An input already in dependencies/name.ruby form must come back unchanged rather than
    // prefixed a second time.
    assertEquals("dependencies/hola.ruby", GemCoordinate.dependenciesPath("dependencies/hola.ruby"));
  }
}
