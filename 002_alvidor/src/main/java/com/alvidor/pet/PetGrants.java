/*
 * Loads the bundled pets.json once and checks its Base64 payload against its Base64 signature
 * through SupportInfo.verifyPayload. Only a verified payload is parsed, into per-nickname lists of
 * pet kinds and perks. Every public query calls load first, so the first query of any kind
 * triggers loading, and the maps do not change after that. Lookups lowercase the nickname with the
 * root locale, the same way parse stores keys, and skip entries bound to a different UUID. If
 * verification fails or anything throws, kind and perk queries return empty sets and count returns
 * zero.
 */
package com.alvidor.pet;

import com.google.gson.Gson;
import com.google.gson.JsonObject;
import com.alvidor.AlviDor;
import com.alvidor.cosmetic.Perk;
import com.alvidor.support.SupportInfo;

import java.io.InputStream;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Base64;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

/**
 * Список «кому дали этого питомца» и перки. Ресурс {@code pets.json} несёт полезную нагрузку и её подпись.
 * Формат строк — «{@code grant=ник:вид[:uuid]}» и «{@code perk=ник:перк[:uuid]}»; «{@code *}» означает все,
 * uuid, если указан, привязывает запись к конкретному игроку.
 *
 * <p>Подпись не сошлась → все грант-питомцы недоступны.</p>
 */
public final class PetGrants {

    private PetGrants() {}

    private record Grant(PetKind kind, UUID uuid) {}
    private record PerkGrant(Perk perk, UUID uuid) {}

    /**
     * Null until the first load. It also serves as the loaded-once flag: load sets it to an empty
     * map before reading, so a failed read is never retried.
     */
    private static Map<String, List<Grant>> byNick;
    private static Map<String, List<PerkGrant>> perksByNick = new HashMap<>();
    private static boolean ok;

    public static synchronized boolean verified() {
        load();
        return ok;
    }

    /** Чего ему дали. Записи с uuid действуют только для игрока с этим uuid. */
    public static synchronized Set<PetKind> kindsOf(String name, UUID uuid) {
        load();
        Set<PetKind> out = EnumSet.noneOf(PetKind.class);
        if (!ok || name == null) return out;
        for (Grant g : byNick.getOrDefault(name.toLowerCase(Locale.ROOT), List.of())) {
            // An entry bound to a UUID counts only when it equals the caller's UUID. With a null
            // caller UUID every bound entry is skipped, while unbound entries still apply.
            if (g.uuid != null && !g.uuid.equals(uuid)) continue;
            out.add(g.kind);
        }
        return out;
    }

    /** Перки — та же схема, что {@link #kindsOf}: ник+опц.uuid, «*» = все. */
    public static synchronized Set<Perk> perksOf(String name, UUID uuid) {
        load();
        Set<Perk> out = EnumSet.noneOf(Perk.class);
        if (!ok || name == null) return out;
        for (PerkGrant g : perksByNick.getOrDefault(name.toLowerCase(Locale.ROOT), List.of())) {
            if (g.uuid != null && !g.uuid.equals(uuid)) continue;
            out.add(g.perk);
        }
        return out;
    }

    public static boolean allows(String name, UUID uuid, PetKind kind) {
        return kindsOf(name, uuid).contains(kind);
    }

    /**
     * Counts pet grant entries only, not perks. A "*" line adds one entry per kind, so the result
     * can exceed the number of grant lines.
     */
    public static synchronized int count() {
        load();
        int n = 0;
        for (List<Grant> l : byNick.values()) n += l.size();
        return n;
    }

    private static void load() {
        if (byNick != null) return;
        byNick = new HashMap<>();
        try (InputStream in = PetGrants.class.getResourceAsStream("/data/alvidor/pets.json")) {
            JsonObject j = new Gson().fromJson(new InputStreamReader(in, StandardCharsets.UTF_8), JsonObject.class);
            // A missing resource, a missing key or bad Base64 throws here and ends in the catch,
            // which leaves ok false.
            byte[] payload = Base64.getDecoder().decode(j.get("p").getAsString());
            byte[] sig = Base64.getDecoder().decode(j.get("s").getAsString());
            ok = SupportInfo.verifyPayload(payload, sig);
            // Parsing runs only after the signature check succeeds, so an unverified payload never
            // reaches the maps.
            if (ok) parse(new String(payload, StandardCharsets.UTF_8));
        } catch (Exception e) {
            ok = false;
        }
        if (!ok) {
            // Не молча: без этой строки не отличить отказ проверки от «питомцы выключены».
            AlviDor.LOGGER.warn("[pets] подпись списка питомцев не сошлась: сборка изменена, питомцы отключены");
        }
    }

    static void parse(String payload) {
        byNick = new HashMap<>();
        perksByNick = new HashMap<>();
        for (String line : payload.split("\n")) {
            // Perk lines are handled before the grant prefix check. Lines with any other prefix,
            // including blank lines, are ignored.
            if (line.startsWith("perk=")) { parsePerk(line.substring(5)); continue; }
            if (!line.startsWith("grant=")) continue;
            String[] p = line.substring(6).split(":");
            UUID uuid = null;
            if (p.length >= 3) {
                // For "grant=nick:fly_beetle:<uuid>" the fields are nick, kind id and UUID. An
                // unparsable UUID drops the whole line rather than leaving the entry unbound.
                try { uuid = UUID.fromString(p[2]); } catch (IllegalArgumentException ignored) { continue; }
            }
            // "*" expands to every PetKind. An unknown id or a missing second field yields a
            // single null, which the loop skips; for example "grant=nick" gives p of length 1 and
            // adds nothing.
            PetKind[] ks = p.length >= 2 && "*".equals(p[1])
                    ? PetKind.values() : new PetKind[]{p.length >= 2 ? PetKind.byId(p[1]) : null};
            for (PetKind k : ks) {
                if (k == null) continue;
                byNick.computeIfAbsent(p[0].toLowerCase(Locale.ROOT), x -> new ArrayList<>())
                        .add(new Grant(k, uuid));
            }
        }
    }

    private static void parsePerk(String rest) {
        String[] p = rest.split(":");
        // A perk line needs at least a nick and a perk key, so shorter lines are dropped.
        if (p.length < 2) return;
        UUID uuid = null;
        if (p.length >= 3) {
            try { uuid = UUID.fromString(p[2]); } catch (IllegalArgumentException ignored) { return; }
        }
        // As with grants, "*" gives every Perk, and an unknown key gives a null that is skipped.
        for (Perk perk : "*".equals(p[1])
                ? Perk.values()
                : new Perk[]{Perk.byKey(p[1])}) {
            if (perk == null) continue;
            perksByNick.computeIfAbsent(p[0].toLowerCase(Locale.ROOT), x -> new ArrayList<>())
                    .add(new PerkGrant(perk, uuid));
        }
    }
}
