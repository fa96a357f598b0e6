package com.alvidor.gametest;

import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.projectile.BoltJanitor;
import com.alvidor.entity.projectile.HarpoonEntity;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.nbt.CompoundTag;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Ростовые стенда: настоящий болт в настоящем мире, только «возраст»
 * подставлен руками — иначе ждать предельный срок полёта для каждой проверки смысла нет.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class HarpoonGameTest {

    private static final String PLATFORM = "gametest_platform";

    /** Болт с заданной отметкой выстрела; {@code null} — без отметки. */
    private static HarpoonEntity bolt(GameTestHelper h, int x, Long born) {
        HarpoonEntity b = KenshiEntities.HARPOON.get().m_20615_(h.m_177100_());
        h.m_246336_(b != null, "не удалось создать болт");
        // Every bolt is at relative y 4; the x argument keeps bolts in one test apart, at 2 and 6.
        BlockPos p = h.m_177449_(new BlockPos(x, 4, 4));
        b.m_7678_(p.m_123341_() + 0.5, p.m_123342_(), p.m_123343_() + 0.5, 0f, 0f);
        // Отметку кладём как сохранённую — тем же путём, что и реальный мир.
        CompoundTag tag = new CompoundTag();
        // Full state is saved first, so reading it back changes only the KenshiBornAt mark.
        b.m_20240_(tag);
        if (born == null) {
            tag.m_128473_("KenshiBornAt"); // отметки нет — болт старого сейва
        } else {
            tag.m_128356_("KenshiBornAt", born);
        }
        // Loading goes through the same read path as a world load.
        b.m_20258_(tag);
        h.m_177100_().m_7967_(b);
        return b;
    }

    private static boolean inWorld(GameTestHelper h, HarpoonEntity b) {
        // The level must return this very instance for its UUID, and the bolt must not be marked
        // removed.
        return h.m_177100_().m_8791_(b.m_20148_()) == b && !b.m_213877_();
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "harpoon", m_177042_ = 20)
    public static void savedBeforeLimitIsRemovedAtOnce(GameTestHelper h) {
        long now = h.m_177100_().m_46467_();
        HarpoonEntity legacy = bolt(h, 2, null);   // выпущен до обновления, возраст неизвестен
        HarpoonEntity fresh = bolt(h, 6, now);     // обычный только что выпущенный

        // The two-tick delay lets both bolts tick before anything is checked.
        h.m_177306_(2L, () -> {
            // The fresh bolt is the control; if it is gone too, the missing old bolt proves
            // nothing.
            h.m_246336_(inWorld(h, fresh), "контроль: свежего болта нет в мире — стенд не мерит");
            h.m_277053_(inWorld(h, legacy),
                    "болт, сохранённый до ограничения полёта, в мире");
            // The control bolt is discarded so it does not outlive the test.
            fresh.m_146870_();
            h.m_177412_();
        });
    }

    @GameTest(m_177046_ = PLATFORM, m_177043_ = "harpoon", m_177042_ = 20)
    public static void longFlightIsRemoved(GameTestHelper h) {
        long now = h.m_177100_().m_46467_();
        // The mark is 1000 ticks in the past, so the bolt's age is 1000.
        HarpoonEntity old = bolt(h, 2, now - 1000L);
        HarpoonEntity fresh = bolt(h, 6, now);

        h.m_177306_(2L, () -> {
            h.m_246336_(inWorld(h, fresh), "контроль: свежего болта нет в мире — стенд не мерит");
            h.m_277053_(inWorld(h, old),
                    "болт летит 1000 тиков и всё ещё в мире");
            fresh.m_146870_();
            h.m_177412_();
        });
    }

    /**
     * Истёкший болт убирает общий проход по миру, без тика самого болта.
     */
    @GameTest(m_177046_ = PLATFORM, m_177043_ = "harpoon", m_177042_ = 20)
    public static void sweepRemovesWithoutTick(GameTestHelper h) {
        long now = h.m_177100_().m_46467_();
        HarpoonEntity aging = bolt(h, 2, now);
        HarpoonEntity fresh = bolt(h, 6, now);
        // The bolt must be present before aging, or its later absence would prove nothing.
        h.m_246336_(inWorld(h, aging), "контроль: свежий болт не добавлен — стенд не мерит");

        // Старим болт через сохранённую отметку.
        CompoundTag tag = new CompoundTag();
        aging.m_20240_(tag);
        // The tag was just saved from this bolt, so only its birth mark moves back 1000 ticks.
        tag.m_128356_("KenshiBornAt", now - 1000L);
        aging.m_20258_(tag);

        // Ни одного тика болту не дали — убирает только проход по миру.
        BoltJanitor.sweep(h.m_177100_());
        h.m_277053_(inWorld(h, aging),
                "чистка не убрала истёкший болт без его тика");
        h.m_246336_(inWorld(h, fresh), "чистка убрала свежий болт");
        fresh.m_146870_();
        h.m_177412_();
    }
}
