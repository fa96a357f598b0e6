/*
 * Keeps the server's territory state in one saved record: each owner's single beacon with its
 * placement order, their radius, rectangular land claims, cooldowns left by fallen land, per-owner
 * settings and capped queues of pending applications. Callers resolve who holds a column through
 * ownerAt, supplying radii themselves, and check claimAt and fallenCooldownAt for the finer
 * layers. Every mutator here calls m_77762_ so the record is written out. Objects handed out by
 * settingsOf and applicationsFor are live, so editing them needs setDirtySettings. The save method
 * and load use the same tag keys, and load fills in defaults for keys an older save lacks.
 */
package com.alvidor.territory;

import com.alvidor.util.KenshiNbt;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.ToIntFunction;

import javax.annotation.Nullable;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.saveddata.SavedData;

/**
 * 全体領土データ（SavedData）。ベースキャンプ＝プレイヤー1人につき1つ。
 * <p>
 * 格納内容:
 * - beacons      : 各プレイヤーの現在有効なキャンプ旗（1人1本）。
 * - claimedRadius: 各プレイヤーの領土半径（0 = 未設定）。
 * - claims       : 個別土地クレーム。owner が所有。
 * - fallen       : 撤去されたキャンプ旗のクールダウン。
 * - settings     : 領土設定。
 * - applications : 領土への申請。
 * <p>
 * 領土判定は {@link #ownerAt} が担う: 各旗の正方形に (x,z) が含まれるもののうち、
 * 最も古い（seq 最小）旗の所有者を返す。
 */
public final class TerritoryData extends SavedData {

    /**
     * ベースキャンプ旗。
     * - pos: 旗ブロックの座標（領土判定中心）
     * - seq: 設置順。範囲が重なる場合は seq 最小の旗の所有者が優先される。
     */
    public record Beacon(BlockPos pos, long seq) {}

    /** 全体領土データの SavedData 登録キー。 */
    private static final String SAVE_KEY = "kenshi_territory";

    /**
     * One entry per owner; activate replaces an owner's earlier beacon rather than adding a second
     * one.
     */
    private final Map<UUID, Beacon> beacons = new ConcurrentHashMap<>();
    private final Map<UUID, Integer> claimedRadius = new ConcurrentHashMap<>();
    /**
     * Only ever increases: activate takes the current value and bumps it, and load restores it. A
     * seq that has been handed out is therefore not reused, even after a restart.
     */
    private long nextSeq = 0L;

    /** overworld の SavedData としてロード/生成する。 */
    public static TerritoryData get(ServerLevel level) {
        // TerritoryData::load reads an existing entry stored under SAVE_KEY, and the private
        // constructor makes an empty one when none exists.
        return level.m_7654_().m_129783_().m_8895_()
                .m_164861_(TerritoryData::load, TerritoryData::new, SAVE_KEY);
    }

    /* --- ベースキャンプ旗（1人1本） --- */
    public BlockPos beaconOf(UUID owner) {
        Beacon b = beacons.get(owner);
        // Returns null both for an unknown owner and after deactivateAt or releaseOwner.
        return b == null ? null : b.pos();
    }
    /** 旗を確立（既存の有無に関わらず新しい seq を割り当てる）。 */
    public void activate(UUID owner, BlockPos pos) {
        // Moving a beacon gives it a fresh, larger seq, so it loses ties to older beacons. For
        // example, if A holds seq 2 and B seq 3, and A re-places, A gets seq 4 and B now wins
        // where the two overlap.
        beacons.put(owner, new Beacon(pos.m_7949_(), nextSeq++));
        fallen.removeIf(f -> owner.equals(f.owner()));   // 復活したらクールダウン解除
        m_77762_();
    }
    /** 指定座標の旗を撤去し、その所有者を返す。旗でなければ null。 */
    public UUID deactivateAt(BlockPos pos) {
        // Matches on exact position equality and stops at the first hit. Removing inside the loop
        // is allowed on a ConcurrentHashMap.
        for (var e : beacons.entrySet()) {
            if (e.getValue().pos().equals(pos)) {
                beacons.remove(e.getKey());
                m_77762_();
                return e.getKey();
            }
        }
        return null;
    }
    /** (x,z) を領有しているプレイヤーを返す。正方形(radius)いずれかに含まれ、かつ最も古い旗の所有者。無所有なら null。 */
    public UUID ownerAt(int x, int z, ToIntFunction<UUID> radiusOf) {
        UUID best = null;
        long bestSeq = Long.MAX_VALUE;
        for (var e : beacons.entrySet()) {
            Beacon b = e.getValue();
            int r = radiusOf.applyAsInt(e.getKey());
            // A square test, inclusive on both axes. Radius 0 covers only the beacon's own column,
            // and a negative radius covers nothing. Example: A at x=0 with seq 5 and r=10, B at
            // x=15 with seq 2 and r=10. Point x=8 is within 8 of A and within 7 of B, so B wins on
            // its lower seq.
            if (Math.abs(x - b.pos().m_123341_()) <= r && Math.abs(z - b.pos().m_123343_()) <= r
                    && b.seq() < bestSeq) {
                best = e.getKey();
                bestSeq = b.seq();
            }
        }
        return best;
    }
    /** 旗を持つ全所有者（コピー）。 */
    public List<UUID> beaconOwners() {
        return new ArrayList<>(beacons.keySet());
    }
    /** 全旗のマップ（所有者 → 旗）。 */
    public Map<UUID, Beacon> all() {
        // Returns the live map, not a copy. Changes made through it skip m_77762_.
        return beacons;
    }

    /** beacon / 設定 / 申請 / 個別クレームの所有者を from → to に付け替える。
     *  付け替えたクレームの warDay / rentDay は引き継がない。 */
    public void transferOwnership(UUID from, UUID to) {
        // The beacon keeps its seq, so `to` inherits from's priority. Any beacon `to` already had
        // is replaced.
        Beacon b = beacons.remove(from);
        if (b != null) beacons.put(to, b);
        Settings st = settings.remove(from);
        if (st != null) settings.put(to, st);
        List<Application> apps = applications.remove(from);
        if (apps != null) applications.put(to, apps);
        // The radius moves with the beacon; a larger radius already held by `to` is kept.
        Integer r = claimedRadius.remove(from);
        if (r != null) claimedRadius.merge(to, r, Math::max);
        // 走査中に claims へ put するため、スナップショット(HashMap)で走査する。
        for (var e : new java.util.HashMap<Long, Claim>(claims).entrySet()) {
            Claim c = e.getValue();
            if (!from.equals(c.owner())) continue;
            claims.put(e.getKey(), new Claim(to, c.x0(), c.z0(), c.x1(), c.z1(), c.faction()));
        }
        m_77762_();
    }

    /** 所有者のデータ（beacon / 領土設定 / 申請 / 個別クレーム / 領土半径）を破棄する。 */
    public void releaseOwner(UUID owner) {
        // Fallen cooldown records of this owner are left in place, and nextSeq is unchanged.
        beacons.remove(owner);
        settings.remove(owner);
        applications.remove(owner);
        claims.values().removeIf(c -> owner.equals(c.owner()));
        claimedRadius.remove(owner);
        m_77762_();
    }

    /* --- 領土設定（プレイヤーごと。ベースキャンプに紐付く）。 --- */
    /** 捕らえた敵の扱い。FIGHT_ONLY=戦闘のみ／IMPRISON=捕虜にする。 */
    public enum PunishPolicy { FIGHT_ONLY, IMPRISON }

    /** 領土設定。allowOutsiders=侵入許可、punishPolicy=捕らえた敵の扱い、
     *  healPrisoners=捕囚治癒、feedPrisoners=捕囚給餌。repairEnabled=修復機能 ON/OFF。 */
    public static final class Settings {
        /** 領土名。空=無名。 */
        public String name = "";
        public boolean allowOutsiders = true;
        /**
         * IMPRISON is also what load falls back to when the stored policy name is missing or
         * unknown.
         */
        public PunishPolicy punishPolicy = PunishPolicy.IMPRISON;
        /** 捕囚の治癒。既定ON。 */
        public boolean healPrisoners = true;
        /** 捕囚の給餌。既定ON。 */
        public boolean feedPrisoners = true;
        /** 修復機能 ON/OFF。既定ON。 */
        public boolean repairEnabled = true;
        /** Settlers' gear: 0 = all, 1 = kits only, 2 = none. */
        public int gear = 0;
    }

    /**
     * Entries appear through settingsOf or load. transferOwnership and releaseOwner move or drop
     * them.
     */
    private final Map<UUID, Settings> settings = new ConcurrentHashMap<>();

    /** プレイヤーの領土設定（無ければ既定値の新規を生成）。 */
    public Settings settingsOf(UUID owner) {
        // Creating the default entry does not mark the record dirty. Callers that then modify the
        // returned object call setDirtySettings.
        return settings.computeIfAbsent(owner, u -> new Settings());
    }

    /**
     * settings / applications の直接変更を永続化させる。
     * settingsOf / applicationsFor で取得した参照を直接書き換えた場合に呼ぶこと。
     * addApplication() / removeApplication() 経由なら不要。
     */
    public void setDirtySettings() { m_77762_(); }

    /** プレイヤーの領土名。空なら null。 */
    @javax.annotation.Nullable
    public String cityNameOf(UUID owner) {
        Settings s = settings.get(owner);
        return s == null || s.name.isEmpty() ? null : s.name;
    }

    /** Settlers' gear rule of a claimant (see {@link Settings#gear}); 0 when it has no settings. */
    public int gearOf(UUID owner) {
        Settings s = settings.get(owner);
        // Reads without creating an entry, unlike settingsOf.
        return s == null ? 0 : s.gear;
    }

    /* --- 領土への申請（所有者ごとのリスト）。 --- */
    /** 1件の申請。name・foldedMob は申請時のスナップショット。 */
    public static final class Application {
        public UUID id;
        public String name;
        /**
         * Written to and read from the "Mob" key unchanged.
         */
        public net.minecraft.nbt.CompoundTag foldedMob;
        public long appliedAt;
    }

    /**
     * Lists are CopyOnWriteArrayList, created on the first addApplication or on load.
     */
    private final Map<UUID, List<Application>> applications = new ConcurrentHashMap<>();
    /** 所有者あたりの保留中申請の上限。 */
    public static final int MAX_PENDING_APPLICATIONS = 5;

    /** プレイヤー領土への申請一覧（未設定なら空のイミュータブルリスト）。 */
    public List<Application> applicationsFor(UUID owner) {
        // When an entry exists this is the live list itself. Editing it directly needs
        // setDirtySettings.
        return applications.getOrDefault(owner, List.of());
    }

    /** 申請を追加。上限到達なら false。 */
    public boolean addApplication(UUID owner, Application app) {
        List<Application> list = applications.computeIfAbsent(owner, k -> new CopyOnWriteArrayList<>());
        // With 5 already pending, a sixth call returns false and leaves the list untouched. load
        // does not apply this cap.
        if (list.size() >= MAX_PENDING_APPLICATIONS) return false;
        list.add(app); m_77762_(); return true;
    }

    /** id 一致の申請を撤去し返す（無ければ null）。 */
    @javax.annotation.Nullable
    public Application removeApplication(UUID owner, UUID appId) {
        List<Application> list = applications.get(owner);
        if (list == null) return null;
        // The iterator works on a snapshot of the CopyOnWriteArrayList, so removing inside the
        // loop does not throw. Only the first entry with that id is removed.
        for (Application a : list) {
            if (a.id.equals(appId)) { list.remove(a); m_77762_(); return a; }
        }
        return null;
    }

    /* --- 個別土地クレーム。各クレームは所有者と矩形範囲を持つ。 --- */
    /**
     * 個別クレーム（矩形）。{@code (x0,z0)-(x1,z1)} が範囲。
     * {@code faction}=陣営。{@code warDay} / {@code rentDay} は -1 で未使用。
     */
    public record Claim(UUID owner, int x0, int z0, int x1, int z1, int faction, long warDay, long rentDay) {
        /** warDay=rentDay=-1 で生成する。 */
        public Claim(UUID owner, int x0, int z0, int x1, int z1, int faction) {
            this(owner, x0, z0, x1, z1, faction, -1L, -1L);
        }
        /**
         * Inclusive bounds that assume x0<=x1 and z0<=z1. width and depth use abs, so they do not
         * depend on corner order; x0=0 and x1=4 give width 5.
         */
        public boolean covers(int x, int z) { return x >= x0 && x <= x1 && z >= z0 && z <= z1; }
        /** 重複検出キー（x0,z0 から作る）。 */
        long key() { return ((long) x0 << 32) ^ (z0 & 0xFFFFFFFFL); }
        public int width()  { return Math.abs(x1 - x0) + 1; }
        public int depth()  { return Math.abs(z1 - z0) + 1; }
        /** warDay のみ差し替えた copy。 */
        public Claim withWarDay(long day) { return new Claim(owner, x0, z0, x1, z1, faction, day, rentDay); }
        /** rentDay のみ差し替えた copy。 */
        public Claim withRentDay(long day) { return new Claim(owner, x0, z0, x1, z1, faction, warDay, day); }
    }
    /**
     * Keyed by Claim.key. The upper 32 bits hold x0 and the lower 32 bits hold z0, so x0=3, z0=-1
     * gives 0x00000003FFFFFFFF. Each corner pair maps to its own key.
     */
    private final Map<Long, Claim> claims = new ConcurrentHashMap<>();

    /** (x,z) を覆う個別クレーム（無ければ null）。 */
    public Claim claimAt(int x, int z) {
        // When claims overlap, the one returned depends on the map's unspecified iteration order.
        for (Claim c : claims.values()) if (c.covers(x, z)) return c;
        return null;
    }
    /** (x0,z0) を起点とするクレームがあるか。 */
    public boolean isClaimed(int x0, int z0) { return claims.containsKey(((long) x0 << 32) ^ (z0 & 0xFFFFFFFFL)); }
    /**
     * A claim with the same (x0,z0) corner replaces the earlier one.
     */
    public void addClaim(Claim c) { claims.put(c.key(), c); m_77762_(); }
    /**
     * Removes whatever claim currently holds that corner key, even if its other fields differ.
     */
    public void removeClaim(Claim c) { claims.remove(c.key()); m_77762_(); }
    public Collection<Claim> claims() { return claims.values(); }

    /** 陥落した領土のクールダウン。pos 起点の radius 正方形で期限 expireTick まで効く。 */
    public record Fallen(BlockPos pos, long expireTick, UUID owner, int radius) {}
    /**
     * A CopyOnWriteArrayList, so fallenSnapshot and graceOwnerAt can iterate it while
     * fallenCooldownAt prunes it.
     */
    private final List<Fallen> fallen = new CopyOnWriteArrayList<>();

    public void recordFallen(BlockPos pos, long expireTick, UUID owner, int radius) {
        fallen.add(new Fallen(pos.m_7949_(), expireTick, owner, radius));
        m_77762_();
    }
    /** A copy of the fallen-land records, expired ones included. */
    public List<Fallen> fallenSnapshot() {
        return List.copyOf(fallen);
    }
    /** (x,z) が有効な陥落クールダウン圏内なら true（期限切れはここで削除）。
     *  placingOwner 指定時は自分のクールダウンを無視する。 */
    public boolean fallenCooldownAt(int x, int z, long now, UUID placingOwner) {
        boolean blocked = false;
        var it = fallen.iterator();
        List<Fallen> expired = null;
        while (it.hasNext()) {
            Fallen f = it.next();
            // Expired entries are collected and removed after the loop rather than through the
            // iterator, which works on a snapshot.
            if (now >= f.expireTick()) { expired = expired == null ? new ArrayList<>() : expired; expired.add(f); continue; }
            if (Math.abs(f.pos().m_123341_() - x) <= f.radius() && Math.abs(f.pos().m_123343_() - z) <= f.radius()) {
                if (placingOwner != null && placingOwner.equals(f.owner())) continue; // 自己クールダウンは無視
                blocked = true;
            }
        }
        // The record is marked dirty only when something actually expired, so a plain lookup
        // triggers no save.
        if (expired != null) { fallen.removeAll(expired); m_77762_(); }
        return blocked;
    }
    /** (x,z) が有効なクールダウン圏内の陥落元のオーナーを返す。無ければ null。 */
    @javax.annotation.Nullable
    public UUID graceOwnerAt(int x, int z, long now) {
        for (Fallen f : fallen) {
            // Expired records are skipped here but not pruned. The first live record covering the
            // point wins, and no owner is excluded.
            if (now >= f.expireTick()) continue;
            if (Math.abs(f.pos().m_123341_() - x) <= f.radius() && Math.abs(f.pos().m_123343_() - z) <= f.radius())
                return f.owner();
        }
        return null;
    }

    /** プレイヤーの領土半径（0 = 未設定）。 */
    public int claimedRadius(UUID owner) { return claimedRadius.getOrDefault(owner, 0); }
    /**
     * Stores any value, zero or negative included. ownerAt uses whatever radius the caller's
     * function returns.
     */
    public void setClaimedRadius(UUID owner, int r) { claimedRadius.put(owner, r); m_77762_(); }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        for (var e : beacons.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("o", e.getKey());
            t.m_128405_("x", e.getValue().pos().m_123341_());
            t.m_128405_("y", e.getValue().pos().m_123342_());
            t.m_128405_("z", e.getValue().pos().m_123343_());
            t.m_128356_("s", e.getValue().seq());
            list.add(t);
        }
        tag.m_128365_("Beacons", list);
        // Saved separately so that seqs of removed beacons stay used after a reload.
        tag.m_128356_("NextSeq", nextSeq);
        ListTag rad = new ListTag();
        for (var e : claimedRadius.entrySet()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("o", e.getKey());
            t.m_128405_("r", e.getValue());
            rad.add(t);
        }
        tag.m_128365_("ClaimedRadius", rad);
        ListTag cl = new ListTag();
        for (Claim c : claims.values()) {
            CompoundTag t = new CompoundTag();
            t.m_128362_("o", c.owner());
            t.m_128405_("x0", c.x0()); t.m_128405_("z0", c.z0());
            t.m_128405_("x1", c.x1()); t.m_128405_("z1", c.z1());
            t.m_128405_("f", c.faction());
            if (c.warDay() >= 0L) t.m_128356_("war", c.warDay());  // -1（未使用）は省略
            if (c.rentDay() >= 0L) t.m_128356_("rent", c.rentDay());
            cl.add(t);
        }
        tag.m_128365_("Claims", cl);
        ListTag fl = new ListTag();
        for (Fallen f : fallen) {
            CompoundTag t = new CompoundTag();
            t.m_128405_("x", f.pos().m_123341_()); t.m_128405_("y", f.pos().m_123342_()); t.m_128405_("z", f.pos().m_123343_());
            t.m_128356_("e", f.expireTick());
            if (f.owner() != null) t.m_128362_("o", f.owner()); // 旧データ由来の所有者なしは省略
            t.m_128405_("r", f.radius());
            fl.add(t);
        }
        tag.m_128365_("Fallen", fl);
        ListTag sl = new ListTag();
        settings.forEach((uuid, s) -> {
            CompoundTag t = new CompoundTag();
            t.m_128362_("o", uuid);
            t.m_128359_("Name", KenshiNbt.text(s.name));
            t.m_128379_("AllowOutsiders", s.allowOutsiders);
            t.m_128359_("PunishPolicy", s.punishPolicy.name());
            t.m_128379_("HealPrisoners", s.healPrisoners);
            t.m_128379_("FeedPrisoners", s.feedPrisoners);
            t.m_128379_("RepairEnabled", s.repairEnabled);
            t.m_128405_("Gear", s.gear);
            sl.add(t);
        });
        tag.m_128365_("Settings", sl);
        ListTag appl = new ListTag();
        applications.forEach((owner, appListForOwner) -> {
            for (Application a : appListForOwner) {
                CompoundTag t = new CompoundTag();
                t.m_128362_("o", owner);
                t.m_128362_("id", a.id);
                t.m_128359_("Name", KenshiNbt.text(a.name));
                // A null foldedMob is not handled specially here.
                t.m_128365_("Mob", a.foldedMob);
                t.m_128356_("At", a.appliedAt);
                appl.add(t);
            }
        });
        tag.m_128365_("Applications", appl);
        return tag;
    }

    public static TerritoryData load(CompoundTag tag) {
        TerritoryData d = new TerritoryData();
        // 10 is the compound tag type, so only compound elements of each list are read.
        ListTag list = tag.m_128437_("Beacons", 10);
        for (int i = 0; i < list.size(); i++) {
            CompoundTag t = list.m_128728_(i);
            long seq = t.m_128441_("s") ? t.m_128454_("s") : i; // 旧データは読み順を seq に
            d.beacons.put(t.m_128342_("o"), new Beacon(
                    new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z")), seq));
            // The following step takes the larger of this and the stored NextSeq. Saved seqs 3 and
            // 7 with a stored NextSeq of 6 give 8.
            d.nextSeq = Math.max(d.nextSeq, seq + 1);
        }
        if (tag.m_128441_("NextSeq")) d.nextSeq = Math.max(d.nextSeq, tag.m_128454_("NextSeq"));
        ListTag rad = tag.m_128437_("ClaimedRadius", 10);
        for (int i = 0; i < rad.size(); i++) {
            CompoundTag t = rad.m_128728_(i);
            d.claimedRadius.put(t.m_128342_("o"), t.m_128451_("r"));
        }
        ListTag cl = tag.m_128437_("Claims", 10);
        for (int i = 0; i < cl.size(); i++) {
            CompoundTag t = cl.m_128728_(i);
            Claim c = new Claim(t.m_128342_("o"), t.m_128451_("x0"), t.m_128451_("z0"),
                    t.m_128451_("x1"), t.m_128451_("z1"), t.m_128451_("f"),
                    t.m_128441_("war") ? t.m_128454_("war") : -1L,   // 無ければ -1（未使用）
                    t.m_128441_("rent") ? t.m_128454_("rent") : -1L);
            d.claims.put(c.key(), c);
        }
        ListTag fl = tag.m_128437_("Fallen", 10);
        for (int i = 0; i < fl.size(); i++) {
            CompoundTag t = fl.m_128728_(i);
            // Records saved without an owner load with a null owner, which can never match
            // placingOwner's self-exemption.
            UUID fOwner = t.m_128441_("o") ? t.m_128342_("o") : null;
            int fRadius = t.m_128441_("r") ? t.m_128451_("r") : 24; // 旧データは既定24
            d.fallen.add(new Fallen(new BlockPos(t.m_128451_("x"), t.m_128451_("y"), t.m_128451_("z")),
                    t.m_128454_("e"), fOwner, fRadius));
        }
        ListTag sl = tag.m_128437_("Settings", 10);
        for (int i = 0; i < sl.size(); i++) {
            CompoundTag t = sl.m_128728_(i);
            Settings s = new Settings();
            s.name = t.m_128461_("Name");   // 旧セーブ互換: 無ければ ""（無名）
            s.allowOutsiders = !t.m_128441_("AllowOutsiders") || t.m_128471_("AllowOutsiders");   // 旧セーブ互換: 無ければ true
            // A missing key reads as an empty string. valueOf then throws, which is caught, so the
            // field keeps its IMPRISON default.
            try { s.punishPolicy = PunishPolicy.valueOf(t.m_128461_("PunishPolicy")); }
            catch (IllegalArgumentException ignored) {}   // 旧セーブ互換: 無ければ既定 IMPRISON（Settings 初期値）
            // 旧セーブ互換: 追加設定は無ければ ON（明示 OFF のみ false）。
            s.healPrisoners = !t.m_128441_("HealPrisoners") || t.m_128471_("HealPrisoners");
            s.feedPrisoners = !t.m_128441_("FeedPrisoners") || t.m_128471_("FeedPrisoners");
            s.repairEnabled = !t.m_128441_("RepairEnabled") || t.m_128471_("RepairEnabled");
            // Unlike the boolean settings, Gear has no presence check, so a missing key takes the
            // tag's default int.
            s.gear = t.m_128451_("Gear");
            d.settings.put(t.m_128342_("o"), s);
        }
        ListTag appl = tag.m_128437_("Applications", 10);
        for (int i = 0; i < appl.size(); i++) {
            CompoundTag t = appl.m_128728_(i);
            Application a = new Application();
            a.id = t.m_128342_("id");
            a.name = t.m_128461_("Name");
            a.foldedMob = t.m_128469_("Mob");
            a.appliedAt = t.m_128454_("At");
            // Entries are grouped by owner in save order, which restores each owner's queue order.
            d.applications.computeIfAbsent(t.m_128342_("o"), k -> new CopyOnWriteArrayList<>()).add(a);
        }
        return d;
    }

    /**
     * Instances come only from get and load.
     */
    private TerritoryData() {}
}
