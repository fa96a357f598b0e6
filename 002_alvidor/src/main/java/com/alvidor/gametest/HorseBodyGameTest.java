/*
 * Checks that a vanilla horse carries the mod's limb body. It spawns a horse, asserts the horse
 * implements KenshiAnimalEntity, and then checks the body five ticks later. The delayed check
 * reads the head's max HP and counts the hit boxes. It then deals one 8-point hit, which must
 * lower the summed limb HP without killing the horse.
 */
package com.alvidor.gametest;

import com.alvidor.animal.KenshiAnimalEntity;
import com.alvidor.combat.limb.BodyRig;
import com.alvidor.combat.limb.LimbHealthData;
import com.alvidor.combat.limb.LimbType;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.animal.horse.Horse;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class HorseBodyGameTest {

    @GameTest(m_177046_ = "gametest_platform", m_177042_ = 60)
    public static void horseBodyIsKenshi(GameTestHelper h) {
        ServerLevel level = h.m_177100_();
        // Creation can return null; the assertion stops the test before the horse is used.
        Horse horse = EntityType.f_20457_.m_20615_(level);
        h.m_246336_(horse != null, "лошадь не создалась");
        BlockPos at = h.m_177449_(new BlockPos(2, 2, 2));
        // The +0.5 offsets centre the horse in the block; yaw and pitch are zero.
        horse.m_7678_(at.m_123341_() + 0.5, at.m_123342_(), at.m_123343_() + 0.5, 0f, 0f);
        level.m_7967_(horse);

        // The test needs the vanilla Horse object itself to implement the interface; the cast in
        // the callback below relies on this.
        h.m_246336_(horse instanceof KenshiAnimalEntity,
                "у лошади нет тела Kenshi (миксин не встал)");

        // The body checks run 5 ticks after spawning, and success is reported from inside this
        // callback.
        h.m_177306_(5L, () -> {
            KenshiAnimalEntity a = (KenshiAnimalEntity) horse;
            LimbHealthData l = a.body().get();
            float head = l.getMaxHp(LimbType.HEAD);
            // Accepts 70 to 90 around the expected 80.
            h.m_246336_(head > 70f && head < 90f,
                    "голова коня — " + head + " (ждали 80: взрослый, ОЗ× 2, слабее человека)");
            // коробки попадания разложены по телу
            int boxes = BodyRig.boxes(horse, null, 0f).size();
            // BodyRig.boxes is called with a null second argument and 0f; at least 8 boxes are
            // required.
            h.m_246336_(boxes >= 8, "коробок попадания " + boxes);
            // удар доходит до частей тела
            float before = total(l);
            // Deals 8 damage from a source taken from the level's damage sources.
            horse.m_6469_(level.m_269111_().m_269264_(), 8f);
            // Reads the body data again instead of reusing l, so the comparison works whether
            // get() returns the same object or a fresh one.
            float after = total(a.body().get());
            h.m_246336_(after < before,
                    "урон не дошёл до частей тела: " + before + " → " + after);
            h.m_246336_(horse.m_6084_(), "конь умер от одного удара в 8");
            h.m_177412_();
        });
    }

    /**
     * Sums current HP over every LimbType, giving one number to compare before and after the hit.
     */
    private static float total(LimbHealthData l) {
        float s = 0f;
        for (LimbType t : LimbType.values()) s += l.getHp(t);
        return s;
    }
}
