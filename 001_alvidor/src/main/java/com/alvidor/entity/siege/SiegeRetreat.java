package com.alvidor.entity.siege;

import com.alvidor.AlviDor;
import com.alvidor.block.cage.CageBlock;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.carry.CarrySystem;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.patrol.CityOwnership;
import com.alvidor.entity.npc.patrol.PatrolSim;
import com.alvidor.factions.FactionId;
import com.alvidor.squad.PlayerSquadData;
import com.alvidor.squad.PrisonerData;
import com.alvidor.squad.Squad;
import com.alvidor.squad.network.PrisonerSyncHelper;
import com.alvidor.squad.network.SquadSyncHelper;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Завершение операций осады/рейда:
 * <ul>
 * <li>{@link #strandInCity} — атакер, оставшийся в городе, попадает в свободную клетку
 *     (с арестом, если операцию вёл игрок) или ставится в центр города; в городе
 *     людоедов ничего не делается.
 * <li>{@link #recallPlayerRaid} — отзыв рейда игрока.
 * <li>Отход вражеского отряда ({@link #tickRetreat}): стоящие на ногах подбирают
 *     упавших и идут к лагерю; ушедшие далеко без свидетелей распускаются по домам,
 *     а при известном городе отряд через время собирается в колонну домой.
 * <li>Отход рейда игрока ({@link #tickPlayerRetreat}): бойцы без сознания остаются в
 *     городе, остальные уходят домой через {@link RaidMarchSim#startReturn}.
 * </ul>
 */
public final class SiegeRetreat {

    private SiegeRetreat() {}

    /**
     * 48000 ticks is two in-game days of 24000 ticks each.
     */
    private static final long ARREST_SENTENCE_TICKS = 48000L;
    private static final int ARREST_RANSOM_BASE = 150;
    /**
     * nextInt(150) yields 0..149, so the ransom falls in 150..299 kats.
     */
    private static final int ARREST_RANSOM_VARY = 150;
    private static final long RETREAT_TIMEOUT = 1800L;
    private static final double RETREAT_DIST = 140.0;
    /** сколько ждать перед сбором колонны домой */
    private static final long RETREAT_GATHER = 1200L;
    /**
     * The player raid waits 2400 ticks (two minutes at 20 ticks per second) before the survivors
     * set off home.
     */
    private static final long PLAYER_RETREAT_WAIT = 2400L;

    /** Оставляет атакера в городе: в городе людоедов ничего не делаем; иначе — в ближайшую
     *  найденную свободную клетку (с арестом, если операцию вёл игрок), а без клетки —
     *  телепорт в центр города. */
    static void strandInCity(ServerLevel level, SiegeDirector.Operation op, KenshiMobBase m) {
        CitySites.City cityHere = Territories.cityAt(level,
            op.center.m_123341_(), op.center.m_123343_());
        // With no city at the operation centre the check is skipped and the attacker is still
        // caged or moved.
        if (cityHere != null
            && CityOwnership.currentFaction(level, cityHere).toFactionId() == FactionId.CANNIBALS) {
            return; // в городе людоедов не сажают
        }
        // The scan covers 65 × 13 × 65 = 54,925 positions around the attacker, so the first free
        // cage found is used, not the nearest.
        BlockPos cage = findFreeCageNear(level, m.m_20183_(), 32);
        if (cage != null && level.m_7702_(cage) instanceof CageBlockEntity be) {
            be.imprison(m);
            // Any free cage holds the attacker, but only a player-led operation records an arrest
            // and ransom.
            if (op.ownerPlayer != null) arrestInCage(level, op, m, cage);
        } else {
            // The +0.5 puts the attacker in the middle of the centre block instead of on its
            // corner.
            m.m_6021_(op.center.m_123341_() + 0.5, op.center.m_123342_(),
                op.center.m_123343_() + 0.5);
        }
    }

    /** Регистрирует заключённого в PrisonerData, убирает его из отряда игрока и
     *  сообщает игроку. */
    private static void arrestInCage(ServerLevel level, SiegeDirector.Operation op,
                                     KenshiMobBase m, BlockPos cage) {
        PrisonerData.Record record = new PrisonerData.Record();
        record.mobId = m.m_20148_();
        record.mobName = m.m_7755_().getString();
        record.squadId = m.getSquadId().orElse(null);
        record.cityName = SiegeDirector.cityNameOf(level, op.center);
        // The city key is the same as the display name here.
        record.cityKey = record.cityName;
        record.cagePos = cage.m_7949_();
        record.homePos = op.originPos;
        record.dimension = level.m_46472_().m_135782_();
        record.arrestedAt = level.m_46467_();
        record.sentenceTicks = ARREST_SENTENCE_TICKS;
        record.ransomKats = ARREST_RANSOM_BASE + level.m_213780_().m_188503_(ARREST_RANSOM_VARY);
        PrisonerData.get(level).arrest(op.ownerPlayer, record);
        m.getSquadId().ifPresent(sid -> {
            PlayerSquadData psd = PlayerSquadData.get(level.m_7654_());
            Squad squad = psd.findSquad(op.ownerPlayer, sid);
            // The squad is marked dirty only when the member was actually removed.
            if (squad != null && squad.getMembers().remove(m.m_20148_())) {
                psd.m_77762_();
            }
        });
        // An offline owner gets no sync or message, but the prisoner record is already stored.
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(op.ownerPlayer);
        if (sp != null) {
            SquadSyncHelper.syncToPlayer(sp);
            PrisonerSyncHelper.syncToPlayer(sp);
            sp.m_213846_(Component.m_237113_("§c[Арест]§r " + record.mobName
                + " схвачен и посажен в клетку в " + record.cityName
                + " — вкладка «Заключённые» в отрядах."));
        }
    }

    /** Первая найденная свободная незапертая клетка в радиусе (по высоте ±6). */
    @Nullable
    private static BlockPos findFreeCageNear(ServerLevel level, BlockPos at, int radius) {
        for (int dx = -radius; dx <= radius; dx++)
            for (int dy = -6; dy <= 6; dy++)
                for (int dz = -radius; dz <= radius; dz++) {
                    BlockPos p = at.m_7918_(dx, dy, dz);
                    // Positions in unloaded chunks are skipped, so the search never reaches
                    // outside the loaded area.
                    if (!LoadedChunks.block(level, p)) continue;
                    if ((level.m_8055_(p).m_60734_() instanceof CageBlock)
                        && level.m_7702_(p) instanceof CageBlockEntity be
                        && be.prisoner() == null && !be.isLocked()) return p;
                }
        return null;
    }

    /** Отзывает рейд игрока в этом измерении. @return true если рейд был. */
    public static boolean recallPlayerRaid(ServerLevel level, UUID owner) {
        // The list is copied because lift and remove can change the stored operations while they
        // are being walked.
        for (SiegeDirector.Operation op : new ArrayList<>(SiegeData.get(level).operations)) {
            if (!level.m_46472_().equals(op.dimension)) continue;
            if (!owner.equals(op.ownerPlayer)) continue;
            List<CatapultEntity> engines = new ArrayList<>();
            for (UUID id : op.engines) {
                if (level.m_8791_(id) instanceof CatapultEntity c && c.m_6084_()) engines.add(c);
            }
            boolean stillTicking = SiegeDirector.lift(level, op, engines, "отозван игроком");
            // The operation stays stored while lift says it still needs ticks, and the caller
            // still gets true.
            if (!stillTicking) SiegeData.get(level).operations.remove(op);
            SiegeData.get(level).m_77762_();
            // Only the first matching raid in this dimension is recalled per call.
            return true;
        }
        return false;
    }

    /** «Не на глазах»: ни одного игрока ближе 48 блоков. */
    private static boolean unwatched(ServerLevel level, KenshiMobBase m) {
        return level.m_45930_(m, 48.0D) == null;
    }

    /** Отступление вражеского отряда. @return true если ещё идёт. */
    static boolean tickRetreat(ServerLevel level, SiegeDirector.Operation op) {
        long now = level.m_46467_();
        if (op.retreatSince == 0L) op.retreatSince = now;
        // After 5400 ticks (4.5 minutes) the retreat ends either way. Watched troops are left
        // where they stand with their siege orders cleared.
        if (now - op.retreatSince > 5400L) {
            // время вышло: без свидетелей распускаем, на глазах — снимаем приказы
            for (UUID id : op.troops) {
                if (level.m_8791_(id) instanceof KenshiMobBase m) {
                    if (unwatched(level, m)) {
                        dischargeHome(level, op, m);
                    } else {
                        m.siege().holdPos(null);
                        m.siege().moveToId(-1);
                        m.siege().guardCenter(null);
                        m.siege().looseHold(false);
                        m.m_6710_(null);
                    }
                }
            }
            return false;
        }
        // With a home city known, nobody is sent home one by one. The whole squad waits and then
        // leaves as a column.
        boolean marchHome = op.originCityPos != null; // есть город, куда уйти колонной
        List<KenshiMobBase> onFeet = new ArrayList<>();
        List<KenshiMobBase> downed = new ArrayList<>();
        for (UUID id : op.troops) {
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_()) {
                boolean down = m.isDown();
                // The distance is horizontal only, because the mob's own Y stands in for the
                // centre's height.
                double d = Math.sqrt(m.m_20275_(
                    op.center.m_123341_() + 0.5, m.m_20186_(), op.center.m_123343_() + 0.5));
                // без колонны домой: ушедший далеко от центра без свидетелей распускается
                if (!marchHome && !down && d > RETREAT_DIST && !m.m_20159_() && unwatched(level, m)) {
                    dischargeHome(level, op, m);
                    continue;
                }
                if (down) downed.add(m); else onFeet.add(m);
            }
        }
        // Returning false here ends the operation once every trooper is dead, unloaded or sent
        // home.
        if (onFeet.isEmpty() && downed.isEmpty()) return false;
        // Свободные на ногах подбирают ближайших упавших; остальные уходят к лагерю или от центра.
        for (KenshiMobBase m : onFeet) {
            if (!CarrySystem.isBusy(m) && !downed.isEmpty()) {
                KenshiMobBase body = null;
                // 400 is a squared distance, so a carrier only picks up bodies within 20 blocks.
                double bestDist = 400.0D;
                for (KenshiMobBase b : downed) {
                    if (b.m_20159_() || b.getCarrierId() >= 0) continue; // уже несут/верхом
                    double dBody = m.m_20280_(b);
                    if (dBody < bestDist) { bestDist = dBody; body = b; }
                }
                if (body != null) {
                    // Within 2 blocks (4 squared) the body mounts the carrier, and the carrier
                    // then heads for the rally point on this same tick.
                    if (bestDist < 4.0D) body.m_7998_(m, true);
                    else {
                        m.locomotion.request(new MoveIntent(
                            body.m_20182_(), Urgency.DIRECTOR, 1.2D));
                        continue; // идёт к телу
                    }
                }
            }
            m.m_6710_(null);
            m.m_6858_(true);
            BlockPos rally = op.camp;
            if (rally != null) {
                m.locomotion.request(new MoveIntent(new Vec3(rally.m_123341_() + 0.5,
                    rally.m_123342_(), rally.m_123343_() + 0.5), Urgency.DIRECTOR, 1.4D));
            } else { // лагеря нет — уходим от центра наружу
                // The target lies on the ray from the centre through the mob, 30 blocks beyond its
                // current distance. A mob 20 blocks east aims 50 blocks east. The target is
                // recomputed every tick, so the mob keeps moving outward.
                double angle = Math.atan2(m.m_20189_() - op.center.m_123343_(),
                    m.m_20185_() - op.center.m_123341_());
                double dNow = Math.sqrt(m.m_20275_(op.center.m_123341_() + 0.5,
                    m.m_20186_(), op.center.m_123343_() + 0.5));
                double flee = dNow + 30.0;
                double tx = op.center.m_123341_() + Math.cos(angle) * flee;
                double tz = op.center.m_123343_() + Math.sin(angle) * flee;
                m.locomotion.request(new MoveIntent(
                    new Vec3(tx, m.m_20186_(), tz), Urgency.DIRECTOR, 1.4D));
            }
        }
        // после сбора — колонной домой
        if (marchHome && now - op.retreatSince >= RETREAT_GATHER) {
            foldIntoMarch(level, op, onFeet, downed);
            return false;
        }
        return true;
    }

    /** Всех не захваченных городом собирает в колонну {@link RaidMarchEntity}, идущую от
     *  лагеря (или от средней точки отряда) к родному городу; медленная, если кто-то лежит
     *  или ползёт. */
    private static void foldIntoMarch(ServerLevel level, SiegeDirector.Operation op,
                                      List<KenshiMobBase> onFeet, List<KenshiMobBase> downed) {
        List<KenshiMobBase> column = new ArrayList<>();
        for (KenshiMobBase m : onFeet) if (!capturedByCity(level, op, m)) column.add(m);
        for (KenshiMobBase b : downed) if (!capturedByCity(level, op, b)) column.add(b);
        // When every survivor is held by the city, nobody marches, and the operation stops
        // tracking them.
        if (column.isEmpty()) {
            op.troops.clear();
            return;
        }
        // The average position of the column is used only when there is no camp. In that case the
        // start Y is 0.
        double cx = 0, cz = 0;
        boolean slow = false;
        for (KenshiMobBase m : column) {
            cx += m.m_20185_(); cz += m.m_20189_();
            if (m.isDown() || m.isCrawling()) slow = true;
            // The mob dismounts and its carry state is cleared before spawning, so no one in the
            // column still holds another.
            if (m.m_20159_()) m.m_8127_();
            CarrySystem.clear(m);
            m.m_6710_(null);
            m.m_6858_(false);
            m.m_21573_().m_26573_();
            m.siege().holdPos(null);
            m.siege().moveToId(-1);
            m.siege().guardCenter(null);
            m.siege().looseHold(false);
        }
        Vec3 from = op.camp != null
            ? new Vec3(op.camp.m_123341_() + 0.5, op.camp.m_123342_(), op.camp.m_123343_() + 0.5)
            : new Vec3(cx / column.size(), 0.0, cz / column.size());
        RaidMarchEntity.spawnRetreat(level, SiegeDirector.cityNameOf(level, op.center), column,
            from, op.originCityPos, slow, op.faction, op.originCityKey, op.originShares);
        op.troops.clear(); // дальше их ведёт RaidMarchEntity
        AlviDor.LOGGER.info(
            "[Siege] отступление от {}: {} уцелевших вышли колонной домой",
            SiegeDirector.cityNameOf(level, op.center), column.size());
    }

    /** Атакер в клетке или в руках/верхом у кого-то не из отряда считается захваченным. */
    private static boolean capturedByCity(ServerLevel level, SiegeDirector.Operation op,
                                          KenshiMobBase m) {
        if (m.isImprisoned()) return true;
        Entity carrier = null;
        // A carrier id of 0 or more means the mob is being carried. If that entity cannot be
        // found, the vehicle is checked instead.
        if (m.getCarrierId() >= 0) carrier = level.m_6815_(m.getCarrierId());
        if (carrier == null && m.m_20159_()) carrier = m.m_20202_();
        // A mob carried by its own squad mate does not count as captured.
        return carrier != null && !op.troops.contains(carrier.m_20148_());
    }

    /** Возвращает бойца в резерв родного города и убирает сущность. */
    private static void dischargeHome(ServerLevel level, SiegeDirector.Operation op, KenshiMobBase m) {
        // One survivor goes to the reserve before the entity is removed.
        creditSurvivors(level, op.originShares, op.originCityKey, 1);
        m.m_146870_();
    }

    /** Зачисляет {@code n} выживших в резерв стражи городов, каждого по взвешенному
     *  розыгрышу долей. */
    static void creditSurvivors(ServerLevel level, @Nullable Map<String, Integer> shares,
                                @Nullable String fallbackKey, int n) {
        PatrolSim sim = PatrolSim.get(level);
        for (int i = 0; i < n; i++) {
            // Each survivor is drawn on its own, so n survivors can be split across several
            // cities.
            String key = creditKey(shares, fallbackKey);
            // With no shares and no fallback key, the survivor is credited to no city.
            if (key != null) sim.creditGuardReserve(key, true, 1);
        }
    }

    /** Город для одного бойца — взвешенным розыгрышем по долям; без долей — запасной ключ. */
    private static String creditKey(@Nullable Map<String, Integer> shares, @Nullable String fallbackKey) {
        if (shares == null || shares.isEmpty()) return fallbackKey;
        int total = 0;
        for (int v : shares.values()) total += v;
        if (total <= 0) return fallbackKey;
        // Example: shares {A:3, B:1} give a total of 4. A roll of 0..2 picks A and a roll of 3
        // picks B.
        int roll = new Random().nextInt(total);
        for (Map.Entry<String, Integer> e : shares.entrySet()) {
            roll -= e.getValue();
            if (roll < 0) return e.getKey();
        }
        return fallbackKey;
    }

    /** Отход рейда игрока: сначала все в сознании идут к лагерю, по истечении ожидания
     *  бойцы без сознания остаются в городе, остальные уходят домой через
     *  {@link RaidMarchSim#startReturn}. @return true пока операция идёт. */
    static boolean tickPlayerRetreat(ServerLevel level, SiegeDirector.Operation op) {
        long now = level.m_46467_();
        if (op.retreatSince == 0L) op.retreatSince = now;
        // Without a camp the troops head back to the raid's origin. With neither, they only drop
        // their targets.
        BlockPos camp = op.camp != null ? op.camp : op.originPos;
        // бойцы без сознания не двигаются; пропавшие и мёртвые выбывают
        for (UUID id : new ArrayList<>(op.troops)) {
            if (level.m_8791_(id) instanceof KenshiMobBase m && m.m_6084_()) {
                if (m.isKnockedOut()) continue;
                m.m_6710_(null);
                m.m_6858_(true);
                if (camp != null) {
                    m.locomotion.request(new MoveIntent(new Vec3(camp.m_123341_() + 0.5,
                        camp.m_123342_(), camp.m_123343_() + 0.5), Urgency.DIRECTOR, 1.4D));
                }
            } else {
                op.troops.remove(id);
            }
        }
        // Until the wait passes the operation keeps ticking, and knocked-out troops may still wake
        // up and join.
        if (now - op.retreatSince <= PLAYER_RETREAT_WAIT) return true;
        List<KenshiMobBase> going = new ArrayList<>();
        List<KenshiMobBase> stranded = new ArrayList<>();
        boolean anyCrawling = false;
        for (UUID id : new ArrayList<>(op.troops)) {
            if (!(level.m_8791_(id) instanceof KenshiMobBase m) || !m.m_6084_()) {
                op.troops.remove(id);
                continue;
            }
            // Knocked-out troops are left behind through strandInCity, which can arrest them in a
            // cage.
            if (m.isKnockedOut()) { stranded.add(m); continue; } // остаётся в городе
            m.m_6710_(null);
            m.m_21573_().m_26573_();
            m.siege().holdPos(null);
            if (m.isCrawling()) anyCrawling = true;
            going.add(m);
        }
        for (KenshiMobBase m : stranded) strandInCity(level, op, m);
        // The survivors now belong to the return march, not to this operation.
        op.troops.clear();
        AlviDor.LOGGER.info(
            "[PlayerRaid] {}: отступление к {} завершено — {} уходят домой, {} без сознания остались в городе",
            op.ownerPlayer, SiegeDirector.cityNameOf(level, op.center), going.size(), stranded.size());
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(op.ownerPlayer);
        if (sp != null) {
            String msg = stranded.isEmpty() ? "Рейдовый отряд отступает в полном составе и выступает домой."
                : "Рейдовый отряд выступает домой — " + stranded.size()
                    + " без сознания остались в городе.";
            sp.m_5661_(Component.m_237113_(msg).m_130940_(ChatFormatting.GOLD), false);
        }
        RaidMarchSim.startReturn(level, op.ownerPlayer, SiegeDirector.cityNameOf(level, op.center),
            op.center, op.originPos, going, anyCrawling, op.raidSquadId);
        return false;
    }
}
