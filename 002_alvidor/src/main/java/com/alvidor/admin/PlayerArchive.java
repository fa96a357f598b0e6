/*
 * Keeps a saved, server-wide journal per player UUID: up to KEEP character snapshots with the
 * newest first, the last known name, and at most one snapshot waiting to be applied. A
 * lowest-priority death handler snapshots each dying server player who has chosen a race. Admin
 * code can then call restoreWorld to return city, faction, reputation and squads, call giveItems
 * to hand back the inventory, or call schedule to queue a snapshot. A queued snapshot is consumed
 * when the player file next loads, where it replaces the player's data. The dimension it recorded
 * goes into the player's persistent data, and the login handler then heals the player and moves
 * them there.
 */
package com.alvidor.admin;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.factions.FactionManager;
import com.alvidor.factions.PlayerFactionData;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.util.LoadedChunks;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.entity.living.LivingDeathEvent;
import net.minecraftforge.event.entity.player.PlayerEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Админ-журнал снимков персонажей. При смерти игрока берёт снимок через
 * {@link LivingDeathEvent}; хранятся три последних снимка на игрока. Снимок можно
 * развернуть в мире, выдать из него предметы или отложить до следующего входа,
 * где {@link PlayerEvent.LoadFromFile} подменяет им данные игрока.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class PlayerArchive extends SavedData {

    /**
     * Name under which the journal is stored and fetched in get.
     */
    private static final String KEY = "alvidor_player_archive";
    /**
     * Maximum snapshots per player; take drops the oldest beyond this.
     */
    static final int KEEP = 3;

    /** Снимок персонажа. */
    public static final class Snap {
        /**
         * Wall-clock milliseconds at the moment take ran.
         */
        public final long time;
        public final String why;
        /**
         * Dimension id as text; onLogin parses it back into a level key.
         */
        public final String dim;
        public final double x, y, z;
        final CompoundTag player;          // полный снимок (Inventory, ForgeData, Pos...)
        final CompoundTag reps;            // репутация с фракциями
        @javax.annotation.Nullable final UUID parent;   // родительская фракция игрока
        final net.minecraft.nbt.ListTag squads;         // отряды (сериализованы)

        /**
         * The only mutable field: take always leaves it null and noteGhost fills it in later.
         */
        @javax.annotation.Nullable UUID ghost;          // UUID призрака павшего города

        Snap(long time, String why, String dim, double x, double y, double z,
             CompoundTag player, CompoundTag reps,
             @javax.annotation.Nullable UUID parent, net.minecraft.nbt.ListTag squads,
             @javax.annotation.Nullable UUID ghost) {
            this.time = time; this.why = why; this.dim = dim;
            this.x = x; this.y = y; this.z = z;
            this.player = player; this.reps = reps;
            this.parent = parent; this.squads = squads;
            this.ghost = ghost;
        }

        /** Сколько предметов в снимке (для отчёта в чат). */
        public int items() {
            // Counts entries of the "Inventory" list of compound tags (NBT type 10), which means
            // stacks, not individual items.
            return player.m_128437_("Inventory", 10).size();
        }

        /** Сколько отрядов в снимке. */
        public int squadCount() { return squads.size(); }

        /** UUID призрака (или null). */
        @javax.annotation.Nullable
        public UUID ghost() { return ghost; }

        /**
         * parent and ghost are written only when non-null, and load reads them only when the key
         * exists, so a null value survives a save and load.
         */
        CompoundTag save() {
            CompoundTag t = new CompoundTag();
            t.m_128356_("time", time);
            t.m_128359_("why", why);
            t.m_128359_("dim", dim);
            t.m_128347_("x", x);
            t.m_128347_("y", y);
            t.m_128347_("z", z);
            t.m_128365_("player", player);
            t.m_128365_("reps", reps);
            if (parent != null) t.m_128362_("parent", parent);
            t.m_128365_("squads", squads);
            if (ghost != null) t.m_128362_("ghost", ghost);
            return t;
        }

        static Snap load(CompoundTag t) {
            return new Snap(t.m_128454_("time"), t.m_128461_("why"), t.m_128461_("dim"),
                    t.m_128459_("x"), t.m_128459_("y"), t.m_128459_("z"),
                    t.m_128469_("player"), t.m_128469_("reps"),
                    t.m_128403_("parent") ? t.m_128342_("parent") : null,
                    t.m_128437_("squads", 10),
                    t.m_128403_("ghost") ? t.m_128342_("ghost") : null);
        }
    }

    /**
     * Deque per player with the newest snapshot at the head.
     */
    private final Map<UUID, Deque<Snap>> snaps = new HashMap<>();
    /** Последние известные ники игроков. */
    private final Map<UUID, String> names = new HashMap<>();
    /** Снимки, ожидающие применения при следующем входе игрока (один на игрока). */
    private final Map<UUID, Snap> pending = new HashMap<>();

    /**
     * Returns the single journal stored under KEY, building it through load from saved data or
     * through the empty constructor when none exists.
     */
    public static PlayerArchive get(MinecraftServer server) {
        return server.m_129783_().m_8895_()
                .m_164861_(PlayerArchive::load, PlayerArchive::new, KEY);
    }

    /** Снимок текущего состояния персонажа в журнал. */
    public Snap take(ServerPlayer sp, String why) {
        // Reputation and parent faction are read from the same level that get uses, while squads
        // come from the server-wide squad data.
        ServerLevel ow = sp.f_8924_.m_129783_();
        CompoundTag player = sp.m_20240_(new CompoundTag());
        CompoundTag reps = FactionManager.get(ow).exportPlayerReputation(sp.m_20148_());

        net.minecraft.nbt.ListTag squads = new net.minecraft.nbt.ListTag();
        for (Squad s : PlayerSquadData.get(sp.f_8924_).getSquads(sp.m_20148_())) {
            squads.add(s.save());
        }

        Snap s = new Snap(System.currentTimeMillis(), why,
                sp.m_9236_().m_46472_().m_135782_().toString(),
                sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                player, reps,
                PlayerFactionData.get(ow).parentOf(sp.m_20148_()), squads, null);

        // Example: with snapshots A, B, C (A newest), a new D gives D, A, B, C, and the loop then
        // removes C, leaving D, A, B.
        Deque<Snap> d = snaps.computeIfAbsent(sp.m_20148_(), u -> new ArrayDeque<>());
        d.addFirst(s);
        while (d.size() > KEEP) d.removeLast();
        // The name is refreshed on every snapshot, so nameOf returns the nick seen at the latest
        // death or capture.
        names.put(sp.m_20148_(), sp.m_36316_().getName());
        m_77762_();
        return s;
    }

    /** Все снимки игрока, от новых к старым. */
    public List<Snap> of(UUID player) {
        Deque<Snap> d = snaps.get(player);
        // Returns a copy, so callers cannot change the stored deque; a player without snapshots
        // gets an empty immutable list.
        return d == null ? List.of() : new ArrayList<>(d);
    }

    /** Ник игрока из журнала или null. */
    @javax.annotation.Nullable
    public String nameOf(UUID player) {
        return names.get(player);
    }

    /** Запоминает UUID призрака в последнем снимке игрока, если он ещё не задан. */
    public void noteGhost(UUID player, UUID ghostUuid) {
        Deque<Snap> d = snaps.get(player);
        // Only the newest snapshot is touched, and only once: a later call with a different ghost
        // UUID leaves the first one in place.
        if (d != null && !d.isEmpty() && d.peekFirst().ghost == null) {
            d.peekFirst().ghost = ghostUuid;
            m_77762_();
        }
    }

    /**
     * Lowest priority lets every other handler cancel the death first, and a canceled death
     * produces no snapshot.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onDeath(LivingDeathEvent event) {
        if (event.isCanceled() || !(event.getEntity() instanceof ServerPlayer sp)) return;  // отменённая смерть - не снимаем
        // игрок ещё не выбрал расу - снимать нечего
        if (!com.alvidor.limbo.PlayerRaceState.hasChosen(sp)) return;
        // A failure while taking the snapshot is logged and swallowed, so the death itself still
        // proceeds.
        try {
            get(sp.f_8924_).take(sp, "смерть: " + event.getSource().m_19385_());
        } catch (RuntimeException e) {
            AlviDor.LOGGER.error("[admin] снимок персонажа {} не записан",
                    sp.m_36316_().getName(), e);
        }
    }

    /**
     * Разворачивает снимок в мире. Если призрак города ещё жив, город со всеми
     * записями переходит обратно к игроку; иначе репутация откатывается из снимка.
     * Затем возвращает фракцию лидера и отряды. Возвращает строки отчёта.
     */
    public static List<String> restoreWorld(MinecraftServer server, UUID player, Snap s) {
        List<String> out = new ArrayList<>();
        ServerLevel ow = server.m_129783_();
        com.alvidor.factions.FallenCityData fallen = com.alvidor.factions.FallenCityData.get(ow);

        UUID g = s.ghost;
        // The city branch runs only while FallenCityData still lists the snapshot's ghost;
        // otherwise reputation is restored from the snapshot instead.
        if (g != null && fallen.isGhost(g)) {
            com.alvidor.territory.TerritoryData td = com.alvidor.territory.TerritoryData.get(ow);
            // записи призрака переключаются на живой UUID игрока
            td.transferOwnership(g, player);
            com.alvidor.factions.PlayerFactionData.get(ow).transferFaction(g, player);
            FactionManager.get(ow).transferPlayerReputation(g, player);
            com.alvidor.factions.FactionTransfer.rekeyLaw(ow, g, player);
            com.alvidor.entity.npc.patrol.CityOwnership.get(ow).rekeyPlayer(g, player);
            com.alvidor.knowledge.PlayerKnowledge.get(ow)
                    .rename(com.alvidor.knowledge.PlayerKnowledge.beaconKey(g),
                            com.alvidor.knowledge.PlayerKnowledge.beaconKey(player));

            // загруженные жители призрака получают нового владельца
            int mobs = 0;
            // Only entities in currently loaded levels are scanned, so the mob count covers just
            // those.
            for (ServerLevel lvl : server.m_129785_()) {
                for (net.minecraft.world.entity.Entity e : lvl.m_8583_()) {
                    if (e instanceof com.alvidor.entity.KenshiMobBase m
                            && m.getOwnerUUID().map(g::equals).orElse(false)) {
                        m.setOwnerUUID(player); mobs++;
                    }
                }
            }
            // The ghost is removed after the rekeying, so restoring the same snapshot again takes
            // the reputation branch.
            fallen.remove(g);

            // маяк ставится только в загруженное и свободное место
            BlockPos beacon = td.beaconOf(player);
            String placed = "";
            // The beacon is set only when its chunk is loaded and the block there passes the
            // m_60795_ check; otherwise the report gives the admin the coordinates to place it by
            // hand.
            if (beacon != null && LoadedChunks.block(ow, beacon) && ow.m_8055_(beacon).m_60795_()) {
                ow.m_7731_(beacon, KenshiBlocks.CITY_BEACON.get().m_49966_(), 3);
                placed = ", маяк поставлен на место";
            } else if (beacon != null) {
                placed = ", маяк на " + beacon.m_123344_()
                        + " поставь сам (место не прогружено или занято)";
            }
            out.add("город вернулся с призрака: территория, фракция, отношения, жители ("
                    + mobs + " прогружено, остальные - по загрузке)" + placed);
        } else {
            // Призрака нет: откат репутации из снимка.
            FactionManager.get(ow).importPlayerReputation(player, s.reps);
            out.add("отношения с фракциями - из снимка");
        }

        // возврат во фракцию лидера - только если игрок сейчас сам себе лидер
        com.alvidor.factions.PlayerFactionData pf = com.alvidor.factions.PlayerFactionData.get(ow);
        // forceJoin is tried only when the player currently leads themselves, and its result picks
        // the report line.
        if (s.parent != null && pf.leaderOf(player).equals(player)) {
            out.add(pf.forceJoin(player, s.parent)
                    ? "снова во фракции своего лидера"
                    : "во фракцию лидера не вернуть (лидера нет или у игрока свои люди)");
        }

        // отряды из снимка, которых у игрока ещё нет
        PlayerSquadData psd = PlayerSquadData.get(server);
        int squads = 0;
        int bound = 0;
        // Squads whose id the player already has are skipped, so running restore twice does not
        // duplicate them.
        for (int i = 0; i < s.squads.size(); i++) {
            com.alvidor.squad.Squad sq = com.alvidor.squad.Squad.load(s.squads.m_128728_(i));
            if (psd.findSquad(player, sq.getId()) != null) continue;   // уже есть - не дублируем
            psd.getSquads(player).add(sq);
            squads++;
            // A member is bound only when its body is loaded, passes m_6084_, and has no owner or
            // is owned by this player. Example: with no owner, map gives empty and orElse gives
            // false, so that body is bound.
            for (UUID mid : sq.getMembers()) {
                com.alvidor.entity.KenshiMobBase m = com.alvidor.squad.SquadEnlist.loadedBody(server, mid);
                // чужого бойца не перетягиваем
                if (m == null || !m.m_6084_()
                        || m.getOwnerUUID().map(o -> !o.equals(player)).orElse(false)) continue;
                com.alvidor.squad.SquadEnlist.bind(m, player, sq.getId());
                bound++;
            }
        }
        // Squad data is flagged after the loop even when nothing was added.
        psd.m_77762_();
        out.add("отрядов возвращено " + squads + ", бойцов на службе снова " + bound
                + " (непрогруженные вернутся при загрузке)");

        // Squad state is pushed only to a player who is online; an offline player gets nothing
        // sent here.
        ServerPlayer online = server.m_6846_().m_11259_(player);
        if (online != null) com.alvidor.squad.network.SquadSyncHelper.syncToPlayer(online);
        return out;
    }

    /** Отложить снимок до следующего входа игрока. */
    public void schedule(UUID player, Snap s) {
        // A newer schedule replaces any earlier pending snapshot for the same player.
        pending.put(player, s);
        m_77762_();
    }

    public boolean pendingFor(UUID player) {
        return pending.containsKey(player);
    }

    /**
     * При загрузке файла игрока подменяет его данные отложенным снимком.
     */
    @SubscribeEvent
    public static void onLoad(PlayerEvent.LoadFromFile event) {
        // Skips players whose server reference is not set yet, since get needs the server.
        if (!(event.getEntity() instanceof ServerPlayer sp) || sp.f_8924_ == null) return;
        PlayerArchive a = get(sp.f_8924_);
        // Removing the entry makes the snapshot single-use even if the steps below fail.
        Snap s = a.pending.remove(sp.m_20148_());
        if (s == null) return;
        a.m_77762_();  // снимок одноразовый
        CompoundTag tag = s.player.m_6426_();
        // жив и с полным здоровьем - иначе снимок после смерти вернёт мёртвого
        tag.m_128350_("Health", 20.0F);
        tag.m_128376_("DeathTime", (short) 0);
        tag.m_128376_("HurtTime", (short) 0);
        // Fire is set to -20 alongside the health and timer resets.
        tag.m_128376_("Fire", (short) -20);
        // снять флаг смерти из сохранённых данных
        CompoundTag forge = tag.m_128469_("ForgeData");
        CompoundTag persisted = forge.m_128469_("PlayerPersisted");
        persisted.m_128473_("alvidor_died");
        forge.m_128365_("PlayerPersisted", persisted);
        tag.m_128365_("ForgeData", forge);
        // The dimension is not switched here; it is stored for onLogin to apply once the player is
        // in the world.
        sp.m_20258_(tag);  // перечитать инвентарь/статы/позицию из снимка
        sp.m_21153_(sp.m_21233_());
        // измерение запоминается и применяется при входе
        sp.getPersistentData().m_128359_("alvidor_revive_dim", s.dim);
        AlviDor.LOGGER.info("[admin] персонаж {} восстановлен из снимка ({})",
                sp.m_36316_().getName(), s.why);
    }

    /**
     * После входа восстановленного игрока лечит его и переносит в измерение из снимка.
     */
    @SubscribeEvent
    public static void onLogin(PlayerEvent.PlayerLoggedInEvent event) {
        if (!(event.getEntity() instanceof ServerPlayer sp)) return;
        // An empty string means there is no pending revive; the key is removed before anything
        // else, so this runs once per restore.
        String dim = sp.getPersistentData().m_128461_("alvidor_revive_dim");
        if (dim.isEmpty()) return;
        sp.getPersistentData().m_128473_("alvidor_revive_dim");
        heal(sp);

        ServerLevel target = sp.f_8924_.m_129880_(
                net.minecraft.resources.ResourceKey.m_135785_(
                        net.minecraft.core.registries.Registries.f_256858_,
                        new net.minecraft.resources.ResourceLocation(dim)));
        // No move happens when the level is unknown or already current; the coordinates come from
        // the snapshot data loaded in onLogin.
        if (target != null && target != sp.m_9236_()) {
            sp.m_8999_(target, sp.m_20185_(), sp.m_20186_(), sp.m_20189_(),
                    sp.m_146908_(), sp.m_146909_());
        }

        sp.m_213846_(net.minecraft.network.chat.Component
                .m_237113_("Персонаж восстановлен администратором."));
    }

    /** Полное лечение: целые конечности, здоровье, сытость, без огня и эффектов. */
    public static void heal(ServerPlayer sp) {
        // Limbs are reset to the default state before health, food and saturation are refilled,
        // fire is put out and effects are cleared.
        KenshiCharacter.of(sp).saveLimbs(com.alvidor.combat.player.PlayerLimbState.createDefault(sp));
        sp.m_21153_(sp.m_21233_());
        sp.m_36324_().m_38705_(20);
        sp.m_36324_().m_38717_(5.0F);
        sp.m_20095_();   // потушить
        // снять все эффекты
        sp.m_21219_();
    }

    /**
     * Выдаёт игроку только предметы из снимка; возвращает число выданных стаков.
     */
    public static int giveItems(ServerPlayer sp, Snap s) {
        // Each non-empty stack in the snapshot inventory goes through m_150079_ on the player's
        // inventory; the return value counts stacks, not items.
        net.minecraft.nbt.ListTag inv = s.player.m_128437_("Inventory", 10);
        int n = 0;
        for (int i = 0; i < inv.size(); i++) {
            ItemStack st = ItemStack.m_41712_(inv.m_128728_(i));
            if (st.m_41619_()) continue;
            sp.m_150109_().m_150079_(st);
            n++;
        }
        return n;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        // One entry per player who has snapshots: id, name (empty when unknown), snapshots newest
        // first, and the pending snapshot when present.
        net.minecraft.nbt.ListTag list = new net.minecraft.nbt.ListTag();
        for (Map.Entry<UUID, Deque<Snap>> e : snaps.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("id", e.getKey());
            t.m_128359_("name", names.getOrDefault(e.getKey(), ""));
            net.minecraft.nbt.ListTag ss = new net.minecraft.nbt.ListTag();
            for (Snap s : e.getValue()) ss.add(s.save());
            t.m_128365_("snaps", ss);
            Snap p = pending.get(e.getKey());
            if (p != null) t.m_128365_("pending", p.save());
            list.add(t);
        }
        tag.m_128365_("players", list);
        return tag;
    }

    /**
     * addLast keeps the newest-first order that the save loop wrote.
     */
    static PlayerArchive load(CompoundTag tag) {
        PlayerArchive a = new PlayerArchive();
        net.minecraft.nbt.ListTag list = tag.m_128437_("players", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            UUID id = t.m_128342_("id");
            a.names.put(id, t.m_128461_("name"));
            Deque<Snap> d = new ArrayDeque<>();
            net.minecraft.nbt.ListTag ss = t.m_128437_("snaps", 10);
            for (int j = 0; j < ss.size(); j++) d.addLast(Snap.load(ss.m_128728_(j)));
            a.snaps.put(id, d);
            if (t.m_128441_("pending")) {
                a.pending.put(id, Snap.load(t.m_128469_("pending")));
            }
        }
        return a;
    }
}
