/*
 * Moves a column of mobs along a road route and settles them at its end, using an invisible marker
 * entity. Each server tick the entity steps along waypoints from RoadRouter, snaps to ground
 * height and teleports up to MAX_LIVE members into a grid behind itself; any further troops travel
 * only as saved NBT. When the last waypoint is passed, arrive releases the members, restores the
 * NBT troops and then does one of three things: hands a SiegeDirector raid to an outbound column,
 * stores loot and returns squad members for a player's returning column, or credits the survivors
 * to a garrison for a faction retreat. The two static indices are filled and emptied in
 * onAddedToWorld and onRemovedFromWorld, so ownerPlayer must be set before the entity is added to
 * the level.
 */
package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.entity.AiSuspension;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.util.KenshiNbt;
import com.alvidor.worldgen.faction.WorldFaction;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.Packet;
import net.minecraft.network.protocol.game.ClientGamePacketListener;
import net.minecraft.network.syncher.EntityDataAccessor;
import net.minecraft.network.syncher.EntityDataSerializers;
import net.minecraft.network.syncher.SynchedEntityData;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.server.level.TicketType;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.ChunkPos;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.NetworkHooks;

/**
 * Маршевая колонна рейда: ведёт отряд строем по дороге к цели и держит чанки
 * вокруг себя загруженными. При приходе к городу разворачивает осаду
 * ({@link #arrive}), при возвращении домой сдаёт добычу и распускает бойцов
 * по их отрядам; фракционное отступление зачисляет выживших в гарнизон.
 */
public class RaidMarchEntity extends Entity
{
    /**
     * Direction of the march: OUTBOUND heads for target as a city, RETURNING heads for originPos.
     * It is saved only as the boolean "Returning".
     */
    public enum Phase
    {
        OUTBOUND, RETURNING
    }

    /**
     * Label and troop count are synced data so clients can read them. DATA_TROOPS holds the full
     * size of the column, including troops kept as NBT.
     */
    private static final EntityDataAccessor<String> DATA_LABEL   = SynchedEntityData.m_135353_(RaidMarchEntity.class, EntityDataSerializers.f_135030_);
    private static final EntityDataAccessor<Integer> DATA_TROOPS = SynchedEntityData.m_135353_(RaidMarchEntity.class, EntityDataSerializers.f_135028_);

    /**
     * A slow column moves 0.215 * 0.4 = 0.086 blocks per tick.
     */
    private static final double SPEED = 0.215;   // за тик: ~4.3 блока/сек
    /**
     * Only x and z are compared, so a waypoint counts as reached within 3 blocks horizontally,
     * whatever the height difference.
     */
    private static final double ARRIVE_SQ = 9.0; // квадрат дистанции, на которой точка маршрута считается пройденной
    /** выше — излишек едет мета-данными и входит в состав при приходе */
    private static final int MAX_LIVE = 36;
    /**
     * The same gap is used between columns of a rank and between ranks.
     */
    private static final float SPACING = 1.4F;   // блоков между местами в шеренге

    /**
     * Route points in order, with wpIndex as the next one to reach. Neither is saved, so the route
     * is rebuilt after loading.
     */
    private final List<Vec3> waypoints = new ArrayList<>();
    private int wpIndex = 0;

    /**
     * Picks the static index and the arrival branch: player columns deploy or return to a player,
     * and null columns are faction marches.
     */
    public UUID ownerPlayer;              // null ⇒ отряд фракции ({@link #raidFaction})
    public Phase phase = Phase.OUTBOUND;
    public BlockPos originPos;
    /**
     * For a returning column this is set to originPos, so the route ends at home.
     */
    public BlockPos target;               // центр города (OUTBOUND) / точка зарождения (RETURNING)
    public int cityRadius;
    public List<CatapultTier> tiers = new ArrayList<>();
    public int turretCount;
    public boolean slow;                  // медленный шаг колонны
    /** отряд игрока, из которого собран рейд */
    @Nullable public UUID squadId;
    /**
     * raidFaction, originCityKey and originShares go to deployFactionRaid or creditSurvivors.
     * captureAs and levyOwner are only copied onto the Operation created when an outbound faction
     * column arrives.
     */
    @Nullable public FactionId raidFaction;
    @Nullable public WorldFaction captureAs;
    @Nullable public UUID levyOwner;
    @Nullable public String originCityKey;
    @Nullable public Map<String, Integer> originShares;
    /** пробрасывается в рейд при приходе */
    public boolean captureIntent = false;

    /** UUID бойцов, идущих в колонне вживую */
    private final List<UUID> members = new ArrayList<>();
    /** излишек сверх {@link #MAX_LIVE} — мета-составы, вливаются при приходе/возврате */
    private final List<CompoundTag> overflow = new ArrayList<>();
    /**
     * Set by the load method and read on the next server tick, which rebuilds the route from the
     * current position to target.
     */
    private boolean routeDirty = false;  // после перезагрузки мира: отложить пересборку на тик сервера

    /** Входит ли моб в колонну. */
    public boolean hasMember(java.util.UUID id) { return members.contains(id); }

    /**
     * The constructor only sets flags. Spawning goes through spawnOutbound, spawnReturning or
     * spawnRetreat, which fill the fields before the entity is added.
     */
    public RaidMarchEntity(EntityType<?> type, Level level)
    {
        super(type, level);
        this.f_19794_ = true; // без физики
        this.m_20331_(true);  // неуязвима
    }

    /** Колонны игроков по владельцу. */
    private static final java.util.Map<UUID, RaidMarchEntity> BY_OWNER = new java.util.concurrent.ConcurrentHashMap<>();
    /** Фракционные колонны (ownerPlayer == null). */
    private static final java.util.Set<RaidMarchEntity> FACTION_MARCHES = java.util.concurrent.ConcurrentHashMap.newKeySet();

    /** Сброс статических индексов. */
    public static void clearAll()
    {
        // Empties both indices without touching the entities themselves.
        BY_OWNER.clear();
        FACTION_MARCHES.clear();
    }

    @Override
    public void onAddedToWorld()
    {
        super.onAddedToWorld();
        // Which index the column joins depends on ownerPlayer at this moment. The spawn methods
        // therefore set it before calling m_7967_.
        if (ownerPlayer != null) BY_OWNER.put(ownerPlayer, this);
        else FACTION_MARCHES.add(this);
    }

    @Override
    public void onRemovedFromWorld()
    {
        super.onRemovedFromWorld();
        // Колонна исчезла — бойцы снова под собственным ИИ.
        if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)
        {
            // Every member that can still be found by UUID and passes m_6084_ drops its marching
            // mark and gets its AI back, so removal by any means frees the troops.
            for (UUID id : members)
            {
                if (sl.m_8791_(id) instanceof com.alvidor.entity.KenshiMobBase m && m.m_6084_())
                {
                    m.clearMarching();
                    m.resumeAi(com.alvidor.entity.AiSuspension.Reason.MARCHING);
                }
            }
        }
        if (ownerPlayer != null)
        {
            // The two-argument remove takes the entry out only if it still points to this entity,
            // so a newer column of the same owner stays registered.
            BY_OWNER.remove(ownerPlayer, this);
            if (m_9236_() instanceof net.minecraft.server.level.ServerLevel sl)
                com.alvidor.entity.siege.SiegeData.get(sl).marchHints.remove(ownerPlayer);
        }
        else FACTION_MARCHES.remove(this);
    }

    /** Живой маршевый меш игрока — иначе null (и заодно вычищает протухший entry). */
    @Nullable
    static RaidMarchEntity byOwner(UUID owner)
    {
        // A registered column that fails m_6084_ is evicted here on lookup rather than waiting for
        // onRemovedFromWorld.
        RaidMarchEntity e = BY_OWNER.get(owner);
        if (e != null && !e.m_6084_()) { BY_OWNER.remove(owner, e); return null; }
        return e;
    }

    /** Идёт ли фракционная колонна к цели в пределах radius. */
    public static boolean anyFactionMarchingTo(net.minecraft.core.BlockPos target, double radius)
    {
        // Squares the radius so it can be compared with m_123331_, a squared distance. Example:
        // radius 50 accepts targets up to 2500 away in squared distance. Only outbound columns
        // with a target count.
        double rSq = radius * radius;
        for (RaidMarchEntity e : FACTION_MARCHES)
            if (e.m_6084_() && e.phase == Phase.OUTBOUND
                && e.target != null && e.target.m_123331_(target) <= rSq)
                return true;
        return false;
    }

    /** Снимок текущих фракционных колонн. */
    public static List<RaidMarchEntity> activeFactionMarches()
    {
        // Copied into a new list so callers can iterate while columns register or unregister.
        return new ArrayList<>(FACTION_MARCHES);
    }

    /** Идёт ли колонна игрока к цели в пределах radius. */
    static boolean anyMarchingTo(BlockPos target, double radius)
    {
        double rSq = radius * radius;
        // Same test as anyFactionMarchingTo, but over player columns.
        for (RaidMarchEntity e : BY_OWNER.values())
            if (e.m_6084_() && e.phase == Phase.OUTBOUND && e.target != null
                && e.target.m_123331_(target) <= rSq) return true;
        return false;
    }

    /** Колонна игрока в поход на город. */
    public static RaidMarchEntity spawnOutbound(ServerLevel level, UUID owner, String cityName,
                                                List<KenshiMobBase> troops, BlockPos origin,
                                                BlockPos cityCenter, int cityRadius,
                                                List<CatapultTier> tiers, int turretCount, @Nullable UUID squadId)
    {
        // Order matters here. phase must be set before takeCommand, which bandages only on
        // RETURNING. ownerPlayer must be set before m_7967_ so onAddedToWorld files the column
        // under the owner.
        RaidMarchEntity e = new RaidMarchEntity(KenshiEntities.RAID_MARCH.get(), level);
        e.ownerPlayer = owner;
        e.squadId = squadId;
        e.phase = Phase.OUTBOUND;
        e.originPos = origin;
        e.target = cityCenter;
        e.cityRadius = cityRadius;
        e.tiers = tiers;
        e.turretCount = turretCount;
        e.f_19804_.m_135381_(DATA_LABEL, "РЕЙД НА " + cityName.toUpperCase(java.util.Locale.ROOT));
        // The column starts at the centre of the origin block, on the surface given by the
        // heightmap there.
        int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, origin.m_123341_(), origin.m_123343_());
        e.m_6034_(origin.m_123341_() + 0.5, gy, origin.m_123343_() + 0.5);
        e.takeCommand(troops);
        e.buildRoute(level, origin, cityCenter);
        level.m_7967_(e);
        return e;
    }

    /** Колонна игрока домой с выжившими. */
    public static RaidMarchEntity spawnReturning(ServerLevel level, UUID owner, String cityName,
                                                 List<KenshiMobBase> survivors, BlockPos from,
                                                 BlockPos originPos, boolean slow, @Nullable UUID squadId)
    {
        // Returns null when there are no survivors, so callers must check the result.
        if (survivors.isEmpty()) return null;
        RaidMarchEntity e = new RaidMarchEntity(KenshiEntities.RAID_MARCH.get(), level);
        e.ownerPlayer = owner;
        e.squadId = squadId;
        e.phase = Phase.RETURNING;
        e.originPos = originPos;
        // A returning column's destination is its origin, which arrive later uses as the spot for
        // loot chests.
        e.target = originPos;
        e.slow = slow;
        e.f_19804_.m_135381_(DATA_LABEL, "РЕЙД ИЗ " + cityName.toUpperCase(java.util.Locale.ROOT) + " ДОМОЙ");
        int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, from.m_123341_(), from.m_123343_());
        e.m_6034_(from.m_123341_() + 0.5, gy, from.m_123343_() + 0.5);
        e.takeCommand(survivors);
        e.buildRoute(level, from, originPos);
        level.m_7967_(e);
        return e;
    }

    /**
     * Фракционное отступление домой. Дошедшие выжившие зачисляются в гарнизон
     * ({@link #arriveHomeNpc}).
     */
    @Nullable
    public static RaidMarchEntity spawnRetreat(ServerLevel level, String fromCityName, List<KenshiMobBase> survivors,
                                               Vec3 from, BlockPos homePos, boolean slow,
                                               @Nullable FactionId faction, @Nullable String originCityKey,
                                               @Nullable Map<String, Integer> originShares)
    {
        // Also returns null on an empty list. ownerPlayer is left null, so the column registers as
        // a faction march and its arrival goes to arriveHomeNpc.
        if (survivors.isEmpty()) return null;
        RaidMarchEntity e = new RaidMarchEntity(KenshiEntities.RAID_MARCH.get(), level);
        e.ownerPlayer = null;
        e.phase = Phase.RETURNING;
        e.originPos = homePos;
        e.target = homePos;
        e.slow = slow;
        e.raidFaction = faction;
        e.originCityKey = originCityKey;
        e.originShares = originShares;
        e.f_19804_.m_135381_(DATA_LABEL, "ОТСТУПЛЕНИЕ ИЗ " + fromCityName.toUpperCase(java.util.Locale.ROOT));
        // Unlike the player spawns, the start keeps the exact x and z of from instead of a block
        // centre. Only the height comes from the heightmap.
        int gy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(from.f_82479_), Mth.m_14107_(from.f_82481_));
        e.m_6034_(from.f_82479_, gy, from.f_82481_);
        e.takeCommand(survivors);
        // The route starts from the block at from, at the ground height found above.
        e.buildRoute(level, BlockPos.m_274561_(from.f_82479_, gy, from.f_82481_), homePos);
        level.m_7967_(e);
        return e;
    }

    /**
     * Разворачивает колонну домой с текущей позиции. Идемпотентно — повторный
     * вызов на уже RETURNING не сбрасывает маршрут.
     */
    public void redirectHome(ServerLevel level)
    {
        // Returning early keeps the current route and waypoint progress when the column is already
        // heading home.
        if (phase == Phase.RETURNING) return;
        phase = Phase.RETURNING;
        target = originPos;
        // The new route starts at the block the column currently stands on.
        buildRoute(level, m_20183_(), originPos);
    }

    public String label() { return f_19804_.m_135370_(DATA_LABEL); }
    public int troopCount() { return f_19804_.m_135370_(DATA_TROOPS); }

    /**
     * Defaults before any spawn method or saved data overwrites them: an empty label and zero
     * troops.
     */
    @Override protected void m_8097_()
    {
        f_19804_.m_135372_(DATA_LABEL, "");
        f_19804_.m_135372_(DATA_TROOPS, 0);
    }

    /** Берёт бойцов под марш: первые {@link #MAX_LIVE} идут строем, остальные хранятся как NBT. */
    private void takeCommand(List<KenshiMobBase> troops)
    {
        // i counts every troop, so the split at MAX_LIVE follows list order. The first 36 become
        // live members and the rest are saved and removed.
        int i = 0;
        for (KenshiMobBase m : troops)
        {
            // На обратном пути — полевая перевязка.
            if (phase == Phase.RETURNING) fieldBandage(m);
            if (i++ < MAX_LIVE)
            {
                m.suspendAi(AiSuspension.Reason.MARCHING);
                // Stamps the current game time. The tick method renews this stamp on every tick
                // while the mob stays in the column.
                m.markMarching(m.m_9236_().m_46467_());
                m.m_6710_(null);
                m.m_21573_().m_26573_();
                members.add(m.m_20148_());
            }
            else
            {
                // The mob is written to NBT and then removed with m_146870_. Only the tag
                // survives, and unfold recreates the mob when the column arrives.
                CompoundTag nbt = new CompoundTag();
                m.m_20223_(nbt);
                overflow.add(nbt);
                m.m_146870_();
            }
        }
        // Records the size of the whole list, live members plus overflow.
        f_19804_.m_135381_(DATA_TROOPS, troops.size());
    }

    /** Полевая перевязка: лечит все конечности и частично восстанавливает кровь. */
    private static void fieldBandage(KenshiMobBase m)
    {
        // Calls applyFak with 999 on each LimbType. Blood gets one regenBlood of 30% of maximum
        // only when below maximum. Example: max blood 100 gives a regenBlood(30) call. The edited
        // data is written back with setLimbs.
        com.alvidor.combat.limb.LimbHealthData l = m.getLimbs();
        for (com.alvidor.combat.limb.LimbType lt : com.alvidor.combat.limb.LimbType.values())
            l.applyFak(lt, 999.0F);
        if (l.getBlood() < l.getMaxBlood()) l.regenBlood(l.getMaxBlood() * 0.3F);
        m.setLimbs(l);
    }

    private void buildRoute(ServerLevel level, BlockPos from, BlockPos to)
    {
        // Clears the list and resets the index together, so progress never points into an old
        // route.
        waypoints.clear();
        wpIndex = 0;
        waypoints.addAll(RoadRouter.route(level, from, to));
    }

    /** Тикет, держащий чанки вокруг колонны загруженными. */
    public static final TicketType<ChunkPos> MARCH_TICKET =
        TicketType.m_9465_("alvidor_march", Comparator.comparingLong(ChunkPos::m_45588_), 100);

    @Override public void m_8119_()
    {
        super.m_8119_();
        // Movement, tickets and arrival run only on the server.
        if (m_9236_().f_46443_) return;
        if (!(m_9236_() instanceof ServerLevel level)) return;

        // Every 10 ticks a ticket with level 3 is placed at the current chunk. Because it lapses
        // after 100 ticks, chunks the column has left unload again later.
        if (f_19797_ % 10 == 0)
        {
            ChunkPos cp = new ChunkPos(m_20183_());
            level.m_7726_().m_8387_(MARCH_TICKET, cp, 3, cp);
        }

        // Подсказка владельцу, где сейчас его колонна.
        if (ownerPlayer != null && f_19797_ % 100 == 0)
            com.alvidor.entity.siege.SiegeData.get(level).marchHints
                .put(ownerPlayer, m_20183_());

        // The flag is cleared before rebuilding, so the rebuild happens once per load.
        if (routeDirty) { routeDirty = false; buildRoute(level, m_20183_(), target); }

        // Держим бойцов в режиме марша каждый тик.
        for (UUID id : members)
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_())
            {
                if (!m.marching) { m.suspendAi(AiSuspension.Reason.MARCHING); m.m_21573_().m_26573_(); }
                m.markMarching(level.m_46467_());
            }

        // With no waypoints, the column settles on the spot on its first tick.
        if (waypoints.isEmpty()) { arrive(level); return; } // маршрут не построен
        if (wpIndex >= waypoints.size()) { arrive(level); return; }
        Vec3 cur = m_20182_();
        Vec3 dst = waypoints.get(wpIndex);
        double dx = dst.f_82479_ - cur.f_82479_;
        double dz = dst.f_82481_ - cur.f_82481_;
        // Squared horizontal distance to the next waypoint.
        double dist2 = dx * dx + dz * dz;
        // медленная колонна идёт на 40% обычной скорости
        double speed = slow ? SPEED * 0.4 : SPEED;
        // speed squared is below 0.05, so the threshold is in practice the 9 of ARRIVE_SQ. At most
        // one waypoint is skipped per tick.
        if (dist2 <= Math.max(ARRIVE_SQ, speed * speed))
        {
            // After advancing, dx and dz are recomputed toward the new waypoint. Passing the last
            // waypoint settles the column at once.
            wpIndex++;
            if (wpIndex >= waypoints.size()) { arrive(level); return; }
            dst = waypoints.get(wpIndex);
            dx = dst.f_82479_ - cur.f_82479_;
            dz = dst.f_82481_ - cur.f_82481_;
        }
        // Moves one step of length speed along the normalised direction. Example: a waypoint 10
        // blocks toward +x gives dx=10, dz=0, a new x of cur+0.215 and a yaw of atan2(-10, 0) =
        // -90°.
        double dist = Math.sqrt(dx * dx + dz * dz);
        double nx = cur.f_82479_, nz = cur.f_82481_;
        float yaw = m_146908_();
        // When almost on top of the waypoint, the position and previous yaw are kept, which avoids
        // dividing by a near-zero distance.
        if (dist > 1.0E-4)
        {
            nx = cur.f_82479_ + dx / dist * speed;
            nz = cur.f_82481_ + dz / dist * speed;
            yaw = (float) (Math.atan2(-dx, dz) * (180.0 / Math.PI));
            m_146922_(yaw);
        }
        // Height is not interpolated. It always snaps to the heightmap top at the new block.
        int ny = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(nx), Mth.m_14107_(nz));
        m_6034_(nx, ny, nz);
        // The formation is placed around the new lead position in the same tick.
        driveFormation(level, nx, nz, yaw);
    }

    /**
     * Расставляет бойцов строем за ведущей точкой: шеренги примерно по √n
     * человек, ряды уходят назад против хода колонны.
     */
    private void driveFormation(ServerLevel level, double leadX, double leadZ, float yaw)
    {
        // Example with 10 members: cols = ceil(√10) = 4, so indices 0–3 form rank 0, 4–7 rank 1
        // and 8–9 rank 2. Index 9 sits at c=1, giving a sideways offset of (1 − 1.5) * 1.4 = −0.7
        // and a back offset of 2 * 1.4 = 2.8.
        int count = members.size();
        if (count == 0) return;
        int cols = Math.max(1, (int) Math.ceil(Math.sqrt(count)));
        float yawRad = yaw * (float) (Math.PI / 180);
        // вектор вперёд по ходу и вектор вправо от него
        float fx = -Mth.m_14031_(yawRad);
        float fz = Mth.m_14089_(yawRad);
        float rx = fz, rz = -fx;
        for (int idx = 0; idx < count; idx++)
        {
            // Missing or failing members keep their slot, so gaps in the grid stay instead of the
            // ranks closing up.
            if (!(level.m_8791_(members.get(idx)) instanceof KenshiMobBase m) || !m.m_6084_()) continue;
            int r = idx / cols, c = idx % cols;
            float right = (c - (cols - 1) / 2.0F) * SPACING;
            float back = r * SPACING;
            double wx = leadX + rx * right - fx * back;
            double wz = leadZ + rz * right - fz * back;
            int wy = level.m_6924_(Heightmap.Types.MOTION_BLOCKING_NO_LEAVES, Mth.m_14107_(wx), Mth.m_14107_(wz));
            // Each member is teleported straight to its slot with the column's yaw and zero pitch.
            // No pathfinding is used while marching.
            m.m_7678_(wx, wy, wz, yaw, 0);
        }
    }

    private void arrive(ServerLevel level)
    {
        // Живые из меша + мета-излишек — оба едут дальше уже полноценными мобами.
        List<KenshiMobBase> live = new ArrayList<>();
        // AI is resumed and the marching mark cleared before any branch, so every path below works
        // with free mobs.
        for (UUID id : members)
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_())
            {
                m.resumeAi(AiSuspension.Reason.MARCHING);
                m.clearMarching();
                live.add(m);
            }

        // Фракционное отступление: выжившие уходят в гарнизон.
        if (phase == Phase.RETURNING && ownerPlayer == null)
        {
            // Faction retreats leave before overflow is unfolded. Their overflow troops are only
            // counted.
            arriveHomeNpc(level, live);
            return;
        }

        // Overflow troops appear at the column's current position, after the live members are
        // released.
        List<KenshiMobBase> unfolded = unfold(level, overflow, m_20182_());
        // Развёрнутые из NBT бойцы получили новые UUID в отрядах — обновить клиент.
        if (!unfolded.isEmpty() && ownerPlayer != null)
        {
            // Sent only when something was unfolded. The player may be offline, in which case the
            // sync is skipped.
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(ownerPlayer);
            if (sp != null) SquadSyncHelper.syncToPlayer(sp);
        }
        live.addAll(unfolded);

        // Player raids and faction raids use different SiegeDirector entries. The unfolded troops
        // are included in live for both.
        if (phase == Phase.OUTBOUND)
        {
            if (ownerPlayer != null)
                SiegeDirector.deployPlayerRaid(level, target, cityRadius, live, tiers,
                    turretCount, ownerPlayer, originPos, squadId, captureIntent);
            else
            {
                // Both settings are copied only when deployFactionRaid returns an Operation.
                SiegeDirector.Operation op = SiegeDirector.deployFactionRaid(level, target, cityRadius,
                    live, tiers, turretCount, raidFaction, originCityKey, originPos, originShares,
                    captureIntent);
                if (op != null) op.captureAs = captureAs;
                if (op != null) op.levyOwner = levyOwner;
            }
        }
        else
        {
            // Возвращение домой: добыча бойцов — в сундуки у точки возврата.
            boolean deposited = false;
            for (KenshiMobBase m : live)
            {
                deposited |= com.alvidor.entity.siege.SiegeLoot.depositLoot(level, ownerPlayer, originPos, m);
                // Each returning fighter has its navigation stopped and m_6858_(false) applied
                // after its loot is handled.
                m.m_21573_().m_26573_();
                m.m_6858_(false);
            }

            // Бойцы, взятые из других отрядов, возвращаются в них.
            returnMembersToHomeSquads(level, live);

            // ownerPlayer is non-null here, because faction retreats returned earlier. The chat
            // message is skipped if the player is offline.
            ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(ownerPlayer);
            if (sp != null)
            {
                String msg = deposited
                    ? "Рейдовый отряд вернулся и сдал добычу в сундуки."
                    : "Рейдовый отряд вернулся, но сундуков у точки возврата не нашлось — добыча осталась в карманах бойцов.";
                sp.m_5661_(Component.m_237113_(msg)
                    .m_130940_(deposited ? ChatFormatting.GOLD : ChatFormatting.RED), false);
            }
            AlviDor.LOGGER.info("[PlayerRaid] {}: отряд вернулся домой, добыча {} ({} выжило)",
                ownerPlayer, deposited ? "сдана" : "НЕ сдана (нет сундуков)", live.size());
        }
        // Removing the column runs onRemovedFromWorld, which also clears the static index entries.
        m_146870_();
    }

    /**
     * Фракционная колонна дошла домой: бойцы снимаются, их число зачисляется
     * в гарнизон ({@link SiegeRetreat#creditSurvivors}).
     */
    private void arriveHomeNpc(ServerLevel level, List<KenshiMobBase> live)
    {
        // Overflow troops are counted without being recreated. Example: 36 live plus 5 stored
        // gives 41 credited.
        int survivors = live.size() + overflow.size();
        // Live fighters are removed. Only their number goes on, through creditSurvivors.
        for (KenshiMobBase m : live) m.m_146870_();
        overflow.clear();
        SiegeRetreat.creditSurvivors(level, originShares, originCityKey, survivors);
        AlviDor.LOGGER.info("[Siege] отступившая колонна дошла домой ({}): {} выживших в резерв гарнизона",
            originCityKey != null ? originCityKey : "город-источник неизвестен", survivors);
        m_146870_();
    }

    /**
     * Возвращает бойцов из рейдового отряда в их исходные отряды; опустевший
     * рейдовый отряд удаляется.
     */
    private void returnMembersToHomeSquads(ServerLevel level, List<KenshiMobBase> live)
    {
        // Without a raid squad there is nothing to hand back.
        if (squadId == null) return;
        PlayerSquadData psd = PlayerSquadData.get(level.m_7654_());
        Squad raid = psd.findSquad(ownerPlayer, squadId);
        // The loop clears each fighter's home squad id as soon as it is read, even when the
        // fighter then stays in the raid squad.
        boolean moved = false;
        for (KenshiMobBase m : live)
        {
            UUID home = m.getHomeSquadId();
            if (home == null) continue;       // исходного отряда нет — остаётся в рейдовом
            m.setHomeSquadId(null);
            if (home.equals(squadId)) continue;
            // A home squad that can't be found leaves the fighter in the raid squad with no home
            // recorded.
            Squad homeSquad = psd.findSquad(ownerPlayer, home);
            if (homeSquad == null) continue;  // исходный отряд расформирован — остаётся в рейдовом
            // The raid squad may be missing, in which case only the home squad gains the fighter.
            // Duplicate entries in the home squad are avoided.
            if (raid != null) raid.getMembers().remove(m.m_20148_());
            if (!homeSquad.getMembers().contains(m.m_20148_()))
                homeSquad.getMembers().add(m.m_20148_());
            m.setSquadId(homeSquad.getId());
            moved = true;
        }
        // When nobody moved, the squad data is neither changed nor synced.
        if (!moved) return;
        // The raid squad is dropped only after it has been emptied by this return.
        if (raid != null && raid.getMembers().isEmpty()) psd.removeSquad(ownerPlayer, squadId);
        psd.m_77762_();
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(ownerPlayer);
        if (sp != null) SquadSyncHelper.syncToPlayer(sp);
    }

    /** Восстанавливает бойцов из NBT в точке {@code at}. */
    private List<KenshiMobBase> unfold(ServerLevel level, List<CompoundTag> data, Vec3 at)
    {
        List<KenshiMobBase> out = new ArrayList<>();
        for (CompoundTag nbt : data)
        {
            // Старый UUID нужен, чтобы переписать его в отрядах игрока.
            UUID oldId = nbt.m_128342_("UUID");
            // The old UUID is read before loading so the squad data can be remapped later. The
            // load callback places each entity at the column's position before it joins the level.
            Entity loaded = EntityType.m_20645_(nbt, level, e -> { e.m_6034_(at.f_82479_, at.f_82480_, at.f_82481_); return e; });
            // Loaded entities that are not KenshiMobBase are neither added to the level nor
            // returned.
            if (loaded instanceof KenshiMobBase mob)
            {
                mob.m_21530_();
                level.m_7967_(mob);
                out.add(mob);
                // Runs after the mob has been added, passing both the old UUID and the new mob so
                // the player's squads can be remapped.
                com.alvidor.squad.PlayerSquadData.reconcileUnfoldedUuid(level, ownerPlayer, oldId, mob);
            }
        }
        return out;
    }

    @Override public boolean m_142391_() { return true; }

    @Override protected void m_7378_(CompoundTag tag)
    {
        // UUID fields are read only when present and stay null otherwise, which also decides the
        // index chosen in onAddedToWorld.
        ownerPlayer = tag.m_128403_("Owner") ? tag.m_128342_("Owner") : null;
        levyOwner = tag.m_128403_("LevyOwner") ? tag.m_128342_("LevyOwner") : null;
        captureAs = null;
        if (tag.m_128441_("CaptureAs"))
            try { captureAs = WorldFaction.valueOf(tag.m_128461_("CaptureAs")); } catch (IllegalArgumentException ignored) {}
        squadId = tag.m_128403_("SquadId") ? tag.m_128342_("SquadId") : null;
        phase = tag.m_128471_("Returning") ? Phase.RETURNING : Phase.OUTBOUND;
        // Positions are stored as packed longs, and a position saved as null comes back from 0L.
        originPos = BlockPos.m_122022_(tag.m_128454_("OriginPos"));
        target = BlockPos.m_122022_(tag.m_128454_("Target"));
        cityRadius = tag.m_128451_("CityRadius");
        turretCount = tag.m_128451_("TurretCount");
        slow = tag.m_128471_("Slow");
        f_19804_.m_135381_(DATA_LABEL, tag.m_128461_("Label"));
        raidFaction = tag.m_128441_("RaidFaction") ? FactionId.valueOf(tag.m_128461_("RaidFaction")) : null;
        originCityKey = tag.m_128441_("OriginCityKey") ? tag.m_128461_("OriginCityKey") : null;
        captureIntent = tag.m_128471_("CaptureIntent");
        if (tag.m_128441_("OriginShares"))
        {
            CompoundTag sh = tag.m_128469_("OriginShares");
            // A new map is built on each load, so shares from before the load are not kept.
            originShares = new java.util.HashMap<>();
            for (String k : sh.m_128431_()) originShares.put(k, sh.m_128451_(k));
        }
        else originShares = null;
        tiers.clear();
        int[] tierOrds = tag.m_128465_("Tiers");
        CatapultTier[] all = CatapultTier.values();
        // Tiers are stored by ordinal. Out-of-range ordinals are dropped, and reordering
        // CatapultTier changes what old saves load as.
        for (int ord : tierOrds) if (ord >= 0 && ord < all.length) tiers.add(all[ord]);
        members.clear();
        ListTag mTag = tag.m_128437_("Members", 11);
        // Tag type 11 matches the UUID tags the save method writes with NbtUtils.
        for (int i = 0; i < mTag.size(); i++) members.add(NbtUtils.m_129233_(mTag.get(i)));
        f_19804_.m_135381_(DATA_TROOPS, tag.m_128451_("TroopCount"));
        overflow.clear();
        ListTag oTag = tag.m_128437_("Overflow", 10);
        // Tag type 10 picks out the compound tags of the stored troops.
        for (int i = 0; i < oTag.size(); i++) overflow.add(oTag.m_128728_(i));
        routeDirty = true; // строки дорог здесь ещё нет — построим на первом серверном тике
    }

    /**
     * Waypoints and wpIndex are not written, which is why loading sets routeDirty.
     */
    @Override protected void m_7380_(CompoundTag tag)
    {
        if (ownerPlayer != null) tag.m_128362_("Owner", ownerPlayer);
        if (levyOwner != null) tag.m_128362_("LevyOwner", levyOwner);
        if (captureAs != null) tag.m_128359_("CaptureAs", captureAs.name());
        if (squadId != null) tag.m_128362_("SquadId", squadId);
        tag.m_128379_("Returning", phase == Phase.RETURNING);
        // Null positions are written as 0L.
        tag.m_128356_("OriginPos", originPos != null ? originPos.m_121878_() : 0L);
        tag.m_128356_("Target", target != null ? target.m_121878_() : 0L);
        tag.m_128405_("CityRadius", cityRadius);
        tag.m_128405_("TurretCount", turretCount);
        tag.m_128379_("Slow", slow);
        // The label and city key go through KenshiNbt.text before being stored.
        tag.m_128359_("Label", KenshiNbt.text(label()));
        if (raidFaction != null) tag.m_128359_("RaidFaction", raidFaction.name());
        if (originCityKey != null) tag.m_128359_("OriginCityKey", KenshiNbt.text(originCityKey));
        tag.m_128379_("CaptureIntent", captureIntent);
        if (originShares != null)
        {
            CompoundTag sh = new CompoundTag();
            for (var e : originShares.entrySet()) sh.m_128405_(e.getKey(), e.getValue());
            tag.m_128365_("OriginShares", sh);
        }
        int[] tierOrds = new int[tiers.size()];
        for (int i = 0; i < tiers.size(); i++) tierOrds[i] = tiers.get(i).ordinal();
        tag.m_128385_("Tiers", tierOrds);
        ListTag mTag = new ListTag();
        for (UUID id : members) mTag.add(NbtUtils.m_129226_(id));
        tag.m_128365_("Members", mTag);
        // The stored count is the synced value from takeCommand, not recomputed from members and
        // overflow.
        tag.m_128405_("TroopCount", troopCount());
        ListTag oTag = new ListTag();
        // Overflow tags are written exactly as takeCommand captured them.
        oTag.addAll(overflow);
        tag.m_128365_("Overflow", oTag);
    }

    /**
     * Uses the Forge spawn packet so the client builds this modded entity type.
     */
    @Override
    public Packet<ClientGamePacketListener> m_5654_() { return NetworkHooks.getEntitySpawningPacket(this); }

    @Override public boolean m_6087_() { return false; }
    @Override public boolean m_6094_() { return false; }
    @Override public boolean m_5825_() { return true; }
}
