/*
 * Uses an Old Map on the server to reveal one city the player has not discovered yet, picked by
 * Discovery.revealRandom. When nothing is left to reveal, the player sees an action-bar notice and
 * keeps the map. Otherwise one map is spent, unless the player has instabuild. A sound then plays,
 * and the city's name is shown.
 */
package com.alvidor.item;

import com.alvidor.knowledge.Discovery;
import com.alvidor.util.WorldNames;
import com.alvidor.worldgen.city.CitySites;

import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.sounds.SoundEvents;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.InteractionHand;
import net.minecraft.world.InteractionResultHolder;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

/** Old Map: reading one reveals a random city the player has not discovered yet. */
public class OldMapItem extends Item {

    public OldMapItem() {
        super(new Item.Properties().m_41487_(16));
    }

    @Override
    public InteractionResultHolder<ItemStack> m_7203_(Level level, Player player, InteractionHand hand) {
        ItemStack stack = player.m_21120_(hand);
        // The client returns at once with the stack unchanged; only the server reveals a city and
        // consumes the map.
        if (level.m_5776_() || !(player instanceof ServerPlayer sp))
            return InteractionResultHolder.m_19090_(stack);
        CitySites.City found = Discovery.revealRandom(sp);
        if (found == null) {
            sp.m_5661_(Component.m_237115_("alvidor.old_map.nothing"), true);
            return InteractionResultHolder.m_19100_(stack); // nothing to reveal; the map is kept
        }
        // Players with the instabuild ability, as in creative mode, keep the map.
        if (!sp.m_150110_().f_35937_) stack.m_41774_(1);
        level.m_5594_(null, sp.m_20183_(), SoundEvents.f_11713_, SoundSource.PLAYERS, 1f, 0.8f);
        sp.m_5661_(Component.m_237110_("alvidor.old_map.found",
            WorldNames.of(found.name())), true);
        return InteractionResultHolder.m_19096_(stack);
    }
}
