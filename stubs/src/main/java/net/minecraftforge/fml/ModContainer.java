// Stand-in for Forge's ModContainer (host class; no registry serves Forge): one loaded mod, its id, version, mod bus and configs.
package net.minecraftforge.fml;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import net.minecraftforge.eventbus.EventBus;
import net.minecraftforge.eventbus.api.IEventBus;
import net.minecraftforge.fml.config.ModConfig;

public class ModContainer {

    /** What the mod's metadata says: its id and version. */
    public static class ModInfo {

        private final String modId;
        private final String version;

        ModInfo(String modId, String version) {
            this.modId = modId;
            this.version = version;
        }

        public String getModId() {
            return modId;
        }

        public String getVersion() {
            return version;
        }
    }

    private final ModInfo info;
    private final EventBus eventBus;
    private final List<ModConfig> configs = new ArrayList<>();

    public ModContainer(String modId, String version) {
        this.info = new ModInfo(modId, version);
        this.eventBus = new EventBus(modId);
    }

    public String getModId() {
        return info.getModId();
    }

    public ModInfo getModInfo() {
        return info;
    }

    /** The mod bus: registry, attribute, config and setup events go here. */
    public IEventBus getEventBus() {
        return eventBus;
    }

    public void addConfig(ModConfig config) {
        configs.add(config);
    }

    /** The configs the mod registered, in registration order. */
    public List<ModConfig> getConfigs() {
        return Collections.unmodifiableList(configs);
    }
}
