// Stand-in for Forge's ModList (host class; no registry serves Forge): the loaded mods, looked up by id.
package net.minecraftforge.fml;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Consumer;

public class ModList {

    /** A mod file; here each mod is its own file. */
    public static class ModFile {

        private final List<ModContainer.ModInfo> infos;

        ModFile(ModContainer.ModInfo info) {
            this.infos = Collections.singletonList(info);
        }

        public List<ModContainer.ModInfo> getModInfos() {
            return infos;
        }
    }

    private static final ModList INSTANCE = new ModList();

    private final Map<String, ModContainer> mods = new LinkedHashMap<>();

    public static ModList get() {
        return INSTANCE;
    }

    /** Called by the host when it loads a mod. */
    public synchronized void addContainer(ModContainer container) {
        mods.put(container.getModId(), container);
    }

    public synchronized Optional<? extends ModContainer> getModContainerById(String modId) {
        return Optional.ofNullable(mods.get(modId));
    }

    public synchronized void forEachModFile(Consumer<ModFile> action) {
        for (ModContainer c : mods.values()) action.accept(new ModFile(c.getModInfo()));
    }
}
