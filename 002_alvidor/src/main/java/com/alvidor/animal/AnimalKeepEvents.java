package com.alvidor.animal;

import com.alvidor.character.PlayerSide;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.Mob;
import net.minecraftforge.event.entity.living.LivingHurtEvent;
import net.minecraftforge.eventbus.api.EventPriority;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * The herd's alarm system. When something hurts a player or one of their
 * animals, and that owner was recorded by {@link #seen} recently, the
 * owner's animals nearby rally against the attacker.
 *
 * <p>Scope is deliberately "the player's OWN pack" — other players' animals
 * don't rally.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE)
public final class AnimalKeepEvents {

    private AnimalKeepEvents() {}

    private static final double RANGE = 24d;

    /** owner → game time last recorded by {@link #seen}. */
    private static final Map<UUID, Long> SEEN = new ConcurrentHashMap<>();

    static void seen(Mob animal, AnimalKeep keep) {
        if (keep.owner() != null)
            SEEN.put(keep.owner(), animal.m_9236_().m_46467_());
    }

    /**
     * LOWEST priority runs after the other handlers, so the cancel flag and damage amount checked
     * here are final.
     */
    @SubscribeEvent(priority = EventPriority.LOWEST)
    public static void onHurt(LivingHurtEvent event) {
        if (event.isCanceled() || event.getAmount() <= 0) return;
        LivingEntity hurt = event.getEntity();
        if (hurt.m_9236_().m_5776_()) return;
        // Hits with no living source never start a rally.
        if (!(event.getSource().m_7639_() instanceof LivingEntity attacker)) return;
        UUID owner = ownerOf(hurt);
        if (owner == null) return;
        Long at = SEEN.get(owner);
        // The owner must have been recorded within the last 400 ticks.
        if (at == null || hurt.m_9236_().m_46467_() - at > 400L) return;  // owner not seen lately — leave the herd grazing
        // Hits from the owner, or from anything on the owner's own side, don't rally the herd.
        if (attacker.m_20148_().equals(owner) || owner.equals(ownerOf(attacker))) return;

        // Searches 24 around the hurt entity horizontally and 8 vertically, leaving out the hurt
        // animal itself.
        for (Mob m : hurt.m_9236_().m_6443_(Mob.class,
                hurt.m_20191_().m_82377_(RANGE, 8, RANGE),
                e -> e != hurt && e.m_6084_() && e instanceof KenshiAnimalEntity k
                        && k.keep() != null && k.keep().ownedBy(owner))) {
            AnimalKeep keep = ((KenshiAnimalEntity) m).keep();
            if (!keep.sitting()) keep.alarm(attacker);   // sitting ignores the world, as ordered
        }
    }

    /** The attributable owner of this hit's target or attacker, if any. */
    private static UUID ownerOf(Entity e) {
        // A player side is checked first, then animal ownership.
        UUID who = PlayerSide.of(e);
        if (who != null) return who;
        return e instanceof KenshiAnimalEntity k && k.keep() != null ? k.keep().owner() : null;
    }

    /** Owner went away: every animal they had falls feral. */
    public static void ownerGone(MinecraftServer server, UUID owner) {
        // Forgetting the record stops any rallies for this owner until the next call to seen.
        SEEN.remove(owner);
        for (ServerLevel level : server.m_129785_())
            for (Entity e : level.m_8583_())
                if (e instanceof KenshiAnimalEntity k && k.keep() != null && k.keep().ownedBy(owner))
                    k.keep().release();
    }
}
