package com.alvidor.ruin;

import com.alvidor.territory.Territories;

import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.event.level.BlockEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Ruin-instead-of-loss: player breaks and explosions on protected ground that the breaker may
 * not modify go through the ruin layer — phantoms and debris instead of holes and loot, and a
 * vandalism report for the breaker.
 *
 * <p>Technical blocks (beacons, block-entity objects, workstations) are left untouched.</p>
 */
@Mod.EventBusSubscriber(modid = "alvidor")
public final class RuinEvents {
    private RuinEvents() {
    }

    /**
     * Low priority runs after normal-priority handlers, and a break they have already cancelled is
     * left alone by the check below.
     */
    @SubscribeEvent(priority = EventPriority.LOW)
    public static void onBreak(BlockEvent.BreakEvent event) {
        if (event.isCanceled()) return;
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        Player player = event.getPlayer();
        if (player.m_5833_()) return;
        BlockPos pos = event.getPos();
        net.minecraft.world.level.block.state.BlockState st = event.getState();

        // only creative players and those who may build here can remove a phantom
        if (st.m_60734_() instanceof PhantomBlock) {
            // Returns here either way, so a phantom never reaches the wreck logic.
            if (!player.m_7500_() && !Territories.canModify(level, player, pos)) {
                event.setCanceled(true);
            }
            return;
        }
        // debris breaks with a normal block break, no filter
        if (st.m_60734_() instanceof DebrisBlock) return;
        // trivial decorations simply vanish
        if (Ruin.isTrivial(st)) return;

        // Debris and trivial blocks have already returned above, so they break with normal loot
        // even on foreign ground.
        if (!Ruin.onTerritory(level, pos)) return;          // unprotected ground: normal break, normal loot
        if (Territories.canModify(level, player, pos)) return;   // members break normally

        // The break is cancelled before the technical check, so a technical block on foreign
        // ground stays whole and is not wrecked.
        event.setCanceled(true);
        if (Ruin.isTechnical(st)) {
            player.m_5661_(Component.m_237115_("alvidor.msg.ruin.technical"), true);
            return;
        }
        // tool use as for a normal break
        player.m_21205_().m_41686_(level, st, pos, player);
        // Creative players wreck too but are never reported, and nothing is reported when wreck
        // changed nothing.
        if (Ruin.wreck(level, pos, player, null) && player instanceof ServerPlayer sp && !sp.m_7500_()) {
            Ruin.vandal(sp, pos);
        }
    }

    /**
     * Explosions follow the same law as a pickaxe: on protected ground that the source may not
     * modify, the blocks are taken out of the explosion and wrecked instead (unless technical or
     * exempted by the siege rules); phantoms are never blown up.
     */
    @SubscribeEvent
    public static void onDetonate(net.minecraftforge.event.level.ExplosionEvent.Detonate event) {
        if (!(event.getLevel() instanceof ServerLevel level)) return;
        if (!com.alvidor.territory.Territories.territoriesApply(level)) return;
        net.minecraft.world.level.Explosion ex = event.getExplosion();
        // The explosion's own source entity is preferred, with the exploder as the fallback; any
        // non-player source is never a member.
        Entity src = ex.m_252906_() != null ? ex.m_252906_() : ex.getExploder();
        Vec3 center = ex.getPosition();
        java.util.List<BlockPos> wreck = new java.util.ArrayList<>();
        java.util.Iterator<BlockPos> it = event.getAffectedBlocks().iterator();
        while (it.hasNext()) {
            BlockPos pos = it.next();
            net.minecraft.world.level.block.state.BlockState st = level.m_8055_(pos);
            if (st.m_60795_()) continue;
            // Phantoms are taken out of every explosion, whether the ground is protected or not.
            if (st.m_60734_() instanceof PhantomBlock) { it.remove(); continue; }
            if (st.m_60734_() instanceof DebrisBlock) continue;     // debris breaks normally
            if (!Ruin.onTerritory(level, pos)) continue;            // unprotected ground: the bomb leaves a hole
            if (Ruin.isMember(level, src, pos)) continue;           // own ground: a normal explosion
            // The block leaves the explosion even when the next two checks then leave it
            // untouched.
            it.remove();                                            // foreign ground: the explosion takes nothing
            if (Ruin.isTechnical(st)) continue;
            if (com.alvidor.pvp.PvpRules.siegeBlocks(src, level, pos)) continue;
            wreck.add(pos.m_7949_());
        }
        boolean any = false;
        // Wrecking runs only after the loop; a door wreck changes both halves, so the second half
        // returns false when its turn comes.
        for (BlockPos p : wreck) any |= Ruin.wreck(level, p, src, center);
        // There is one report per explosion, made at the first collected position even if that
        // wreck itself returned false.
        if (any && src instanceof ServerPlayer sp && !sp.m_7500_())
            com.alvidor.ruin.Ruin.vandal(sp, wreck.get(0));
    }
}
