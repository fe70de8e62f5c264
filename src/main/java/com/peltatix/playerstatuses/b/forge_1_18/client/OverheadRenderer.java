/*
 * Draws a status card above another player's head and, when a projection is active, a hologram
 * panel in front of their body. Both are built as coloured quads on one texture, with StatusIcon
 * and HoloGeometry supplying the rectangles through callbacks. The card is lifted to clear the
 * vanilla name tag, score line and ears. The hologram's position follows the interpolated body yaw
 * and is mirrored when the camera is behind it. ClientSide is told after each part is drawn.
 */
package com.peltatix.playerstatuses.b.forge_1_18.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;
import com.mojang.math.Matrix4f;
import com.mojang.math.Vector3f;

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

public final class OverheadRenderer {
    /**
     * A single texture used for every quad, so colour comes entirely from the per-vertex ARGB
     * values.
     */
    private static final ResourceLocation WHITE_TEXTURE =
            new ResourceLocation("playerstatuses", "textures/gui/white.png");

    private OverheadRenderer() {
    }

    /**
     * Convenience overload that uses a partial tick of 1.0, which places the hologram at the
     * player's current rather than interpolated position.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    /**
     * Returns without drawing for non-players and for players whose status to render is none. In
     * that case neither markOverheadDrawn nor the hologram step runs.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof Player player)) return;
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;

        Minecraft mc = Minecraft.m_91087_();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // ICON_SCALE is a percentage of a 0.025 base scale; for example, 150 gives 0.025 × 1.5 =
        // 0.0375 world units per card pixel.
        float scale = 0.025F * (scalePct / 100.0F);

        Font font = mc.f_91062_;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.m_92852_(label);

        // Opens a pose scope that is closed by m_85849_ before the hologram step, so the card's
        // transforms do not leak into the hologram.
        poseStack.m_85836_();
        // Lifts the origin to the player's top plus half a block before rotating and scaling.
        poseStack.m_85837_(0.0, player.m_20206_() + 0.5F, 0.0);
        poseStack.m_85845_(mc.m_91290_().m_114470_());
        // Negative x and y flip the card so that GUI-style coordinates, with y growing downward,
        // read correctly in world space.
        poseStack.m_85841_(-scale, -scale, scale);

        // Mirrors when the vanilla renderer adds a score line under the name: only with a name
        // tag, within a squared distance of 100 from the local player, and when the score lookup
        // returns a value.
        boolean hasScore = hasNameTag
                && player.m_20280_(mc.f_91074_) < 100.0
                && player.m_36329_().m_83416_(2) != null;
        boolean hasEars = hasNameTag && "deadmau5".equals(player.m_7755_().getString());
        // Lifts the card above the name tag in GUI units. For example, a tag with a score line
        // plus ears gives -22 + -10 = -32, while no tag at all gives 0.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.m_85837_(0.0, yShift, 0.0);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.m_85850_().m_85861_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
        AtomicInteger idx = new AtomicInteger();
        // The lambda turns each rectangle from drawCard into one quad of four vertices with UVs
        // spanning the whole texture. The returned layout gives the text position and colour.
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // Each later rectangle gets a slightly smaller z to avoid z-fighting between layers.
            // For example, the third rectangle (index 2) sits at 0.05 - 0.0003 = 0.0497.
            float z = 0.05F - idx.getAndIncrement() * 0.00015F;
            // Splits the packed ARGB into 0–255 channels; >>> keeps the alpha shift from
            // sign-extending.
            int alpha = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            vc.m_85982_(mat, x0, y1, z).m_6122_(r, g, b, alpha).m_7421_(0, 1).m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, x1, y1, z).m_6122_(r, g, b, alpha).m_7421_(1, 1).m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, x1, y0, z).m_6122_(r, g, b, alpha).m_7421_(1, 0).m_85969_(packedLight).m_5752_();
            vc.m_85982_(mat, x0, y0, z).m_6122_(r, g, b, alpha).m_7421_(0, 0).m_85969_(packedLight).m_5752_();
        }, status, textWidth, opacityPct, now);
        // An empty label skips the text draw but still keeps the card drawn by drawCard.
        if (textWidth > 0) {
            font.m_92841_(label, layout.textX(), layout.textY(), layout.textArgb(),
                    false, mat, bufferSource, false, 0, packedLight);
        }

        poseStack.m_85849_();
        ClientSide.markOverheadDrawn();

        // The hologram is drawn outside the card's pose scope, starting again from the entity
        // origin.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) return;
        renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                poseStack, bufferSource, font);
    }

    /**
     * Positions the hologram 0.56 blocks along the body-facing direction and tilts it back 12
     * degrees. It grows horizontally and vertically as it unfolds, then draws HoloGeometry's
     * rectangles plus an optional label.
     */
    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float partialTick,
                                       PlayerStatus status, HoloState.Projection proj, int scalePct,
                                       int opacityPct, long now, PoseStack poseStack,
                                       MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.m_142081_();
        boolean sneaking = player.m_20163_();

        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // Unfolding is measured from when ClientSide first reports the projection shown; below
        // 0.01 nothing is drawn and markHoloDrawn is not called.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks "no active event" for drawHologram; otherwise the age is clamped at zero like
        // the ping ages.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        // Body yaw and position are interpolated by partialTick between the previous and current
        // values, so the panel moves smoothly between ticks.
        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
        Vec3 cam = ClientAccess.cameraPosition(mc);

        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // The camera counts as in front when the vector from the panel centre to the camera has a
        // non-negative dot product with the panel normal.
        boolean front = (cam.f_82479_ - basis.cx) * basis.nx + (cam.f_82480_ - basis.cy) * basis.ny
                + (cam.f_82481_ - basis.cz) * basis.nz >= 0.0;
        float baseOpacity = opacityPct / 100.0F;
        // Seen from behind, opacity drops to 68 percent, and hover highlighting is turned off by
        // passing slot -1.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward vector on the ground plane from the yaw; at yaw 0 this gives (0, 1), that is +z.
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        // Sneaking lowers the panel from 1.14 to 0.92 blocks to follow the crouched body.
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0);
        float holoScale = 0.0046F * (scalePct / 100.0F);

        poseStack.m_85836_();
        poseStack.m_85837_(fx * 0.56F, height, fz * 0.56F);
        poseStack.m_85845_(Vector3f.f_122225_.m_122270_(-yawRad));
        poseStack.m_85845_(Vector3f.f_122223_.m_122270_(-tiltRad));
        if (wobbleRad != 0.0F) {
            poseStack.m_85845_(Vector3f.f_122227_.m_122270_(wobbleRad));
        }
        // From behind, an extra half-turn is added so the face points at the camera; the rectangle
        // callback mirrors x to keep the content reading the right way.
        if (!front) {
            poseStack.m_85845_(Vector3f.f_122225_.m_122270_((float) Math.PI));
        }
        // At 100 percent scale and half unfolded, x scale is 0.0046 × (0.25 + 0.375) and y is
        // -0.0046 × 0.5. The floor of 0.05 stops y collapsing to zero early in the unfold.
        poseStack.m_85841_(holoScale * (0.25F + 0.75F * unfold),
                -holoScale * Math.max(0.05F, unfold), holoScale);

        // Fixed light value passed instead of packedLight, so the panel brightness does not follow
        // the surrounding world light.
        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.m_85850_().m_85861_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_110497_(WHITE_TEXTURE));
        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Mirroring swaps and negates the edges so that x0 stays less than or equal to x1. For
            // example, the rectangle 2..5 becomes -5..-2.
            float x0 = front ? rx0 : -rx1;
            float x1 = front ? rx1 : -rx0;
            // Layers step forward in z from -0.08, by 0.00012 per rectangle, so later rectangles
            // cover earlier ones.
            float z = -0.08F + idx.getAndIncrement() * 0.00012F;
            int alpha = (argb >>> 24) & 0xFF;
            int r = (argb >>> 16) & 0xFF;
            int g = (argb >>> 8) & 0xFF;
            int b = argb & 0xFF;
            vc.m_85982_(mat, x0, ry1, z).m_6122_(r, g, b, alpha).m_7421_(0, 1).m_85969_(holoLight).m_5752_();
            vc.m_85982_(mat, x1, ry1, z).m_6122_(r, g, b, alpha).m_7421_(1, 1).m_85969_(holoLight).m_5752_();
            vc.m_85982_(mat, x1, ry0, z).m_6122_(r, g, b, alpha).m_7421_(1, 0).m_85969_(holoLight).m_5752_();
            vc.m_85982_(mat, x0, ry0, z).m_6122_(r, g, b, alpha).m_7421_(0, 0).m_85969_(holoLight).m_5752_();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        // Labels are drawn only from the front and once the panel is more than 60 percent
        // unfolded, which avoids text on a squashed panel.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            // An idle card gets a centred call label; a book layout gets a page label only when
            // aux is positive, built from progress and aux.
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
                // Text alpha is clamped to 8..255. For example, an opacity of 0.5 gives
                // round(127.5) = 128.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.m_92841_(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource, false, 0, holoLight);
            }
        }

        // Closes the hologram's pose scope before reporting the draw to ClientSide.
        poseStack.m_85849_();
        ClientSide.markHoloDrawn();
    }
}
