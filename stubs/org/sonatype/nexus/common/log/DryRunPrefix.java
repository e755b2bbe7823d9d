// Stand-in for the host's API: the prefix of log lines written on a dry run.
package org.sonatype.nexus.common.log;

public class DryRunPrefix
{
  public String get() {
    return "Dry Run: ";
  }
}
