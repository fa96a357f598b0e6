package com.alvidor.territory;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.npc.BehaviorRole;

import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.phys.AABB;

/** Recruitment "team applications" funnelled through the territory beacon. On each {@link #tick}, a
 * wandering mob near an owner's beacon has a small chance to apply to join; the mob is folded into a
 * {@link TerritoryData.Application}, removed from the world, and the owner is notified. */
public final class BeaconApplicationDirector {
    private BeaconApplicationDirector() {}

    /** Tick cadence for {@link #tick}: every {@value} ticks. */
    public static final int TICK_INTERVAL = 100;
    /**
     * Rolled once per candidate until one succeeds, so more wanderers raise an owner's odds per
     * run: with 10 candidates it is about 1 - 0.99^10, roughly 9.6%.
     */
    private static final float APPLY_CHANCE = 0.01f;
    /** Blocks added to the beacon radius when looking for applicants. */
    private static final int RADIUS_BUFFER = 16;

    public static void tick(ServerLevel level) {
        TerritoryData data = TerritoryData.get(level);
        if (data.all().isEmpty()) return;
        for (var entry : data.all().entrySet()) {
            UUID owner = entry.getKey();
            // at most 5 pending applications per owner
            if (data.applicationsFor(owner).size() >= 5) continue;
            var beacon = entry.getValue().pos();
            int r = com.alvidor.territory.Territories.beaconRadius(level, owner) + RADIUS_BUFFER;
            // The search box reaches r blocks horizontally and 24 blocks vertically each way from
            // the beacon block.
            AABB box = new AABB(beacon).m_82377_(r, 24, r);
            for (var m : level.m_6443_(KenshiMobBase.class, box,
                    mob -> mob.m_6084_() && !mob.isDown() && mob.getOwnerUUID().isEmpty()
                            && !mob.isImprisoned() && !mob.standingInCage()
                            && mob.brain().role() == BehaviorRole.WANDERER)) {
                if (level.f_46441_.m_188501_() >= APPLY_CHANCE) continue;
                apply(level, data, owner, m);
                break;  // at most one application per holder per tick
            }
        }
    }

    private static void apply(ServerLevel level, TerritoryData data, UUID owner, KenshiMobBase m) {
        String name = m.m_7755_().getString();
        CompoundTag nbt = new CompoundTag();
        m.m_20223_(nbt);
        TerritoryData.Application app = new TerritoryData.Application();
        app.id = UUID.randomUUID();
        app.name = name;
        app.foldedMob = nbt;
        app.appliedAt = level.m_46467_();
        // If the owner's list refuses the application, return before the mob is discarded so it
        // stays in the world.
        if (!data.addApplication(owner, app)) return;
        m.m_146870_();   // the folded NBT in the application is now the mob's only copy
        // An offline owner still gets the stored application, just no chat message.
        ServerPlayer sp = level.m_7654_().m_6846_().m_11259_(owner);
        if (sp != null) sp.m_213846_(
                Component.m_237110_("alvidor.msg.beacon.application_received", new Object[]{name})
                        .m_130940_(ChatFormatting.GOLD));
    }
}
