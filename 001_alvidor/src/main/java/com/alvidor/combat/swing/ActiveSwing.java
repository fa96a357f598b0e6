package com.alvidor.combat.swing;

import com.alvidor.combat.FriendlyFactions;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.DispositionResolver;
import com.alvidor.network.KenshiPackets;
import com.alvidor.network.SwingHitPacket;
import com.alvidor.network.SwingRecoilPacket;
import com.alvidor.skills.EntitySkills;
import com.alvidor.skills.KenshiSkill;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import javax.annotation.Nullable;

import net.minecraft.core.particles.ParticleTypes;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.Mth;
import net.minecraft.util.RandomSource;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraft.world.entity.ai.attributes.Attributes;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.enchantment.EnchantmentHelper;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.network.PacketDistributor;

import org.joml.Quaternionf;
import org.joml.Vector3f;

/**
 * Одна выполняющаяся атака.
 *
 * <p>Каждый тик активного окна проверяет, кого задевает лезвие, и наносит урон по порядку —
 * от ближнего к началу лезвия к дальнему, пока не исчерпан лимит целей окна.
 */
public final class ActiveSwing {

    /** Подшагов лезвия за тик для непрерывной проверки пересечения. */
    private static final int SUBSTEPS = 3;

    /** Добавка к хитбоксу цели (блоки). */
    private static final double HIT_TOLERANCE = 0.12;

    /** Число отрезков между старым и новым положением лезвия в {@link #sweptHit}. */
    private static final int BLADE_POINTS = 5;
    /** Толщина лезвия по умолчанию. */
    private static final double BLADE_THICKNESS = 0.28;

    private final int attackerId;
    private final AttackMove move;
    /** Множитель урона. 1 — обычная цепочка. */
    private final float bonusMult;
    /**
     * Captured once at creation. The fallback arc always uses this pitch, and this yaw plus a drag
     * clamped to maxYawDrag, so later look changes move it only sideways and only that far.
     */
    private final float baseYaw;
    private final float basePitch;

    /**
     * Сторона, по которой бьёт атака в строгом режиме. null — ещё не выбрана: её задаёт
     * первая подходящая цель. «-» — прицела нет.
     */
    @Nullable
    private String side;

    private int tick;
    private int window = -1;     // текущее фазовое окно, -1 — вне окон
    private float mult = 1f;     // убывающий множитель внутри окна (см. land)
    private int hits;            // удары в текущем окне
    private boolean cancelled;   // атака отменена — больше не попадает
    /** Всего задетых целей за атаку (для debugSummary). */
    private int totalHits;

    /**
     * Кого уже задели в текущем окне — чтобы не бить одну цель дважды.
     */
    private final Set<Integer> alreadyHit = new HashSet<>();

    /**
     * Буферы точек лезвия для sweep — переиспользуем.
     */
    private final Vec3[] bladePts = new Vec3[2];
    /**
     * Kept apart from bladePts so the previous-substep sample does not overwrite the current blade
     * ends still held in fr and tr.
     */
    private final Vec3[] bladePrev = new Vec3[2];

    /** Был ли хоть один удар, прошедший в урон. */
    private boolean landedAny;

    /** Строгий режим: бьём только выбранную сторону (см. {@link SwingTargeting}). */
    private final boolean strictSide;

    /**
     * Режим «бить всех»: атака задевает всех в зоне, не глядя на сторону
     * (кроме защищённых {@link FriendlyFactions}).
     */
    private boolean hitEveryone;
    /**
     * Шаг цепочки — для debugSummary.
     */
    private int comboIndex;

    void setHitEveryone(boolean v) { this.hitEveryone = v; }
    void setComboIndex(int idx) { this.comboIndex = idx; }

    /**
     * Создаёт удар.
     *
     * @param side       выбранная сторона; {@code null} — выбирается по первой подходящей цели
     * @param strictSide {@code true} — бить только выбранную сторону; {@code false} — бить тех,
     *                   кто не свой ({@link SwingTargeting#sameSide}) и враждебен
     */
    ActiveSwing(LivingEntity attacker, AttackMove move, @Nullable String side, float bonusMult,
                boolean strictSide) {
        this.attackerId = attacker.m_19879_();
        this.move = move;
        // May still be null here; accepts sets it later in strict mode.
        this.side = side;
        this.bonusMult = bonusMult;
        this.strictSide = strictSide;
        this.baseYaw = attacker.m_146908_();
        this.basePitch = attacker.m_146909_();
    }

    /** Прошёл ли хоть один удар в урон. */
    public boolean landedAny() { return landedAny; }

    /**
     * Дебаг-сводка: клип, шаг цепочки, сторона и сколько целей задето.
     */
    String debugSummary() {
        String s = (side == null) ? "сторона не задана"
                : ("-".equals(side)) ? "нет прицела (урона не будет)" : side;
        return move.clip + " (шаг " + comboIndex + ") · сторона " + s
                + " · задето " + totalHits;
    }

    /**
     * Шагает на один тик. Возвращает {@code false}, когда атака отработала или отменена.
     */
    boolean advance(ServerLevel level) {
        Entity e = level.m_6815_(attackerId);
        if (!(e instanceof LivingEntity attacker) || !attacker.m_6084_()) return false;
        if (cancelled) return false;

        // t is the tick before the increment, so windows are looked up at 0, 1, 2 and so on. The
        // return check sees the incremented value, so the last tick processed is totalTicks - 1.
        int t = tick++;
        int w = move.windowAt(t);
        // Leaving a window for -1 also counts as a change, so a later window starts with an empty
        // hit set, zero hits and the full multiplier.
        if (w != window) {
            // Сменилось окно — сбрасываем «кому уже прилетело» и множитель.
            window = w;
            alreadyHit.clear();
            hits = 0;
            mult = 1f;
        }
        if (w >= 0) sweep(level, attacker, move.windows[w], t);

        // Атака завершена, когда тики вышли или её отменили.
        return !cancelled && tick < move.totalTicks;
    }

    /**
     * Отменяет удар — дальше не попадает.
     */
    void cancel() {
        this.cancelled = true;
    }

    /**
     * Тиков до начала ближайшего окна, которое начинается не раньше текущего тика; -1 — таких нет.
     */
    int ticksUntilHit() {
        // Windows are scanned in array order and the first with from >= tick wins. tick is the
        // next tick advance will process, so 0 means the next call enters that window.
        for (HitWindow w : move.windows) {
            if (w.from >= tick) return w.from - tick;
        }
        return -1;
    }

    private void sweep(ServerLevel level, LivingEntity attacker, HitWindow win, int tickOfMove) {
        // Clashes, parries and landed hits all count toward maxTargets. Once the limit is reached,
        // the rest of the window only walks through.
        if (hits >= win.maxTargets) return;

        Vec3 eye = attacker.m_146892_();
        ItemStack heldStack = attacker.m_21205_();
        // Толщина для проверки без коробки лезвия: большая из полуширины и полутолщины клинка.
        double bladeThickness = Math.max(
                WeaponHitboxes.halfWidth(heldStack),
                WeaponHitboxes.halfThick(heldStack));
        // Доли [min,max] отрезка, которые занимает собственно лезвие.
        float[] range = WeaponHitboxes.segmentRange(heldStack);
        // Ищем кандидатов в пределах reach (+1, чтобы хватило до краёв).
        AABB box = new AABB(eye, eye).m_82400_(move.reach + 1.0);

        // Candidates are gathered once per tick. The attacker is passed as the excluded entity,
        // and targets already hit in this window are dropped.
        List<Entity> around = level.m_6249_(attacker, box, o ->
                o instanceof LivingEntity le
                        && le.m_6084_() && o.m_6087_()
                        && !alreadyHit.contains(o.m_19879_()));
        if (around.isEmpty()) return;

        // Направление следует за поворотом взгляда, но не дальше maxYawDrag от исходного.
        float drag = Mth.m_14036_(Mth.m_14177_(attacker.m_146908_() - baseYaw),
                -move.maxYawDrag, move.maxYawDrag);
        Vec3 base = viewVector(basePitch, baseYaw + drag);

        var trace = AttackTraces.INSTANCE.get(move.clip);

        // Example: on tick 6 of the move, in a window starting at 4 with length 4, substep 0 gives
        // phaseT = 2 + 0.5/3 ≈ 2.17 and phase ≈ 0.54.
        int tickIntoWin0 = tickOfMove - win.from;
        // The fallback angle is (phase - 0.5) times this. With arcDeg 90, the blade goes from -45°
        // at phase 0 to +45° at phase 1, centred on the aim.
        double baseHalfOffset = Math.toRadians(win.arcDeg);

        for (int sub = 0; sub < SUBSTEPS && hits < win.maxTargets; sub++) {
            // Непрерывная фаза окна: тик + (sub+0.5)/S
            float phaseT = tickIntoWin0 + (sub + 0.5f) / SUBSTEPS;
            float phase = phaseT / win.length();

            Vec3 fr, tr, pfr, ptr;
            Vec3 rNrm = null, pNrm = null;
            if (trace != null) {
                // The trace is sampled in move ticks, not window ticks. The previous sample is one
                // substep earlier and clamped at 0, so on tick 0, substep 0, prevTick -0.17
                // becomes 0.
                float traceTick = tickOfMove + (sub + 0.5f) / SUBSTEPS;
                float prevTick = traceTick - 1f / SUBSTEPS;
                trace.sampleWorld(attacker, traceTick, bladePts);
                fr = bladePts[0]; tr = bladePts[1];
                trace.sampleWorld(attacker, Math.max(0f, prevTick), bladePrev);
                pfr = bladePrev[0]; ptr = bladePrev[1];
                rNrm = trace.sampleNormal(attacker, traceTick);
                pNrm = trace.sampleNormal(attacker, Math.max(0f, prevTick));
            } else {
                // Без трассы — дуга в плоскости окна вокруг направления прицела.
                Vec3 dir = swingDir(base, win.plane, (phase - 0.5) * baseHalfOffset);
                // The fallback blade runs from 0.3 blocks out from the eye to full reach.
                fr = eye.m_82549_(dir.m_82490_(0.3));
                tr = eye.m_82549_(dir.m_82490_(move.reach));
                // Steps the phase back by one substep in window units. Math.max(1, ...) keeps this
                // divisor non-zero for a zero-length window.
                Vec3 dirPrev = swingDir(base, win.plane,
                        (phase - 1.0f / (SUBSTEPS * Math.max(1, win.length())) - 0.5) * baseHalfOffset);
                pfr = eye.m_82549_(dirPrev.m_82490_(0.3));
                ptr = eye.m_82549_(dirPrev.m_82490_(move.reach));
            }

            List<LivingEntity> candidates = new ArrayList<>();
            // Обрезаем отрезок до собственно лезвия.
            Vec3 wFrom = fr.m_82549_(tr.m_82546_(fr).m_82490_(range[0]));
            Vec3 wTo = fr.m_82549_(tr.m_82546_(fr).m_82490_(range[1]));
            Vec3 wPrevFrom = pfr.m_82549_(ptr.m_82546_(pfr).m_82490_(range[0]));
            Vec3 wPrevTo = pfr.m_82549_(ptr.m_82546_(pfr).m_82490_(range[1]));
            BladeBox boxNow = BladeBox.of(wFrom, wTo, rNrm, heldStack);
            BladeBox boxPrev = BladeBox.of(wPrevFrom, wPrevTo, pNrm, heldStack);
            // Коробка, заметённая лезвием между прошлым и текущим подшагом.
            BladeBox sweptBox = boxNow != null ? boxNow.spanTo(boxPrev) : null;

            if (SwingDebug.on()) {
                SwingDebug.origin(eye);
                if (sweptBox != null) {
                    var corners = sweptBox.corners();
                    for (int[] edge : BladeBox.EDGES) {
                        SwingDebug.seg(corners[edge[0]], corners[edge[1]], (byte) 0);
                    }
                } else {
                    SwingDebug.seg(wFrom, wTo, (byte) 0);
                }
            }

            for (Entity o : around) {
                // around was filtered only once, so a target hit in an earlier substep of this
                // tick must be skipped here.
                if (alreadyHit.contains(o.m_19879_())) continue;
                var aa = o.m_20191_().m_82400_(HIT_TOLERANCE);
                boolean hit;
                if (sweptBox != null) {
                    hit = sweptBox.hits(aa);
                } else {
                    hit = sweptHit(aa.m_82400_(bladeThickness), wPrevFrom, wPrevTo, wFrom, wTo);
                }
                if (!hit) continue;
                // The cast holds because the search filter admits only LivingEntity.
                candidates.add((LivingEntity) o);
            }

            // Бьём по порядку: ближние к началу лезвия — первыми.
            Vec3 eyeF = fr;
            // Sorted by squared distance to the current hilt point fr. Order matters because
            // maxTargets cuts the list and each landed hit lowers mult: 1, 0.55, 0.3025 and so on.
            candidates.sort(Comparator.comparingDouble(o -> eyeF.m_82557_(o.m_20182_())));

            for (LivingEntity o : candidates) {
                if (hits >= win.maxTargets) break;
                // Targets rejected here or for line of sight are not added to alreadyHit and use
                // no target slot, so later substeps and ticks test them again.
                if (!accepts(attacker, o)) {
                    SwingDebug.box(o.m_20191_(), (byte) 2); // мимо: не та сторона
                    continue;
                }
                // In strict mode with no side yet, accepts has already fixed side from this
                // target, even if it is then skipped for line of sight.
                if (!attacker.m_142582_(o)) {
                    SwingDebug.box(o.m_20191_(), (byte) 3); // мимо: нет прямой видимости
                    continue;
                }
                SwingDebug.box(o.m_20191_(), (byte) 1); // попал
                SwingDebug.seg(eye, o.m_20191_().m_82399_(), (byte) 1);
                land(attacker, o, win);
            }
        }
    }

    private boolean accepts(LivingEntity attacker, LivingEntity o) {
        // Не бьём тех, кого защищает дружественная фракция игрока.
        if (attacker instanceof Player pp && FriendlyFactions.shieldedFrom(pp, o)) return false;

        // Режим «бить всех»: сторона не важна.
        if (hitEveryone) return true;

        // Same side is refused before anything else, even for the attacker's last attacker or a
        // mob's current target.
        if (!strictSide) {
            if (SwingTargeting.sameSide(attacker, o)) return false; // не бить своих
            if (o == attacker.m_21188_()) return true;             // тот, кто нас ударил
            if (attacker instanceof Mob m && m.m_5448_() == o) return true; // текущая цель моба
            return DispositionResolver.shouldAttack(attacker, o);
        }

        // Строгий режим: бьём только выбранную сторону.
        String vs = SwingTargeting.sideKey(o);
        // side is set here at most once. After that, only targets with the same side key pass, and
        // a target sharing the attacker's key never sets it.
        if (side == null) {
            if (vs.equals(SwingTargeting.sideKey(attacker))) return false;
            side = vs; // первая подходящая цель задаёт сторону
            return true;
        }
        return side.equals(vs);
    }

    private void land(LivingEntity attacker, LivingEntity o, HitWindow win) {
        float base = (float) attacker.m_21133_(Attributes.f_22281_);
        DamageSource src = (attacker instanceof Player p)
                ? attacker.m_9236_().m_269111_().m_269075_(p)
                : attacker.m_9236_().m_269111_().m_269333_(attacker);
        // Computed before the clash and parry checks, which return without using it.
        float dmg = base * mult * bonusMult * win.damageMult;
        // Цель сама сейчас бьёт — клинки сталкиваются, урона нет.
        if (SwingRegistry.get(attacker.m_9236_()).isBusy(o)) {
            onClash(attacker, o);
            alreadyHit.add(o.m_19879_());
            hits++;
            totalHits++;
            return;
        }
        BlockDefence.Result def = BlockDefence.resolve(o, attacker);
        if (def == BlockDefence.Result.PARRIED) {
            onParried(attacker, o);
            alreadyHit.add(o.m_19879_());
            hits++;
            totalHits++;
            return;
        }
        boolean dead = false;
        if (def == BlockDefence.Result.BLOCKED) {
            // Блок: поглощённая часть уходит в защиту, проходит только damageThrough.
            BlockDefence.onDamageAbsorbed(o, dmg * (1f - BlockDefence.damageThrough(o)));
            dmg *= BlockDefence.damageThrough(o);
            onBlocked(attacker, o);
        }
        // Trail, knockback, the attacker calls and weapon wear happen only when the hurt call
        // accepts the damage. Zero damage after a block skips them all.
        if (dmg > 0f && o.m_6469_(src, dmg)) {
            landedAny = true;
            flashTrail(attacker);
            attacker.m_21335_(o);
            hitKnockback(attacker, o);
            attacker.m_19970_(attacker, o);
            wearWeapon(attacker, o);
            // dead is read right after this hurt call, so only a kill by this hit notifies a
            // KenshiMobBase attacker.
            dead = !o.m_6084_();
        }
        alreadyHit.add(o.m_19879_());
        hits++;
        totalHits++;
        // mult drops even when the hurt call was refused or the damage was zero, so the next
        // target in this window still gets less.
        mult *= 0.55f; // каждая следующая цель в окне получает меньше
        if (dead && attacker instanceof KenshiMobBase mob) {
            mob.onKilledEnemy(o);
        }
    }

    /**
     * Износ оружия игрока при попадании — через {@link ItemStack#m_41640_}.
     */
    private static void wearWeapon(LivingEntity attacker, LivingEntity o) {
        if (!(attacker instanceof Player pp)) return;
        ItemStack held = pp.m_21205_();
        // Skips the wear call for an empty hand or for an item this check rules out.
        if (held.m_41619_() || !held.m_41763_()) return;
        held.m_41640_(o, pp);
    }

    /**
     * Рассылает вспышку следа удара игрокам в радиусе 64 блоков (4096 — квадрат расстояния).
     */
    private static void flashTrail(LivingEntity attacker) {
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return;
        SwingHitPacket pkt = new SwingHitPacket(attacker.m_20148_());
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_20280_(attacker) <= 4096.0) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    /**
     * Пересечение лезвия с хитбоксом: концы, текущий отрезок {@code hilt-tip} и отрезки между
     * старым ({@code prevHilt-prevTip}) и новым положением в BLADE_POINTS+1 точках.
     */
    private static boolean sweptHit(AABB aa, Vec3 prevHilt, Vec3 prevTip, Vec3 hilt, Vec3 tip) {
        // Endpoints and the current segment are tested first. Then BLADE_POINTS + 1 segments join
        // matching points of the old and new blade, at f = 0, 0.2, 0.4, 0.6, 0.8, 1 for 5.
        if (aa.m_82390_(hilt) || aa.m_82390_(tip)) return true;
        if (!aa.m_82371_(hilt, tip).isEmpty()) return true;
        for (int i = 0; i <= BLADE_POINTS; i++) {
            double f = i / (double) BLADE_POINTS;
            Vec3 p = prevHilt.m_82549_(prevTip.m_82546_(prevHilt).m_82490_(f));
            Vec3 c = hilt.m_82549_(tip.m_82546_(hilt).m_82490_(f));
            if (!aa.m_82371_(p, c).isEmpty()) return true;
        }
        return false;
    }

    /**
     * Столкновение клинков: искры, звон и отдача у обоих.
     */
    private static void onClash(LivingEntity attacker, LivingEntity o) {
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 at = contactPoint(attacker, o);
        sparks(sl, at, attacker.m_20182_().m_82546_(o.m_20182_()).m_82541_(), 12, 0.42);
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12201_, SoundSource.PLAYERS, 1f, 0.6f);
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.2f, 1.7f);
        recoil(attacker, 0);
        recoil(o, 0);
    }

    /**
     * Парирование: искры по взгляду защитника, звук, опыт защиты, отмена атаки
     * и отдача атакующего с оглушением на 40 тиков.
     */
    private static void onParried(LivingEntity attacker, LivingEntity o) {
        if (!(o.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 at = contactPoint(attacker, o);
        sparks(sl, at, o.m_20154_(), 18, 0.60);
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_144243_, SoundSource.PLAYERS, 1f, 1.5f);
        sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_, SoundSource.PLAYERS, 0.25f, 2f);
        grantDefenceXp(o, 2f);
        notifyBlock(attacker, o);
        // Cancels the attacker's swing through the registry. The 40-tick stun goes out with the
        // recoil.
        SwingRegistry.get(attacker.m_9236_()).cancel(attacker);
        recoil(attacker, 40);
    }

    /**
     * Блок: искры, звук по типу защиты, опыт защиты и отдача атакующего. Урон при этом
     * проходит частично (см. land).
     */
    private static void onBlocked(LivingEntity attacker, LivingEntity o) {
        if (!(o.m_9236_() instanceof ServerLevel sl)) return;
        Vec3 at = contactPoint(attacker, o);
        sparks(sl, at, o.m_20154_(), 4, 0.22);
        sl.m_8767_(ParticleTypes.f_123762_, at.f_82479_, at.f_82480_, at.f_82481_, 3, 0.1, 0.1, 0.1, 0.01);
        // Блок клинком звенит металлом, иначе — звук щита.
        if (BlockDefence.guardOf(o) == BlockDefence.Guard.BLADE) {
            sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11668_,
                    SoundSource.PLAYERS, 0.3f, 1.7f);
            sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_11744_, SoundSource.PLAYERS, 1f, 0.8f);
        } else {
            sl.m_6263_(null, at.f_82479_, at.f_82480_, at.f_82481_, SoundEvents.f_12346_,
                    SoundSource.PLAYERS, 0.8f, 0.7f);
        }
        grantDefenceXp(o, 1f);
        notifyBlock(attacker, o);
        recoil(attacker, 0);
    }

    /**
     * Сообщает игрокам в радиусе 64 блоков от цели о блоке или парировании.
     */
    private static void notifyBlock(LivingEntity attacker, LivingEntity o) {
        if (!(o.m_9236_() instanceof ServerLevel sl)) return;
        SwingHitPacket pkt = new SwingHitPacket(attacker.m_20148_(), o.m_19879_());
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_20280_(o) <= 4096.0) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    /** Точка контакта — середина между глазами обоих, чуть ниже. */
    private static Vec3 contactPoint(LivingEntity attacker, LivingEntity o) {
        Vec3 mid = attacker.m_146892_().m_82549_(o.m_146892_()).m_82490_(0.5);
        return new Vec3(mid.f_82479_, mid.f_82480_ - 0.25, mid.f_82481_);
    }

    /**
     * Искры частицами {@link CombatParticles#SPARK}.
     * @param away   направление разлёта
     * @param spread множитель скорости искр
     */
    private static void sparks(ServerLevel sl, Vec3 at, Vec3 away, int count, double spread) {
        RandomSource rnd = sl.f_46441_;
        // A near-zero direction cannot be normalised, so the sparks then fly straight up.
        Vec3 dir = away.m_82556_() < 1.0e-4 ? new Vec3(0, 1, 0) : away.m_82541_();
        for (int i = 0; i < count; i++) {
            // Разлёт в сторону dir, вверх и со случайным разбросом.
            double vx = dir.f_82479_ * 0.5 + (rnd.m_188500_() - 0.5) * 1.3;
            double vy = 0.45 + rnd.m_188500_() * 0.75;
            double vz = dir.f_82481_ * 0.5 + (rnd.m_188500_() - 0.5) * 1.3;
            // Speed factor spans spread × 0.55 to spread × 1.45. vy is 0.45 to 1.2, so sparks
            // always rise.
            double tempo = spread * (0.55 + rnd.m_188500_() * 0.9);
            sl.m_8767_(CombatParticles.SPARK.get(), at.f_82479_, at.f_82480_, at.f_82481_, 0,
                    vx * tempo, vy * tempo, vz * tempo, 1.0);
        }
    }

    /**
     * Рассылает отдачу (и оглушение на stunTicks) игрокам в радиусе 64 блоков от атакующего.
     */
    private static void recoil(LivingEntity attacker, int stunTicks) {
        if (!(attacker.m_9236_() instanceof ServerLevel sl)) return;
        SwingRecoilPacket pkt = new SwingRecoilPacket(attacker.m_19879_(), stunTicks);
        for (ServerPlayer p : sl.m_6907_()) {
            if (p.m_20280_(attacker) <= 4096.0) {
                KenshiPackets.CHANNEL.send(PacketDistributor.PLAYER.with(() -> p), pkt);
            }
        }
    }

    /** Опыт защиты за блок или парирование. */
    private static void grantDefenceXp(LivingEntity o, float xp) {
        EntitySkills.addXp(o, KenshiSkill.MELEE_DEFENCE, xp);
    }

    private static void hitKnockback(LivingEntity attacker, LivingEntity o) {
        float kb = (float) attacker.m_21133_(Attributes.f_22282_)
                + EnchantmentHelper.m_44894_(attacker);
        // Strength is the attribute plus the enchantment bonus. Zero or negative means no push and
        // no damping of the attacker. 0.017453292 converts degrees to radians.
        if (kb <= 0f) return;
        o.m_147240_(kb * 0.5f, Mth.m_14031_(attacker.m_146908_() * 0.017453292F),
                -Mth.m_14089_(attacker.m_146908_() * 0.017453292F));
        attacker.m_20256_(attacker.m_20184_().m_82542_(0.6, 1, 0.6)); // гасим инерцию атакующего
    }

    /** Единичный вектор взгляда по pitchDeg (+ вниз) и yawDeg, как у Entity#getViewVector. */
    private static Vec3 viewVector(float pitchDeg, float yawDeg) {
        // Examples: pitch 0, yaw 0 gives (0, 0, 1); yaw 90 gives (-1, 0, 0); pitch 90 gives (0,
        // -1, 0).
        float pr = pitchDeg * 0.017453292F, yr = -yawDeg * 0.017453292F;
        float cy = Mth.m_14089_(yr), sy = Mth.m_14031_(yr), cp = Mth.m_14089_(pr), sp = Mth.m_14031_(pr);
        return new Vec3(sy * cp, -sp, cy * cp);
    }

    /**
     * Поворачивает прицел на угол rad в плоскости {@link HitWindow.Plane}.
     */
    private static Vec3 swingDir(Vec3 aim, HitWindow.Plane plane, double rad) {
        if (plane == HitWindow.Plane.HORIZONTAL) {
            // Поворот вокруг оси Y.
            double cs = Math.cos(rad), sn = Math.sin(rad);
            // The rotation keeps y, so the arc stays level and the vector length is unchanged.
            return new Vec3(aim.f_82479_ * cs - aim.f_82481_ * sn, aim.f_82480_, aim.f_82479_ * sn + aim.f_82481_ * cs);
        }
        // Вертикальная плоскость: поворот вокруг горизонтальной оси поперёк прицела.
        Vec3 axis = new Vec3(aim.f_82481_, 0, -aim.f_82479_);
        if (axis.m_82556_() < 1.0e-6) axis = new Vec3(1, 0, 0);
        axis = axis.m_82541_();
        Vector3f d = new Vector3f((float) aim.f_82479_, (float) aim.f_82480_, (float) aim.f_82481_);
        new Quaternionf().rotationAxis((float) rad, (float) axis.f_82479_, (float) axis.f_82480_, (float) axis.f_82481_).transform(d);
        return new Vec3(d.x, d.y, d.z);
    }
}
