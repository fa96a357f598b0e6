/*
 * Draws labels from the server over Kenshi mobs when their name tags render. set() indexes a
 * packet's entries by every entity id they cover and stamps the receive time; reset() clears the
 * index. onNameTag draws an entry's title and line only on the first live member and only while
 * the data is under three seconds old. The result is one label per group, and labels disappear
 * when updates stop.
 */
package com.alvidor.client.event;

import com.alvidor.entity.KenshiMobBase;
import com.alvidor.network.GroupLabelsPacket;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.RenderNameTagEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

import org.joml.Matrix4f;
import org.joml.Vector3f;

@Mod.EventBusSubscriber(modid = "alvidor", bus = Mod.EventBusSubscriber.Bus.FORGE,
    value = Dist.CLIENT)
public final class GroupLabelRenderer {

  /**
   * Labels stop drawing 3000 ms after the last set(); reset() does not touch this timestamp.
   */
  private static final long STALE_MS = 3000L;

  /**
   * The map is replaced whole, never mutated, so the render thread reads either the old index or
   * the new one.
   */
  private static volatile Map<Integer, GroupLabelsPacket.Entry> byId = Map.of();
  private static volatile long receivedAt;

  private GroupLabelRenderer() {}

  public static void set(List<GroupLabelsPacket.Entry> entries) {
    Map<Integer, GroupLabelsPacket.Entry> byEntityId = new HashMap<>();
    for (GroupLabelsPacket.Entry e : entries) {
      // An id listed by more than one entry keeps the later entry.
      for (int id : e.ids()) byEntityId.put(id, e);
    }
    byId = byEntityId;
    receivedAt = System.currentTimeMillis();
  }

  public static void reset() {
    byId = Map.of();
  }

  @SubscribeEvent
  public static void onNameTag(RenderNameTagEvent event) {
    if (!(event.getEntity() instanceof KenshiMobBase mob)) return;
    GroupLabelsPacket.Entry e = byId.get(mob.m_19879_());
    if (e == null) return;
    if (System.currentTimeMillis() - receivedAt > STALE_MS) return;

    // Only the first living member of the group draws the shared label.
    if (anchor(mob, e) != mob.m_19879_()) return;

    // The dispatcher gives squared camera distance, and the root turns it into blocks.
    double dist =
        Math.sqrt(Minecraft.m_91087_().m_91290_().m_114471_(mob));
    draw(event.getPoseStack(), event.getMultiBufferSource(), dist, mob.m_20206_(),
        event.getPackedLight(), e.title(), e.line(), e.stance());
  }

  public static void draw(PoseStack ps, MultiBufferSource buf, double dist, float height,
      int light, Component title, Component line, byte stance) {
    Minecraft mc = Minecraft.m_91087_();
    Font font = mc.f_91062_;
    // The scale is 0.032 times dist/14 clamped to [1, 2.5]: 28 blocks gives 0.064, and beyond 35
    // blocks it stays at 0.08.
    float scale = 0.032f * (float) Math.max(1.0, Math.min(2.5, dist / 14.0));
    // Stance 1 tints the title red and stance 2 green; any other value uses the pale default,
    // which the second line always uses.
    int color = stance == 1 ? 0xFFE06A52 : stance == 2 ? 0xFFA8B774 : 0xFFE6DCC3;

    ps.m_85836_();
    ps.m_85837_(0.0, height + 1.6, 0.0);
    ps.m_252781_(mc.m_91290_().m_253208_());
    ps.m_85841_(-scale, -scale, scale);
    Matrix4f pose = ps.m_85850_().m_252922_();

    int w1 = font.m_92852_(title);
    int w2 = font.m_92852_(line);
    int bg = 0xC8100C06;
    int ink = 0xFF3E240C;
    // The first pass is a faint see-through copy with a dark background, so the label still shows
    // through walls.
    font.m_272077_(title, -w1 / 2f, 0, 0x40FFFFFF, false, pose, buf,
        Font.DisplayMode.SEE_THROUGH, bg, light);
    font.m_272077_(line, -w2 / 2f, 10, 0x40FFFFFF, false, pose, buf,
        Font.DisplayMode.SEE_THROUGH, bg, light);

    int plate = 0xC02F241A;
    // The second pass draws dark ink on the plate, shifted by one unit.
    font.m_272077_(title, -w1 / 2f + 1, 1, ink, false, pose, buf, Font.DisplayMode.NORMAL,
        plate, light);
    font.m_272077_(line, -w2 / 2f + 1, 11, ink, false, pose, buf, Font.DisplayMode.NORMAL,
        plate, light);

    // Push the coloured text slightly toward the camera so it renders above the plate.
    Vector3f origin = pose.transformPosition(new Vector3f(0, 0, 0));
    Vector3f unitZ = pose.transformPosition(new Vector3f(0, 0, 1));
    // The pose is relative to the camera, so whichever of origin and unit-z lies nearer the camera
    // gives the sign of the push toward it.
    float toward = unitZ.lengthSquared() < origin.lengthSquared() ? 1f : -1f;
    // Dividing by scale keeps the push in world terms, and it grows with squared distance: at 14
    // blocks and scale 0.032 it is (0.004 + 0.00047) / 0.032, about 0.14 units.
    float lift = toward * (float) ((0.004 + dist * dist * 0.0000024) / scale);
    org.joml.Matrix4f top = new org.joml.Matrix4f(pose).translate(0f, 0f, lift);
    font.m_272077_(title, -w1 / 2f, 0, color, false, top, buf, Font.DisplayMode.NORMAL, 0, light);
    font.m_272077_(line, -w2 / 2f, 10, 0xFFE6DCC3, false, top, buf, Font.DisplayMode.NORMAL, 0,
        light);
    ps.m_85849_();
  }

  /**
   * Returns the first id in entry order whose entity exists in the mob's level and is alive, or -1
   * if none is.
   */
  private static int anchor(KenshiMobBase mob, GroupLabelsPacket.Entry e) {
    for (int id : e.ids()) {
      Entity x = mob.m_9236_().m_6815_(id);
      if (x != null && x.m_6084_()) return id;
    }
    return -1;
  }
}
