/*
 * Floats an item icon above the name tag of Kenshi NPCs to show their Mark. The mark comes from a
 * personal map keyed by entity id, which setPersonal replaces as a whole and reset clears; when
 * the map has no entry, the mob's own mark is used. Icons are built once per Mark and cached in
 * ICONS.
 */
package com.alvidor.client.event;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.entity.Mark;
import com.alvidor.item.KenshiItems;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.EnumMap;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.renderer.texture.OverlayTexture;
import net.minecraft.world.item.ItemDisplayContext;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.Items;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

/**
 * Значок-отметка над ником {@link KenshiMobBase}: предмет по {@link Mark}, чтобы понимать
 * ситуацию на взгляд, без меню. Личная отметка (по id сущности) перекрывает
 * {@link KenshiMobBase#mark()}.
 */
@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE, value = Dist.CLIENT)
public final class MarkRenderer {
    private MarkRenderer() {}

    private static final Map<Mark, ItemStack> ICONS = new EnumMap<>(Mark.class);

    /** Личные отметки по id сущности. */
    private static volatile Map<Integer, Mark> personal = Map.of();

    /**
     * Stores an immutable copy in the volatile field, so later changes to the caller's map are not
     * seen and readers switch to the new map at once; Map.copyOf rejects null keys and values.
     */
    public static void setPersonal(Map<Integer, Mark> marks) {
        personal = Map.copyOf(marks);
    }

    public static void reset() {
        personal = Map.of();
    }

    private static ItemStack icon(Mark m) {
        // NONE maps to the empty stack, though onNameTag returns before asking for it.
        return ICONS.computeIfAbsent(m, k -> switch (k) {
            case TRADER         -> new ItemStack(KenshiItems.KAT.get());
            case LEADER         -> new ItemStack(Items.f_42686_);
            case FACTION_LEADER -> new ItemStack(Items.f_42476_);
            case RECRUIT        -> new ItemStack(Items.f_42383_);
            case TARGET         -> new ItemStack(Items.f_42678_);
            case BARBER         -> new ItemStack(Items.f_42574_);
            case NONE           -> ItemStack.f_41583_;
        });
    }

    @SubscribeEvent
    public static void onNameTag(RenderNameTagEvent event) {
        if (!(event.getEntity() instanceof KenshiMobBase mob)) return;

        // Личная отметка важнее общей отметки моба.
        Mark m = personal.getOrDefault(mob.m_19879_(), mob.mark());
        if (m == Mark.NONE) return;

        ItemStack icon = icon(m);
        Minecraft mc = Minecraft.m_91087_();
        PoseStack ps = event.getPoseStack();
        ps.m_85836_();
        // Offset from the entity origin to 0.95 above its height.
        ps.m_85837_(0.0, mob.m_20206_() + 0.95, 0.0); // чуть выше ника
        ps.m_252781_(mc.m_91290_().m_253208_());
        // Покачивание вверх-вниз.
        float bob = (float) Math.sin((mob.f_19797_ + event.getPartialTick()) * 0.08) * 0.04F;
        ps.m_252880_(0.0F, bob, 0.0F);
        // Halves the GUI-sized item before rendering.
        ps.m_85841_(0.5F, 0.5F, 0.5F);
        mc.m_91291_().m_269128_(icon, ItemDisplayContext.GUI, event.getPackedLight(),
                OverlayTexture.f_118083_, ps, event.getMultiBufferSource(), mob.m_9236_(), 0);
        ps.m_85849_();
    }
}
