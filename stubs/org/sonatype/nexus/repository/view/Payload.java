// Stand-in for the host's API: content handed to a facet.
package org.sonatype.nexus.repository.view;

import java.io.IOException;
import java.io.InputStream;

public interface Payload
{
  InputStream openInputStream() throws IOException;
}
