/*
 * Draws a player's status card above the head and, when a projection is active, a hologram panel
 * in front of the body, both as quads written directly into a vertex buffer. render moves and
 * billboards the pose stack over the head and lets StatusIcon.drawCard emit rectangles through a
 * callback that turns each one into four vertices. It then draws the label through a Font
 * batch-draw method found by reflection. renderHologram builds a second transform from the
 * interpolated body yaw, the unfold progress and the wobble, and feeds rectangles from
 * HoloGeometry.drawHologram to a similar callback. Both paths push and pop the pose stack and
 * report what they drew to ClientSide.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.lang.reflect.Method;
import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

public final class OverheadRenderer {
  /**
   * This single texture is bound for every card and hologram quad; each quad gets its colour from
   * its vertex colours.
   */
  private static final ResourceLocation WHITE_TEXTURE =
      new ResourceLocation("playerstatuses", "textures/gui/white.png");

  /**
   * Must be declared before NORMAL_MODE, because static fields initialise top to bottom and
   * findNormalMode reads this method's parameter types.
   */
  private static final Method DRAW_IN_BATCH = findDrawInBatch();
  private static final Object NORMAL_MODE = findNormalMode();

  private OverheadRenderer() {}

  public static void render(
      Entity entity,
      boolean hasNameTag,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int packedLight) {
    // A partial tick of 1.0 makes the hologram's interpolation land on the entity's current
    // position and yaw.
    render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
  }

  public static void render(
      Entity entity,
      boolean hasNameTag,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      int packedLight,
      float partialTick) {
    if (!(entity instanceof Player player)) return;
    PlayerStatus status = ClientSide.statusToRender(player);
    // The returned status is dereferenced directly. A none status draws nothing at all, neither
    // the card nor the hologram.
    if (status.isNone()) return;

    Minecraft mc = Minecraft.m_91087_();
    StatusClient client = ClientSide.core();
    int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
    int opacityPct = client.settings().get(ClientSettings.OPACITY);
    // Base size per pixel scaled by the icon-scale percentage; at 150 percent it is 0.025 × 1.5 =
    // 0.0375.
    float scale = 0.025F * (scalePct / 100.0F);

    Font font = mc.f_91062_;
    Component label = StatusText.overheadLabel(status);
    int textWidth = font.m_92852_(label);

    poseStack.m_85836_();
    poseStack.m_85837_(0.0, player.m_20206_() + 0.5F, 0.0);
    poseStack.m_252781_(mc.m_91290_().m_253208_());
    // Negating x and y flips the axes so GUI-style pixel coordinates, with y pointing down, can be
    // used in world space.
    poseStack.m_85841_(-scale, -scale, scale);

    boolean hasScore =
        hasNameTag
            && player.m_20280_(mc.f_91074_) < 100.0
            && player.m_36329_().m_83416_(2) != null;
    boolean hasEars = hasNameTag && "deadmau5".equals(player.m_7755_().getString());
    // Vertical offset in scaled pixels, where negative means up after the flip. A name tag alone
    // gives -12, with hasScore it gives -22, and the ears case adds another -10, so both together
    // give -32.
    float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
    poseStack.m_252880_(0.0F, yShift, 0.0F);

    long now = System.currentTimeMillis();
    Matrix4f mat = poseStack.m_85850_().m_252922_();
    VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
    // This counter gives each successive quad its own depth so overlapping rectangles do not
    // z-fight.
    AtomicInteger idx = new AtomicInteger();

    StatusIcon.CardLayout layout =
        StatusIcon.drawCard(
            (x0, y0, x1, y1, argb) -> {
              // Each later rectangle sits 0.00015 lower in depth; the third quad, for example,
              // uses 0.05 - 2 × 0.00015 = 0.0497.
              float z = 0.05F - idx.getAndIncrement() * 0.00015F;
              int a = (argb >>> 24) & 0xFF;
              int r = (argb >>> 16) & 0xFF;
              int g = (argb >>> 8) & 0xFF;
              int b = argb & 0xFF;
              // The corners go (x0,y1), (x1,y1), (x1,y0), (x0,y0), with UVs covering the texture
              // from 0 to 1.
              vc.m_252986_(mat, x0, y1, z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F).m_85969_(packedLight).m_5752_();
              vc.m_252986_(mat, x1, y1, z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F).m_85969_(packedLight).m_5752_();
              vc.m_252986_(mat, x1, y0, z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F).m_85969_(packedLight).m_5752_();
              vc.m_252986_(mat, x0, y0, z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F).m_85969_(packedLight).m_5752_();
            },
            status,
            textWidth,
            opacityPct,
            now);
    // Text is skipped when the label has no width or when the Font method or its mode argument was
    // not found. Failures inside the reflective call are swallowed, so the card alone still shows.
    if (textWidth > 0 && DRAW_IN_BATCH != null && NORMAL_MODE != null) {
      try {
        DRAW_IN_BATCH.invoke(
            font,
            label,
            layout.textX(),
            layout.textY(),
            layout.textArgb(),
            Boolean.FALSE,
            mat,
            bufferSource,
            NORMAL_MODE,
            0,
            packedLight);
      } catch (ReflectiveOperationException | RuntimeException ignored) {
      }
    }
    // Popped before the hologram, which builds its own transform from the entity-relative stack
    // rather than from the billboarded one.
    poseStack.m_85849_();
    ClientSide.markOverheadDrawn();

    HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
    if (proj.isNone()) return;

    renderHologram(
        mc,
        client,
        player,
        partialTick,
        status,
        proj,
        scalePct,
        opacityPct,
        now,
        poseStack,
        bufferSource,
        font);
  }

  /**
   * Works out where the panel sits and which face the camera sees, then draws the quads, mirrored
   * and faded to match.
   */
  private static void renderHologram(
      Minecraft mc,
      StatusClient client,
      Player player,
      float partialTick,
      PlayerStatus status,
      HoloState.Projection proj,
      int scalePct,
      int opacityPct,
      long now,
      PoseStack poseStack,
      MultiBufferSource bufferSource,
      Font font) {
    UUID playerId = player.m_20148_();
    boolean sneaking = player.m_20163_();
    long shownSince = ClientSide.projectionShownSince(playerId, now);
    float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
    // A panel less than 1 percent unfolded is skipped entirely.
    if (unfold <= 0.01F) return;

    float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
    HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
    // -1 marks that no world event is active.
    long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());
    float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
    double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
    double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
    double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
    Vec3 cam = ClientAccess.cameraPosition(mc);
    HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
    // The sign of the dot product between the camera offset and the panel normal picks the visible
    // face; exactly zero counts as front.
    boolean front =
        (cam.f_82479_ - basis.cx) * basis.nx
                + (cam.f_82480_ - basis.cy) * basis.ny
                + (cam.f_82481_ - basis.cz) * basis.nz
            >= 0.0;
    float baseOpacity = opacityPct / 100.0F;
    // Seen from behind, the hologram renders fainter.
    float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
    // The hover highlight applies only when the front is visible; -1 means no slot is hovered.
    int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

    float yawRad = (float) Math.toRadians(bodyYaw);
    // Forward direction from the body yaw; the panel is placed 0.56 along it.
    float fx = -(float) Math.sin(yawRad);
    float fz = (float) Math.cos(yawRad);
    // Vertical offset of the panel, lower while sneaking.
    float height = sneaking ? 0.92F : 1.14F;
    float tiltRad = (float) Math.toRadians(12.0);
    // At 100 percent this is 0.0046 per pixel.
    float s = 0.0046F * (scalePct / 100.0F);

    poseStack.m_85836_();
    poseStack.m_252880_(fx * 0.56F, height, fz * 0.56F);
    poseStack.m_252781_(
        new Quaternionf()
            .rotationY(-yawRad)
            .rotateX(-tiltRad)
            .rotateZ(wobbleRad));
    if (!front) {
      // Seen from behind, the panel turns half a turn about Y to face the camera. Together with
      // the x negation in the quad callback, each rectangle keeps its left-right world position.
      poseStack.m_252781_(new Quaternionf().rotationY(3.1415927F));
    }
    // Unfolding grows the width from 25 percent to full, and the height from a floor of 5 percent.
    // At unfold 0.5 the x scale is s × 0.625 and the y scale is s × 0.5, negated to flip y.
    poseStack.m_85841_(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

    int holoLight = 15728880;
    Matrix4f mat = poseStack.m_85850_().m_252922_();
    VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
    AtomicInteger idx = new AtomicInteger();

    HoloGeometry.drawHologram(
        (rx0, ry0, rx1, ry1, argb) -> {
          float x0 = front ? rx0 : -rx1;
          float x1 = front ? rx1 : -rx0;
          // Depth starts at -0.08 and grows by 0.00012 per quad, so later rectangles draw on top.
          float z = -0.08F + idx.getAndIncrement() * 0.00012F;
          int a = (argb >>> 24) & 0xFF;
          int r = (argb >>> 16) & 0xFF;
          int g = (argb >>> 8) & 0xFF;
          int b = argb & 0xFF;
          vc.m_252986_(mat, x0, ry1, z).m_6122_(r, g, b, a).m_7421_(0.0F, 1.0F).m_85969_(holoLight).m_5752_();
          vc.m_252986_(mat, x1, ry1, z).m_6122_(r, g, b, a).m_7421_(1.0F, 1.0F).m_85969_(holoLight).m_5752_();
          vc.m_252986_(mat, x1, ry0, z).m_6122_(r, g, b, a).m_7421_(1.0F, 0.0F).m_85969_(holoLight).m_5752_();
          vc.m_252986_(mat, x0, ry0, z).m_6122_(r, g, b, a).m_7421_(0.0F, 0.0F).m_85969_(holoLight).m_5752_();
        },
        status,
        proj,
        effOpacity,
        hoveredSlot,
        activeEvent,
        now,
        client.projectionPulseAtMs(playerId),
        eventAge);

    // Labels are only drawn on the front face once the hologram has mostly unfolded.
    if (front && unfold > 0.6F && DRAW_IN_BATCH != null && NORMAL_MODE != null) {
      Component holoLabel = null;
      float labelX = 0.0F;
      float labelY = 0.0F;
      // Only the idle card and a book with a positive aux get a label; other layouts draw none.
      // Each label is centred on x 0 by subtracting half its width.
      if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
        holoLabel = StatusText.holoCallLabel();
        labelX = 0.0F - font.m_92852_(holoLabel) / 2.0F;
        labelY = 17.0F;
      } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
        holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
        labelX = 0.0F - font.m_92852_(holoLabel) / 2.0F;
        labelY = 30.0F;
      }
      if (holoLabel != null) {
        // Text alpha follows the effective opacity clamped to 8..255; an opacity of 0.5 gives
        // round(127.5) = 128.
        int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
        int textArgb = (textAlpha << 24) | 0x00FFFFFF;
        try {
          DRAW_IN_BATCH.invoke(
              font,
              holoLabel,
              labelX,
              labelY,
              textArgb,
              Boolean.FALSE,
              mat,
              bufferSource,
              NORMAL_MODE,
              0,
              holoLight);
        } catch (ReflectiveOperationException | RuntimeException ignored) {
        }
      }
    }

    poseStack.m_85849_();
    ClientSide.markHoloDrawn();
  }

  /**
   * Matches Font's batch draw by parameter shape alone and leaves index 7 unchecked, so either a
   * boolean or an enum mode is accepted. Returns the first match, or null.
   */
  private static Method findDrawInBatch() {
    for (Method m : Font.class.getDeclaredMethods()) {
      Class<?>[] p = m.getParameterTypes();
      if (p.length == 10
          && p[0] == Component.class
          && p[1] == float.class
          && p[2] == float.class
          && p[3] == int.class
          && p[4] == boolean.class
          && p[5] == org.joml.Matrix4f.class
          && p[6] == MultiBufferSource.class
          && p[8] == int.class
          && p[9] == int.class) {
        m.setAccessible(true);
        return m;
      }
    }
    return null;
  }

  /**
   * Supplies the argument for parameter 7: FALSE when it is a boolean, otherwise the enum's first
   * constant. A null result, reached when neither applies, turns text drawing off.
   */
  private static Object findNormalMode() {
    if (DRAW_IN_BATCH == null) return null;
    Class<?> modeType = DRAW_IN_BATCH.getParameterTypes()[7];
    if (modeType == boolean.class) return Boolean.FALSE;
    Object[] constants = modeType.getEnumConstants();
    return constants != null && constants.length > 0 ? constants[0] : null;
  }
}
