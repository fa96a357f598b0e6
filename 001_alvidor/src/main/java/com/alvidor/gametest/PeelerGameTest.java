/*
 * Game test that places a peeler block, puts a freshly spawned mob into it and watches for one
 * minute. A listener on the Forge event bus sets two flags when items of the two checked kinds
 * appear near the block. Progress is logged every three seconds, and one tick after the window the
 * test asserts that at least one limb was taken and that both flags were set. The helper methods
 * build the logged limb, amputation and floor summaries from the mob's limb state and nearby item
 * entities.
 */
package com.alvidor.gametest;

import com.alvidor.AlviDor;
import com.alvidor.block.KenshiBlocks;
import com.alvidor.block.peeler.PeelerBlockEntity;
import com.alvidor.combat.limb.LimbType;
import com.alvidor.entity.KenshiEntities;
import com.alvidor.entity.KenshiMobBase;

import net.minecraft.core.BlockPos;
import net.minecraft.gametest.framework.GameTest;
import net.minecraft.gametest.framework.GameTestHelper;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.item.Items;
import net.minecraft.world.phys.AABB;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.EntityJoinLevelEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.gametest.GameTestHolder;
import net.minecraftforge.gametest.PrefixGameTestTemplate;
import net.minecraftforge.registries.ForgeRegistries;

import java.util.function.Consumer;

@GameTestHolder("alvidor")
@PrefixGameTestTemplate(false)
public class PeelerGameTest {

    /**
     * With the template prefix turned off, this bare name is the structure the test is built on.
     */
    private static final String PLATFORM = "gametest_platform";
    /**
     * At 20 ticks per second, 1200 ticks is the 60 s watch window; the final check runs at tick
     * 1201.
     */
    private static final int WATCH_TICKS = 1_200; // 60 с

    @GameTest(m_177046_ = PLATFORM, m_177042_ = 1_400)
    public static void peelerTakesLimbsAndDropsSkinAndBone(GameTestHelper helper) {
        ServerLevel level = helper.m_177100_();
        BlockPos pos = helper.m_177449_(new BlockPos(2, 2, 2));

        level.m_46597_(pos, KenshiBlocks.PEELER.get().m_49966_());
        // If the block entity at the position is not a peeler, the test fails here and nothing
        // else is scheduled.
        if (!(level.m_7702_(pos) instanceof PeelerBlockEntity peeler)) {
            helper.m_177284_("шелушильня не поставилась"); return;
        }
        // убираем посторонних мобов вокруг шелушильни
        for (KenshiMobBase stray : level.m_45976_(KenshiMobBase.class, new AABB(pos).m_82400_(6))) {
            stray.m_146870_();
        }
        // A null from the entity type fails the test before anything is inserted.
        KenshiMobBase mob = KenshiEntities.HUMAN.get().m_20615_(level);
        if (mob == null) { helper.m_177284_("жертва не создалась"); return; }
        mob.m_7678_(pos.m_123341_() + 0.5, pos.m_123342_(), pos.m_123343_() + 0.5, 0, 0);
        mob.m_21530_();
        mob.setSimEphemeral(false);
        level.m_7967_(mob);
        // The mob is added to the level first, then handed to the peeler.
        peeler.insert(mob);

        // с какими трофеями вышла тушка — ловим выпадение на пол
        boolean[] seenLeather = {false};
        boolean[] seenBone = {false};
        // Drops count only inside 3 blocks of the peeler; the floor log looks wider, at 4.
        AABB near = new AABB(pos).m_82400_(3);
        Consumer<EntityJoinLevelEvent> dropWatcher = (EntityJoinLevelEvent ev) -> {
            // The listener is on the global bus and sees joins in every level, so events from
            // other levels are ignored.
            if (ev.getLevel() != level) return;
            if (ev.getEntity() instanceof ItemEntity it && near.m_82390_(it.m_20182_())) {
                if (it.m_32055_().m_150930_(Items.f_42454_)) seenLeather[0] = true;
                if (it.m_32055_().m_150930_(Items.f_42500_)) seenBone[0] = true;
            }
        };
        MinecraftForge.EVENT_BUS.addListener(EventPriority.NORMAL, false, EntityJoinLevelEvent.class, dropWatcher);

        // This schedules 20 log lines, at t = 60, 120, ... 1200; at / 20 turns t = 600 into 30
        // seconds.
        for (int t = 60; t <= WATCH_TICKS; t += 60) {
            // A copy of t is needed because the lambda cannot capture the loop variable.
            int at = t;
            helper.m_177306_(t, () ->
                    AlviDor.LOGGER.warn("[PeelerTest] {} с: жив={} кровь={} конечности={} "
                                    + "отнято={} на полу={}",
                            at / 20, mob.m_6084_(),
                            mob.m_6084_() ? Math.round(mob.getLimbs().getBlood()) : -1,
                            limbHp(mob), amputated(mob), floor(level, pos)));
        }

        helper.m_177306_(WATCH_TICKS + 1, () -> {
            // The listener is removed before the assertions run.
            MinecraftForge.EVENT_BUS.unregister(dropWatcher);
            helper.m_246336_(amputated(mob) >= 1,
                    "за минуту не отнята ни одна конечность (жив=" + mob.m_6084_() + ")");
            helper.m_246336_(seenLeather[0] && seenBone[0],
                    "с отнятой конечности не упали кожа и кости");
            helper.m_177412_();
        });
    }

    /**
     * Builds "natural/max" HP for each entry flagged isLimb, rounded and space-separated, for
     * example "40/50 0/50".
     */
    private static String limbHp(KenshiMobBase mob) {
        StringBuilder sb = new StringBuilder();
        for (LimbType lt : LimbType.values()) {
            if (!lt.isLimb) continue;
            sb.append(Math.round(mob.getLimbs().getNaturalHp(lt)))
              .append('/').append(Math.round(mob.getLimbs().getMaxHp(lt))).append(' ');
        }
        return sb.toString().trim();
    }

    /**
     * Counts only isLimb entries, so the assertion needs at least one real limb amputated.
     */
    private static int amputated(KenshiMobBase mob) {
        int n = 0;
        for (LimbType lt : LimbType.values()) if (lt.isLimb && mob.getLimbs().isAmputated(lt)) n++;
        return n;
    }

    /**
     * Lists each nearby item entity as count, "x", then registry path.
     */
    private static String floor(ServerLevel level, BlockPos pos) {
        StringBuilder sb = new StringBuilder();
        for (ItemEntity it : level.m_45976_(ItemEntity.class, new AABB(pos).m_82400_(4))) {
            sb.append(it.m_32055_().m_41613_()).append('x')
              .append(ForgeRegistries.ITEMS.getKey(it.m_32055_().m_41720_()).m_135815_())
              .append(' ');
        }
        return sb.toString().trim();
    }
}
