// Stand-in for Minecraft's DimensionDataStorage (host class; no registry serves Minecraft): a level's named SavedData.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * One per level. Live data is kept by name in memory. save() writes each dirty entry as a root
 * compound {data: ...}: into this storage's own store and, when the storage has a directory, into
 * &lt;dir&gt;/&lt;name&gt;.dat (gzip NBT). A name not yet live is loaded from the store, then from the file.
 */
public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();
    private final Map<String, CompoundTag> stored = new HashMap<>();

    /** In memory only. */
    public DimensionDataStorage() { this(null); }

    /** Backed by a directory of .dat files (may be null for memory only). */
    public DimensionDataStorage(File dataFolder) { this.dataFolder = dataFolder; }

    /** The data under the name: live, else loaded, else made by the factory (and kept). */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> loader, Supplier<T> factory, String name) {
        T data = m_164858_(loader, name);
        if (data != null) return data;
        data = factory.get();
        cache.put(name, data);
        return data;
    }


    /** The data under the name: live, else loaded; null when there is none. */

    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164858_(Function<CompoundTag, T> loader, String name) {
        SavedData live = cache.get(name);
        if (live != null) return (T) live;
        CompoundTag root = read(name);
        if (root == null) return null;
        T data = loader.apply(root.m_128469_("data"));
        cache.put(name, data);
        return data;
    }

    /** Writes every dirty entry and clears its dirty flag. */
    public void save() {
        cache.forEach((name, data) -> {
            if (!data.isDirty()) return;
            CompoundTag root = new CompoundTag();
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            stored.put(name, root);
            if (dataFolder != null) {
                try {
                    dataFolder.mkdirs();
                    NbtIo.m_128944_(root, new File(dataFolder, name + ".dat"));
                } catch (IOException e) {
                    throw new UncheckedIOException(e);
                }
            }
            data.m_77760_(false);
        });
    }

    /** Stand-in helper for the host example: the live entries by name. */
    public Map<String, SavedData> entries() { return Collections.unmodifiableMap(cache); }

    private CompoundTag read(String name) {
        CompoundTag root = stored.get(name);
        if (root != null || dataFolder == null) return root;
        File file = new File(dataFolder, name + ".dat");
        if (!file.isFile()) return null;
        try {
            return NbtIo.m_128937_(file);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
