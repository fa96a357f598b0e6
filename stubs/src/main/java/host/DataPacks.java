// Host example (stands in for a dedicated server's data-pack load, which no registry serves): reads the
// data the mod ships, runs the mod's reload listeners over it and binds the tags it lists.
package host;

import java.io.File;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.PrintStream;
import java.io.Reader;
import java.io.UncheckedIOException;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Enumeration;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Stream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipFile;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import net.minecraft.core.Registry;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.packs.resources.Resource;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.SimpleJsonResourceReloadListener;
import net.minecraft.tags.TagKey;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.AddReloadListenerEvent;

/**
 * The server's data-pack load at start: the packs are the {@code data/} folders on the class path
 * (the mod's own resources). Tags under {@code data/<ns>/tags/<registry folder>/} are bound first,
 * then {@link AddReloadListenerEvent} is posted and each listener the mod adds reads its folder.
 */
public final class DataPacks {
    private DataPacks() {}

    /** Registry folders under {@code tags/} whose registry name differs (1.20 names them in the plural). */
    private static final Map<String, String> TAG_FOLDERS = Map.of("blocks", "block", "items", "item",
            "entity_types", "entity_type", "fluids", "fluid", "game_events", "game_event");

    /** Loads the data packs and returns their files. */
    public static ResourceManager load(PrintStream out) {
        Map<ResourceLocation, List<Resource>> data = stacks("data");
        ResourceManager resources = new ResourceManager(first(data));
        int tags = bindTags(data);
        AddReloadListenerEvent event = new AddReloadListenerEvent();
        MinecraftForge.EVENT_BUS.post(event);
        for (SimpleJsonResourceReloadListener listener : event.getListeners()) listener.reload(resources);
        out.println("data packs: " + tags + " tag files, " + event.getListeners().size() + " reload listeners ran");
        return resources;
    }

    /** Every file under a {@code data/} folder of a class path entry (folder or jar), keyed namespace:path; the first entry wins. */
    static Map<ResourceLocation, Resource> dataFiles() { return files("data"); }

    /** Every file under that top folder ({@code data}, or {@code assets} for the client's resources) of a class path entry, keyed namespace:path; the first entry wins. */
    static Map<ResourceLocation, Resource> files(String top) { return first(stacks(top)); }

    /** Of each name's files, the first class path entry's. */
    private static Map<ResourceLocation, Resource> first(Map<ResourceLocation, List<Resource>> stacks) {
        Map<ResourceLocation, Resource> first = new LinkedHashMap<>();
        stacks.forEach((id, all) -> first.put(id, all.get(0)));
        return first;
    }

    /** Every file under that top folder, keyed namespace:path, with the file of that name in each class path entry that has one, in class path order. */
    static Map<ResourceLocation, List<Resource>> stacks(String top) {
        Map<ResourceLocation, List<Resource>> files = new LinkedHashMap<>();
        for (String entry : System.getProperty("java.class.path").split(File.pathSeparator)) {
            Path root = Path.of(entry);
            try {
                if (Files.isDirectory(root.resolve(top))) {
                    try (Stream<Path> s = Files.walk(root.resolve(top))) {
                        for (Path p : (Iterable<Path>) s.filter(Files::isRegularFile)::iterator)
                            add(files, root.relativize(p).toString().replace(File.separatorChar, '/'), p.toUri().toURL());
                    }
                } else if (entry.endsWith(".jar") && Files.isRegularFile(root)) {
                    try (ZipFile jar = new ZipFile(root.toFile())) {
                        for (Enumeration<? extends ZipEntry> e = jar.entries(); e.hasMoreElements(); ) {
                            ZipEntry z = e.nextElement();
                            if (!z.isDirectory() && z.getName().startsWith(top + "/"))
                                add(files, z.getName(), new URL("jar:" + root.toUri() + "!/" + z.getName()));
                        }
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
        return files;
    }

    private static void add(Map<ResourceLocation, List<Resource>> files, String name, URL url) {
        String[] parts = name.split("/", 3);
        if (parts.length < 3) return;
        ResourceLocation id = ResourceLocation.m_135820_(parts[1] + ":" + parts[2]);
        if (id != null) files.computeIfAbsent(id, k -> new ArrayList<>()).add(new Resource(url));
    }

    /**
     * Binds every tag file ({@code {replace?, values:[id | #tag | {id}]}}): the files of one name in all packs are merged, the lowest
     * pack (the last class path entry) first, so that a higher one's {@code replace} drops what the lower ones listed; returns how many were read.
     */
    private static int bindTags(Map<ResourceLocation, List<Resource>> data) {
        int n = 0;
        for (Map.Entry<ResourceLocation, List<Resource>> f : data.entrySet()) {
            String path = f.getKey().m_135815_();
            if (!path.startsWith("tags/") || !path.endsWith(".json")) continue;
            path = path.substring("tags/".length(), path.length() - ".json".length());
            // the registry folder is one segment, two for worldgen registries (worldgen/biome)
            int cut = path.indexOf('/', path.startsWith("worldgen/") ? "worldgen/".length() : 0);
            if (cut < 0) continue;
            String folder = path.substring(0, cut);
            ResourceKey<Registry<Object>> registry = ResourceKey.m_135788_(new ResourceLocation(TAG_FOLDERS.getOrDefault(folder, folder)));
            TagKey<Object> tag = TagKey.m_203882_(registry, new ResourceLocation(f.getKey().m_135827_(), path.substring(cut + 1)));
            for (Resource file : com.google.common.collect.Lists.reverse(f.getValue())) try (Reader in = new InputStreamReader(file.m_215507_(), StandardCharsets.UTF_8)) {
                JsonObject json = JsonParser.parseReader(in).getAsJsonObject();
                List<String> entries = new ArrayList<>();
                for (JsonElement v : json.getAsJsonArray("values")) {
                    String s = v.isJsonObject() ? v.getAsJsonObject().get("id").getAsString() : v.getAsString();
                    boolean isTag = s.startsWith("#");
                    entries.add((isTag ? "#" : "") + new ResourceLocation(isTag ? s.substring(1) : s));
                }
                TagKey.bind(tag, entries, json.has("replace") && json.get("replace").getAsBoolean());
                n++;
            } catch (IOException | RuntimeException e) {
                throw new IllegalStateException("bad tag file " + f.getKey(), e);
            }
        }
        return n;
    }
}
