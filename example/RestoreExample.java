// The start: one short example that does the host's part of a blob-store restore. It is not the host.
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.util.Arrays;
import java.util.List;
import java.util.Properties;
import java.util.stream.Collectors;
import java.util.stream.Stream;
import java.util.zip.GZIPInputStream;

import com.telralix.nexus.blobstore.restore.datastore.RubygemsRestoreBlobStrategy;
import org.sonatype.nexus.blobstore.restore.datastore.DataStoreRestoreBlobData;
import org.sonatype.nexus.repository.Repository;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport;
import org.sonatype.nexus.repository.content.facet.ContentFacetSupport.Asset;
import org.sonatype.nexus.repository.manager.RepositoryManager;
import org.sonatype.nexus.repository.rubygems.AssetKind;
import org.sonatype.nexus.repository.rubygems.RubygemsRepairMetadata;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsContentFacetImpl;
import org.sonatype.nexus.repository.rubygems.datastore.RubygemsRepairMetadataImpl;
import org.sonatype.nexus.repository.rubygems.marshal.MarshalLoad;
import org.sonatype.nexus.repository.rubygems.marshal.SpecsIndex;

import com.google.inject.Guice;

/**
 * Restores a folder laid out as a blob store's names into a Rubygems repository, prints each asset
 * and writes its bytes under the output folder.
 * Arguments: BLOB_FOLDER [OUTPUT_FOLDER] [--dry-run].
 */
public final class RestoreExample
{
  /**
   * "--dry-run" may stand anywhere. The other arguments are folders in order, and with none,
   * folders.get(0) throws IndexOutOfBoundsException.
   */
  public static void main(final String[] args) throws IOException {
    boolean dryRun = Arrays.asList(args).contains("--dry-run");
    List<Path> folders = Arrays.stream(args).filter(arg -> !arg.equals("--dry-run")).map(Paths::get)
        .collect(Collectors.toList());
    Path blobs = folders.get(0);

    // The strategy and the printing loop below both reach this facet through repository.facet.
    Repository repository = new Repository("rubygems-hosted", new RubygemsContentFacetImpl());
    // The injected RepositoryManager knows only this repository and gives null for any other name;
    // the repair binding is what after uses.
    RubygemsRestoreBlobStrategy strategy = Guice.createInjector(binder -> {
      binder.bind(RepositoryManager.class).toInstance(name -> repository.getName().equals(name) ? repository : null);
      binder.bind(RubygemsRepairMetadata.class).to(RubygemsRepairMetadataImpl.class);
    }).getInstance(RubygemsRestoreBlobStrategy.class);

    List<Path> files;
    try (Stream<Path> walk = Files.walk(blobs)) {
      // Sorting makes the restore order the same on every run.
      files = walk.filter(Files::isRegularFile).sorted().collect(Collectors.toList());
    }
    for (Path file : files) {
      // A file at gems/hola-0.1.0.gem under the folder becomes "/gems/hola-0.1.0.gem"; backslashes
      // are turned to "/" so Windows paths give the same names.
      String blobName = "/" + blobs.relativize(file).toString().replace('\\', '/');
      Properties properties = new Properties();
      properties.setProperty(DataStoreRestoreBlobData.BLOB_NAME_PROPERTY, blobName);
      properties.setProperty(DataStoreRestoreBlobData.REPO_NAME_PROPERTY, repository.getName());
      // The bytes are read once, so each call of the supplier opens a new stream over them.
      byte[] bytes = Files.readAllBytes(file);
      try {
        strategy.restore(properties, () -> new ByteArrayInputStream(bytes), null, dryRun);
      }
      catch (IOException | RuntimeException e) {
        // A failed blob is reported, and the loop goes on with the next.
        System.out.println("Failed to restore " + blobName + ": " + e);
      }
    }
    // This runs once, after all blobs. For a dry run it gets false, and as the strategy test
    // shows, the indexes are then not rebuilt.
    strategy.after(!dryRun, repository);

    for (Asset asset : repository.facet(ContentFacetSupport.class).assets()) {
      // Specs indexes are gzipped Marshal data, so they are decoded to print their entries; other
      // assets print as they are.
      if (AssetKind.SPECS_INDEX.name().equals(asset.kind())) {
        try (InputStream in = new GZIPInputStream(new ByteArrayInputStream(asset.bytes()))) {
          System.out.println(asset + " " + new MarshalLoad().fromBytesAs(in, SpecsIndex.class));
        }
      }
      else {
        System.out.println(asset);
      }
      if (folders.size() > 1) {
        // Asset paths begin with "/", and resolving an absolute path would replace the output
        // folder, so the "/" is cut off first.
        Path target = folders.get(1).resolve(asset.path().substring(1));
        Files.createDirectories(target.getParent());
        Files.write(target, asset.bytes());
      }
    }
  }
}
