package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.projectile.BallistaBoltEntity;
import com.alvidor.entity.projectile.BoltJanitor;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Проверяет удаление болтов баллисты по времени рождения {@code KenshiBornAt},
 * в том числе развёрткой {@link BoltJanitor} без тика снаряда.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class BallistaBoltGameTest {

    private static final String PLATFORM = "gametest_platform";

    /**
     * Болт с записанным в NBT временем рождения; {@code null} — болт без метки,
     * как сохранённый до ограничения полёта.
     */
    private static BallistaBoltEntity bolt(GameTestHelper h, int x, Long born) {
        BallistaBoltEntity b = KenshiEntities.BALLISTA_BOLT.get().m_20615_(h.m_177100_());
        h.m_246336_(b != null, "не удалось создать болт");
        BlockPos p = h.m_177449_(new BlockPos(x, 4, 4));
        b.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
        // The bolt's own data goes through save and load, so KenshiBornAt is read the same way as
        // from a world save. Removing the key stands for a bolt saved before the limit existed.
        CompoundTag tag = new CompoundTag();
        b.m_20240_(tag);
        if (born == null) tag.m_128473_("KenshiBornAt");
        else tag.m_128356_("KenshiBornAt", born);
        b.m_20258_(tag);
        h.m_177100_().m_7967_(b);
        return b;
    }

    /** Болт числится в уровне и не удалён. */
    private static boolean inWorld(GameTestHelper h, BallistaBoltEntity b) {
        // Both checks are needed: the level must still map the UUID to this exact instance, and
        // the instance must not be flagged removed.
        return h.m_177100_().m_8791_(b.m_20148_()) == b && !b.m_213877_();
    }

    /** Болт без метки времени рождения удаляется сразу. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "ballista_bolt", m_177042_ = 20)
    public static void savedBeforeLimitIsRemovedAtOnce(GameTestHelper h) {
        // Birth times use game time in ticks, so now - 1000 means 1000 ticks of flight.
        long now = h.m_177100_().m_46467_();
        BallistaBoltEntity legacy = bolt(h, 2, null);
        BallistaBoltEntity fresh = bolt(h, 6, now);
        // Проверяем через пару тиков, когда болты успеют тикнуть.
        h.m_177306_(2, () -> {
            // Контроль опроса: если и свежего болта нет в мире, стенд просто
            // не мерит — и зелёный тем самым перестаёт что-то значить.
            h.m_246336_(inWorld(h, fresh), "контроль: свежего болта нет в мире — стенд не мерит");
            h.m_277053_(inWorld(h, legacy), "болт, сохранённый до ограничения полёта, в мире");
            // The fresh bolt is discarded before succeeding so it does not outlive the test.
            fresh.m_146870_();
            h.m_177412_();
        });
    }

    /** Болт, летящий 1000 тиков, удаляется. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "ballista_bolt", m_177042_ = 20)
    public static void longFlightIsRemoved(GameTestHelper h) {
        long now = h.m_177100_().m_46467_();
        // The fresh bolt, at age zero, is the control: only the 1000-tick age may cause removal.
        BallistaBoltEntity old = bolt(h, 2, now - 1000L);
        BallistaBoltEntity fresh = bolt(h, 6, now);
        h.m_177306_(2, () -> {
            h.m_246336_(inWorld(h, fresh), "контроль: свежего болта нет в мире — стенд не мерит");
            h.m_277053_(inWorld(h, old), "болт летит 1000 тиков и всё ещё в мире");
            fresh.m_146870_();
            h.m_177412_();
        });
    }

    /** Развёртка удаляет истёкший болт без его тика и не трогает свежий. */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "ballista_bolt", m_177042_ = 20)
    public static void sweepRemovesWithoutTick(GameTestHelper h) {
        long now = h.m_177100_().m_46467_();
        BallistaBoltEntity aging = bolt(h, 2, now);
        BallistaBoltEntity fresh = bolt(h, 6, now);
        h.m_246336_(inWorld(h, aging), "контроль: свежий болт не добавлен — стенд не мерит");
        // Состариваем болт вручную: перезаписываем KenshiBornAt в NBT
        // и перезагружаем сущность.
        CompoundTag tag = new CompoundTag();
        aging.m_20240_(tag);
        tag.m_128356_("KenshiBornAt", now - 1000L);
        aging.m_20258_(tag);

        // The sweep runs at once, before any tick, so only the sweep can have removed the bolt.
        BoltJanitor.sweep(h.m_177100_());

        h.m_277053_(inWorld(h, aging), "чистка не убрала истёкший болт без его тика");
        h.m_246336_(inWorld(h, fresh), "чистка убрала свежий болт");
        fresh.m_146870_();
        h.m_177412_();
    }
}
