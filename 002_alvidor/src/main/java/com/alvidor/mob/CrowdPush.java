package com.alvidor.mob;

import java.util.function.Predicate;

import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntitySelector;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameRules;
import net.minecraft.world.phys.AABB;

/**
 * Расталкивание соседей по снимку мира и урон от скученности
 * по правилу {@code maxEntityCramming}.
 */
public final class CrowdPush {
    /** Больше стольких соседей за вызов не толкаем. */
    static final int MAX_PUSH = 8;

    private CrowdPush() {}

    /** Запас окна поиска соседей вокруг AABB, блоки. */
    private static final double MARGIN = 1.5;

    /** Флаг {@code -Dalvidor.vanillaPush=true}: оставить штатное расталкивание. */
    private static final boolean VANILLA = Boolean.getBoolean("alvidor.vanillaPush");

    /**
     * Толкнуть пересекающихся соседей из снимка. {@code false}, если
     * включён {@link #VANILLA} или снимка мира нет.
     */
    public static boolean push(LivingEntity self) {
        if (VANILLA || !(self.m_9236_() instanceof ServerLevel level)) return false;
        WorldSnapshot s = MobScheduler.snapshot(level);
        // With no snapshot, or an empty one, nothing is pushed and the call reports false.
        if (s == null || s.n == 0) return false;
        AABB box = self.m_20191_();
        boolean noTeams = level.m_6188_().m_83491_().isEmpty();
        // Без команд проверяем пригодность соседа напрямую.
        Predicate<Entity> pushable = noTeams ? null : EntitySelector.m_20421_(self);
        int cram = level.m_46469_().m_46215_(GameRules.f_46149_);
        int overlapping = 0;
        int notPassengers = 0;
        int pushed = 0;
        // Cells are scanned over the AABB widened by MARGIN on X and Z.
        for (int cx = WorldSnapshot.cell(box.f_82288_ - MARGIN); cx <= WorldSnapshot.cell(box.f_82291_ + MARGIN); cx++) {
            for (int cz = WorldSnapshot.cell(box.f_82290_ - MARGIN); cz <= WorldSnapshot.cell(box.f_82293_ + MARGIN); cz++) {
                int slot = s.cellSlot(cx, cz);
                if (slot < 0) continue;
                var pp = s.packPos;
                for (int p = s.cellStart(slot), end = p + s.cellLen(slot); p < end; p++) {
                    // packPos holds five doubles per entry: x, y, z, half-width and height.
                    int o = p * 5;
                    double px = pp[o];
                    double py = pp[o + 1];
                    double pz = pp[o + 2];
                    // Грубый отсев по упакованной позиции, полуширине и высоте.
                    double hw = pp[o + 3] + MARGIN;
                    if (px + hw < box.f_82288_ || px - hw > box.f_82291_) continue;
                    if (pz + hw < box.f_82290_ || pz - hw > box.f_82293_) continue;
                    // py is the entity's bottom, so its top is py plus the packed height.
                    if (py - MARGIN > box.f_82292_ || py + pp[o + 4] + MARGIN < box.f_82289_) continue;
                    Entity e = s.ref[s.packIdx[p]];
                    // Snapshot references can be out of date. Null, self, removed entities and
                    // entities in another level are skipped.
                    if (e == null || e == self || e.m_213877_() || e.m_9236_() != level) continue;
                    if (!e.m_20191_().m_82381_(box)) continue;
                    if (noTeams ? (e.m_5833_() || !e.m_6094_()) : !pushable.test(e)) continue;
                    overlapping++;
                    if (!e.m_20159_()) notPassengers++;
                    // Only the first MAX_PUSH entities are pushed, but every overlapping one still
                    // counts toward cramming.
                    if (pushed < MAX_PUSH) {
                        // У не-игроков флаг импульса после толчка возвращается прежним.
                        boolean selfImpulse = self.f_19812_;
                        boolean otherImpulse = e.f_19812_;
                        e.m_7334_(self);
                        if (!(self instanceof Player)) self.f_19812_ = selfImpulse;
                        if (!(e instanceof Player)) e.f_19812_ = otherImpulse;
                        pushed++;
                    }
                }
            }
        }
        // A cram value of 0 or less turns damage off. Example: with cram 24 it takes 24 or more
        // overlaps, and then the m_188503_(4) roll must also come up 0.
        if (cram > 0 && overlapping > cram - 1 && self.m_217043_().m_188503_(4) == 0) {
            // Пассажиры в {@code notPassengers} не засчитываются.
            if (notPassengers > cram - 1) {
                self.m_6469_(self.m_269291_().m_269354_(), 6.0F);
            }
        }
        // true means the snapshot path ran, even if nobody was pushed.
        return true;
    }
}
