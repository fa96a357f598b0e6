/*
 * Runs the daily cycle for enslaved captives recorded in CaptiveBook. tick handles one record: a
 * caged captive is let out into its yard before LET_OUT_UNTIL, a captive in the camp has its
 * distance beyond the yard checked on each daytime tick, and at night it is sent back to a cage.
 * beyond measures the yard from the employer's work site anchor, or from the cage, and also counts
 * a YARD_R circle around the cage. That distance decides whether the captive is at home, straying
 * (an overseer is called) or escaped past ESCAPE_MARGIN. SlaveWatch and SlaveAutowork also watch
 * player slaves; NPC slaves get the SLAVE role on release and their old role back through restore.
 * All per-captive state lives in the CaptiveBook.Rec fields, which these methods change in place.
 */
package com.alvidor.captivity;

import com.alvidor.alife.Settlement;
import com.alvidor.block.cage.CageBlockEntity;
import com.alvidor.block.cage.CageRegistry;
import com.alvidor.block.cage.Shackles;
import com.alvidor.block.machine.AbstractMachineBlockEntity;
import com.alvidor.character.KenshiCharacter;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.Woundedness;
import com.alvidor.crime.CrimeData;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.ai.locomotion.MobLocomotion;
import com.alvidor.entity.ai.locomotion.MoveIntent;
import com.alvidor.entity.ai.locomotion.Urgency;
import com.alvidor.entity.npc.BehaviorRole;
import com.alvidor.law.LawCourt;
import com.alvidor.polity.Polity;
import com.alvidor.production.StationBlockEntity;
import com.alvidor.territory.Territories;
import com.alvidor.util.LoadedChunks;
import com.alvidor.work.WorkDispatch;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkPlan;
import com.alvidor.work.WorkSite;
import com.alvidor.worldgen.city.CitySites;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import javax.annotation.Nullable;

import net.minecraft.ChatFormatting;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.TickTask;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.CraftingTableBlock;
import net.minecraft.world.level.block.FarmBlock;
import net.minecraft.world.level.block.entity.AbstractFurnaceBlockEntity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;

/**
 * Рабский лагерь: днём невольников из {@link CaptiveBook} выпускают из клеток
 * на работу во двор хозяина, ночью загоняют обратно.
 */
public final class SlaveCamp {

    /** Конец дня по {@code getDayTime() % 24000}. */
    static final long DAY_END = 12000L;

    /** Позже этого часа из клетки на двор уже не выпускают. */
    static final long LET_OUT_UNTIL = 11000L;

    /** Наименьший радиус двора вокруг клетки. */
    static final int YARD_R = 24;

    /** На сколько блоков за двором пленный считается сбежавшим. */
    static final int ESCAPE_MARGIN = 48;

    /** Радиус поиска надсмотрщика. */
    static final double OVERSEER_R = 24.0;

    /** Сколько тактов игрок-пленный может бездельничать, прежде чем позовут надсмотрщика. */
    static final int IDLE_LIMIT = 90;

    /** Сколько тиков ночью ждать, прежде чем загнать НПС в клетку. */
    static final long CURFEW_GRACE = 1200L;

    /** Тег на юните: какая роль была у него до рабства. */
    private static final String PREV_ROLE_TAG = "kenshiSlavePrevRole";

    private SlaveCamp() {}

    /** День для пленного. */
    public static boolean day(ServerLevel level) {
        // Day is the first DAY_END ticks of every 24000-tick cycle; for example, a time of 36500
        // leaves 12500, which is night.
        return level.m_46468_() % 24000L < DAY_END;
    }

    /** Хозяин земли, на которой стоит клетка: владелец знамени или город.
     * {@code null} - ни того, ни другого. */
    @javax.annotation.Nullable
    static UUID employerAt(ServerLevel level, BlockPos cage) {
        // A banner owner wins over a city; cityKeyAt repeats the banner check, so a city id is
        // only returned for land without a banner.
        UUID owner = Territories.beaconOwnerAt(level, cage.m_123341_(), cage.m_123343_());
        if (owner != null) return owner;
        String city = cityKeyAt(level, cage);
        return city == null ? null : WorkSite.cityId(city);
    }

    /** Ключ города у клетки, если земля не под знаменем. */
    @javax.annotation.Nullable
    private static String cityKeyAt(ServerLevel level, BlockPos cage) {
        if (Territories.beaconOwnerAt(level, cage.m_123341_(), cage.m_123343_()) != null) return null;
        CitySites.City c = Territories.cityAt(level, cage.m_123341_(), cage.m_123343_());
        return c == null ? null : Settlement.key(c);
    }

    /** Под кем юнит гнёт спину сейчас: только раб, выпущенный во двор. */
    @javax.annotation.Nullable
    public static UUID employer(KenshiMobBase mob) {
        // Only a mob in the SLAVE role on a server level counts, and only while its record is
        // CAMP; a caged record gives null here, unlike employerOf.
        if (mob.brain().role() != BehaviorRole.SLAVE
                || !(mob.m_9236_() instanceof ServerLevel level)) return null;
        CaptiveBook.Rec r = CaptiveBook.get(level).of(mob.m_20148_());
        return r != null && r.where == CaptiveBook.Where.CAMP ? r.work : null;
    }

    /** Под кем невольник-НПС работает по хранимой записи, в клетке или во дворе. */
    @javax.annotation.Nullable
    public static UUID employerOf(ServerLevel level, UUID id) {
        CaptiveBook.Rec r = CaptiveBook.get(level).of(id);
        // Player records and records without a cage are left out. A caged NPC's employer is worked
        // out again from the land under the cage, so a change of banner ownership shows at once,
        // while a CAMP record keeps the id stored at release.
        if (r == null || !r.enslaved || r.cage == null || r.player) return null;
        return r.where == CaptiveBook.Where.CAMP ? r.work
                : r.where == CaptiveBook.Where.CAGED ? employerAt(level, r.cage) : null;
    }

    /** Рабы-НПС хозяина, найденные по книге, без владельца. */
    public static List<KenshiMobBase> slavesOf(ServerLevel level, UUID employer) {
        List<KenshiMobBase> out = new ArrayList<>();
        for (CaptiveBook.Rec r : CaptiveBook.get(level).all()) {
            // employerOf returns null for non-matching records, and equals on null is false, so
            // those records are skipped.
            if (!employer.equals(employerOf(level, r.id))) continue;
            // Records whose body cannot be found fail the instanceof test, and mobs with an owner
            // are excluded as well.
            if (!(Captivity.find(level, r.id) instanceof KenshiMobBase m) || m.getOwnerUUID().isPresent()) continue;
            out.add(m);
        }
        return out;
    }

    /** Работает ли прямо сейчас: днём, во дворе и без тревоги. */
    public static boolean working(KenshiMobBase mob, ServerLevel level) {
        return employer(mob) != null && day(level) && !mob.isAlarmed();
    }

    /** Центр двора: рабочее место хозяина, иначе клетка. */
    @javax.annotation.Nullable
    static BlockPos anchor(ServerLevel level, CaptiveBook.Rec r) {
        // Falls back to the cage when the record has no work id or the site has no anchor; the
        // result is null only when the cage is null too.
        BlockPos a = r.work == null ? null : WorkSite.anchor(level, r.work);
        return a != null ? a : r.cage;
    }

    /** Радиус рабочей зоны, не меньше {@link #YARD_R}. */
    static int radius(ServerLevel level, CaptiveBook.Rec r) {
        // The site's own radius is used only when the site has an anchor and it is larger; a site
        // radius of 40 gives 40, and 10 gives 24.
        return r.work != null && WorkSite.anchor(level, r.work) != null
                ? Math.max(YARD_R, WorkSite.radius(level, r.work)) : YARD_R;
    }

    /** На сколько за забором: 0 - свой двор, дальше - бежит. */
    static double beyond(ServerLevel level, CaptiveBook.Rec r, BlockPos at) {
        // Any block the work site owns counts as inside, however far it is from the anchor.
        if (r.work != null && WorkSite.owns(level, r.work, at)) return 0;
        // MAX_VALUE means no reference point was found; it is turned into 0 at the end.
        double out = Double.MAX_VALUE;
        BlockPos a = anchor(level, r);
        if (a != null) {
            // Only horizontal distance is measured and height is ignored. With the anchor at x 0,
            // z 0, radius 24 and the captive at x 30, z 40, the result is 50 - 24 = 26 blocks
            // beyond.
            out = Math.hypot(at.m_123341_() - a.m_123341_(), at.m_123343_() - a.m_123343_()) - radius(level, r);
        }
        // Двор вокруг клетки тоже свой.
        if (r.cage != null) {
            // The smaller of the two distances is kept, so standing inside either the work yard or
            // the 24-block circle around the cage counts as inside.
            out = Math.min(out, Math.hypot(at.m_123341_() - r.cage.m_123341_(), at.m_123343_() - r.cage.m_123343_()) - YARD_R);
        }
        // Negative values are clamped to 0, and a record with neither an anchor nor a cage is
        // never treated as outside.
        return out == Double.MAX_VALUE ? 0 : Math.max(0.0, out);
    }

    // ------------------------------------------------------------------
    // Такт
    // ------------------------------------------------------------------

    static void tick(ServerLevel any, CaptiveBook.Rec r, long now) {
        // Records that are not enslaved or have no cage are ignored completely.
        if (!r.enslaved || r.cage == null) {
            return;
        }

        // Caged records only go through the let-out path; they are never chased or whipped here.
        if (r.where == CaptiveBook.Where.CAGED) {
            maybeLetOut(any, r);
            return;
        }
        if (r.where != CaptiveBook.Where.CAMP) return;

        LivingEntity body = Captivity.find(any, r.id);
        // If the body is not loaded, the record is left unchanged until a later tick.
        if (body == null || !(body.m_9236_() instanceof ServerLevel level)) return;

        // Лежащего не трогаем.
        if (body instanceof KenshiMobBase sd && sd.isDown()) return;

        if (!day(level)) {
            curfew(level, body, r, now);
            return;
        }
        // Reset so that the next night's curfew starts its grace period from nightfall again.
        r.nightSince = -1;

        double out = beyond(level, r, body.m_20183_());
        // За игроком-рабом следит смотритель; если он его поймал или запись
        // сменилась, дальше не идём.
        if (body instanceof ServerPlayer wsp) {
            SlaveWatch.tick(level, wsp, r, out);
            // SlaveWatch may replace or close the record or mark the captive caught; the identity
            // comparison detects a replaced record. lastPos is still updated before leaving.
            if (CaptiveBook.get(level).of(r.id) != r || r.caught) {
                r.lastPos = wsp.m_20182_();
                return;
            }
        }
        // Далеко за забором и никто не видит - побег.
        if (out > ESCAPE_MARGIN && !(body instanceof ServerPlayer ep && SlaveWatch.seen(level, ep, r))) {
            if (body instanceof ServerPlayer sp) SlaveAutowork.stop(sp, r);
            escape(level, body, r);
            return;
        }
        // Between the fence and the escape margin: the overseer is called with the reason "zone",
        // which selects the shout_zone and whip_zone message keys.
        if (out > 0) {
            r.idle = 0;
            overseer(level, body, r, now, "zone");
            return;
        }

        if (body instanceof ServerPlayer sp) {
            // Пока авторабота водит игрока, он занят.
            if (SlaveAutowork.tick(level, sp, r, now)) {
                r.idle = 0;
                r.lastPos = sp.m_20182_();
                return;
            }
            // Стоит рядом со станком - работает; замер на месте - машет рукой.
            if (atWork(level, sp.m_20183_())) {
                r.idle = 0;
                // The arm swings when the player moved less than 0.1 blocks since the last tick
                // (the squared distance is under 0.01), and only in every other 20-tick window.
                // Right after let-out lastPos is the zero vector, so the first comparison is made
                // against the origin.
                if (sp.m_20182_().m_82557_(r.lastPos) < 0.01 && now / 20 % 2 == 0) {
                    sp.m_21011_(InteractionHand.MAIN_HAND, true);
                }
            } else if (++r.idle > IDLE_LIMIT) {
                overseer(level, body, r, now, "idle");
            }
            r.lastPos = sp.m_20182_();
            return;
        }

        // An NPC inside its yard may decide to bolt here; this is the only daytime action for
        // NPCs.
        if (body instanceof KenshiMobBase m) SlaveEscape.maybeBolt(level, m, r);
    }

    // ------------------------------------------------------------------
    // Выпуск
    // ------------------------------------------------------------------

    /** Утром выпускает пленного из клетки во двор. */
    private static void maybeLetOut(ServerLevel any, CaptiveBook.Rec r) {
        CageBlockEntity be = Captivity.cageOf(any, r);
        if (be == null || !(be.m_58904_() instanceof ServerLevel level)
                || !r.id.equals(be.prisonerUuid())) return;
        // Release is allowed only from time 0 up to 11000; at 11500 the captive stays caged until
        // the next morning.
        if (level.m_46468_() % 24000L >= LET_OUT_UNTIL) return;

        LivingEntity body = be.prisoner();
        if (body == null) return;
        // Owned mobs and downed mobs stay in the cage.
        if (body instanceof KenshiMobBase m && (m.getOwnerUUID().isPresent() || m.isDown())) return;

        // Игроку, ещё сидящему по приговору, держатель прощает срок.
        if (r.player && CrimeData.get(level).jailedUntil(r.id) > level.m_46467_()) {
            Captivity.forgiveByHolder(level, r);
        }

        // These fields are set before letOut. If the cage cannot be opened, only where goes back
        // to CAGED; the role change, look mark and shackles made below stay in place.
        r.where = CaptiveBook.Where.CAMP;
        // Хозяин - по земле, на которой клетка стоит сейчас.
        r.work = employerAt(level, r.cage);
        r.idle = 0;
        r.lastPos = Vec3.f_82478_;
        r.manual = false;
        r.workAt = null;

        // The role is switched before SlaveLook marks the body with the employer just chosen.
        if (body instanceof KenshiMobBase m) toSlave(level, m, r);
        SlaveLook.mark(level, body, r.work);

        Shackles.shackle(body);

        if (!be.letOut()) {                                   // решётку не вскрыть - день пропал
            r.where = CaptiveBook.Where.CAGED;
            return;
        }
        Captivity.calm(level, body, r);
        CaptiveBook.get(level).touch();
        Captivity.status(level, r);
        if (body instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("alvidor.slave.morning")
                    .m_130940_(ChatFormatting.GOLD), false);
        }
    }

    /** Переводит юнита в роль раба, запомнив прежнюю роль. */
    private static void toSlave(ServerLevel level, KenshiMobBase m, CaptiveBook.Rec r) {
        // The work city is refreshed on every release, even for mobs that are already slaves; an
        // empty string means no city.
        String city = cityKeyAt(level, r.cage);
        m.brain().setWorkCity(city == null ? "" : city);
        // Leaving early for an existing slave keeps the stored prevRole from being overwritten
        // with SLAVE.
        if (m.brain().role() == BehaviorRole.SLAVE) return;
        r.prevRole = m.brain().role().name();
        // The old role is also written into the mob's persistent data, so restore can find it
        // without the record.
        m.getPersistentData().m_128359_(PREV_ROLE_TAG, r.prevRole);
        m.setRole(BehaviorRole.SLAVE);
        m.refreshCaptiveStageSync();
    }

    /** Вернуть прежнее ремесло. Роль меняется на следующем тике сервера. */
    public static void restore(ServerLevel level, KenshiMobBase m, @javax.annotation.Nullable CaptiveBook.Rec r) {
        // Does nothing unless the mob is currently a slave and is not following SlaveEscape.
        if (m.brain().role() != BehaviorRole.SLAVE || SlaveEscape.following(m)) return;

        // The record's prevRole is preferred; without a record, or with an empty value, the tag
        // saved by toSlave is used instead.
        String prev = r != null && !r.prevRole.isEmpty()
                ? r.prevRole : m.getPersistentData().m_128461_(PREV_ROLE_TAG);
        m.getPersistentData().m_128473_(PREV_ROLE_TAG);
        m.brain().setWorkCity("");
        // Освобождает занятые им работы.
        WorkGraph.get(level).onWorkerGone(m.m_20148_());
        BehaviorRole parsed;
        try {
            parsed = prev.isEmpty() ? BehaviorRole.WANDERER : BehaviorRole.valueOf(prev);
        } catch (IllegalArgumentException e) {
            parsed = BehaviorRole.WANDERER;
        }
        // An empty or unknown name becomes WANDERER, and so does a stored SLAVE, so restore never
        // leaves the mob a slave.
        BehaviorRole role = parsed == BehaviorRole.SLAVE ? BehaviorRole.WANDERER : parsed;

        MinecraftServer server = level.m_7654_();
        // The task checks again that the mob is alive and still a SLAVE, so a mob that died or was
        // given another role in between is left alone.
        server.m_6937_(new TickTask(server.m_129921_(), () -> {
            if (m.m_6084_() && m.brain().role() == BehaviorRole.SLAVE) {
                m.setRole(role);
                m.refreshCaptiveStageSync();
            }
        }));
    }

    // ------------------------------------------------------------------
    // Ночь
    // ------------------------------------------------------------------

    /** Ночью пленных загоняют в клетки. */
    private static void curfew(ServerLevel level, LivingEntity body, CaptiveBook.Rec r, long now) {
        // A negative nightSince marks the first night tick since day reset it; autowork is stopped
        // only once per night.
        if (r.nightSince < 0) {
            r.nightSince = now;
            if (body instanceof ServerPlayer sp) SlaveAutowork.stop(sp, r);
        }
        // Игрока-раба уводит в клетку только надсмотрщик рядом, пока он во дворе.
        if (body instanceof ServerPlayer sp) {
            SlaveWatch.tick(level, sp, r, beyond(level, r, sp.m_20183_()));
            // The same record-identity and caught check as in the daytime branch.
            if (CaptiveBook.get(level).of(r.id) != r || r.caught) return;
            // A player is caged only while inside the yard with an overseer nearby; otherwise they
            // can stay out all night.
            if (beyond(level, r, sp.m_20183_()) <= 0 && overseerNear(level, body, r) != null) {
                sp.m_5661_(Component.m_237115_("alvidor.slave.night")
                        .m_130940_(ChatFormatting.GOLD), false);
                toCage(level, body, r);
            }
            return;
        }
        // An NPC is caged once more than 1200 ticks have passed since nightfall, and only while no
        // other player is within 48 blocks. With nightSince 13000, that first happens at now
        // 14201.
        if (now - r.nightSince > CURFEW_GRACE && !watched(level, body)) {
            toCage(level, body, r);
        }
    }

    /** Загоняет пленного в свою клетку, иначе в свободную клетку на земле
     * держателя. Нет такой - запись закрывается. */
    public static void toCage(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        // The captive's own cage is tried first.
        CageBlockEntity be = home(level, r);
        if (be == null) {
            BlockPos a = anchor(level, r);
            // The search radius is the yard radius plus 16, so a 24-block yard searches 40 blocks.
            BlockPos free = a == null ? null : CageRegistry.nearestFreeCage(level, a, radius(level, r) + 16, false);
            // A free cage is rejected unless the land under it belongs to the holder's polity.
            if (free != null && !Polity.is(level, LawCourt.landAt(level, free.m_123341_(), free.m_123343_()), r.holder)) free = null;
            be = free != null && level.m_7702_(free) instanceof CageBlockEntity c ? c : null;
            if (be == null) {
                // Чанк своей клетки не загружен - запись не трогаем.
                if (r.cage != null && !LoadedChunks.block(level, r.cage)) return;
                Captivity.close(level, r.id);
                return;
            }
        }
        // The cage is locked only if imprison succeeded and the cage is not already locked.
        if (be.imprison(body, null) && !be.isLocked()) be.npcLock();
    }

    /** Своя клетка пленного, если она загружена и не занята другим. */
    @javax.annotation.Nullable
    private static CageBlockEntity home(ServerLevel level, CaptiveBook.Rec r) {
        // Returns null if the cage is unloaded, not a cage, or holds someone else; an empty cage
        // or the captive's own cage is returned.
        if (r.cage == null || !LoadedChunks.block(level, r.cage)) return null;
        if (!(level.m_7702_(r.cage) instanceof CageBlockEntity be)) return null;
        UUID in = be.prisonerUuid();
        return in == null || in.equals(r.id) ? be : null;
    }

    /** Есть ли рядом с пленным другой игрок, не наблюдатель. */
    private static boolean watched(ServerLevel level, LivingEntity body) {
        for (ServerPlayer p : level.m_6907_()) {
            // Compares squared distances with 48 × 48 = 2304, so no square root is needed.
            if (!p.m_5833_() && p != body && p.m_20280_(body) < 48 * 48) return true;
        }
        return false;
    }

    /** Ближайший надсмотрщик: живой, на ногах, не пленный и не раб НПС
     * той же власти, что и держатель. */
    @javax.annotation.Nullable
    static KenshiMobBase overseerNear(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        // The box is widened by 24 blocks on each horizontal side and 8 vertically; the nearest
        // match by squared distance wins.
        AABB box = body.m_20191_().m_82377_(OVERSEER_R, 8, OVERSEER_R);
        KenshiMobBase best = null;
        double bd = Double.MAX_VALUE;
        for (KenshiMobBase m : level.m_6443_(KenshiMobBase.class, box, m -> m.m_6084_() && !m.isDown()
                && !m.isImprisoned() && m.brain().role() != BehaviorRole.SLAVE
                && m.getCarrierId() < 0
                && Polity.is(level, Polity.of(m), r.holder))) {
            double d = m.m_20280_(body);
            if (d < bd) {
                bd = d;
                best = m;
            }
        }
        return best;
    }

    /** Надсмотрщик идёт к пленному и, подойдя, бьёт его плетью. */
    private static void overseer(ServerLevel level, LivingEntity body, CaptiveBook.Rec r, long now, String why) {
        KenshiMobBase o = overseerNear(level, body, r);
        if (o == null) return;
        // The overseer must come within 2.5 blocks (6.25 squared) to lash; farther away it walks
        // toward the captive.
        if (o.m_20280_(body) > 2.5 * 2.5) {
            MobLocomotion.move(o, new MoveIntent(body.m_20182_(), Urgency.WORK, 1.15));
            // Пока идёт - кричит, но не чаще раза в 200 тиков.
            if (body instanceof ServerPlayer sp && now - r.lastWhip > 200) {
                r.lastWhip = now;
                sp.m_5661_(Component.m_237110_("alvidor.slave.shout_" + why, o.m_7755_())
                        .m_130940_(ChatFormatting.RED), true);
            }
            return;
        }
        // At most one lash every 60 ticks.
        if (now - r.lastWhip < 60) return;
        r.lastWhip = now;

        o.m_21573_().m_26573_();
        o.m_21563_().m_24960_(body, 30, 30);
        o.m_21011_(InteractionHand.MAIN_HAND, true);
        // Плеть ранит, только пока пленный в достаточно хорошем состоянии.
        if (com.alvidor.combat.Woundedness.condition(body) > 0.35f) {
            body.m_6469_(level.m_269111_().m_269333_(o), 1.5f);
        }
        level.m_5594_(null, body.m_20183_(), SoundEvents.f_12314_, SoundSource.HOSTILE, 0.8f, 0.9f);
        r.idle = 0;
        r.bolting = false;                                     // плетка кончила с непослушанием
        if (body instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237110_("alvidor.slave.whip_" + why, o.m_7755_())
                    .m_130940_(ChatFormatting.RED), true);
        }
    }

    // ------------------------------------------------------------------
    // Побег и уход
    // ------------------------------------------------------------------

    /** Побег: запись закрывается, игроку сообщается. */
    private static void escape(ServerLevel level, LivingEntity body, CaptiveBook.Rec r) {
        // The record is closed first; the player is then told they escaped.
        Captivity.close(level, r.id);
        if (body instanceof ServerPlayer sp) {
            sp.m_5661_(Component.m_237115_("alvidor.slave.escaped")
                    .m_130940_(ChatFormatting.GREEN), false);
        }
    }

    /** Отпустить из лагеря: закрыть запись и снять кандалы. */
    static void freeFromCamp(ServerLevel level, CaptiveBook.Rec r) {
        // The body is looked up before the record is closed, and shackles are removed only if it
        // is loaded.
        LivingEntity body = Captivity.find(level, r.id);
        Captivity.close(level, r.id);
        if (body != null) Shackles.unshackle(body, true);
    }

    /** Игрок-раб, вышедший из игры во дворе, отправляется в клетку. */
    public static void onLogout(ServerPlayer sp) {
        // Only records in the camp are sent to a cage; caged records are left as they are.
        CaptiveBook.Rec r = CaptiveBook.get(sp.m_284548_()).of(sp.m_20148_());
        if (r != null && r.where == CaptiveBook.Where.CAMP) {
            toCage(sp.m_284548_(), sp, r);
        }
    }

    /** Стоит ли рядом с грядкой, верстаком, печью или станком. */
    private static boolean atWork(ServerLevel level, BlockPos at) {
        // Scans a 7 × 5 × 7 box of 245 blocks around the position and stops at the first work
        // block found.
        BlockPos.MutableBlockPos p = new BlockPos.MutableBlockPos();
        for (int dx = -3; dx <= 3; dx++) {
            for (int dy = -2; dy <= 2; dy++) {
                for (int dz = -3; dz <= 3; dz++) {
                    p.m_122178_(at.m_123341_() + dx, at.m_123342_() + dy, at.m_123343_() + dz);
                    BlockState st = level.m_8055_(p);
                    Block b = st.m_60734_();
                    if (b instanceof FarmBlock || b instanceof CraftingTableBlock || b == Blocks.f_50679_) return true;
                    // The block entity is only fetched when the state says one exists.
                    if (st.m_155947_()) {
                        BlockEntity be = level.m_7702_(p);
                        if (be instanceof AbstractFurnaceBlockEntity
                                || be instanceof AbstractMachineBlockEntity
                                || be instanceof StationBlockEntity) return true;
                    }
                }
            }
        }
        return false;
    }

    // ------------------------------------------------------------------
    // debug
    // ------------------------------------------------------------------

    public static List<String> describe(ServerLevel level, BlockPos near, int r) {
        List<String> out = new ArrayList<>();
        // The first line is a header, so a list of size 1 afterwards means no captive matched.
        long t = level.m_46468_() % 24000L;
        out.add("§6[неволя]§r время суток " + t + (day(level) ? " (день, выпуск до 11000)" : " (ночь)"));
        for (CaptiveBook.Rec rec : CaptiveBook.get(level).all()) {
            if (!rec.enslaved) continue;
            LivingEntity body = Captivity.find(level, rec.id);
            BlockPos at = body != null ? body.m_20183_() : rec.cage;
            // Uses the body's position, or the cage when the body is not loaded, and compares the
            // squared distance with r squared.
            if (at == null || at.m_123331_(near) > (double) r * r) continue;
            StringBuilder b = new StringBuilder("§e").append(rec.name).append("§r ").append(rec.where)
                    .append(" держит ").append(rec.holder)
                    .append(" клетка ").append(rec.cage == null ? "-" : rec.cage.m_123344_())
                    .append(" на ").append(rec.where == CaptiveBook.Where.CAMP ? rec.work : employerOf(level, rec.id));
            if (body == null) {
                b.append(" | тело не прогружено");
            } else {
                b.append(" | за зоной ").append((int) beyond(level, rec, body.m_20183_()));
                if (body instanceof KenshiMobBase m) {
                    b.append(" роль ").append(m.brain().role())
                            .append(" город ").append(m.brain().workCity().isEmpty() ? "-" : m.brain().workCity())
                            .append(" работает ").append(working(m, level));
                    if (com.alvidor.work.WorkDispatch.isDriven(m, level)) {
                        com.alvidor.work.WorkPlan.WorkTask a = m.work.peekActive(level);
                        b.append(" наряд ").append(a == null ? "перерыв" : a.kind());
                    } else {
                        b.append(" наряда нет");
                    }
                } else {
                    b.append(" игрок, без дела ").append(rec.idle).append(" с");
                }
                com.alvidor.character.KenshiCharacter ch = com.alvidor.character.KenshiCharacter.of(body);
                if (ch != null && ch.hunger() != null) b.append(" сытость ").append((int) ch.hunger().value());
                b.append(" раны ").append(FirstAid.hasWounds(body))
                        .append(" похож на раба ").append(SlaveLook.looks(body));
                KenshiMobBase o = overseerNear(level, body, rec);
                b.append(" надсмотрщик ").append(o == null ? "нет" : o.m_7755_().getString());
            }
            out.add(b.toString());
        }
        if (out.size() == 1) out.add("невольников рядом нет");
        return out;
    }
}
