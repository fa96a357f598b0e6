/*
 * Tracks player factions as a flat tree: parentOf points each member straight at a leader, and a
 * UUID with no entry counts as its own leader. Merging runs through invite and then acceptInvite
 * or declineInvite. leave, transferLeadership and transferFaction reshape membership, and
 * adoptIdentity moves a number, name and color to the new leader key. get shares one instance
 * through m_7654_().m_129783_(), and m_7176_ and load round-trip all five maps plus nextId.
 */
package com.alvidor.factions;

import com.alvidor.util.KenshiNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Фракции игроков: персональный номер каждого игрока, связи член → лидер,
 * приглашения на слияние, кастомные имена и цвета фракций. Хранится в overworld.
 */
public final class PlayerFactionData extends SavedData {

    private static final String SAVE_KEY = "kenshi_player_factions";

    /** uuid → персональный номер (1,2,3,…), выдаётся при первом обращении. */
    private final Map<UUID, Integer> ids = new ConcurrentHashMap<>();
    /**
     * The next number to hand out; it is changed only inside idOf's synchronized block and raised
     * in load.
     */
    private int nextId = 1;

    /** member → leader. Лидер — без записи (= сам себе). */
    private final Map<UUID, UUID> parentOf = new ConcurrentHashMap<>();
    /** Неотвеченные приглашения на слияние: leader → приглашённые. */
    private final Map<UUID, Set<UUID>> pendingFactionInvites = new ConcurrentHashMap<>();
    /** Кастомное имя фракции по лидеру. Без записи — Nameless_N. */
    private final Map<UUID, String> customNames = new ConcurrentHashMap<>();
    /** Кастомный цвет фракции по лидеру. */
    private final Map<UUID, Integer> customColors = new ConcurrentHashMap<>();

    public static PlayerFactionData get(ServerLevel level) {
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerFactionData::load, PlayerFactionData::new, SAVE_KEY);
    }

    /** Персональный номер игрока; выдаётся один раз. */
    public int idOf(UUID player) {
        // Players that already have a number take this lock-free path. Only first-time players
        // take the lock, which stops nextId++ from giving the same number to two players. Example:
        // the first two new players get 1 and 2.
        Integer existing = ids.get(player);
        if (existing != null) return existing;
        synchronized (this) {
            return ids.computeIfAbsent(player, u -> {
                m_77762_();
                return nextId++;
            });
        }
    }

    /**
     * True until idOf runs for the player; nameOf and allEffectiveNames call idOf, so either of
     * them ends it.
     */
    public boolean isNew(UUID player) { return !ids.containsKey(player); }

    /** Кастомное имя, иначе Nameless_N по персональному номеру. */
    public String nameOf(UUID player) {
        String custom = customNames.get(player);
        // For a player without a custom name this assigns a number if none exists. Example: the
        // third player seen gets "Nameless_3".
        return custom != null ? custom : "Nameless_" + idOf(player);
    }

    public boolean setCustomName(UUID leader, String name) {
        // isLeader is true for any UUID without a parentOf entry, including one never seen before.
        if (!isLeader(leader)) return false; // имя задаёт только лидер
        customNames.put(leader, name);
        m_77762_();
        return true;
    }

    /** Кастомный цвет фракции, иначе цвет кожи фракции PLAYER (непрозрачный). */
    public int colorOf(UUID leader) {
        Integer mine = customColors.get(leader);
        // OR with 0xFF000000 forces full alpha on the default only; a custom color is returned
        // exactly as stored.
        return mine != null ? mine : (0xFF000000 | FactionId.PLAYER.leatherColor());
    }

    public boolean setCustomColor(UUID leader, int rgb) {
        if (!isLeader(leader)) return false;
        customColors.put(leader, rgb);
        m_77762_();
        return true;
    }

    /** Имя фракции для каждого известного игрока (по его лидеру). */
    public Map<UUID, String> allEffectiveNames() {
        Map<UUID, String> out = new java.util.HashMap<>();
        // Each player gets the name of its leader, so all members of one faction map to the same
        // string.
        for (UUID p : ids.keySet()) out.put(p, nameOf(leaderOf(p)));
        return out;
    }

    /** Лидер фракции игрока; у лидера — он сам. */
    public UUID leaderOf(UUID player) { return parentOf.getOrDefault(player, player); }

    /** Переносит номер, имя, цвет и всех прямых членов с `from` на `to`. */
    public void transferFaction(UUID from, UUID to) {
        adoptIdentity(from, to);
        // Iterates a snapshot so the puts below do not disturb the scan. Example: A leads B and C;
        // transferFaction(A, B) points B and C at B, then the next step drops B's self-pointing
        // entry so B becomes the leader.
        for (Map.Entry<UUID, UUID> e : new HashMap<>(parentOf).entrySet()) {
            if (from.equals(e.getValue())) parentOf.put(e.getKey(), to);
        }
        parentOf.remove(to);
        // Invites sent by from are dropped, not moved; invites that name from as target stay.
        pendingFactionInvites.remove(from);
        m_77762_();
    }

    public boolean isLeader(UUID player) { return !parentOf.containsKey(player); }

    /**
     * Collects only direct members, by a full scan of parentOf; because the tree is flat, that is
     * the whole faction except the leader.
     */
    public List<UUID> membersOf(UUID leader) {
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<UUID, UUID> e : parentOf.entrySet()) {
            if (e.getValue().equals(leader)) out.add(e.getKey());
        }
        return out;
    }

    public enum InviteResult { OK, NOT_LEADER, ALREADY_MEMBER, TARGET_NOT_ROOT, SELF }

    /**
     * Приглашение на слияние фракций: пригласить может только лидер, и только другого лидера.
     */
    public InviteResult invite(UUID leader, UUID target) {
        // The order of checks decides which result is reported when several apply, with SELF
        // first. Repeating an invite to the same target adds nothing to the set but still returns
        // OK.
        if (leader.equals(target)) return InviteResult.SELF;
        if (!isLeader(leader)) return InviteResult.NOT_LEADER;
        if (!isLeader(target)) return InviteResult.TARGET_NOT_ROOT;
        if (leaderOf(target).equals(leader)) return InviteResult.ALREADY_MEMBER;
        pendingFactionInvites.computeIfAbsent(leader, k -> ConcurrentHashMap.newKeySet()).add(target);
        m_77762_();
        return InviteResult.OK;
    }

    /** Входящие приглашения для игрока (лидеры, которые его пригласили). */
    public List<UUID> invitesFor(UUID player) {
        // Scans every leader's set, so a player invited by several leaders gets all of them, in
        // map iteration order.
        List<UUID> out = new ArrayList<>();
        for (Map.Entry<UUID, Set<UUID>> e : pendingFactionInvites.entrySet()) {
            if (e.getValue().contains(player)) out.add(e.getKey());
        }
        return out;
    }

    /** Отказаться от приглашения лидера. */
    public void declineInvite(UUID leader, UUID player) {
        Set<UUID> s = pendingFactionInvites.get(leader);
        // An emptied set stays in the map, but m_7176_ writes one tag per target, so the empty set
        // is not saved.
        if (s != null && s.remove(player)) m_77762_();
    }

    /** Принять приглашение: игрок и его члены переходят к пригласившему лидеру. */
    public void acceptInvite(UUID leader, UUID player) {
        Set<UUID> s = pendingFactionInvites.get(leader);
        // The invite is consumed before the leader check, so a stale invite disappears even when
        // nothing is joined.
        if (s == null || !s.remove(player)) return;
        if (!isLeader(leader)) { m_77762_(); return; } // пригласивший уже не лидер — принимать некуда
        // Moves members first and then the player, keeping the tree one level deep. Example: P,
        // who leads Q, accepts L's invite: Q points at L, then P points at L.
        for (UUID m : membersOf(player)) parentOf.put(m, leader);
        parentOf.put(player, leader);
        pendingFactionInvites.remove(player); // собственные приглашения игрока сгорают
        m_77762_();
    }

    /** Уйти из фракции; лидер уйти не может. */
    public boolean leave(ServerLevel level, UUID player) {
        UUID leader = parentOf.get(player);
        if (leader == null) return false; // лидеру уходить некуда

        // Must run before the remove, because it is passed the leader read from the entry. After
        // the remove the player leads a faction of one and keeps its number.
        FactionManager.get(level).freezePersonalReputation(player, leader);
        parentOf.remove(player);
        m_77762_();
        return true;
    }

    /** Передать лидерство члену своей фракции: номер, имя, цвет и приглашения переходят к нему,
     *  старый лидер становится его членом. */
    public boolean transferLeadership(UUID currentLeader, UUID newLeader) {
        if (currentLeader.equals(newLeader)) return false;
        // newLeader must be a direct member of currentLeader.
        if (!isLeader(currentLeader) || !leaderOf(newLeader).equals(currentLeader)) return false;
        for (UUID m : membersOf(currentLeader)) {
            if (!m.equals(newLeader)) parentOf.put(m, newLeader);
        }
        // Example: A leads B and C; transferLeadership(A, B) points C at B, clears B's entry and
        // points A at B.
        parentOf.remove(newLeader);
        parentOf.put(currentLeader, newLeader);      // старый лидер — член нового

        // B's own previous number is overwritten and lost, and A is left without one, so a later
        // idOf(A) hands out a fresh number.
        adoptIdentity(currentLeader, newLeader);

        Set<UUID> invites = pendingFactionInvites.remove(currentLeader);
        // Empty sets are not carried over.
        if (invites != null && !invites.isEmpty()) pendingFactionInvites.put(newLeader, invites);
        m_77762_();
        return true;
    }

    private void adoptIdentity(UUID from, UUID to) {
        // Each value moves only when from has one; otherwise to keeps its own.
        Integer id = ids.remove(from);
        if (id != null) ids.put(to, id);
        String name = customNames.remove(from);
        if (name != null) customNames.put(to, name);
        Integer color = customColors.remove(from);
        if (color != null) customColors.put(to, color);
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (Map.Entry<UUID, Integer> e : ids.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128405_("i", e.getValue());
            list.add(t);
        }
        tag.m_128365_("Factions", list);
        // NextId is written separately so that a number dropped from ids, for example by
        // adoptIdentity, is not handed out again after a reload.
        tag.m_128405_("NextId", nextId);
        ListTag pl = new ListTag();
        for (Map.Entry<UUID, UUID> e : parentOf.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("m", e.getKey());
            t.m_128362_("l", e.getValue());
            pl.add(t);
        }
        tag.m_128365_("Parent", pl);
        ListTag il = new ListTag();
        for (Map.Entry<UUID, Set<UUID>> e : pendingFactionInvites.entrySet()) {
            // Flattens each leader's set into one tag per (leader, target) pair; load regroups
            // them.
            for (UUID target : e.getValue()) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("leader", e.getKey());
                t.m_128362_("target", target);
                il.add(t);
            }
        }
        tag.m_128365_("PendingInvites", il);
        ListTag cn = new ListTag();
        for (Map.Entry<UUID, String> e : customNames.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128359_("n", KenshiNbt.text(e.getValue()));
            cn.add(t);
        }
        tag.m_128365_("CustomNames", cn);
        ListTag cc = new ListTag();
        for (Map.Entry<UUID, Integer> e : customColors.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128405_("c", e.getValue());
            cc.add(t);
        }
        tag.m_128365_("CustomColors", cc);
        return tag;
    }

    public static PlayerFactionData load(CompoundTag tag) {
        PlayerFactionData d = new PlayerFactionData();
        ListTag list = tag.m_128437_("Factions", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            d.ids.put(t.m_128342_("u"), t.m_128451_("i"));
            // Example: saved numbers 1, 2 and 5 with NextId 3 give nextId 6, so no saved number is
            // reused.
            d.nextId = Math.max(d.nextId, t.m_128451_("i") + 1);
        }
        if (tag.m_128441_("NextId")) d.nextId = Math.max(d.nextId, tag.m_128451_("NextId")); // не ниже уже выданных номеров
        ListTag pl = tag.m_128437_("Parent", 10);
        for (int i = 0; i < pl.size(); i++) {
            CompoundTag t = pl.m_128728_(i);
            d.parentOf.put(t.m_128342_("m"), t.m_128342_("l"));
        }
        ListTag il = tag.m_128437_("PendingInvites", 10);
        for (int i = 0; i < il.size(); i++) {
            CompoundTag t = il.m_128728_(i);
            // Rebuilds the sets with ConcurrentHashMap.newKeySet, the same type invite creates, so
            // later add and remove behave as before the save.
            d.pendingFactionInvites.computeIfAbsent(t.m_128342_("leader"),
                    k -> ConcurrentHashMap.newKeySet()).add(t.m_128342_("target"));
        }
        ListTag cn = tag.m_128437_("CustomNames", 10);
        for (int i = 0; i < cn.size(); i++) {
            CompoundTag t = cn.m_128728_(i);
            d.customNames.put(t.m_128342_("u"), t.m_128461_("n"));
        }
        ListTag cc = tag.m_128437_("CustomColors", 10);
        for (int i = 0; i < cc.size(); i++) {
            CompoundTag t = cc.m_128728_(i);
            d.customColors.put(t.m_128342_("u"), t.m_128451_("c"));
        }
        return d;
    }

    /**
     * Instances come only from get, through load or this constructor.
     */
    private PlayerFactionData() {}
}
