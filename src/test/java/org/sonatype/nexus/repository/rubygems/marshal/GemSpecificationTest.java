/*
 * Checks GemSpecification both ways: loaded from a Marshal dump that Ruby wrote, and built from
 * the map form of a gem's metadata. Each spec is then dumped and loaded again and must compare
 * equal, so every field read must also survive MarshalDump. The last test checks that
 * GemPlatform.parse splits platform strings into @cpu, @os and @version and joins them back.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import java.io.InputStream;
import java.util.Arrays;
import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.zip.InflaterInputStream;

import org.sonatype.nexus.repository.rubygems.GemCoordinate;

import com.google.common.collect.ImmutableMap;
import com.google.common.io.ByteStreams;
import org.junit.Test;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

public class GemSpecificationTest
{
  @Test
  public void loadsTheGemspecThatRubyWrote() throws Exception {
    byte[] bytes;
    // The .rz sample is deflated, so InflaterInputStream restores the raw Marshal bytes before
    // MarshalLoad reads them.
    try (InputStream in = new InflaterInputStream(
        getClass().getResourceAsStream("/samples/quick/Marshal.4.8/natty-1.2.0-x86_64-linux.gemspec.rz"))) {
      bytes = ByteStreams.toByteArray(in);
    }
    GemSpecification spec = new MarshalLoad().fromBytesAs(bytes, GemSpecification.class);
    assertEquals(new GemCoordinate("natty", "1.2.0", "x86_64-linux"), spec.getCoordinate());
    assertEquals("natty summary", spec.getSummary());
    assertEquals(Arrays.asList("Ann Author", "Bo Writer"), spec.getAuthors());
    assertEquals(">= 2.7", spec.getRequiredRubyVersion().toString());
    assertEquals("3.3.15", spec.getRubygemsVersion());
    assertEquals("4", spec.getSpecificationVersion());
    // The Bundler dependency joins all of its requirements into one comma-separated string.
    assertEquals(Collections.singletonList(new BundlerDependency("rake", ">= 12.0, < 14")),
        spec.getBundlerDependencies());

    // Marshal.load takes no target type, so this cast only holds if the loader can pick
    // GemSpecification from the dump alone.
    GemSpecification reloaded = (GemSpecification) Marshal.load(new MarshalDump().toBytes(spec));
    assertEquals(spec, reloaded);
    assertEquals(spec.getCoordinate(), reloaded.getCoordinate());
  }

  @Test
  public void buildsFromGemMetadata() throws Exception {
    Map<String, Object> rake = dependency("rake", ":runtime", ">=", "12.0");
    Map<String, Object> metadata = new HashMap<>();
    metadata.put("name", "hola");
    // The version is nested as a map with a version key, whereas name and platform are plain
    // strings.
    metadata.put("version", ImmutableMap.of("version", "0.3.0.pre"));
    metadata.put("platform", "ruby");
    metadata.put("date", "2026-12-16 00:00:00.000000000 Z");
    // One runtime and one development dependency, so the later check shows that only the runtime
    // one becomes a Bundler dependency.
    metadata.put("dependencies", Arrays.asList(rake, dependency("minitest", ":development", "~>", "5.0")));
    // The null email must be dropped, leaving a single address.
    metadata.put("email", Arrays.asList("ann@example.org", null));
    GemSpecification spec = new GemSpecification(metadata);

    assertEquals(new GemCoordinate("hola", "0.3.0.pre", "ruby"), spec.getCoordinate());
    assertEquals(Collections.singletonList("ann@example.org"), spec.getEmails());
    assertEquals(Collections.singletonList(new BundlerDependency("rake", ">= 12.0")), spec.getBundlerDependencies());
    // The map gives no required Ruby version and no rubygems version, so the spec must fall back
    // to GemRequirement.ALL and to 3.0.6.
    assertEquals(GemRequirement.ALL, spec.getRequiredRubyVersion());
    assertEquals("3.0.6", spec.getRubygemsVersion());

    byte[] dumped = Marshal.dumpAsBytes(spec);
    GemSpecification loaded = new MarshalLoad().fromBytesAs(dumped, GemSpecification.class);
    assertEquals(spec, loaded);
    assertEquals("2026-12-16T00:00:00Z", loaded.getDate().toString());
    // Ruby's Time of 2026-12-16 00:00 UTC
    assertArrayEquals(new byte[]{0, (byte) 0xae, 0x1f, (byte) 0xc0, 0, 0, 0, 0}, spec.getDate().marshalDump());
  }

  @Test
  public void parsesPlatforms() {
    assertEquals("x86_64-linux", GemPlatform.parse("x86_64-linux").toPlatformString());
    assertEquals("java", GemPlatform.parse("java").toPlatformString());
    GemPlatform ucrt = GemPlatform.parse("x64-mingw-ucrt");
    assertEquals(Arrays.asList(new RubyString("x64"), new RubyString("mingw"), new RubyString("ucrt")),
        Arrays.asList(ucrt.get("@cpu"), ucrt.get("@os"), ucrt.get("@version")));
  }

  /**
   * Builds the map form of one dependency, with a single op and version requirement placed under
   * both requirement and version_requirements.
   */
  private static Map<String, Object> dependency(final String name, final String type, final String op,
                                                final String version)
  {
    Map<String, Object> requirement = ImmutableMap.of("requirements",
        Collections.singletonList(Arrays.asList(op, ImmutableMap.of("version", version))));
    Map<String, Object> dependency = new HashMap<>();
    dependency.put("name", name);
    dependency.put("requirement", requirement);
    dependency.put("type", type);
    dependency.put("prerelease", "false");
    dependency.put("version_requirements", requirement);
    return dependency;
  }
}
