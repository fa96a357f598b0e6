/*
 * Keeps the client's guide progress in a JSON file in the Forge config directory: the ids of pages
 * read, a count per event, and the last seen what's-new value. d() loads the data lazily on first
 * access, and each change writes the whole file at once. The first time an event is marked, a
 * notice is posted for every guide page whose tryEvent names that event.
 */
package com.alvidor.client.ui.guide;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.alvidor.client.ui.Notify;

import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import net.minecraft.network.chat.Component;
import net.minecraftforge.fml.loading.FMLPaths;

public final class GuideProgress {
    private GuideProgress() {
    }

    private static final Path FILE = FMLPaths.CONFIGDIR.get().resolve("alvidor-guide.json");
    private static final Gson GSON = new GsonBuilder().setPrettyPrinting().create();

    /**
     * Field initialisers give a new object empty values. d() still repairs any field left null
     * after parsing.
     */
    private static final class Data {
        Set<String> read = new HashSet<>();
        Map<String, Integer> events = new HashMap<>();
        String seenWhatsNew = "";
    }

    private static Data data;

    private static Data d() {
        if (data == null) {
            try {
                // A missing or unparsable file leaves data null, so progress starts empty. The bad
                // file stays on disk until the next save() overwrites it.
                data = Files.exists(FILE) ? GSON.fromJson(Files.readString(FILE), Data.class) : null;
            } catch (Exception ignored) {
            }
            if (data == null) data = new Data();
            if (data.read == null) data.read = new HashSet<>();
            if (data.events == null) data.events = new HashMap<>();
            if (data.seenWhatsNew == null) data.seenWhatsNew = "";
        }
        return data;
    }

    private static void save() {
        try {
            // Write errors are swallowed, so progress then lives only in memory for this session.
            Files.writeString(FILE, GSON.toJson(d()));
        } catch (Exception ignored) {
        }
    }

    public static boolean read(String page) {
        return d().read.contains(page);
    }

    public static void markRead(String page) {
        // Writes only when the page was not already in the set.
        if (d().read.add(page)) save();
    }

    public static int readCount() {
        return d().read.size();
    }

    public static int count(String event) {
        return d().events.getOrDefault(event, 0);
    }

    public static void mark(String event) {
        // The first call stores 1 and triggers the notices below. A second call stores 2 and posts
        // nothing.
        int n = count(event) + 1;
        d().events.put(event, n);
        save();
        // first occurrence: announce the guide pages this event completes
        if (n == 1) {
            for (GuideData.Page p : GuideData.pages()) {
                if (event.equals(p.tryEvent())) {
                    Notify.post(Notify.Level.INFO, Notify.Tag.SYSTEM,
                            Component.m_237110_("alvidor.guide.done",
                                    Component.m_237115_("alvidor.guide." + p.id() + ".title")),
                            p.id());
                }
            }
        }
    }

    public static boolean done(String event) {
        return count(event) > 0;
    }

    public static String seenWhatsNew() {
        return d().seenWhatsNew;
    }

    public static void seenWhatsNew(String v) {
        d().seenWhatsNew = v;
        // Always saves, even when the value has not changed.
        save();
    }
}
