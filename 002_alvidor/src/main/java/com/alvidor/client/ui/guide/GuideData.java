/*
 * Loads the guide's chapter and page layout from a JSON resource, turns the raw Gson records into
 * Chapter and Page values with missing strings and lists made empty, and caches the result in a
 * static field. pages() and page() read that cache. minor(), modMinor(), isNew() and isChanged()
 * compare a page's since or changed version against the running mod version at the major.minor
 * level. reset() clears the cache so that the next chapters() call reads the file again.
 */
package com.alvidor.client.ui.guide;

import com.google.gson.Gson;
import com.alvidor.AlviDor;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.fml.ModList;

public final class GuideData {
    private GuideData() {
    }

    public static final ResourceLocation FILE =
            new ResourceLocation("alvidor", "guide/guide.json");

    public record Page(String id, String chapter, String since, String changed,
                       String verified, List<String> live, String tryEvent, List<String> keys,
                       String link) {}

    public record Chapter(String id, List<Page> pages) {}

    private record Raw(List<RawChapter> chapters) {}
    private record RawChapter(String id, List<RawPage> pages) {}
    private record RawPage(String id, String since, String changed, String verified, List<String> live,
                           String tryEvent, List<String> keys, String link) {}

    /**
     * Null means not loaded yet. After a failed read, whatever was built before the failure is
     * cached, possibly an empty list, and no retry happens until reset().
     */
    private static List<Chapter> cache;

    public static List<Chapter> chapters() {
        if (cache != null) return cache;
        List<Chapter> out = new ArrayList<>();
        try (InputStream in = Minecraft.m_91087_().m_91098_().m_215595_(FILE)) {
            Raw raw = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), Raw.class);
            // A missing chapters or pages array throws inside the try, so it ends in the logged
            // warning rather than escaping to the caller.
            for (RawChapter c : raw.chapters()) {
                List<Page> ps = new ArrayList<>();
                for (RawPage p : c.pages()) {
                    // Each page records the id of its enclosing chapter, and nulls become "" or an
                    // empty list so callers can test isEmpty() without null checks.
                    ps.add(new Page(p.id(), c.id(), nz(p.since()), nz(p.changed()), nz(p.verified()),
                            p.live() == null ? List.of() : p.live(),
                            nz(p.tryEvent()),
                            p.keys() == null ? List.of() : p.keys(),
                            nz(p.link())));
                }
                out.add(new Chapter(c.id(), ps));
            }
        } catch (Exception e) {
            AlviDor.LOGGER.warn("[guide] не прочитан {}: {}", FILE, e.toString());
        }
        cache = out;
        return out;
    }

    /**
     * Builds a fresh list on every call, with pages in chapter order.
     */
    public static List<Page> pages() {
        List<Page> all = new ArrayList<>();
        for (Chapter c : chapters()) all.addAll(c.pages());
        return all;
    }

    public static Page page(String id) {
        // Linear scan in chapter order. With duplicate ids the first page wins, and an unknown id
        // returns null.
        for (Page p : pages()) if (p.id().equals(id)) return p;
        return null;
    }

    public static String minor(String v) {
        // Splits on dots and hyphens and keeps the first two parts: "1.4.2" gives "1.4",
        // "2.0-beta" gives "2.0", and "3" is returned unchanged.
        String[] s = v.split("[.-]");
        return s.length >= 2 ? s[0] + "." + s[1] : v;
    }

    public static String modMinor() {
        // Falls back to "0.0" when no alvidor container is present.
        return minor(ModList.get().getModContainerById("alvidor")
                .map(c -> c.getModInfo().getVersion().toString()).orElse("0.0"));
    }

    public static boolean isNew(Page p) {
        return !p.since().isEmpty() && minor(p.since()).equals(modMinor());
    }

    public static boolean isChanged(Page p) {
        // A page that counts as new is never also reported as changed, even if both versions
        // match.
        return !isNew(p) && !p.changed().isEmpty() && minor(p.changed()).equals(modMinor());
    }

    private static String nz(String s) {
        return s == null ? "" : s;
    }

    public static void reset() {
        cache = null;
    }
}
