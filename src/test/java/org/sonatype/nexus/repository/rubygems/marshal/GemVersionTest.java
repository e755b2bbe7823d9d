/*
 * Checks that GemVersion orders as Ruby does. Trailing zeros don't count, segments compare as
 * numbers (1.10 above 1.9), a prerelease sorts before its release, and lettered segments order
 * among themselves. A lettered segment marks a prerelease.
 */
package org.sonatype.nexus.repository.rubygems.marshal;

import org.junit.Test;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

public class GemVersionTest
{
  @Test
  public void ordersAsRuby() {
    assertEquals(0, new GemVersion("1.0").compareTo(new GemVersion("1")));
    assertTrue(new GemVersion("1.10").compareTo(new GemVersion("1.9")) > 0);
    assertTrue(new GemVersion("1.0.0.pre").compareTo(new GemVersion("1.0.0")) < 0);
    assertTrue(new GemVersion("1.0.0.pre").compareTo(new GemVersion("1.0.0.alpha")) > 0);
    assertTrue(new GemVersion("2.0.0.rc1").compareTo(new GemVersion("1.9")) > 0);
    assertTrue(new GemVersion("1.0.0.pre").isPrereleaseGem());
    assertFalse(new GemVersion("1.10.0").isPrereleaseGem());
  }
}
