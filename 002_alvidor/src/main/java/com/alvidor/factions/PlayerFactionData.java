package com.alvidor.factions;

import com.alvidor.util.KenshiNbt;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import javax.annotation.Nullable;

import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.nbt.Tag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * Игровые фракции: числовые ID игроков, подчинение лидеру-корню, приглашения, офицеры,
 * права рангов и казна. Хранится как {@link SavedData} на оверворлде.
 */
public final class PlayerFactionData extends SavedData {
    /**
     * Existing saves are looked up by this key, so renaming it starts every world with empty
     * faction data.
     */
    private static final String SAVE_KEY = "kenshi_player_factions";

    /** Числовой ID игрока; назначается при первом обращении. */
    private final Map<UUID, Integer> ids = new ConcurrentHashMap<>();
    /**
     * Starts at 1; load raises it above every stored ID, so numbers handed out later never collide
     * with loaded ones.
     */
    private int nextId = 1;

    /** Участник -> его лидер. У корня записи нет. */
    private final Map<UUID, UUID> parentOf = new ConcurrentHashMap<>();

    /** Ждущие приглашения: лидер -> приглашённые им корни. */
    private final Map<UUID, Set<UUID>> pendingFactionInvites = new ConcurrentHashMap<>();

    /** Своё название фракции, заданное лидером. */
    private final Map<UUID, String> customNames = new ConcurrentHashMap<>();
    /** Цвет фракции ARGB, заданный лидером. */
    private final Map<UUID, Integer> customColors = new ConcurrentHashMap<>();
    /** Казна корня фракции (кат). */
    private final Map<UUID, Long> treasury = new HashMap<>();

    /**
     * Any level works: the lookup goes through the server to one shared store, so every dimension
     * sees the same instance.
     */
    public static PlayerFactionData get(ServerLevel anyLevel) {
        return anyLevel.m_7654_().m_129783_().m_8895_()
                .m_164861_(PlayerFactionData::load, PlayerFactionData::new, SAVE_KEY);
    }

    /** Стабильный ID игрока, назначаемый при первом обращении. */
    public int idOf(UUID player) {
        // Lock-free fast path for players who already have an ID.
        Integer existing = ids.get(player);
        if (existing != null) return existing;
        // The lock serialises nextId++ so two first calls can't get the same number, and
        // computeIfAbsent makes the later caller return the earlier caller's ID.
        synchronized (this) {
            return ids.computeIfAbsent(player, p -> { m_77762_(); return nextId++; });
        }
    }

    /** Игроку ещё не назначен ID. */
    public boolean isNew(UUID player) { return !ids.containsKey(player); }

    /** Корень по ID; null если такого лидера-корня нет. */
    @Nullable
    public UUID rootOfId(int id) {
        // Linear scan over all players. Returns null when the ID's holder is currently a member
        // rather than a root. After adoptIdentity the ID belongs to the new root.
        for (var e : ids.entrySet()) {
            if (e.getValue() == id && isLeader(e.getKey())) return e.getKey();
        }
        return null;
    }

    /** Отображаемое имя фракции: своё, иначе «Nameless_N». */
    public String nameOf(UUID player) {
        String custom = customNames.get(player);
        // Calling this for an unseen player assigns them an ID as a side effect.
        return custom != null ? custom : "Nameless_" + idOf(player);
    }

    /** Переименовать свою фракцию (только лидер). */
    public boolean setCustomName(UUID leader, String newName) {
        if (!isLeader(leader)) return false;
        customNames.put(leader, newName);
        m_77762_();
        return true;
    }

    /** Цвет фракции ARGB: свой, иначе цвет игроков по умолчанию. */
    public int colorOf(UUID leader) {
        Integer c = customColors.get(leader);
        // Forces full alpha onto the RGB leather colour, e.g. 0x123456 becomes 0xFF123456.
        return c != null ? c : (0xFF000000 | FactionId.PLAYER.leatherColor());
    }

    /** Перекрасить свою фракцию (только лидер). */
    public boolean setCustomColor(UUID leader, int argb) {
        if (!isLeader(leader)) return false;
        customColors.put(leader, argb);
        m_77762_();
        return true;
    }

    /** Игрок -> имя фракции его лидера, для всех известных игроков. */
    public Map<UUID, String> allEffectiveNames() {
        Map<UUID, String> out = new HashMap<>();
        // leaderOf is one hop. It reaches the root because invite, forceJoin and the transfers
        // only ever attach players directly under a root.
        for (UUID p : ids.keySet()) out.put(p, nameOf(leaderOf(p)));
        return out;
    }

    /** Лидер фракции игрока; для корня — он сам. */
    public UUID leaderOf(UUID player) { return parentOf.getOrDefault(player, player); }

    /** Корень {@code from} передаёт фракцию {@code to}: идентичность, казна и участники переходят к нему. */
    public void transferFaction(UUID from, UUID to) {
        adoptIdentity(from, to);
        // Walks a snapshot so the re-parenting puts don't interleave with the iteration.
        for (var e : new HashMap<>(parentOf).entrySet()) {
            if (from.equals(e.getValue())) parentOf.put(e.getKey(), to);
        }
        // If `to` was from's member, the loop above just pointed it at itself. Removing the entry
        // clears that self-link and makes isLeader(to) true.
        parentOf.remove(to); // новый лидер становится корнем
        // from's invites are dropped, not carried over to `to`.
        pendingFactionInvites.remove(from);
        m_77762_();
    }

    public boolean isLeader(UUID player) { return !parentOf.containsKey(player); }

    public List<UUID> membersOf(UUID leader) {
        List<UUID> out = new ArrayList<>();
        for (var e : parentOf.entrySet()) if (e.getValue().equals(leader)) out.add(e.getKey());
        return out;
    }

    /** Результат приглашения во фракцию. */
    public enum InviteResult { OK, NOT_LEADER, ALREADY_MEMBER, TARGET_NOT_ROOT, SELF }

    /** Лидер приглашает корень другой фракции; приглашение ставится в ожидание. */
    public InviteResult invite(UUID leader, UUID target) {
        if (leader.equals(target)) return InviteResult.SELF;
        if (!isLeader(leader)) return InviteResult.NOT_LEADER;
        if (!isLeader(target)) return InviteResult.TARGET_NOT_ROOT;
        // After the two root checks, leaderOf(target) is target itself.
        if (leaderOf(target).equals(leader)) return InviteResult.ALREADY_MEMBER;
        // One set per leader, so a repeated invite leaves it unchanged.
        pendingFactionInvites.computeIfAbsent(leader, k -> ConcurrentHashMap.newKeySet()).add(target);
        m_77762_();
        return InviteResult.OK;
    }

    /** Лидеры, от которых у игрока висит приглашение. */
    public List<UUID> invitesFor(UUID target) {
        List<UUID> out = new ArrayList<>();
        // Scans every leader's set; a target can hold invites from several leaders.
        for (var e : pendingFactionInvites.entrySet()) if (e.getValue().contains(target)) out.add(e.getKey());
        return out;
    }

    /** Отклонить приглашение; без приглашения — ничего. */
    public void declineInvite(UUID leader, UUID target) {
        var invites = pendingFactionInvites.get(leader);
        if (invites != null && invites.remove(target)) m_77762_();
    }

    /** Принять приглашение: {@code target} и его участники переходят под {@code leader}, казна — к нему.
     *  Если пригласивший уже не корень, приглашение просто снимается. */
    public void acceptInvite(UUID leader, UUID target) {
        var invites = pendingFactionInvites.get(leader);
        // The invite is consumed before the root check, so a stale one is still cleared and saved.
        if (invites == null || !invites.remove(target)) return;
        if (!isLeader(leader)) { m_77762_(); return; }
        // The treasury moves before re-parenting, while target is still a root.
        transferTreasury(target, leader);
        // Target's direct members go straight under leader, keeping them one hop from the root.
        for (UUID member : membersOf(target)) parentOf.put(member, leader);
        parentOf.put(target, leader);
        // Target is no longer a root and cannot invite, so its own outgoing invites are dropped.
        pendingFactionInvites.remove(target);
        m_77762_();
    }

    /** Непосредственный лидер игрока; {@code null} если игрок сам корень. */
    @Nullable
    public UUID parentOf(UUID player) { return parentOf.get(player); }

    /** Принудительно подчинить игрока лидеру; игрок не должен иметь своих участников. */
    public boolean forceJoin(UUID target, UUID leader) {
        if (target.equals(leader)) return false;
        if (!isLeader(leader)) return false;
        // A target with members is refused: attaching it would leave its members two hops from a
        // root.
        if (!membersOf(target).isEmpty()) return false;
        parentOf.put(target, leader);
        m_77762_();
        return true;
    }

    /** Покинуть фракцию и стать самостоятельным корнем; лидер уйти так не может. */
    public boolean leave(ServerLevel world, UUID player) {
        UUID parent = parentOf.get(player);
        // Roots have no parent entry, so leaders get false here.
        if (parent == null) return false;
        // Репутация, набранная во фракции, фиксируется за игроком перед уходом.
        FactionManager.get(world).freezePersonalReputation(player, parent);
        parentOf.remove(player);
        // Clears the officer flag so a later rejoin starts at MEMBER.
        officers.remove(player);
        m_77762_();
        return true;
    }

    /** Лидер передаёт роль участнику своей фракции; остальные и сам прежний лидер переходят под нового,
     *  приглашения переезжают. */
    public boolean transferLeadership(UUID from, UUID to) {
        if (from.equals(to)) return false;
        if (!isLeader(from)) return false;
        // `to` must be a direct member of `from`.
        if (!leaderOf(to).equals(from)) return false;
        for (UUID m : membersOf(from)) {
            // `to` is skipped so it doesn't end up pointing at itself.
            if (!m.equals(to)) parentOf.put(m, to);
        }
        parentOf.remove(to);                                 // новый — корень
        parentOf.put(from, to);                              // старый — под новым
        // Runs after re-parenting. It moves the numeric ID too, so rootOfId of the old number now
        // finds `to`.
        adoptIdentity(from, to);
        Set<UUID> inv = pendingFactionInvites.remove(from);
        // An empty set is not carried over.
        if (inv != null && !inv.isEmpty()) pendingFactionInvites.put(to, inv);
        m_77762_();
        return true;
    }

    /** Казна, права рангов, ID, название и цвет фракции переходят от {@code from} к {@code to}. */
    private void adoptIdentity(UUID from, UUID to) {
        transferTreasury(from, to);
        int[] rules = permissions.remove(from);
        // `to` always loses its own rules. If `from` had none, `to` falls back to rankMay
        // defaults.
        permissions.remove(to);
        if (rules != null) permissions.put(to, rules);
        // `to`'s own ID is overwritten. `from` is left without one, so the next idOf(from) hands
        // out a fresh number.
        Integer id = ids.remove(from);
        if (id != null) ids.put(to, id);
        String name = customNames.remove(from);
        if (name != null) customNames.put(to, name);
        Integer color = customColors.remove(from);
        if (color != null) customColors.put(to, color);
    }

    /** Офицеры фракций; корень офицером не считается. */
    private final Set<UUID> officers = ConcurrentHashMap.newKeySet();

    /**
     * The flag only counts while the player has a parent; a flag left on a root is ignored.
     */
    public boolean isOfficer(UUID player) { return officers.contains(player) && parentOf.containsKey(player); }

    /** Лидер назначает или снимает офицера среди своих непосредственных участников. */
    public boolean setOfficer(UUID leader, UUID member, boolean on) {
        // Only the leader's direct members qualify. Returns true even if the flag was already in
        // the requested state.
        if (!isLeader(leader) || !leader.equals(parentOf.get(member))) return false;
        if (on ? officers.add(member) : officers.remove(member)) m_77762_();
        return true;
    }

    /** Ранг во фракции. */
    public enum Rank { LEADER, OFFICER, MEMBER }

    public Rank rankOf(UUID player) {
        if (isLeader(player)) return Rank.LEADER;
        return isOfficer(player) ? Rank.OFFICER : Rank.MEMBER;
    }

    /** Полномочие во фракции. */
    public enum Right { WAR, LAWS, TRADE, DIPLOMACY, TREASURY, RESERVE, HIRE }

    /** Права рангов по умолчанию: лидер — всё, офицер — WAR/TRADE/HIRE, участник — ничего. */
    public static boolean rankMay(Rank rank, Right right) {
        return switch (rank) {
            case LEADER -> true;
            case MEMBER -> false;
            case OFFICER -> right == Right.WAR || right == Right.TRADE || right == Right.HIRE;
        };
    }

    /** Настроенные лидером маски прав: корень -> маска по {@link Rank#ordinal()}. */
    private final Map<UUID, int[]> permissions = new ConcurrentHashMap<>();

    /** Маска прав ранга во фракции корня; без настройки — по {@link #rankMay}. Лидер имеет все права. */
    public int rightsMask(UUID root, Rank rank) {
        // All bits set: with 7 rights, (1 << 7) - 1 = 127.
        if (rank == Rank.LEADER) return (1 << Right.values().length) - 1;
        int[] perms = permissions.get(root);
        // Arrays are indexed by Rank ordinal and bits by Right ordinal, so reordering either enum
        // changes what saved masks mean. load keeps only arrays with one slot per rank.
        if (perms != null) return perms[rank.ordinal()];
        // Default officer mask: WAR(0), TRADE(2), HIRE(6) gives 1 + 4 + 64 = 69.
        int mask = 0;
        for (Right r : Right.values()) {
            if (rankMay(rank, r)) mask |= 1 << r.ordinal();
        }
        return mask;
    }

    /** Лидер включает или выключает право для младшего ранга; права лидера не меняются. */
    public boolean setRight(UUID leader, Rank rank, Right right, boolean allow) {
        if (!isLeader(leader) || rank == Rank.LEADER) return false;
        // The default array is built from the current effective masks, so the first edit starts
        // from the defaults.
        int[] perms = permissions.getOrDefault(leader, new int[] {
            rightsMask(leader, Rank.LEADER), rightsMask(leader, Rank.OFFICER), rightsMask(leader, Rank.MEMBER)
        });
        // Edits a copy and stores it with put, so the stored array is replaced rather than changed
        // in place.
        perms = perms.clone();
        int bit = 1 << right.ordinal();
        perms[rank.ordinal()] = allow ? perms[rank.ordinal()] | bit : perms[rank.ordinal()] & ~bit;
        permissions.put(leader, perms);
        m_77762_();
        return true;
    }

    public boolean may(UUID player, Right right) {
        // Rules come from the faction root; rank comes from the player's own position.
        return (rightsMask(leaderOf(player), rankOf(player)) & (1 << right.ordinal())) != 0;
    }

    // --- Казна: общие средства корня фракции, в кат. ---

    /** Баланс казны корня фракции, кат; 0 если пусто. */
    public long treasuryBalance(UUID root) {
        return treasury.getOrDefault(root, 0L);
    }

    /** Пополнить казну; неположительные суммы игнорируются. */
    public void depositTreasury(UUID root, long kats) {
        // Non-positive amounts are ignored, so no zero or negative balance is ever stored.
        if (kats <= 0) return;
        treasury.merge(root, kats, Long::sum);
        m_77762_();
    }

    /** Списать сумму из казны под право {@link Right#TREASURY}. */
    public boolean spendTreasury(UUID actor, long kats) {
        return spendTreasury(actor, kats, Right.TREASURY);
    }

    /** Списать сумму из казны фракции актора под данное право; в минус не уходит. */
    public boolean spendTreasury(UUID actor, long kats, Right right) {
        // Zero or negative amounts succeed without any rights check.
        if (kats <= 0) return true;
        if (!may(actor, right)) return false;
        UUID root = leaderOf(actor);
        long have = treasury.getOrDefault(root, 0L);
        if (have < kats) return false;
        if (have == kats) {
            // Нулевой баланс не хранится.
            treasury.remove(root);
        } else {
            treasury.put(root, have - kats);
        }
        m_77762_();
        return true;
    }

    /** Вывести весь баланс казны; требует права {@link Right#TREASURY}. */
    public long withdrawTreasury(UUID actor) {
        if (!may(actor, Right.TREASURY)) return 0;
        // Returns 0 when the root has no entry.
        Long kats = treasury.remove(leaderOf(actor));
        if (kats == null) return 0;
        m_77762_();
        return kats;
    }

    /** Переносит казну {@code from} к {@code to}, суммируя с имеющейся. */
    private void transferTreasury(UUID from, UUID to) {
        // Self-transfer is a no-op. Otherwise the balance is summed into any balance `to` already
        // has.
        if (from.equals(to)) return;
        Long kats = treasury.remove(from);
        if (kats != null) depositTreasury(to, kats);
    }

    /** Может ли игрок командовать (право {@link Right#WAR}). */
    public boolean mayCommand(UUID player) {
        return may(player, Right.WAR);
    }

    // ═══════════════════ Сериализация ═══════════════════

    @Override public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : ids.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128405_("i", e.getValue());
            list.add(t);
        }
        tag.m_128365_("Factions", list);
        tag.m_128405_("NextId", nextId);
        ListTag nativeList = new ListTag();
        for (var e : parentOf.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("m", e.getKey());
            t.m_128362_("l", e.getValue());
            nativeList.add(t);
        }
        tag.m_128365_("Parent", nativeList);
        ListTag inviteList = new ListTag();
        for (var e : pendingFactionInvites.entrySet()) {
            for (UUID target : e.getValue()) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("leader", e.getKey());
                t.m_128362_("target", target);
                inviteList.add(t);
            }
        }
        tag.m_128365_("PendingInvites", inviteList);
        ListTag namesList = new ListTag();
        for (var e : customNames.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128359_("n", KenshiNbt.text(e.getValue()));
            namesList.add(t);
        }
        tag.m_128365_("CustomNames", namesList);
        ListTag colorsList = new ListTag();
        for (var e : customColors.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("u", e.getKey());
            t.m_128405_("c", e.getValue());
            colorsList.add(t);
        }
        tag.m_128365_("CustomColors", colorsList);
        ListTag officersList = new ListTag();
        // UUIDs are stored as int-array tags, which load reads back as list type 11.
        for (UUID o : officers) officersList.add(NbtUtils.m_129226_(o));
        tag.m_128365_("Officers", officersList);
        CompoundTag rights = new CompoundTag();
        // Rights and treasury are keyed by UUID string; load skips keys that don't parse.
        permissions.forEach((leader, perms) -> rights.m_128385_(leader.toString(), perms));
        tag.m_128365_("RankRights", rights);
        CompoundTag treasuryTag = new CompoundTag();
        treasury.forEach((leader, kats) -> treasuryTag.m_128356_(leader.toString(), kats));
        tag.m_128365_("Treasury", treasuryTag);
        return tag;
    }

    public static PlayerFactionData load(CompoundTag tag) {
        PlayerFactionData d = new PlayerFactionData();
        // 10 is the compound tag type; a missing or differently typed list reads as empty.
        ListTag list = tag.m_128437_("Factions", 10);
        for (int k = 0; k < list.size(); k++) {
            CompoundTag t = list.m_128728_(k);
            d.ids.put(t.m_128342_("u"), t.m_128451_("i"));
            // Keeps nextId above every loaded ID, e.g. IDs 1, 2 and 5 give at least 6. NextId can
            // then only raise it.
            d.nextId = Math.max(d.nextId, t.m_128451_("i") + 1);
        }
        if (tag.m_128441_("NextId")) d.nextId = Math.max(d.nextId, tag.m_128451_("NextId"));
        ListTag nativeList = tag.m_128437_("Parent", 10);
        for (int k = 0; k < nativeList.size(); k++) {
            CompoundTag t = nativeList.m_128728_(k);
            d.parentOf.put(t.m_128342_("m"), t.m_128342_("l"));
        }
        for (Tag t : tag.m_128437_("Officers", 11)) d.officers.add(NbtUtils.m_129233_(t));
        CompoundTag rights = tag.m_128469_("RankRights");
        for (String key : rights.m_128431_()) {
            int[] perms = rights.m_128465_(key);
            // One slot per Rank (3). Other lengths would break indexing by ordinal in rightsMask.
            if (perms.length != Rank.values().length) continue; // иная раскладка рангов — пропускаем
            try { d.permissions.put(UUID.fromString(key), perms); } catch (IllegalArgumentException ignored) {}
        }
        CompoundTag treasuryTag = tag.m_128469_("Treasury");
        for (String key : treasuryTag.m_128431_()) {
            long kats = treasuryTag.m_128454_(key);
            // Non-positive amounts are dropped to match the no-zero-balance rule.
            if (kats <= 0) continue;   // пустые балансы не загружаем
            try { d.treasury.put(UUID.fromString(key), kats); } catch (IllegalArgumentException ignored) {}
        }
        ListTag inviteList = tag.m_128437_("PendingInvites", 10);
        for (int k = 0; k < inviteList.size(); k++) {
            CompoundTag t = inviteList.m_128728_(k);
            d.pendingFactionInvites.computeIfAbsent(t.m_128342_("leader"), key -> ConcurrentHashMap.newKeySet())
                    .add(t.m_128342_("target"));
        }
        ListTag namesList = tag.m_128437_("CustomNames", 10);
        for (int k = 0; k < namesList.size(); k++) {
            CompoundTag t = namesList.m_128728_(k);
            d.customNames.put(t.m_128342_("u"), t.m_128461_("n"));
        }
        ListTag colorsList = tag.m_128437_("CustomColors", 10);
        for (int k = 0; k < colorsList.size(); k++) {
            CompoundTag t = colorsList.m_128728_(k);
            d.customColors.put(t.m_128342_("u"), t.m_128451_("c"));
        }
        return d;
    }

    private PlayerFactionData() {}
}
