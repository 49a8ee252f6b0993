// Stand-in for Minecraft's DimensionDataStorage (host stub): saved data by name, written to
// <dir>/<name>.dat when dirty and read back by the next server on the same world.
package net.minecraft.world.level.storage;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.function.Function;
import java.util.function.Supplier;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtIo;
import net.minecraft.world.level.saveddata.SavedData;

public class DimensionDataStorage {
    private final File dataFolder;
    private final Map<String, SavedData> cache = new LinkedHashMap<>();

    public DimensionDataStorage(File dataFolder) {
        this.dataFolder = dataFolder;
    }

    /** computeIfAbsent */
    @SuppressWarnings("unchecked")
    public <T extends SavedData> T m_164861_(Function<CompoundTag, T> load, Supplier<T> create, String name) {
        SavedData data = cache.get(name);
        if (data == null) {
            File file = new File(dataFolder, name + ".dat");
            try {
                data = file.exists() ? load.apply(NbtIo.read(file).m_128469_("data")) : create.get();
            } catch (IOException e) {
                // A failed read throws here. Minecraft logs the failure and creates fresh data
                // instead.
                throw new UncheckedIOException(e);
            }
            cache.put(name, data);
        }
        return (T) data;
    }

    /** save: writes every dirty entry. */
    public void m_78151_() {
        cache.forEach((name, data) -> {
            if (!data.m_77764_()) return;
            CompoundTag root = new CompoundTag();
            // No DataVersion is written beside the data, unlike Minecraft's save.
            root.m_128365_("data", data.m_7176_(new CompoundTag()));
            try {
                NbtIo.write(root, new File(dataFolder, name + ".dat"));
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
            data.m_77760_(false);
        });
    }
}
