/*
 * Renders a player's status card as a camera-facing billboard above the head, then, when active, a
 * hologram panel in world space in front of the player. render turns the render state into a
 * Player, reads the status and the scale and opacity settings, builds the card through the
 * rectangle callback of StatusIcon.drawCard, and draws the label on top. It then asks ClientSide
 * for a projection and hands off to renderHologram. Both paths wrap their transforms in a push and
 * pop of the pose stack and report back through markOverheadDrawn or markHoloDrawn. Each rectangle
 * becomes one quad in the textBackground buffer.
 */
package com.peltatix.playerstatuses.b.forge_1_21_8.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.HoloGeometry;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexConsumer;

import java.util.UUID;
import java.util.concurrent.atomic.AtomicInteger;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.RenderType;
import net.minecraft.client.renderer.entity.state.PlayerRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/**
 * Draws the overhead status card above players and, when active, their hologram.
 */
public final class OverheadRenderer {

    private OverheadRenderer() {
    }

    @SuppressWarnings("null")
    public static void render(PlayerRenderState state, PoseStack poseStack,
                              MultiBufferSource bufferSource, int packedLight) {
        var mc = Minecraft.getInstance();
        // No level or state means nothing to draw; the entity is looked up by the state's id
        // because the render state carries no Player.
        if (mc.level == null || state == null) return;
        Entity entity = mc.level.getEntity(state.id);
        if (!(entity instanceof Player player)) return;

        PlayerStatus status = ClientSide.statusToRender(player);
        // A none status skips the hologram as well, because the return comes before it.
        if (status.isNone()) return;
        var client = ClientSide.core();

        int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
        int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();
        // Example: an ICON_SCALE of 100 gives 0.025 world units per pixel, and 150 gives 0.0375.
        float holoScale = 0.025F * (scalePct / 100.0F);
        var font = mc.font;

        // Card text (the label).
        Component label = com.peltatix.playerstatuses.b.forge_1_21_8.client.StatusText.overheadLabel(status);
        // This width sizes the card; a zero width leaves the card without text (see the check
        // further down).
        int surrogateWidth = font.width(label);

        poseStack.pushPose();
        // Without a name-tag attachment the card is anchored at the top of the bounding box.
        Vec3 attachment =
                state.nameTagAttachment != null
                        ? state.nameTagAttachment
                        : new Vec3(0.0, state.boundingBoxHeight, 0.0);
        poseStack.translate(attachment.x, attachment.y + 0.5, attachment.z);
        poseStack.mulPose(mc.getEntityRenderDispatcher().cameraOrientation());
        // The negative Y scale flips the axis so that y-down GUI coordinates and text render
        // upright.
        poseStack.scale(holoScale, -holoScale, holoScale);
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        // deadmau5-style ears extend above the head; lift the card a fixed extra step
        // only when ears are present, so ordinary names keep their exact anchor.
        boolean hasEars = hasName && "deadmau5".equals(state.nameTag.getString());
        // The card is lifted past the name and score lines: -22 with both, -12 with a name only, 0
        // with no name, and a further -10 in the ear case. In the flipped space a negative y moves
        // upward.
        float yOffset = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F)
                + (hasEars ? -10.0F : 0.0F);
        poseStack.translate(0.0F, yOffset, 0.0F);

        long now = System.currentTimeMillis();
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer backdrop = bufferSource.getBuffer(RenderType.textBackground());
        // Counts the rectangles in draw order; it is an AtomicInteger because the lambda cannot
        // change a local int.
        AtomicInteger order = new AtomicInteger();
        // Each backdrop layer sits a tiny step further in z than the one before.
        StatusIcon.CardLayout card = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // Example: the first rectangle sits at z -0.05, the second at -0.04985 and the third
            // at -0.0497.
            float z = -0.05F + 0.00015F * order.getAndIncrement();
            // The four vertices x0y1, x1y1, x1y0, x0y0 make one quad per rectangle.
            backdrop.addVertex(pose, x0, y1, z).setColor(argb).setLight(packedLight);
            backdrop.addVertex(pose, x1, y1, z).setColor(argb).setLight(packedLight);
            backdrop.addVertex(pose, x1, y0, z).setColor(argb).setLight(packedLight);
            backdrop.addVertex(pose, x0, y0, z).setColor(argb).setLight(packedLight);
        }, status, surrogateWidth, opacityPct, now);
        if (surrogateWidth > 0) {
            font.drawInBatch(label, card.textX(), card.textY(), card.textArgb(),
                    false, pose, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        // The pose is popped before the hologram so that its transforms start again from the
        // entity origin.
        poseStack.popPose();
        ClientSide.markOverheadDrawn();

        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, state.bodyRot, status, proj,
                    scalePct, opacityPct, now, poseStack, bufferSource, font);
        }
    }

    /** Draws the unfolding hologram in front of the player, mirrored when seen from behind. */
    private static void renderHologram(Minecraft mc, StatusClient client, Player player,
                                       float bodyYaw, PlayerStatus status, HoloState.Projection proj,
                                       int scalePct, int opacityPct, long now,
                                       PoseStack poseStack, MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // unfold grows with the time since the projection was first shown; at 0.01 or below
        // nothing is drawn.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        long age;
        var activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // An age of -1 tells drawHologram that there is no active world event.
        age = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        var cam = com.peltatix.playerstatuses.b.forge_1_21_8.client.ClientAccess.cameraPosition(mc);
        var frame = HoloGeometry.basisFor(player.getX(), player.getY(), player.getZ(), bodyYaw, sneaking);
        // Dot product of the camera offset with the panel normal. Example: a normal of (0,0,1)
        // with the camera 3 blocks along +z gives 3, which is at least 0, so the panel is seen
        // from the front.
        boolean faceCamera = (cam.x - frame.cx) * frame.nx
                + (cam.y - frame.cy) * frame.ny
                + (cam.z - frame.cz) * frame.nz >= 0.0;

        float baseOpacity = opacityPct / 100.0F;
        // Seen from behind, the panel is dimmed and shows no hovered slot; for example, 80%
        // opacity becomes 0.544.
        float effOpacity = faceCamera ? baseOpacity : baseOpacity * 0.68F;
        int hoveredSlot = faceCamera ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yaw = (float) Math.toRadians(bodyYaw);
        // The forward vector on the XZ plane: a yaw of 0 gives (0, 1), which is +Z, and 90 degrees
        // gives (-1, 0).
        float fwdX = -(float) Math.sin(yaw);
        float fwdZ = (float) Math.cos(yaw);
        // Panel height above the feet, lower while the player is sneaking.
        float standEye = sneaking ? 0.92F : 1.14F;
        float floatUp = (float) Math.toRadians(12.0);

        float baseScale = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        // Out ahead of the player along their facing direction.
        poseStack.translate(fwdX * 0.56F, standEye, fwdZ * 0.56F);
        // The panel is turned to the body yaw, tilted back by 12 degrees and rolled by the wobble
        // angle.
        poseStack.mulPose(new Quaternionf().rotationY(-yaw).rotateX(-floatUp)
                .rotateZ(wobbleRad));
        if (!faceCamera) {
            // A half turn about Y so that the panel's face points toward a camera that is behind
            // it.
            poseStack.mulPose(new Quaternionf().rotationY((float) Math.PI));
        }
        // Width grows from 25% to 100% as the panel unfolds, and height from a 5% floor. Example:
        // with unfold 0.5 at 100% scale, x is 0.002875 and y is -0.0023.
        poseStack.scale(baseScale * (0.25F + 0.75F * unfold), -baseScale * Math.max(0.05F, unfold), baseScale);

        // Full-bright packed light, so the hologram ignores world lighting.
        int holoLight = 0xF000F0;
        Matrix4f pose = poseStack.last().pose();
        VertexConsumer fills = bufferSource.getBuffer(RenderType.textBackground());
        AtomicInteger order = new AtomicInteger();
        // Seen from behind the pose is turned around; negate and swap x so the rects
        // keep their layout.
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Example: a rectangle spanning x -10..4 becomes -4..10 when seen from behind, so x0
            // stays below x1.
            float x0 = faceCamera ? rx0 : -rx1;
            float x1 = faceCamera ? rx1 : -rx0;
            float z = -0.08F + 0.00012F * order.getAndIncrement();
            fills.addVertex(pose, x0, ry1, z).setColor(argb).setLight(holoLight);
            fills.addVertex(pose, x1, ry1, z).setColor(argb).setLight(holoLight);
            fills.addVertex(pose, x1, ry0, z).setColor(argb).setLight(holoLight);
            fills.addVertex(pose, x0, ry0, z).setColor(argb).setLight(holoLight);
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), age);

        // Labels are drawn only from the front and only once the panel is more than 60% unfolded.
        if (faceCamera && unfold > 0.6F) {
            Component label = null;
            float labelX = 0, labelY = 0;
            if (proj.layout() == HoloState.LayoutKind.IDLE_CARD) {
                label = com.peltatix.playerstatuses.b.forge_1_21_8.client.StatusText.holoCallLabel();
                labelX = -font.width(label) / 2.0F;
                labelY = 17.0F;
            } else if (proj.layout() == HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                label = com.peltatix.playerstatuses.b.forge_1_21_8.client.StatusText.holoPageLabel(
                        proj.progress(), proj.aux());
                labelX = -font.width(label) / 2.0F;
                labelY = 30.0F;
            }
            if (label != null) {
                // Alpha is clamped to 8..255. Example: effOpacity 0.544 gives 138.72, rounded to
                // 139, so the text is 0x8BFFFFFF.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0xFFFFFF;
                font.drawInBatch(label, labelX, labelY, textArgb, false, pose, bufferSource,
                        Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }
        poseStack.popPose();
        ClientSide.markHoloDrawn();
    }
}
