/*
 * Draws a status card above each player with a status and then, if one is active, that player's
 * hologram panel. The card is built in a camera-facing, negatively scaled text space above the
 * head, raised further to clear the name tag, the score line and a special-case name.
 * StatusIcon.drawCard emits rectangles through a callback that writes quads into a single buffer,
 * and the label text is drawn on top. Both the card and the panel push and pop the pose stack, so
 * the caller's transform is unchanged. Both share one timestamp, and each reports to ClientSide
 * once it has actually drawn.
 */
package com.peltatix.playerstatuses.b.forge_1_20_1.client;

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
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.phys.Vec3;

import org.joml.Matrix4f;
import org.joml.Quaternionf;

/** Renders the status card above players and, when active, their hologram projection. */
public final class OverheadRenderer {
    private OverheadRenderer() {
    }

    /**
     * Passes a fixed partial tick of 1.0F to the full overload.
     */
    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight) {
        render(entity, hasNameTag, poseStack, bufferSource, packedLight, 1.0F);
    }

    public static void render(Entity entity, boolean hasNameTag, PoseStack poseStack, MultiBufferSource bufferSource, int packedLight, float partialTick) {
        if (!(entity instanceof Player player)) {
            return;
        }
        PlayerStatus status = ClientSide.statusToRender(player);
        if (status.isNone()) {
            // Nothing to draw without a status.
            return;
        }
        Minecraft mc = Minecraft.m_91087_();
        StatusClient client = ClientSide.core();
        int scalePct = client.settings().get(ClientSettings.ICON_SCALE).intValue();
        int opacityPct = client.settings().get(ClientSettings.OPACITY).intValue();
        // Scale percent maps linearly: 100% gives 0.025 world units per text unit, and 150% gives
        // 0.0375.
        float scale = 0.025F * (scalePct / 100.0F);
        Font font = mc.f_91062_;
        Component label = StatusText.overheadLabel(status);
        int textWidth = font.m_92852_(label);

        poseStack.m_85836_();
        poseStack.m_85837_(0.0D, player.m_278726_(), 0.0D);
        poseStack.m_252781_(mc.m_91290_().m_253208_());
        // Negating X and Y lets the card use text-style coordinates, with y growing downward,
        // while still reading upright toward the camera.
        poseStack.m_85841_(-scale, -scale, scale);
        boolean hasScore = hasNameTag && player.m_20280_(mc.f_91074_) < 100.0D && player.m_36329_().m_83416_(2) != null;
        // The extra lift applies only when a name tag is drawn and the display name equals this
        // exact string.
        boolean hasEars = hasNameTag && "deadmau5".equals(player.m_7755_().getString());
        // Text-space lift. A tag with a score line gives -22, a tag alone -12, and no tag 0, plus
        // -10 for the matching name. Because Y was scaled by -0.025 at 100%, a shift of -32 lifts
        // the card by 0.8 blocks.
        float yShift = (hasNameTag ? (hasScore ? -22.0F : -12.0F) : 0.0F) + (hasEars ? -10.0F : 0.0F);
        poseStack.m_252880_(0.0F, yShift, 0.0F);

        long now = System.currentTimeMillis();
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_269058_());
        // Small per-quad depth offset so successive layers don't z-fight.
        AtomicInteger idx = new AtomicInteger();
        StatusIcon.CardLayout layout = StatusIcon.drawCard((x0, y0, x1, y1, argb) -> {
            // Each quad's depth is set by its draw order. It starts at 0.05 and falls 0.00015 per
            // quad, so the tenth quad sits at 0.04865.
            float z = 0.05F - idx.getAndIncrement() * 0.00015F;
            // Unpacks the ARGB int: 0x80FF0000 gives a 128, r 255, g 0, b 0.
            int a = argb >>> 24 & 255, r = argb >>> 16 & 255, g = argb >>> 8 & 255, b = argb & 255;
            // The four corners are emitted in the order (x0,y1), (x1,y1), (x1,y0), (x0,y0), using
            // the card's packed light.
            vc.m_252986_(mat, x0, y1, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
            vc.m_252986_(mat, x1, y1, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
            vc.m_252986_(mat, x1, y0, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
            vc.m_252986_(mat, x0, y0, z).m_6122_(r, g, b, a).m_85969_(packedLight).m_5752_();
        }, status, textWidth, opacityPct, now);
        // A zero-width label draws no text; its position and colour come from the layout drawCard
        // returned.
        if (textWidth > 0) {
            font.m_272077_(label, layout.textX(), layout.textY(), layout.textArgb(), false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, packedLight);
        }
        // Popping here means the hologram's transforms start from the entity origin, not from the
        // card's billboard space.
        poseStack.m_85849_();

        // Reported even when no hologram follows.
        ClientSide.markOverheadDrawn();

        // The same now is passed on, so the card and the panel animate on one clock.
        HoloState.Projection proj = ClientSide.holoToRender(player, status, now);
        if (!proj.isNone()) {
            renderHologram(mc, client, player, partialTick, status, proj, scalePct, opacityPct, now,
                    poseStack, bufferSource, font);
        }
    }

    /** Draws the hologram panel in front of the player, scaled by its unfold progress, with an optional label. */
    private static void renderHologram(Minecraft mc, StatusClient client, Player player, float partialTick,
        PlayerStatus status, HoloState.Projection proj, int scalePct, int opacityPct, long now,
        PoseStack poseStack, MultiBufferSource bufferSource, Font font) {
        UUID playerId = player.m_20148_();
        boolean sneaking = player.m_20163_();
        long shownSince = ClientSide.projectionShownSince(playerId, now);
        // Unfold comes from the time since the projection was first shown. At 0.01 or below the
        // panel is skipped, which also avoids drawing at a near-zero scale.
        float unfold = HoloGeometry.unfoldFactor(Math.max(0L, now - shownSince));
        if (unfold <= 0.01F) {
            return;
        }
        float wobbleRad = ClientSide.holoWobbleRad(playerId, now);
        HoloState.Event activeEvent = ClientSide.latestWorldEvent(playerId, now);
        // An eventAge of -1 tells drawHologram there is no active event.
        long eventAge = activeEvent == null ? -1L : Math.max(0L, now - activeEvent.createdAtMs());

        float bodyYaw = Mth.m_14189_(partialTick, player.f_20884_, player.f_20883_);
        double px = Mth.m_14139_(partialTick, player.f_19854_, player.m_20185_());
        double py = Mth.m_14139_(partialTick, player.f_19855_, player.m_20186_());
        double pz = Mth.m_14139_(partialTick, player.f_19856_, player.m_20189_());
        Vec3 cam = ClientAccess.cameraPosition(mc);
        HoloGeometry.Basis basis = HoloGeometry.basisFor(px, py, pz, bodyYaw, sneaking);
        // Sign of the camera's offset from the panel centre along the panel normal. Zero or
        // positive counts as the front.
        double dot = (cam.f_82479_ - basis.cx) * basis.nx + (cam.f_82480_ - basis.cy) * basis.ny + (cam.f_82481_ - basis.cz) * basis.nz;
        boolean front = dot >= 0.0D; // a viewer behind the panel sees it as a faded mirror image

        // Viewers behind the panel get a dimmer copy without hover highlight.
        float baseOpacity = opacityPct / 100.0F;
        // At 80% opacity, front viewers get 0.8 and back viewers 0.544.
        float effOpacity = front ? baseOpacity : baseOpacity * 0.68F;
        // Back viewers always get -1, so no slot is highlighted for them.
        int hoveredSlot = front ? ClientSide.hoveredSlotFor(playerId) : -1;

        float yawRad = (float) Math.toRadians(bodyYaw);
        // Forward vector from body yaw: yaw 0 gives (0, 1) along +Z, and yaw 90 gives (-1, 0).
        float fx = -(float) Math.sin(yawRad);
        float fz = (float) Math.cos(yawRad);
        float height = sneaking ? 0.92F : 1.14F;
        float tiltRad = (float) Math.toRadians(12.0D);
        // At 100% the base scale is 0.0046. With unfold 0.5 the later scale becomes s*0.625 on X
        // and -s*0.5 on Y, and the Y factor never drops below 0.05.
        float s = 0.0046F * (scalePct / 100.0F);

        poseStack.m_85836_();
        // The panel sits 0.56 blocks out along the body's forward vector and 1.14 (0.92 when
        // sneaking) above the pose-stack origin.
        poseStack.m_252880_(fx * 0.56F, height, fz * 0.56F);
        // Face along the body yaw, tilt, then wobble.
        poseStack.m_252781_(new Quaternionf().rotationY(-yawRad).rotateX(-tiltRad).rotateZ(wobbleRad));
        if (!front) {
            // Turn the panel around for viewers behind it.
            poseStack.m_252781_(new Quaternionf().rotationY(3.1415927F));
        }
        // Grows in as it unfolds; Y is flipped for GUI-style coordinates.
        poseStack.m_85841_(s * (0.25F + 0.75F * unfold), -s * Math.max(0.05F, unfold), s);

        // A fixed packed light is used for every panel quad and the label, instead of the entity's
        // packedLight.
        int holoLight = 0x00F000F0;
        Matrix4f mat = poseStack.m_85850_().m_252922_();
        VertexConsumer vc = bufferSource.m_6299_(RenderType.m_269058_());
        AtomicInteger idx = new AtomicInteger();
        HoloGeometry.drawHologram((rx0, ry0, rx1, ry1, argb) -> {
            // Behind the panel, mirror X so the layout reads the right way.
            float x0 = front ? rx0 : -rx1;
            // Swapping the ends keeps x0 below x1 after mirroring: a rectangle from 10 to 30
            // becomes -30 to -10.
            float x1 = front ? rx1 : -rx0;
            // Depth starts at -0.08 and rises 0.00012 per quad, stepping the opposite way from the
            // card.
            float z = -0.08F + idx.getAndIncrement() * 0.00012F;
            int a = argb >>> 24 & 255, r = argb >>> 16 & 255, g = argb >>> 8 & 255, b = argb & 255;
            vc.m_252986_(mat, x0, ry1, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
            vc.m_252986_(mat, x1, ry1, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
            vc.m_252986_(mat, x1, ry0, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
            vc.m_252986_(mat, x0, ry0, z).m_6122_(r, g, b, a).m_85969_(holoLight).m_5752_();
        }, status, proj, effOpacity, hoveredSlot, activeEvent, now, client.projectionPulseAtMs(playerId), eventAge);

        // Labels only for front viewers once the panel is mostly unfolded.
        if (front && unfold > 0.6F) {
            // An idle card shows the call label at y 17, and a book with aux above 0 shows a page
            // label at y 30. Both are centred on x 0 by subtracting half their width.
            Component holoLabel = null;
            float labelX = 0.0F;
            float labelY = 0.0F;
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
                // Alpha is clamped to 8..255: effOpacity 0.544 gives 139, and 0 gives 8, so the
                // label never vanishes completely.
                int textAlpha = Math.max(8, Math.min(255, Math.round(effOpacity * 255.0F)));
                // Alpha goes in the top byte over white RGB.
                int textArgb = (textAlpha << 24) | 0x00FFFFFF;
                font.m_272077_(holoLabel, labelX, labelY, textArgb, false, mat, bufferSource, Font.DisplayMode.NORMAL, 0, holoLight);
            }
        }
        poseStack.m_85849_();
        // Reported only when the panel passed the unfold check and was drawn.
        ClientSide.markHoloDrawn();
    }
}
