// Stand-in for the host's API: a repository's content store, in memory, assets by path.
package org.sonatype.nexus.repository.content.facet;

import java.util.Collection;
import java.util.Map;
import java.util.TreeMap;

import javax.annotation.Nullable;

import org.sonatype.nexus.repository.Facet;

public abstract class ContentFacetSupport
    implements Facet
{
  /**
   * Assets live only in this map and are lost with the instance, whereas the host's content facet
   * keeps them in its data store.
   */
  private final Map<String, Asset> assets = new TreeMap<>();

  /**
   * Stores the asset, replacing any at its path.
   */
  protected Asset put(final String path, final String kind, final byte[] bytes, @Nullable final Component component) {
    Asset asset = new Asset(path, kind, bytes, component);
    assets.put(path, asset);
    return asset;
  }

  @Nullable
  public Asset get(final String path) {
    return assets.get(path);
  }

  /**
   * The assets in path order.
   */
  public Collection<Asset> assets() {
    return assets.values();
  }

  public static class Asset
  {
    private final String path;

    private final String kind;

    private final byte[] bytes;

    private final Component component;

    Asset(final String path, final String kind, final byte[] bytes, @Nullable final Component component) {
      this.path = path;
      this.kind = kind;
      this.bytes = bytes;
      this.component = component;
    }

    public String path() {
      return path;
    }

    public String kind() {
      return kind;
    }

    public byte[] bytes() {
      return bytes;
    }

    @Nullable
    public Component component() {
      return component;
    }

    @Override
    public String toString() {
      return path + " " + kind + (component == null ? "" : " " + component);
    }
  }

  public static class Component
  {
    private final String name;

    private final String version;

    public Component(final String name, final String version) {
      this.name = name;
      this.version = version;
    }

    @Override
    public boolean equals(final Object o) {
      return o instanceof Component && name.equals(((Component) o).name) && version.equals(((Component) o).version);
    }

    @Override
    public int hashCode() {
      return name.hashCode() * 31 + version.hashCode();
    }

    @Override
    public String toString() {
      return name + " " + version;
    }
  }
}
