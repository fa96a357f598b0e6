package com.alvidor.entity.npc.patrol;

import com.alvidor.AlviDor;
import com.alvidor.city.CaptureWindow;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.util.KenshiNbt;
import com.alvidor.worldgen.city.CitySites;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.StringTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/** Мутируемое владение городами. Стартовый владелец — из {@link CitySites.City#faction()},
 *  здесь хранятся переопределения после захвата, уничтоженные фракции, столицы и
 *  окна уязвимости. Персистится в мир. */
public final class CityOwnership extends SavedData {

    /** Отображаемое имя текущего владельца города; для {@code null} — пустая строка. */
    public static String displayOwnerName(ServerLevel level, @Nullable CitySites.City c) {
        if (c == null) return "";
        // The owner's name is resolved through the same parent-city fallback as currentHolder.
        return displayOwnerName(level, currentFaction(level, c), playerHolderOf(level, c));
    }

    /** Отображаемое имя владельца по уже известным фракции и владельцу-игроку.
     *  Имя игровой фракции берётся из {@link PlayerFactionData} по UUID лидера,
     *  иначе — {@code faction.displayName}. */
    public static String displayOwnerName(ServerLevel level, WorldFaction faction,
                                           @Nullable UUID player) {
        // PLAYER_HELD without a leader falls back to faction.displayName.
        if (faction == WorldFaction.PLAYER_HELD && player != null) {
            return PlayerFactionData.get(level).nameOf(player);
        }
        return faction.displayName;
    }

    /** @param player UUID лидера игровой фракции-владельца; {@code null} для прочих фракций. */
    public record Holder(WorldFaction faction, @Nullable UUID player) {
        public static Holder of(WorldFaction f) { return new Holder(f, null); }
        /** Владелец-игрок; фракция при этом — {@code WorldFaction.PLAYER_HELD}. */
        public static Holder ofPlayer(UUID leader) {
            return new Holder(WorldFaction.PLAYER_HELD, leader);
        }
    }

    private static final String SAVE_KEY = "kenshi_city_ownership";

    private final Map<String, Holder> owners = new HashMap<>();
    private final Set<WorldFaction> destroyed = new HashSet<>();
    /** Фракция → ключ города-столицы. */
    private final Map<WorldFaction, String> capitals = new HashMap<>();
    /**
     * At 20 ticks per second, 24000 ticks is 20 minutes, and VULN_TOTAL_TICKS (72000) is 60
     * minutes.
     */
    public static final long VULN_EXCLUSIVE_TICKS = 24000; //  ~20 мин
    public static final long VULN_TOTAL_TICKS = 3 * VULN_EXCLUSIVE_TICKS;
    /** Открытое окно уязвимости города: когда открыто и кем (фракция и, если есть, игрок-лидер). */
    public record Vuln(long openedAt, WorldFaction breaker, @Nullable UUID breakerPlayer) {}
    private final Map<String, Vuln> vulnerable = new HashMap<>(); // ключ города → окно

    public void openVulnerability(String cityKey, WorldFaction breaker,
                                   @Nullable UUID breakerPlayer, long now) {
        // A new window replaces any open one for the same city and restarts its timer from now.
        vulnerable.put(cityKey, new Vuln(now, breaker, breakerPlayer));
        m_77762_();
    }

    /** Открытое окно уязвимости города или {@code null}. Просроченное окно удаляется
     *  прямо при чтении. */
    @Nullable
    public Vuln vulnerabilityOf(String cityKey, long now) {
        Vuln v = vulnerable.get(cityKey);
        if (v == null) return null;
        // Reading can change state: an expired window is removed and the data marked dirty.
        // mayClaim and claimState can therefore also drop windows.
        if (!CaptureWindow.openByTime(v.openedAt(), now)) {
            vulnerable.remove(cityKey);
            m_77762_();
            return null;
        }
        return v;
    }

    /** Ключ захватчика: игрок — по UUID, иначе по фракции. */
    private static String claimKey(WorldFaction f, @Nullable UUID p) {
        // The prefixes keep the two kinds apart, so a faction claim never equals a player claim.
        // Two leaders of PLAYER_HELD still get distinct keys.
        return p != null ? "player:" + p : "faction:" + f.name();
    }

    private static String breakerKey(Vuln v) {
        return claimKey(v.breaker(), v.breakerPlayer());
    }

    public void closeVulnerability(String cityKey) {
        if (vulnerable.remove(cityKey) != null) m_77762_();
    }

    /** Может ли данный претендент захватить город: только при открытом окне уязвимости. */
    public boolean mayClaim(String cityKey, WorldFaction by,
                            @Nullable UUID byPlayer, long now, int garrison) {
        Vuln v = vulnerabilityOf(cityKey, now);
        if (v == null) return false;
        return CaptureWindow.mayClaim(
                v.openedAt(), now, breakerKey(v), claimKey(by, byPlayer), garrison);
    }

    /** Состояние захвата для претендента; без открытого окна — {@code GUARDED}. */
    public CaptureWindow.State claimState(String cityKey, WorldFaction by,
                                          @Nullable UUID byPlayer,
                                          long now, int garrison) {
        Vuln v = vulnerabilityOf(cityKey, now);
        if (v == null) return CaptureWindow.State.GUARDED;
        return CaptureWindow.state(
                v.openedAt(), now, breakerKey(v), claimKey(by, byPlayer), garrison);
    }

    public static CityOwnership get(ServerLevel level) {
        // Storage is reached through the server rather than through this level, so callers on any
        // level get the same instance.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(CityOwnership::load, CityOwnership::new, SAVE_KEY);
    }

    /** Текущий владелец города (с учётом захвата), иначе стартовый. */
    public static WorldFaction currentFaction(ServerLevel level, CitySites.City c) {
        Holder h = currentHolder(level, c);
        return h != null ? h.faction() : c.faction();
    }

    /** Владелец вместе с UUID игрока-лидера, если город переопределён. */
    @Nullable
    public static Holder currentHolder(ServerLevel level, CitySites.City c) {
        // A post's own entry wins. Only a non-town with no entry of its own falls back to its
        // parent city's override.
        Map<String, Holder> owners = get(level).owners;
        // Собственная запись поста.
        Holder direct = owners.get(PatrolSim.key(c));
        if (direct != null) return direct;
        // Не город — берём владельца родительского города.
        if (!c.town()) {
            String parentKey = PatrolSim.get(level).peekParentCityKey(PatrolSim.key(c));
            if (parentKey != null) {
                Holder parentOwner = owners.get(parentKey);
                if (parentOwner != null) return parentOwner;
            }
        }
        // null means no override; callers fall back to the city's starting faction.
        return null;
    }

    /** As {@link #currentHolder(ServerLevel, CitySites.City)}, from the ownership and simulation data
     *  already at hand. */
    @Nullable
    public static Holder currentHolder(CityOwnership own, com.alvidor.alife.WorldSim sim, CitySites.City c) {
        Holder direct = own.owners.get(PatrolSim.key(c));
        if (direct != null) return direct;
        if (!c.town()) {
            String parentKey = sim.peekParentCityKey(PatrolSim.key(c));
            if (parentKey != null) {
                Holder parentOwner = own.owners.get(parentKey);
                if (parentOwner != null) return parentOwner;
            }
        }
        return null;
    }

    /** Владелец по ключу поста, без учёта родительского города. */
    @Nullable
    public static Holder holderOfKey(ServerLevel level, String cityKey) {
        return get(level).owners.get(cityKey);
    }

    @Nullable
    public static UUID playerHolderOf(ServerLevel level, CitySites.City c) {
        Holder h = currentHolder(level, c);
        return h == null ? null : h.player();
    }

    /** Захватывает город: ставит нового владельца-фракцию. */
    public void capture(String cityKey, WorldFaction newOwner) {
        // Any leader is dropped: Holder.of always stores a null player.
        owners.put(cityKey, Holder.of(newOwner));
        m_77762_();
    }

    /** Сколько городов держит игровая фракция данного лидера. */
    public int playerCityCount(UUID leader) {
        int n = 0;
        for (Holder h : owners.values()) if (leader.equals(h.player())) n++;
        return n;
    }

    /** Города игроков: ключ поста → лидер. */
    public Map<String, UUID> playerHeldCities() {
        Map<String, UUID> out = new LinkedHashMap<>();
        for (var e : owners.entrySet()) {
            if (e.getValue().player() != null) out.put(e.getKey(), e.getValue().player());
        }
        return out;
    }

    /** Сколько городов держит данный лидер. */
    public int countHeldBy(UUID player) {
        int n = 0;
        for (var h : owners.values()) if (player.equals(h.player())) n++;
        return n;
    }

    /** Переносит владения и окна уязвимости с одного лидера на другого; возвращает число изменённых записей. */
    public int rekeyPlayer(UUID from, UUID to) {
        // Owner entries and windows are counted together in the return value.
        int changed = 0;
        for (var e : owners.entrySet()) {
            Holder h = e.getValue();
            if (h.player() != null && h.player().equals(from)) {
                // setValue during entry iteration is not a structural change, so the loop does not
                // throw ConcurrentModificationException.
                e.setValue(Holder.ofPlayer(to));
                ++changed;
            }
        }
        for (var e : vulnerable.entrySet()) {
            Vuln v = e.getValue();
            if (v.breakerPlayer() != null && v.breakerPlayer().equals(from)) {
                e.setValue(new Vuln(v.openedAt(), v.breaker(), to));
                ++changed;
            }
        }
        if (changed > 0) m_77762_();
        return changed;
    }

    /** Снимает переопределение — город возвращается к стартовому владельцу. */
    public void release(String cityKey) {
        if (owners.remove(cityKey) != null) m_77762_();
    }

    /** Удаляет записи {@code PLAYER_HELD} без лидера; возвращает их ключи. */
    public List<String> releasePlayerlessHolders() {
        List<String> gone = new ArrayList<>();
        // The keys are collected in the same pass that removes the entries.
        owners.entrySet().removeIf(e -> {
            boolean orphan = e.getValue().player() == null
                    && e.getValue().faction() == WorldFaction.PLAYER_HELD;
            if (orphan) gone.add(e.getKey());
            return orphan;
        });
        if (!gone.isEmpty()) m_77762_();
        return gone;
    }

    /** Отдаёт город игровой фракции-землевладельцу. */
    public void captureByPlayer(String cityKey, UUID leader) {
        owners.put(cityKey, Holder.ofPlayer(leader));
        m_77762_();
    }

    /** Сколько городов фракция держит СЕЙЧАС (с учётом захвата). */
    public int ownedCityCount(WorldFaction faction, List<CitySites.City> allNamed) {
        int n = 0;
        for (CitySites.City c : allNamed) {
            // Only each city's own entry is checked, without the parent-city fallback that
            // currentFaction applies.
            if (currentFactionOf(c) == faction) n++;
        }
        return n;
    }

    /** Владелец по собственной записи города, без учёта родительского города. */
    private WorldFaction currentFactionOf(CitySites.City c) {
        Holder holder = owners.get(PatrolSim.key(c));
        return holder != null ? holder.faction() : c.faction();
    }

    public boolean isDestroyed(WorldFaction faction) { return destroyed.contains(faction); }

    /** Копия текущих владельцев. */
    public Map<String, Holder> holdersSnapshot() { return new HashMap<>(owners); }
    /** {@code ключ города → текущий владелец} (только переопределённые). */
    public Map<String, WorldFaction> ownersSnapshot() {
        Map<String, WorldFaction> out = new HashMap<>();
        owners.forEach((k, h) -> out.put(k, h.faction())); return out;
    }

    // ── столица ────────────────────────────────────────────────────────────

    /** Столица фракции: сохранённая, пока город в руках фракции; иначе крупнейший
     *  (по радиусу) её город. Нет городов — {@code null}. */
    public String capitalOf(ServerLevel level, WorldFaction f, List<CitySites.City> allNamed) {
        String cur = capitals.get(f);
        // The stored capital is kept only while it is in allNamed and the faction still holds it.
        // Otherwise it is recomputed.
        if (cur != null)
            for (CitySites.City c : allNamed)
                if (PatrolSim.key(c).equals(cur) && currentFaction(level, c) == f) return cur;
        CitySites.City best = null;
        for (CitySites.City c : allNamed) {
            if (currentFaction(level, c) != f) continue;
            // Strict > keeps the first city in list order when radii tie.
            if (best == null || c.radius() > best.radius()) best = c;
        }
        if (best == null) { capitals.remove(f); return null; }
        String key = PatrolSim.key(best);
        capitals.put(f, key);
        // The data is marked dirty on every recompute, even if the same key comes out.
        m_77762_();
        return key;
    }

    /** Назначает столицу фракции напрямую. */
    public void forceCapital(WorldFaction f, String cityKey) { capitals.put(f, cityKey); m_77762_(); }

    /** Помечает фракцию уничтоженной (если у неё изначально были города) и пишет
     *  событие в лог. */
    public void markDestroyedIfNeeded(ServerLevel level, WorldFaction f, List<CitySites.City> allNamed) {
        // Repeat calls do nothing, so the event is logged at most once per faction.
        if (destroyed.contains(f)) return;
        // A faction that started with no city is never marked destroyed.
        if (!everHadCity(f, allNamed)) return;
        destroyed.add(f);
        m_77762_();
        WorldEventLog.get(level).add(level, level.m_46467_(), "alvidor.event.faction_destroyed", f.displayName);
    }

    /** Снимает с фракции пометку «уничтожена» (её поселения ей вернули). */
    public void revive(WorldFaction f) {
        if (destroyed.remove(f)) m_77762_();
    }

    /** Была ли фракция стартовым владельцем хоть одного города. */
    private boolean everHadCity(WorldFaction f, List<CitySites.City> allNamed) {
        for (CitySites.City c : allNamed) if (c.faction() == f) return true;
        return false;
    }

    // ── NBT ───────────────────────────────────────────────────────────────

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<String, Holder> e : owners.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", KenshiNbt.text(e.getKey()));
            t.m_128359_("f", e.getValue().faction().name());
            // "p" is written only for a leader; load uses its presence to choose between Holder.of
            // and a player holder.
            if (e.getValue().player() != null) t.m_128362_("p", e.getValue().player());
            list.add(t);
        }
        tag.m_128365_("Owners", list);
        ListTag d = new ListTag();
        for (WorldFaction f : destroyed) d.add(StringTag.m_129297_(f.name()));
        tag.m_128365_("Destroyed", d);
        ListTag cap = new ListTag();
        for (Map.Entry<WorldFaction, String> e : capitals.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("f", e.getKey().name());
            t.m_128359_("k", e.getValue());
            cap.add(t);
        }
        tag.m_128365_("Capitals", cap);
        ListTag vl = new ListTag();
        for (var e : vulnerable.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128359_("k", KenshiNbt.text(e.getKey()));
            t.m_128356_("t", e.getValue().openedAt());
            t.m_128359_("f", e.getValue().breaker().name());
            if (e.getValue().breakerPlayer() != null)
                t.m_128362_("p", e.getValue().breakerPlayer());
            vl.add(t);
        }
        tag.m_128365_("Vulnerable", vl);
        return tag;
    }

    public static CityOwnership load(CompoundTag tag) {
        CityOwnership o = new CityOwnership();
        // 10 is the NBT compound tag type; the Destroyed list below uses 8, the string tag type.
        ListTag list = tag.m_128437_("Owners", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            // Non-city entries are logged and not kept, so the next save drops them for good.
            if (!t.m_128461_("k").startsWith("city:")) {
                // Записи не-городов не загружаются: пост снова следует за своим городом.
                AlviDor.LOGGER.info("[Capture] {}: отдельный владелец аванпоста ({}{}) снят — он снова за своим городом",
                        t.m_128461_("k"), t.m_128461_("f"),
                        t.m_128403_("p") ? ", игрок " + String.valueOf(t.m_128342_("p")) : "");
                continue;
            }
            try {
                // valueOf throws on an unknown faction name, and the catch skips just that entry.
                WorldFaction f = WorldFaction.valueOf(t.m_128461_("f"));
                o.owners.put(t.m_128461_("k"), t.m_128403_("p")
                        ? new Holder(f, t.m_128342_("p")) : Holder.of(f));
            } catch (Exception ignored) { /* битая запись — пропуск */ }
        }
        ListTag vl = tag.m_128437_("Vulnerable", 10);
        for (int i = 0; i < vl.size(); i++) {
            CompoundTag t = vl.m_128728_(i);
            // Окна уязвимости загружаются только для городов.
            if (!t.m_128461_("k").startsWith("city:")) continue;
            try {
                o.vulnerable.put(t.m_128461_("k"),
                        new Vuln(t.m_128454_("t"), WorldFaction.valueOf(t.m_128461_("f")),
                                  t.m_128403_("p") ? t.m_128342_("p") : null));
            } catch (Exception ignored) { /* битая запись — пропуск */ }
        }
        ListTag list2 = tag.m_128437_("Destroyed", 8);
        for (int i = 0; i < list2.size(); i++) {
            try { o.destroyed.add(WorldFaction.valueOf(list2.m_128778_(i))); } catch (Exception ignored) {}
        }
        ListTag cap = tag.m_128437_("Capitals", 10);
        for (int i = 0; i < cap.size(); i++) {
            CompoundTag t = cap.m_128728_(i);
            try { o.capitals.put(WorldFaction.valueOf(t.m_128461_("f")), t.m_128461_("k")); }
            catch (Exception ignored) {}
        }
        return o;
    }

    /**
     * Instances are created only by load or by get through CityOwnership::new.
     */
    private CityOwnership() {}
}
