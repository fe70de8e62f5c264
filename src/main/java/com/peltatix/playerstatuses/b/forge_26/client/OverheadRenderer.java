/*
 * For each rendered player with a status, submits a status card above the name tag, and when a
 * projection is active, a hologram plane in front of the body. Both are drawn as flat coloured
 * rectangles plus optional text. Drawing helpers first write rectangles into parallel coordinate
 * and colour lists. Those lists are then replayed either through a reflectively found
 * submitTextBackground call or, failing that, as custom quads with a reflectively obtained text
 * background render type. Each rect gets its own small Z offset so coplanar rects never share one
 * depth, and every pose push is matched by a pop.
 */
package com.peltatix.playerstatuses.b.forge_26.client;

import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusClient;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.renderer.SubmitNodeCollector;
import net.minecraft.client.renderer.entity.state.AvatarRenderState;
import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;

import org.joml.Quaternionf;

/**
 * Overhead status card and hologram submitted as geometry into the avatar
 * render state's SubmitNodeCollector.
 *
 * Background rects go into order 1 with a fixed tiny Z step per rect, texts
 * into order 2, so labels render on top of their backplates.
 */
public final class OverheadRenderer {
    private OverheadRenderer() {}

    // submitTextBackground is used when present; otherwise backplates go
    // through custom geometry with the textBackground render type.
    private static final java.lang.reflect.Method SUBMIT_TEXT_BG = findSubmitTextBg();
    /**
     * Null when RenderTypes has no public textBackground method; with both lookups null no
     * backplates are drawn, though text still is.
     */
    private static final net.minecraft.client.renderer.rendertype.RenderType LEGACY_TEXT_BG_TYPE = findLegacyTextBgType();

    /**
     * Needs a loaded level, a non-null state and a camera rotation, and the state's entity id must
     * resolve to a Player whose status is not none; otherwise nothing is submitted.
     */
    public static void submit(AvatarRenderState state, PoseStack poseStack, SubmitNodeCollector collector,
                              Quaternionf cameraOrientation) {
        Minecraft mc = Minecraft.getInstance();
        if (mc.level == null || state == null || cameraOrientation == null) return;

        Entity e = mc.level.getEntity(state.id);
        if (!(e instanceof Player player)) return;

        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) return;
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE);
        int opacityPct = client.settings().get(ClientSettings.OPACITY);
        // A base of 0.025 units per text pixel times the percentage setting; for example,
        // ICON_SCALE 150 gives 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);

        Font font = mc.font;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.width(label);
        long now = System.currentTimeMillis();
        // Card rects are collected first, then submitted as backplates.
        List<float[]> rects = new ArrayList<>(32);
        // colors[i] belongs to rects[i]; the sink lambda fills both lists together and the replay
        // loops below read them by the same index.
        List<Integer> colors = new ArrayList<>(32);
        // The returned layout supplies the label position and colour used for the text submitted
        // at the end of the card.
        StatusIcon.CardLayout layout = StatusIcon.drawCard(
                (x0, y0, x1, y1, argb) -> {
                    rects.add(new float[] {x0, y0, x1, y1});
                    colors.add(argb);
                },
                status, textWidth, opacityPct, now);

        poseStack.pushPose();
        // Falls back to the top of the bounding box when the state has no name tag attachment; the
        // card then sits 0.5 blocks above that point.
        net.minecraft.world.phys.Vec3 att = state.nameTagAttachment != null
                ? state.nameTagAttachment : new net.minecraft.world.phys.Vec3(0.0D, state.boundingBoxHeight, 0.0D);
        poseStack.translate(att.x, att.y + 0.5D, att.z);
        // Rotating by the camera orientation turns the card toward the viewer, and the negative Y
        // scale makes the y-down layout coordinates read upright.
        poseStack.rotateAround(cameraOrientation, 0.0F, 0.0F, 0.0F);
        poseStack.scale(scale, -scale, scale);

        // Shift the card above the vanilla name tag, score line and extra ears.
        boolean hasName = state.nameTag != null;
        boolean hasScore = state.scoreText != null;
        float earsShift = hasName && state.showExtraEars ? -10.0F : 0.0F;
        // With a name tag, a score line and extra ears, the shift is -22 plus -10, giving -32;
        // with a name tag alone it is -12; without a name tag the ears add nothing.
        float yShift = (hasName ? (hasScore ? -22.0F : -12.0F) : 0.0F) + earsShift;
        poseStack.translate(0.0F, yShift, 0.0F);

        int light = state.lightCoords;
        net.minecraft.client.renderer.OrderedSubmitNodeCollector cardLayer = collector.order(1);
        if (SUBMIT_TEXT_BG != null) {
            poseStack.pushPose();
            // Backplates start 0.04 units behind the text plane, and each further rect moves
            // 0.00015 along Z, so rect 10 sits at -0.0385.
            poseStack.translate(0.0F, 0.0F, -0.04F);
            for (int i = 0; i < rects.size(); i++) {
                float[] r = rects.get(i);
                int c = colors.get(i);
                invokeSubmitTextBg(cardLayer, poseStack, r[0], r[1], r[2], r[3], c, light);
                poseStack.translate(0.0F, 0.0F, 0.00015F);
            }
            poseStack.popPose();
        } else if (LEGACY_TEXT_BG_TYPE != null) {
            // Emits one custom geometry submission with four corners per rect, taking the Z step
            // per vertex as -0.05 + i * 0.00015 instead of through the pose.
            cardLayer.submitCustomGeometry(poseStack, LEGACY_TEXT_BG_TYPE, (pose, vc) -> {
                org.joml.Matrix4f mat = pose.pose();
                for (int i = 0; i < rects.size(); i++) {
                    float[] r = rects.get(i);
                    int c = colors.get(i);
                    float z = -0.05F + i * 0.00015F;
                    vc.addVertex(mat, r[0], r[3], z).setColor(c).setLight(light);
                    vc.addVertex(mat, r[2], r[3], z).setColor(c).setLight(light);
                    vc.addVertex(mat, r[2], r[1], z).setColor(c).setLight(light);
                    vc.addVertex(mat, r[0], r[1], z).setColor(c).setLight(light);
                }
            });
        }
        if (textWidth > 0) {
            collector.order(2).submitText(poseStack, layout.textX(), layout.textY(), label.getVisualOrderText(),
                    false, Font.DisplayMode.NORMAL, light, layout.textArgb(), 0, 0);
        }

        // Popping here returns the stack to the caller's pose, so the hologram is placed relative
        // to the player rather than to the card.
        poseStack.popPose();

        ClientSide.markOverheadDrawn();

        com.peltatix.playerstatuses.HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (proj.isNone()) return;
        submitHologram(mc, client, player, state.bodyRot, status, proj, scalePct, opacityPct, now,
                poseStack, collector, font);
    }

    /** Submits the hologram plane in front of the player, unfolding and
     *  wobbling over time; seen from behind it is mirrored and dimmed. */
    private static void submitHologram(Minecraft mc, StatusClient client, Player player, float bodyYaw,
                                       PlayerStatus status, com.peltatix.playerstatuses.HoloState.Projection proj,
                                       int scalePct, int opacityPct, long now,
                                       PoseStack poseStack, SubmitNodeCollector collector, Font font) {
        java.util.UUID playerId = player.getUUID();
        boolean sneaking = player.isDiscrete();
        long shownSince = ClientSide.projectionShownSince(playerId, now);

        // Time since the projection was first shown drives the unfold; at 0.01 or less nothing is
        // submitted.
        float unfold = com.peltatix.playerstatuses.HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) return;

        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        com.peltatix.playerstatuses.HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // -1 marks that there is no event; otherwise the age is clamped at zero.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        net.minecraft.world.phys.Vec3 cam = ClientAccess.cameraPosition(mc);
        com.peltatix.playerstatuses.HoloGeometry.Basis basis = com.peltatix.playerstatuses.HoloGeometry.basisFor(
                player.getX(), player.getY(), player.getZ(), bodyYaw, sneaking);
        // Front when the camera lies on the normal's side of the plane.
        boolean front = (cam.x - basis.cx) * basis.nx + (cam.y - basis.cy) * basis.ny
                + (cam.z - basis.cz) * basis.nz >= 0.0D;
        float baseOpacity = opacityPct / 100.0F;
        // Seen from behind, the plane draws at 68% of the configured opacity; for example, OPACITY
        // 100 gives 0.68.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;

        // Hover highlights only apply on the front face.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;
        List<float[]> holoRects = new ArrayList<>(128);
        List<Integer> holoColors = new ArrayList<>(128);
        com.peltatix.playerstatuses.HoloGeometry.drawHologram(
                (x0, y0, x1, y1, argb) -> {
                    holoRects.add(new float[] {x0, y0, x1, y1});
                    holoColors.add(argb);
                },
                status, proj, effOpacity, hoveredSlot, activeEvent, now,
                client.projectionPulseAtMs(playerId), eventAge);

        // Pivot above the head, leaned away from the body, facing the player.
        float yawRad = (float) Math.toRadians(bodyYaw);
        float fx = (float) -Math.sin(yawRad);
        // (fx, fz) is the horizontal facing vector from the body yaw: yaw 0 gives (0, 1) and yaw
        // 90 gives (-1, 0). The pivot sits 0.56 blocks along it, at 1.14 blocks height, or 0.92
        // when sneaking.
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);

        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.pushPose();
        poseStack.translate(fx * 0.56F, height, fz * 0.56F);
        // Turns the plane to the body yaw, tilts it 12 degrees about X, then applies the
        // per-player wobble about the plane's own Z axis.
        poseStack.rotateAround(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad),
                0.0F, 0.0F, 0.0F);
        // From behind, the plane is turned 180 degrees about Y so its face points toward the
        // camera.
        if (!front) poseStack.rotateAround(new Quaternionf().rotationY((float) Math.PI), 0.0F, 0.0F, 0.0F);

        // Unfold: the plane grows out from its center as unfold approaches 1.
        poseStack.scale(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        // One fixed light value is used for all hologram geometry and text instead of the avatar's
        // lightCoords.
        int holoLight = 0x00F000F0;
        net.minecraft.client.renderer.OrderedSubmitNodeCollector holoLayer = collector.order(1);
        // Back face: mirror x so rects stay left-to-right readable from behind.
        if (SUBMIT_TEXT_BG != null) {
            poseStack.pushPose();
            poseStack.translate(0.0F, 0.0F, -0.08F);
            for (int i = 0; i < holoRects.size(); i++) {
                float[] r = holoRects.get(i);
                int c = holoColors.get(i);
                // Mirroring swaps and negates the x edges, so a rect from -10 to 30 becomes -30 to
                // 10 and x0 stays the smaller edge.
                float x0 = front ? r[0] : -r[2];
                float x1 = front ? r[2] : -r[0];
                invokeSubmitTextBg(holoLayer, poseStack, x0, r[1], x1, r[3], c, holoLight);
                poseStack.translate(0.0F, 0.0F, 0.00012F);
            }
            poseStack.popPose();
        } else if (LEGACY_TEXT_BG_TYPE != null) {
            holoLayer.submitCustomGeometry(poseStack, LEGACY_TEXT_BG_TYPE, (pose, vc) -> {
                org.joml.Matrix4f mat = pose.pose();
                for (int i = 0; i < holoRects.size(); i++) {
                    float[] r = holoRects.get(i);
                    int c = holoColors.get(i);
                    float x0 = front ? r[0] : -r[2];
                    float x1 = front ? r[2] : -r[0];
                    float z = -0.08F + i * 0.00012F;
                    vc.addVertex(mat, x0, r[3], z).setColor(c).setLight(holoLight);
                    vc.addVertex(mat, x1, r[3], z).setColor(c).setLight(holoLight);
                    vc.addVertex(mat, x1, r[1], z).setColor(c).setLight(holoLight);
                    vc.addVertex(mat, x0, r[1], z).setColor(c).setLight(holoLight);
                }
            });
        }
        // Labels appear only on the front face and once the plane is more than 60% unfolded.
        if (front && unfold > 0.6F) {
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
            if (proj.layout() == com.peltatix.playerstatuses.HoloState.LayoutKind.IDLE_CARD) {
                holoLabel = StatusText.holoCallLabel();
                labelX = 0.0F - font.width(holoLabel) / 2.0F; // centered
                labelY = 17.0F;
            } else if (proj.layout() == com.peltatix.playerstatuses.HoloState.LayoutKind.BOOK && proj.aux() > 0) {
                holoLabel = StatusText.holoPageLabel(proj.progress(), proj.aux());
                labelX = 0.0F - font.width(holoLabel) / 2.0F;
                labelY = 30.0F;
            }
            if (holoLabel != null) {
                // Text alpha follows the effective opacity, clamped to 8..255; for example, 0.5
                // gives round(127.5) = 128, and the RGB part is always white.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                collector.order(2).submitText(poseStack, labelX, labelY, holoLabel.getVisualOrderText(),
                        false, Font.DisplayMode.NORMAL, holoLight, textArgb, 0, 0);
            }
        }
        poseStack.popPose();

        ClientSide.markHoloDrawn();
    }

    /**
     * Called only when SUBMIT_TEXT_BG is non-null; a failed invocation silently drops that one
     * rect.
     */
    private static void invokeSubmitTextBg(net.minecraft.client.renderer.OrderedSubmitNodeCollector layer,
                                           PoseStack poseStack, float x0, float y0, float x1, float y1,
                                           int argb, int light) {
        try {
            SUBMIT_TEXT_BG.invoke(layer, poseStack, x0, y0, x1, y1, argb,
                    Font.DisplayMode.NORMAL, light);
        } catch (ReflectiveOperationException ignored) {
            // best-effort only.
        }
    }

    /**
     * Looks up only the public submitTextBackground overload with exactly this parameter list; any
     * other signature yields null.
     */
    private static java.lang.reflect.Method findSubmitTextBg() {
        try {
            return net.minecraft.client.renderer.OrderedSubmitNodeCollector.class.getMethod(
                    "submitTextBackground", PoseStack.class, float.class, float.class, float.class,
                    float.class, int.class, Font.DisplayMode.class, int.class);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }

    /**
     * Calls the static textBackground factory once at class load; a missing method yields null.
     */
    private static net.minecraft.client.renderer.rendertype.RenderType findLegacyTextBgType() {
        try {
            java.lang.reflect.Method m = net.minecraft.client.renderer.rendertype.RenderTypes.class.getMethod("textBackground");
            return (net.minecraft.client.renderer.rendertype.RenderType) m.invoke(null);
        } catch (ReflectiveOperationException ignored) {
            return null;
        }
    }
}
