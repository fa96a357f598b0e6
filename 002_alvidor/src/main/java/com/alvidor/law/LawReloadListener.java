/*
 * Adds a JSON reload listener for the data pack's law/ directory on each reload-listener event. On
 * every reload it keeps only files in the alvidor namespace and passes them, keyed by path, to
 * `LawCodes.reload`, which replaces the pack copies and clears the cached NPC codes.
 */
package com.alvidor.law;

import com.google.gson.Gson;
import com.google.gson.JsonElement;

import java.util.HashMap;
import java.util.Map;

import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.util.profiling.ProfilerFiller;
import net.minecraftforge.event.AddReloadListenerEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Hands this mod's law/ files from the data pack to {@link LawCodes#reload}, keyed by path.
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class LawReloadListener extends SimpleJsonResourceReloadListener {

    /**
     * Gson parses each file, and "law" is the directory that is scanned.
     */
    private LawReloadListener() { super(new Gson(), "law"); }

    @SubscribeEvent
    public static void register(AddReloadListenerEvent e) {
        e.addListener(new LawReloadListener());
    }

    protected void apply(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                         ProfilerFiller profiler) {
        // entries of our own namespace only
        var laws = new HashMap<String, JsonElement>();
        // Keys are the file path only, such as "holy_nation", which are the names `LawCodes` looks
        // up; files at the same path in other namespaces are dropped.
        files.forEach((id, json) -> {
            if (id.m_135827_().equals("alvidor")) laws.put(id.m_135815_(), json);
        });
        LawCodes.reload(laws);
    }

    @Override
    protected void m_5787_(Map<ResourceLocation, JsonElement> files, ResourceManager manager,
                           ProfilerFiller profiler) {
        // The overridden reload hook simply delegates to `apply`.
        apply(files, manager, profiler);
    }
}
