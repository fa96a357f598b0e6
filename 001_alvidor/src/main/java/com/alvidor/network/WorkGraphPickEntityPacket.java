/*
 * Sets a STATION node's "animal" parameter from an entity the player picked, sent as the entity's
 * int network id. handle finds the sender's graph and node, looks the entity up in the sender's
 * level, and takes the entity type's registry key as the parameter value. A node that is missing
 * or is not a STATION ends the request silently; a non-animal gets a message; a successful pick
 * saves an undo step, confirms to the player and sends a sync.
 */
package com.alvidor.network;

import com.alvidor.work.NodeType;
import com.alvidor.work.WorkGraph;
import com.alvidor.work.WorkNode;

import java.util.UUID;
import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.registries.ForgeRegistries;

/**
 * Owner → server: set a STATION node's "animal" parameter to the entity
 * type of a picked animal, given by its network entity id.
 */
public final class WorkGraphPickEntityPacket {

    public final int nodeId;
    /**
     * This is the entity's int id in the level, not its UUID; decode reads the two ints in the
     * order encode writes them.
     */
    public final int entityId;

    public WorkGraphPickEntityPacket(int nodeId, int entityId) {
        this.nodeId = nodeId;
        this.entityId = entityId;
    }

    public static void encode(WorkGraphPickEntityPacket pkt, FriendlyByteBuf buf) {
        buf.m_130130_(pkt.nodeId);
        buf.m_130130_(pkt.entityId);
    }

    public static WorkGraphPickEntityPacket decode(FriendlyByteBuf buf) {
        return new WorkGraphPickEntityPacket(buf.m_130242_(), buf.m_130242_());
    }

    public static void handle(WorkGraphPickEntityPacket pkt, Supplier<NetworkEvent.Context> ctx) {
        ctx.get().enqueueWork(() -> {
            ServerPlayer sp = ctx.get().getSender();
            if (sp == null) {
                return;
            }
            UUID owner = WorkOrdersNet.graphOwner(sp);
            if (owner == null) {
                return;
            }
            ServerLevel level = sp.m_284548_();
            WorkGraph.Graph graph = WorkGraph.get(level).of(owner);
            WorkNode node = graph.node(pkt.nodeId);
            // Only a STATION node takes an animal; other node types are ignored without a message.
            if (node == null || node.type != NodeType.STATION) {
                return;
            }
            Entity entity = level.m_6815_(pkt.entityId);
            if (!(entity instanceof Animal animal)) {
                sp.m_5661_(Component.m_237115_("alvidor.msg.workorders.not_an_animal"), true);
                return;
            }

            // The stored value is the entity type's registry id as a string, not the single
            // animal, so any animal of that type matches.
            ResourceLocation id = ForgeRegistries.ENTITY_TYPES.getKey(animal.m_6095_());
            if (id == null) {
                return;
            }
            // mark runs only after every check has passed, so a failed pick adds no undo step.
            graph.mark();
            node.params.put("animal", id.toString());
            graph.touch();
            sp.m_5661_(Component.m_237115_("alvidor.msg.workorders.picked"), true);
            WorkGraphSyncPacket.sendTo(sp);
        });
        ctx.get().setPacketHandled(true);
    }

}
