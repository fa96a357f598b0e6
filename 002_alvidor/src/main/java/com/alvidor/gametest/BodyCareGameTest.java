package com.alvidor.gametest;

import com.alvidor.block.MedBedBlock;
import com.alvidor.combat.FirstAid;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.combat.limb.ProstheticSeries;
import com.alvidor.entity.KenshiMobBase;
import com.alvidor.item.KenshiItems;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

/**
 * Which bed a wounded body asks for, and when a mob leaves a med bed, with and
 * without a damaged prosthetic.
 */
@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class BodyCareGameTest {

    private static final String PLATFORM = "gametest_platform";
    private static final int FLOOR = 2;

    /**
     * A wounded mob (chest at 40%, blood at 60%) laid on a freshly placed med
     * bed at column {@code x}; optionally with a damaged prosthetic right arm.
     */
    private static KenshiMobBase laid(GameTestHelper h, int x, boolean prosthetic) {
        ServerLevel level = h.m_177100_();
        BlockPos foot = h.m_177449_(new BlockPos(x, FLOOR, 6));
        MedBedBlock.place(level, foot);
        KenshiMobBase mob = GameTestMobs.human(h, x + 0.5, FLOOR, 6.5);
        LimbHealthData l = mob.getLimbs();
        if (prosthetic) {
            l.forceInstallProsthetic(LimbType.RIGHT_ARM, ProstheticSeries.ECONOMY);
            // A prosthetic arm at 10 HP counts as damaged and should lead to a repair bed later.
            l.setHp(LimbType.RIGHT_ARM, 10f);
        }
        // Chest at 40% and blood at 60% of their maximums make the living body wounded enough to
        // need the med bed.
        l.setHp(LimbType.CHEST, l.getMaxHp(LimbType.CHEST) * 0.4f);
        l.setBlood(l.getMaxBlood() * 0.6f);
        mob.setLimbs(l);
        // Placed on the bed after the limbs are set. medRestBed points to the same foot block, so
        // the mob starts out resting there.
        mob.m_6021_(foot.m_123341_() + 0.5, foot.m_123342_() + 0.55, foot.m_123343_() + 0.5);
        mob.medRestBed = foot;
        return mob;
    }

    /** Once the living body is healed, a mob with a damaged prosthetic leaves the med bed and asks for repair. */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 7200)
    public static void bodycareProstheticLeavesMedBed(GameTestHelper h) {
        KenshiMobBase plain = laid(h, 1, false);
        KenshiMobBase pros = laid(h, 4, true);
        // At tick 40 both must still be in bed. Otherwise a null medRestBed later could mean the
        // mob never lay down, not that it left after healing.
        h.m_177127_(40, () -> h.m_246336_(pros.medRestBed != null && plain.medRestBed != null, "предусловие: койка не удержала раненых"));

        // The checks are retried each tick until all of them hold, or the 7200-tick limit fails
        // the test.
        h.m_177361_(() -> {
            h.m_246336_(plain.medRestBed == null, "без протеза ещё лежит");
            h.m_246336_(pros.medRestBed == null, "с побитым протезом лежит, хотя живое долечено: грудь "
                    + pros.getLimbs().getNaturalHp(LimbType.CHEST) + ", кровь " + pros.getLimbs().getBlood());
            h.m_246336_(FirstAid.bedNeed(pros, pros.getLimbs()) == FirstAid.BedKind.REPAIR,
                    "встал с побитым протезом, а тело не просит ремкровать: " + FirstAid.bedNeed(pros, pros.getLimbs()));
            // Once healed, a mob without a prosthetic should ask for no bed at all.
            h.m_246336_(FirstAid.bedNeed(plain, plain.getLimbs()) == null, "здоровый без протеза всё ещё просит койку");
        });
    }

    /**
     * No bed for a healthy body, a repair bed for a damaged prosthetic, a med
     * bed first once a living part is wounded as well.
     */
    @GameTest(m_177046_ = PLATFORM, m_177042_ = 40)
    public static void bodycareBedKindByBody(GameTestHelper h) {
        KenshiMobBase mob = GameTestMobs.human(h, 3.5, FLOOR, 3.5);
        LimbHealthData l = mob.getLimbs();
        h.m_246336_(FirstAid.bedNeed(mob, l) == null, "здоровый просит койку");

        l.forceInstallProsthetic(LimbType.LEFT_LEG, ProstheticSeries.ECONOMY);
        l.setHp(LimbType.LEFT_LEG, 5f);
        mob.setLimbs(l);
        h.m_246336_(FirstAid.bedNeed(mob, mob.getLimbs()) == FirstAid.BedKind.REPAIR, "побитый протез не ведёт на ремкровать");

        // The limbs are re-read from the mob, so the stomach wound is added on top of the stored
        // damaged leg.
        l = mob.getLimbs();
        l.setHp(LimbType.STOMACH, 20f);
        mob.setLimbs(l);
        // A living wound outranks the damaged prosthetic, so MED comes before REPAIR.
        h.m_246336_(FirstAid.bedNeed(mob, mob.getLimbs()) == FirstAid.BedKind.MED, "живая рана - не на мед-кровать первой");
        // A mob with a prosthetic must want a repair kit from a chest.
        h.m_246336_(FirstAid.wantsKit(mob, KenshiItems.REPAIR_KIT.get()), "боец с протезом не хочет ремкомплект из сундука");

        h.m_177412_();
    }
}
