/*
 * Places a floating panel in front of a player, turns a ray hit on it into panel pixels and the
 * slot under them, and draws the panel as a sequence of coloured rectangles. basisFor builds the
 * panel frame from the player position and body yaw. raycast intersects a ray with that frame and
 * asks maxInteractiveSlot and slotBounds which slot was hit. drawHologram walks the same
 * slotBounds rectangles, so hit testing and drawing share one slot geometry, and emits backdrop,
 * layout, ping ripple and cursor into a StatusIcon.RectSink in that order. The class holds no
 * state besides constants, and every animation is a pure function of the millisecond values passed
 * in.
 */
package com.peltatix.playerstatuses;

/**
 * Geometry and drawing for the holographic panel: where the panel sits in the
 * world, how ray hits and the cursor map onto it, the slot grid of each
 * layout, the animations (unfold, knock wobble, cursor pulse, ping ripple)
 * and the rectangles that make up the panel.
 *
 * <p><b>Panel space.</b> The panel is {@value #PANEL_W} x {@value #PANEL_H}
 * pixels with its centre at (0,0) and +y pointing down.  One pixel is
 * {@value #PIXEL_SCALE} blocks.
 *
 * <p><b>Ray casting.</b> A ray is intersected with the panel plane and the
 * hit is converted into panel pixels, normalized u/v and the slot under it.
 */
public final class HoloGeometry {
    /** Panel size in panel pixels. */
    public static final float PANEL_W = 116f;
    /**
     * With PIXEL_SCALE this makes the panel 82 * 0.0046 = 0.377 blocks tall.
     */
    public static final float PANEL_H = 82f;
    /**
     * Half extents: HALF_W = 58 and HALF_H = 41. They shift centre-origin pixels into the 0..1
     * range and bound ray hits.
     */
    public static final float HALF_W = PANEL_W / 2f;
    public static final float HALF_H = PANEL_H / 2f;

    /**
     * Distance in blocks from the player position to the panel centre, measured along the
     * horizontal facing direction.
     */
    public static final float FORWARD_DIST = 0.56f;
    /**
     * Height in blocks of the panel centre above the player position. basisFor uses the sneaking
     * value when the flag is set, which lowers the panel by 0.22 blocks.
     */
    public static final float HEIGHT_STANDING = 1.14f;
    public static final float HEIGHT_SNEAKING = 0.92f;
    /** Tilt of the panel in degrees. */
    public static final float TILT_DEG = 12f;
    /** Blocks per panel pixel. 116 * 0.0046 = 0.53 block wide panel. */
    public static final float PIXEL_SCALE = 0.0046f;

    /** The call button on the idle card. */
    public static final float CALL_BTN_X0 = -32f, CALL_BTN_Y0 = 12f;
    public static final float CALL_BTN_X1 = 32f, CALL_BTN_Y1 = 29f;
    /** Anchor of the call button label on the idle card. */
    public static final float CALL_TEXT_X = 0f, CALL_TEXT_Y = 17f;
    /** Anchor of the page text. */
    public static final float PAGE_TEXT_X = 0f, PAGE_TEXT_Y = 30f;

    /** Panel unfold animation, eased out over this many milliseconds. */
    public static final long UNFOLD_MS = 180;
    /** How long a ping stays on the panel. */
    public static final long PING_LIFETIME_MS = 4000;
    /** How long a knock wiggles the panel before it settles. */
    public static final long KNOCK_LIFETIME_MS = 1200;
    /** Duration of the cursor click pulse. */
    public static final long CLICK_PULSE_MS = 450;

    /**
     * All members are static, and the private constructor keeps the class from being instantiated.
     */
    private HoloGeometry() {
    }

    /**
     * The panel basis: center plus the unit vectors of its right / up /
     * normal axes.
     */
    public static final class Basis {
        /**
         * Panel centre in world coordinates, in blocks.
         */
        public final double cx, cy, cz;
        /**
         * Right axis. basisFor always sets ry to 0, so this axis stays horizontal.
         */
        public final double rx, ry, rz;
        public final double ux, uy, uz;
        /**
         * Normal axis. raycast uses it for the plane test, and it is perpendicular to both the
         * right and up axes.
         */
        public final double nx, ny, nz;

        public Basis(double cx, double cy, double cz,
                     double rx, double ry, double rz,
                     double ux, double uy, double uz,
                     double nx, double ny, double nz) {
            this.cx = cx; this.cy = cy; this.cz = cz;
            this.rx = rx; this.ry = ry; this.rz = rz;
            this.ux = ux; this.uy = uy; this.uz = uz;
            this.nx = nx; this.ny = ny; this.nz = nz;
        }
    }

    /** A ray hit against the panel, already in panel pixel coordinates. */
    public static final class Hit {
        /**
         * Ray parameter t at the hit. It equals blocks travelled only when the direction passed to
         * raycast has unit length.
         */
        public final double distance;
        public final float u;          // 0..1 normalized panel pixel x
        public final float v;          // 0..1 normalized panel pixel y
        public final int hoveredSlot;  // -1 when between slots / off-grid
        public Hit(double distance, float u, float v, int hoveredSlot) {
            this.distance = distance;
            this.u = u;
            this.v = v;
            this.hoveredSlot = hoveredSlot;
        }
    }

    /** Pixel rectangle of one interactive slot, panel-local (centre origin). */
    public static final class Rect {
        public final float x0, y0, x1, y1;
        public Rect(float x0, float y0, float x1, float y1) {
            this.x0 = x0; this.y0 = y0; this.x1 = x1; this.y1 = y1;
        }

        /**
         * Edges are inclusive, and margin widens the box on all four sides. raycast passes 0.8
         * pixels, so a cursor slightly outside a slot still counts as hovering it.
         */
        public boolean contains(float px, float py, float margin) {
            return px >= x0 - margin && px <= x1 + margin && py >= y0 - margin && py <= y1 + margin;
        }
    }

    // ------------------------------------------------------------------
    // Basis and ray casting.
    // ------------------------------------------------------------------

    /**
     * Builds the panel basis in front of a player, facing along the body yaw.
     */
    public static Basis basisFor(double px, double py, double pz, float bodyYawDeg, boolean sneaking) {
        // Yaw is in degrees, converted here. For yaw 0 the facing is (0, 0, 1).
        double yaw = Math.toRadians(bodyYawDeg);
        // Facing direction of the body.
        double fx = -Math.sin(yaw), fz = Math.cos(yaw);
        // Panel right axis.
        double rx = fz, rz = -fx;
        double ry = 0;
        // Tilt the panel by TILT_DEG.
        double t = Math.toRadians(TILT_DEG);
        double ct = Math.cos(t), st = Math.sin(t);
        // Unit normal along the facing direction, tilted upward.
        double nx = fx * ct, ny = st, nz = fz * ct;
        // Unit "up" along the panel.
        double ux = -fx * st, uy = ct, uz = -fz * st;

        double h = sneaking ? HEIGHT_SNEAKING : HEIGHT_STANDING;
        // The centre sits FORWARD_DIST along the facing. For yaw 0 and a standing player at the
        // origin it is (0, 1.14, 0.56).
        double cx = px + fx * FORWARD_DIST;
        double cy = py + h;
        double cz = pz + fz * FORWARD_DIST;
        return new Basis(cx, cy, cz, rx, ry, rz, ux, uy, uz, nx, ny, nz);
    }

    /** Panel pixel x to normalized 0..1. */
    public static float toU(float panelX) {
        // Example: -58 maps to 0, 0 to 0.5, and 58 to 1. Values beyond the panel are clamped.
        return HoloState.clamp01((panelX + HALF_W) / PANEL_W);
    }

    /** Panel pixel y to normalized 0..1. */
    public static float toV(float panelY) {
        return HoloState.clamp01((panelY + HALF_H) / PANEL_H);
    }

    /** Normalized u/v back to panel pixel coordinates. */
    public static float cursorPixelX(float u) {
        // Inverse of toU, with the input clamped first. u = 0.25 gives -58 + 29 = -29.
        return -HALF_W + HoloState.clamp01(u) * PANEL_W;
    }

    public static float cursorPixelY(float v) {
        return -HALF_H + HoloState.clamp01(v) * PANEL_H;
    }

    /**
     * Casts a ray against the panel plane.  Returns null when the panel is
     * not visible, when the ray does not head against the panel normal, when
     * the hit is too close or too far, or when the ray misses the panel
     * rectangle.
     */
    public static Hit raycast(Basis b, double ex, double ey, double ez,
                              double dx, double dy, double dz,
                              HoloState.Projection projection, double maxDist) {
        // A null basis, a missing projection or an empty projection means no panel is shown, so
        // nothing can be hit.
        if (b == null || projection == null || projection.isNone()) {
            return null;
        }
        // Only rays heading against the panel normal count as hits.
        double denom = dx * b.nx + dy * b.ny + dz * b.nz;
        // The normal points along the body's facing. Only rays travelling toward the body's front,
        // such as from a viewer standing in front of the panel, give a clearly negative
        // denominator. Rays that are parallel or coming from behind are rejected, which also
        // avoids dividing by a value near zero.
        if (denom >= -1.0e-4) {
            return null;
        }
        double ox = b.cx - ex, oy = b.cy - ey, oz = b.cz - ez;
        // Standard ray–plane intersection: t is the multiple of the direction at which the ray
        // reaches the plane through the centre.
        double t = (ox * b.nx + oy * b.ny + oz * b.nz) / denom;
        // Hits nearer than 0.25 ray units, or beyond maxDist, are ignored.
        if (t <= 0.25 || t > maxDist) {
            return null;
        }
        double hx = ex + t * dx - b.cx;
        double hy = ey + t * dy - b.cy;
        double hz = ez + t * dz - b.cz;
        // Projecting the offset from the centre onto the right and up axes gives panel-plane
        // coordinates in blocks.
        double lx = hx * b.rx + hy * b.ry + hz * b.rz;
        double ly = hx * b.ux + hy * b.uy + hz * b.uz;
        // Convert blocks back to panel pixels.
        float pxp = (float) (lx / PIXEL_SCALE);
        // The sign flips because panel +y points down while the up axis points up.
        float pyp = (float) (-ly / PIXEL_SCALE);
        // Points up to 2 pixels outside the panel still count, so a hit just past the edge returns
        // a Hit with clamped u/v, usually with slot -1.
        if (pxp < -HALF_W - 2 || pxp > HALF_W + 2 || pyp < -HALF_H - 2 || pyp > HALF_H + 2) {
            return null;
        }
        int slot = -1;
        HoloState.LayoutKind layout = projection.layout();
        // The idle card has a single target, tested directly with a wider 1.5-pixel margin instead
        // of going through the slot loop.
        if (layout == HoloState.LayoutKind.IDLE_CARD) {
            if (pxp >= CALL_BTN_X0 - 1.5f && pxp <= CALL_BTN_X1 + 1.5f
                    && pyp >= CALL_BTN_Y0 - 1.5f && pyp <= CALL_BTN_Y1 + 1.5f) {
                // 60 is the call button's slot id. slotBounds, maxInteractiveSlot and
                // drawAmbientLayout use the same number.
                slot = 60;
            }
        } else {
            int max = maxInteractiveSlot(layout);
            // The first matching slot in index order wins. In the nine-column grids the 1.5-pixel
            // gap between cells is smaller than two 0.8 margins, so in the 0.1-pixel overlap the
            // lower index is reported.
            for (int s = 0; s <= max; s++) {
                Rect r = slotBounds(layout, s);
                if (r != null && r.contains(pxp, pyp, 0.8f)) {
                    slot = s;
                    break;
                }
            }
        }
        // Example: a hit 0.1 blocks right of centre gives pxp = 0.1 / 0.0046 = 21.7, so u = (21.7
        // + 58) / 116 = 0.687.
        return new Hit(t, toU(pxp), toV(pyp), slot);
    }

    // ------------------------------------------------------------------
    // Animation.
    // ------------------------------------------------------------------

    /** Unfold progress eased out from 0 (folded over) to 1 (fully open). */
    public static float unfoldFactor(long ageMs) {
        // Zero or negative age means the panel has just appeared, so it is fully folded.
        if (ageMs <= 0) {
            return 0f;
        }
        if (ageMs >= UNFOLD_MS) {
            return 1f;
        }
        float t = ageMs / (float) UNFOLD_MS;
        float inv = 1f - t;
        // Cubic ease-out: fast at first, then slowing. At 90 ms, t = 0.5 and the result is 1 -
        // 0.125 = 0.875.
        return 1f - inv * inv * inv;
    }

    /** Knock wiggle angle in radians, decaying sine over the lifetime. */
    public static float wobbleAngleRad(long knockAgeMs) {
        // Outside the knock lifetime, or for a negative age, the panel is not tilted.
        if (knockAgeMs < 0 || knockAgeMs > KNOCK_LIFETIME_MS) {
            return 0f;
        }
        float t = knockAgeMs / 1000f;
        // The sine runs three cycles per second with an exponential decay and a 0.22 rad peak. At
        // 83 ms: sin(π/2) * exp(-0.317) * 0.22 = 0.160 rad. At 1200 ms the envelope is about 0.01,
        // so the cut-off to 0 is barely visible.
        return (float) (Math.sin(t * Math.PI * 6.0) * Math.exp(-t * 3.8) * 0.22);
    }

    // ------------------------------------------------------------------
    // Slot geometry.  All rectangles are panel-local pixels around centre 0.
    // ------------------------------------------------------------------

    /** Index of the last interactive slot on a layout, or -1 for ambient. */
    public static int maxInteractiveSlot(HoloState.LayoutKind layout) {
        // A null layout has no slots, so callers treat it as ambient.
        if (layout == null) {
            return -1;
        }
        switch (layout) {
            // Slot ids run from 0 through the returned value, so INVENTORY has 46. A result of -1
            // sends drawHologram to the ambient drawing path.
            case INVENTORY: return 45;
            case CONTAINER_27: return 26;
            case CONTAINER_54: return 53;
            case CRAFTING: return 9;
            case FURNACE:
            case TRADING:
            case ANVIL: return 2;
            case ENCHANTING: return 1;
            // For the idle card only index 60 has a rectangle, so loops from 0 find null for every
            // other index.
            case IDLE_CARD: return 60;
            default: return -1;
        }
    }

    /** Pixel rectangle for any slot (including the idle card's call button), or null. */
    public static Rect slotBounds(HoloState.LayoutKind layout, int index) {
        // Negative indices are rejected here, so the per-layout helpers only need to check their
        // upper bound.
        if (layout == null || index < 0) {
            return null;
        }
        switch (layout) {
            case INVENTORY: return inventorySlot(index);
            case CONTAINER_27: return chest27Slot(index);
            case CONTAINER_54: return chest54Slot(index);
            case CRAFTING: return craftingSlot(index);
            case FURNACE: return furnaceSlot(index);
            case ANVIL: return anvilSlot(index);
            case TRADING: return tradingSlot(index);
            case ENCHANTING: return enchantingSlot(index);
            case IDLE_CARD:
                // The call button gets a fresh rectangle matching the one raycast tests, but
                // without raycast's 1.5-pixel margin.
                return index == 60
                        ? new Rect(CALL_BTN_X0, CALL_BTN_Y0, CALL_BTN_X1, CALL_BTN_Y1)
                        : null;
            default: return null;
        }
    }

    private static Rect inventorySlot(int s) {
        // Slot 0 is a 10x10 cell at the right of the top area. The INVENTORY arrow in
        // drawLayoutDecorations points at it.
        if (s == 0) {
            return new Rect(41, -21, 51, -11);
        }
        if (s >= 1 && s <= 4) {
            // Slots 1–4 form a 2x2 block with a 10.5-pixel pitch. Slot 4 gives col 1, row 1 and
            // the rectangle (22.5, -16) to (32, -8.5).
            int col = (s - 1) % 2;
            int row = (s - 1) / 2;
            float x = 12 + col * 10.5f;
            float y = -25 + row * 9f;
            return new Rect(x, y, x + 9f, y + 7.5f);
        }
        if (s >= 5 && s <= 8) {
            // Slots 5–8 form a single row of four cells, 9 pixels wide and 8 tall, starting at the
            // left edge.
            float x = -49 + (s - 5) * 10.5f;
            return new Rect(x, -24, x + 9f, -16);
        }
        // Slot 45 is checked before the main grid, but the ranges do not overlap, so the order of
        // the checks does not matter.
        if (s == 45) {
            return new Rect(-5, -24, 4, -16);
        }
        if (s >= 9 && s <= 35) {
            // Three rows of nine cells. Slot 35 gives col 8, row 2, x = 38.5 and y = 16, so the
            // rectangle is (38.5, 16) to (48, 24).
            int col = (s - 9) % 9;
            int row = (s - 9) / 9;
            float x = -49.5f + col * 11f;
            float y = -3 + row * 9.5f;
            return new Rect(x, y, x + 9.5f, y + 8f);
        }
        if (s >= 36 && s <= 44) {
            // Slots 36–44 form a separate bottom row. drawSlotLayout draws these nine as hotbar
            // cells.
            int col = s - 36;
            float x = -49.5f + col * 11f;
            return new Rect(x, 28, x + 9.5f, 36);
        }
        // Ids outside all ranges have no rectangle. Callers skip null or treat it as no hit.
        return null;
    }

    private static Rect chest27Slot(int s) {
        // Negative ids never reach here because slotBounds rejects them first.
        if (s >= 27) {
            return null;
        }
        int col = s % 9;
        int row = s / 9;
        float x = -49.5f + col * 11f;
        // Three rows with a 12.5-pixel pitch. Slot 13 gives col 4, row 1 and the rectangle (-5.5,
        // -4.5) to (4, 6).
        float y = -17 + row * 12.5f;
        return new Rect(x, y, x + 9.5f, y + 10.5f);
    }

    private static Rect chest54Slot(int s) {
        if (s >= 54) {
            return null;
        }
        int col = s % 9;
        int row = s / 9;
        float x = -49.5f + col * 11f;
        // Six shorter rows with a 10-pixel pitch, so the last row spans y 25.5 to 34.
        float y = -24.5f + row * 10f;
        return new Rect(x, y, x + 9.5f, y + 8.5f);
    }

    private static Rect craftingSlot(int s) {
        // Slot 0 is a single 17x17 cell to the right of the 3x3 grid.
        if (s == 0) {
            return new Rect(27, -6, 44, 11);
        }
        if (s >= 1 && s <= 9) {
            int col = (s - 1) % 3;
            int row = (s - 1) / 3;
            // 13-pixel cells with a 15-pixel pitch. Slot 9 gives col 2, row 2 and the rectangle
            // (-12, 10) to (1, 23).
            float x = -42 + col * 15f;
            float y = -20 + row * 15f;
            return new Rect(x, y, x + 13f, y + 13f);
        }
        return null;
    }

    private static Rect furnaceSlot(int s) {
        // Three fixed rectangles. Slots 0 and 1 are 13-pixel squares stacked on the left; slot 2
        // is a 16-pixel square on the right.
        if (s == 0) {
            return new Rect(-28, -22, -15, -9);
        }
        if (s == 1) {
            return new Rect(-28, 9, -15, 22);
        }
        if (s == 2) {
            return new Rect(21, -8, 37, 8);
        }
        return null;
    }

    private static Rect enchantingSlot(int s) {
        if (s == 0) {
            // Two 14-pixel squares stacked on the left, beside the three offer rows drawn in
            // drawLayoutDecorations.
            return new Rect(-42, -12, -28, 2);
        }
        if (s == 1) {
            return new Rect(-42, 8, -28, 22);
        }
        return null;
    }

    private static Rect anvilSlot(int s) {
        if (s == 0) {
            // Two 14-pixel inputs on the left and a 16-pixel cell at the right end.
            return new Rect(-44, -7, -30, 7);
        }
        if (s == 1) {
            return new Rect(-16, -7, -2, 7);
        }
        if (s == 2) {
            return new Rect(25, -8, 41, 8);
        }
        return null;
    }

    private static Rect tradingSlot(int s) {
        if (s == 0) {
            // Two 13-pixel cells side by side and a larger 15-pixel cell at the far right, after
            // the trading arrow.
            return new Rect(-10, -7, 3, 6);
        }
        if (s == 1) {
            return new Rect(6, -7, 19, 6);
        }
        if (s == 2) {
            return new Rect(34, -8, 49, 7);
        }
        return null;
    }

    // ------------------------------------------------------------------
    // Drawing.  Panel +y points downward.
    // ------------------------------------------------------------------

    /**
     * Draws the whole hologram: backdrop, frame, the slot grid or ambient
     * content of the projection, ping ripples and, except on the idle card,
     * the cursor with its click pulse.
     *
     * @param cursorHover slot under the cursor, may be -1
     */
    public static void drawHologram(StatusIcon.RectSink sink, PlayerStatus status,
                                    HoloState.Projection projection, float opacity,
                                    int cursorHover, HoloState.Event activeEvent,
                                    long nowMs, long clickPulseAtMs, long eventAgeMs) {
        // A missing sink or projection, or an empty projection, draws nothing.
        if (sink == null || projection == null || projection.isNone()) {
            return;
        }
        // A null status falls back to PlayerStatus.NONE, both here and for the title sprite.
        int accent = StatusIcon.accentRgb(status == null ? PlayerStatus.NONE : status);
        // Blend the status accent with holographic cyan.
        int tint = mixAccent(accent, 0x38D9FF, 0.35f);

        // The backdrop is emitted first, so everything after it comes later in the sink's
        // sequence.
        drawBackdropAndFrame(sink, status, tint, opacity, nowMs);

        // Ping ripple marks the slot of the active event.
        int ringSlot = -99;
        float ringProgress = 0f;
        // Events older than PING_LIFETIME_MS, or with a negative age, draw no ripple. ringProgress
        // runs from 0 to 1 over 4000 ms.
        if (activeEvent != null && eventAgeMs >= 0 && eventAgeMs <= HoloGeometry.PING_LIFETIME_MS) {
            ringSlot = activeEvent.slotIndex();
            ringProgress = Math.min(1f, eventAgeMs / (float) HoloGeometry.PING_LIFETIME_MS);
        }

        HoloState.LayoutKind layout = projection.layout();
        int max = maxInteractiveSlot(layout);
        // Layouts with real slots use the slot grid. The idle card and every layout where
        // maxInteractiveSlot returns -1 use the ambient pages.
        if (max >= 0 && layout != HoloState.LayoutKind.IDLE_CARD) {
            drawSlotLayout(sink, layout, projection, tint, opacity,
                    cursorHover, ringSlot, ringProgress, nowMs);
        } else {
            drawAmbientLayout(sink, layout, status, projection, tint, opacity,
                    cursorHover, ringSlot, ringProgress, nowMs);
        }

        // The idle card only shows hover on its button, so it draws no cursor.
        if (layout != HoloState.LayoutKind.IDLE_CARD) {
            drawCursorAndPulse(sink, projection, tint, opacity, nowMs, clickPulseAtMs);
        }
    }

    /**
     * The accent parameter receives the blended tint from drawHologram, not the raw status accent.
     */
    private static void drawBackdropAndFrame(StatusIcon.RectSink sink, PlayerStatus status,
                                             int accent, float opacity, long nowMs) {
        // Translucent backing panel.
        sink.rect(-56f, -39f, 56f, 39f, argb(accent, opacity, 0.08f, 0x09131E));
        // Title band.
        sink.rect(-55f, -38f, 55f, -28f, argb(accent, opacity, 0.16f, 0x0B1A2B));
        // A thin line, 0.8 pixels tall, under the title band.
        sink.rect(-55f, -28f, 55f, -27.2f, withAlpha(accent, opacity * 0.45f));

        // Title status icon + caption.
        StatusIcon.Sprite sprite = StatusIcon.primarySprite(status == null ? PlayerStatus.NONE : status);
        // A status without a sprite simply leaves the icon out.
        if (sprite != null) {
            sprite.draw(sink, -51.5f, -37.2f, 0.78f, withAlpha(accent, opacity * 0.92f) >>> 24);
        }
        sink.rect(-40f, -34.5f, -8f, -33f, withAlpha(accent, opacity * 0.65f));
        sink.rect(-40f, -31.2f, -20f, -30.2f, withAlpha(0xDCEBFF, opacity * 0.32f));

        // Window chrome dots.
        sink.rect(38f, -34f, 41f, -31f, withAlpha(accent, opacity * 0.45f));
        sink.rect(44f, -34f, 47f, -31f, withAlpha(accent, opacity * 0.65f));
        sink.rect(50f, -34f, 53f, -31f, withAlpha(0xFF7070, opacity * 0.55f));

        // Corner brackets: short L-shaped strokes at each corner.
        int bracket = withAlpha(accent, opacity * 0.88f);
        drawCornerBrackets(sink, bracket);

        // Slow scan line sweeping top to bottom.
        float scan = (nowMs % 2400) / 2400f;
        // The scan line loops every 2400 ms from y = -38 to 37. At 1200 ms it sits at -38 + 0.5 *
        // 75 = -0.5.
        float scanY = -38f + scan * 75f;
        sink.rect(-55f, scanY, 55f, scanY + 1.2f, withAlpha(accent, opacity * 0.14f));

        // Base glow under the panel.
        sink.rect(-24f, 38.6f, 24f, 40.4f, withAlpha(accent, opacity * 0.7f));
        sink.rect(-12f, 39.8f, 12f, 41.2f, withAlpha(0xFFFFFF, opacity * 0.45f));
    }

    /**
     * The brackets reach x ±57 and y ±40, one pixel beyond the backdrop. Each corner is one
     * 10-pixel horizontal stroke and one 10-pixel vertical stroke, each 1.4 pixels thick.
     */
    private static void drawCornerBrackets(StatusIcon.RectSink sink, int color) {
        // Top-left.
        sink.rect(-57f, -40f, -47f, -38.6f, color);
        sink.rect(-57f, -40f, -55.6f, -30f, color);
        // Top-right.
        sink.rect(47f, -40f, 57f, -38.6f, color);
        sink.rect(55.6f, -40f, 57f, -30f, color);
        // Bottom-left.
        sink.rect(-57f, 38.6f, -47f, 40f, color);
        sink.rect(-57f, 30f, -55.6f, 40f, color);
        // Bottom-right.
        sink.rect(47f, 38.6f, 57f, 40f, color);
        sink.rect(55.6f, 30f, 57f, 40f, color);
    }

    /** Real container layouts: inset slots with tinted frames. */
    private static void drawSlotLayout(StatusIcon.RectSink sink, HoloState.LayoutKind layout,
                                       HoloState.Projection projection, int tint, float opacity,
                                       int hoverSlot, int ringSlot, float ringProgress, long nowMs) {
        // Decorations go first, so the slot cells are emitted after them.
        drawLayoutDecorations(sink, layout, projection, tint, opacity, nowMs);

        // Every id from 0 to max is visited. Null rectangles are skipped, so gaps in the id range
        // are harmless.
        int max = maxInteractiveSlot(layout);
        for (int s = 0; s <= max; s++) {
            Rect r = slotBounds(layout, s);
            if (r == null) {
                continue;
            }
            // The projection supplies a per-slot state; drawOneSlot picks its fill from that
            // value.
            int state = projection.slotState(s);
            boolean hovered = s == hoverSlot;
            // Only the INVENTORY slots 36–44 get the darker, stronger-edged hotbar style.
            boolean hotbar = layout == HoloState.LayoutKind.INVENTORY && s >= 36 && s <= 44;
            drawOneSlot(sink, r, state, tint, opacity, hovered, hotbar, nowMs);
            // The ripple is emitted right after its own slot so it is not followed by that slot's
            // fill.
            if (s == ringSlot) {
                drawPingRipple(sink, r, ringProgress, opacity);
            }
        }
    }

    /** Separators, process arrows, fuel flames and offer rows for the containers. */
    private static void drawLayoutDecorations(StatusIcon.RectSink sink, HoloState.LayoutKind layout,
                                              HoloState.Projection projection, int tint, float opacity,
                                              long nowMs) {
        // The layout is non-null here because drawHologram only calls this path when
        // maxInteractiveSlot returned 0 or more.
        switch (layout) {
            case INVENTORY: {
                // Separator above the main grid and arrow to the result slot.
                sink.rect(-50, -6.2f, 50, -5.4f, withAlpha(tint, opacity * 0.35f));
                // The arrow runs from x 32 to 38, with its tip at x 39, pointing at inventory slot
                // 0, which starts at x 41.
                drawArrow(sink, 32, -16.5f, 38, 1f, tint, opacity);
                break;
            }
            case CRAFTING: {
                // The crafting arrow is full while progress is above zero and 70% full otherwise.
                drawArrow(sink, 7, 1, 22, projection.progress() / 255f > 0f ? 1f : 0.7f, tint, opacity);
                break;
            }
            case FURNACE: {
                // progress and aux are read on a 0–255 scale and divided down to 0..1.
                float cook = projection.progress() / 255f;
                float fuel = projection.aux() / 255f;
                // Cook progress arrow between the stacks.
                drawArrow(sink, -8, -1, 15, Math.max(0.15f, cook), tint, opacity);
                // Fuel flame grows on the fuel slot.
                sink.rect(-23.5f, -5, -19.5f, 5, withAlpha(0x30180A, opacity * 0.55f));
                // A fuel value of 5 or less out of 255 shows no flame, because 5 / 255 = 0.0196.
                if (fuel > 0.02f) {
                    // The flame rises from y = 5. aux 128 gives fuel 0.502 and a 5-pixel flame
                    // reaching y = -0.02.
                    float height = 10 * fuel;
                    // Flicker swings between 0.76 and 1.0, with a period of about 419 ms (2π /
                    // 0.015).
                    float flicker = 0.88f + 0.12f * (float) Math.sin(nowMs * 0.015);
                    int flame = withAlpha(0xFF9933, opacity * flicker);
                    sink.rect(-23.5f, 5 - height, -19.5f, 5, flame);
                }
                break;
            }
            case ANVIL: {
                // Plus sign between the input pair and the arrow to the output.
                sink.rect(-26, -1, -20, 1, withAlpha(tint, opacity * 0.75f));
                // The vertical bar of the plus sign. Together with the previous line it makes a
                // 6x6 cross centred at (-23, 0).
                sink.rect(-24, -3, -22, 3, withAlpha(tint, opacity * 0.75f));
                drawArrow(sink, 5, 0, 19, 1f, tint, opacity);
                // A wide band below the anvil slots, spanning slot 0's left edge to slot 2's right
                // edge.
                sink.rect(-44, 16, 41, 19, withAlpha(0x55FF88, opacity * 0.35f));
                break;
            }
            case TRADING: {
                // Three trade offer rows.
                for (int i = 0; i < 3; i++) {
                    // The rows start at y = -18, -4 and 10, on a 14-pixel pitch.
                    float y = -18 + i * 14;
                    sink.rect(-48, y, -20, y + 10, withAlpha(0x11241E, opacity * 0.62f));
                    sink.rect(-45, y + 3, -38, y + 7, withAlpha(0x44EE88, opacity * 0.75f));
                    sink.rect(-34, y + 4, -23, y + 6, withAlpha(0xD8E8FF, opacity * 0.45f));
                }
                // This arrow uses a fixed colour instead of the tint, and its tip ends at x 32,
                // just before trading slot 2.
                drawArrow(sink, 22, -0.5f, 31, 1f, 0x44EE88, opacity);
                break;
            }
            case ENCHANTING: {
                // Three offer rows, each with its own tier colour.
                for (int i = 0; i < 3; i++) {
                    float y = -20 + i * 14;
                    // Each of the three rows gets its own fixed colour, chosen by index.
                    int tier = i == 2 ? 0x66EEFF : i == 1 ? 0xB87BFF : 0x8C60CC;
                    sink.rect(-14, y, 44, y + 11, withAlpha(0x140E28, opacity * 0.6f));
                    sink.rect(-14, y, -12.5f, y + 11, withAlpha(tier, opacity * 0.85f));
                    // Bars lengthen with the row index: the top bar ends at x 24 and the bottom
                    // bar at x 36.
                    sink.rect(-9, y + 3.5f, 24 + i * 6, y + 5.5f, withAlpha(tier, opacity * 0.65f));
                    sink.rect(-9, y + 7, 12 + i * 5, y + 8.5f, withAlpha(0xFFFFFF, opacity * 0.3f));
                }
                break;
            }
            default:
                break;
        }
    }

    private static void drawArrow(StatusIcon.RectSink sink, float x0, float y, float x1,
                                  float fill, int tint, float opacity) {
        // Track, then the filled portion.
        float mid = x0 + (x1 - x0) * HoloState.clamp01(fill);
        // The faint full track is emitted first, then the tinted filled part over its left
        // portion.
        sink.rect(x0, y - 1.4f, x1, y + 1.4f, withAlpha(0xFFFFFF, opacity * 0.22f));
        sink.rect(x0, y - 1.4f, mid, y + 1.4f, withAlpha(tint, opacity * 0.82f));
        // Arrow head.
        sink.rect(x1 - 3, y - 3.5f, x1 - 1, y + 3.5f, withAlpha(tint, opacity * 0.65f));
        // The tip extends one pixel past x1, after a taller 2-pixel bar just before it.
        sink.rect(x1 - 1, y - 1.8f, x1 + 1, y + 1.8f, withAlpha(tint, opacity * 0.88f));
    }

    private static void drawOneSlot(StatusIcon.RectSink sink, Rect r, int state, int tint,
                                    float opacity, boolean hovered, boolean hotbar, long nowMs) {
        // A hovered slot takes a tinted fill regardless of hotbar. Otherwise hotbar cells use a
        // denser dark fill.
        int fill = hovered ? withAlpha(tint, opacity * 0.38f) : withAlpha(0x0D1B2A, opacity * (hotbar ? 0.74f : 0.56f));
        sink.rect(r.x0, r.y0, r.x1, r.y1, fill);
        int edge = hovered ? withAlpha(0xFFFFFF, opacity * 0.96f) : withAlpha(tint, opacity * (hotbar ? 0.68f : 0.42f));
        // Hovered cells get thicker edges.
        float t = hovered ? 1.1f : 0.7f;
        // The four edges are drawn inside the rectangle, so slot bounds never grow because of
        // them.
        sink.rect(r.x0, r.y0, r.x1, r.y0 + t, edge);
        sink.rect(r.x0, r.y1 - t, r.x1, r.y1, edge);
        sink.rect(r.x0, r.y0, r.x0 + t, r.y1, edge);
        sink.rect(r.x1 - t, r.y0, r.x1, r.y1, edge);
        // State 0 is an empty slot.
        if (state == 0) {
            // Empty slots show only the frame.
            return;
        }
        // Padding is 22% of the width, capped at 2.1 pixels. A 9.5-pixel cell gives 2.09; a
        // 13-pixel cell is capped at 2.1.
        float pad = Math.min(2.1f, (r.x1 - r.x0) * 0.22f);
        float ix0 = r.x0 + pad, iy0 = r.y0 + pad;
        float ix1 = r.x1 - pad, iy1 = r.y1 - pad;
        // States 1, 2 and 3 each have their own look. Any other non-zero value, including
        // negatives, uses the final branch.
        if (state == 1) {
            sink.rect(ix0, iy0, ix1, iy1, withAlpha(0xCFE8FF, opacity * 0.80f));
        } else if (state == 2) {
            sink.rect(ix0, iy0, ix1, iy1, withAlpha(0x9EF7C4, opacity * 0.85f));
            sink.rect(ix0, iy1 - 1.2f, ix1, iy1, withAlpha(0x44DD88, opacity * 0.92f));
        } else if (state == 3) {
            // Shimmer ranges from 0.45 to 0.95. The phase depends on x0, so cells in different
            // columns pulse out of step.
            float shimmer = 0.70f + 0.25f * (float) Math.sin(nowMs * 0.008 + r.x0 * 0.2f);
            sink.rect(ix0, iy0, ix1, iy1, withAlpha(0xD888FF, opacity * shimmer));
            sink.rect(ix0 + 1, iy0 + 1, ix1 - 1, iy0 + 2.2f, withAlpha(0x77FFFF, opacity * 0.9f));
        } else {
            // Catch-all for every state not handled above.
            sink.rect(ix0, iy0, ix1, iy1, withAlpha(0xFFE799, opacity * 0.88f));
            sink.rect(ix0 + 1.2f, iy1 - 1.8f, ix1, iy1, withAlpha(0xFFBB33, opacity * 0.95f));
        }
    }

    /** Ambient pages: idle card, typing, book, sign, map and a generic fallback. */
    private static void drawAmbientLayout(StatusIcon.RectSink sink, HoloState.LayoutKind layout,
                                          PlayerStatus status, HoloState.Projection projection,
                                          int tint, float opacity, int hoverSlot, int ringSlot,
                                          float ringProgress, long nowMs) {
        // This switch also handles layouts with no interactive slots, so only the idle card uses
        // hoverSlot and ringSlot.
        switch (layout) {
            case IDLE_CARD: {
                // AFK sprite, two text bars and the call button.
                StatusIcon.Sprite moon = StatusIcon.sprite(StatusFlag.AFK);
                // If no sprite exists for the AFK flag, the card is drawn without it.
                if (moon != null) {
                    moon.draw(sink, -36, -14f, 1.8f, withAlpha(0x88BBFF, opacity * 0.92f) >>> 24);
                }
                sink.rect(-10, -10f, 34, -7f, withAlpha(0xB8D8FF, opacity * 0.72f));
                sink.rect(-10, -3f, 22, -0.5f, withAlpha(0xB8D8FF, opacity * 0.45f));

                // Call button with a bold outline; slot 60 is the call button.
                boolean hovered = hoverSlot == 60;
                // On hover both fill and edge brighten. The edge is 1.1 pixels thick, like a
                // hovered slot.
                int btnFill = hovered ? withAlpha(0xFFBB33, opacity * 0.52f) : withAlpha(0x281D0A, opacity * 0.75f);
                int btnEdge = hovered ? withAlpha(0xFFFFFF, opacity * 0.98f) : withAlpha(0xFFCC55, opacity * 0.85f);
                sink.rect(CALL_BTN_X0, CALL_BTN_Y0, CALL_BTN_X1, CALL_BTN_Y1, btnFill);
                sink.rect(CALL_BTN_X0, CALL_BTN_Y0, CALL_BTN_X1, CALL_BTN_Y0 + 1.1f, btnEdge);
                sink.rect(CALL_BTN_X0, CALL_BTN_Y1 - 1.1f, CALL_BTN_X1, CALL_BTN_Y1, btnEdge);
                sink.rect(CALL_BTN_X0, CALL_BTN_Y0, CALL_BTN_X0 + 1.1f, CALL_BTN_Y1, btnEdge);
                sink.rect(CALL_BTN_X1 - 1.1f, CALL_BTN_Y0, CALL_BTN_X1, CALL_BTN_Y1, btnEdge);
                // The idle card has no slot loop, so the ping ripple for slot 60 is drawn here on
                // its own.
                if (ringSlot == 60) {
                    drawPingRipple(sink, new Rect(CALL_BTN_X0, CALL_BTN_Y0, CALL_BTN_X1, CALL_BTN_Y1),
                            ringProgress, opacity);
                }
                break;
            }
            case TYPING: {
                // Header bars above an input box.
                sink.rect(-48, -22, 18, -18, withAlpha(tint, opacity * 0.28f));
                sink.rect(-48, -15, 34, -11, withAlpha(tint, opacity * 0.22f));
                sink.rect(-48, -4, 48, 22, withAlpha(0x0A1522, opacity * 0.65f));
                sink.rect(-48, -4, 48, -3, withAlpha(tint, opacity * 0.72f));
                sink.rect(-48, 21, 48, 22, withAlpha(tint, opacity * 0.72f));
                // Prompt mark, coloured differently for commands, then bouncing dots.
                boolean command = projection.aux() != 0;
                int ink = withAlpha(command ? 0xFFD060 : tint, opacity * 0.92f);
                sink.rect(-42, 5f, -38, 13f, ink);
                for (int i = 0; i < 3; i++) {
                    // Each dot lifts by up to 4.2 pixels (negative y is up) during the positive
                    // half of its sine and rests during the negative half. Each dot lags the
                    // previous one by 0.9 rad.
                    float phase = (float) Math.max(0, Math.sin(nowMs * 0.008 - i * 0.9)) * -4.2f;
                    float x = -12 + i * 12;
                    sink.rect(x, 6 + phase, x + 5, 11 + phase,
                            withAlpha(0xFFFFFF, opacity * 0.88f));
                }
                break;
            }
            case BOOK: {
                // Open book: two pages, spine and text rows shifted by the page number.
                sink.rect(-46, -22, -2, 26, withAlpha(0xF0E6CC, opacity * 0.20f));
                sink.rect(2, -22, 46, 26, withAlpha(0xF0E6CC, opacity * 0.24f));
                sink.rect(-0.8f, -22, 0.8f, 26, withAlpha(tint, opacity * 0.65f));
                // progress is read as the page number and only shifts the bar widths.
                int page = projection.progress();
                for (int row = 0; row < 5; row++) {
                    float y = -16 + row * 7.5f;
                    // Left widths range from 28 to 37 and right widths from 24 to 35. On page 3,
                    // row 1 gives (7 + 3) % 10 = 0, so a width of 28, and (11 + 3) % 12 = 2, so a
                    // width of 26.
                    float w = 28 + (row * 7 + page) % 10;
                    sink.rect(-41, y, -41 + w, y + 2.2f, withAlpha(tint, opacity * 0.45f));
                    float w2 = 24 + (row * 11 + page) % 12;
                    sink.rect(7, y, 7 + w2, y + 2.2f, withAlpha(tint, opacity * 0.45f));
                }
                break;
            }
            case SIGN: {
                // Sign board with text rows and a blinking caret.
                sink.rect(-44, -18, 44, 20, withAlpha(0x7B542E, opacity * 0.48f));
                sink.rect(-44, -18, 44, -16.5f, withAlpha(0xD8A866, opacity * 0.72f));
                sink.rect(-44, 18.5f, 44, 20, withAlpha(0xD8A866, opacity * 0.72f));
                for (int row = 0; row < 4; row++) {
                    float y = -12 + row * 7.5f;
                    sink.rect(-36, y, 22 + (row % 2) * 10, y + 2.5f, withAlpha(0xFFE9C2, opacity * 0.55f));
                }
                // The caret is shown for 450 ms and hidden for 450 ms, in turns.
                if ((nowMs / 450) % 2 == 0) {
                    sink.rect(25, 10, 27, 16, withAlpha(0xFFFFFF, opacity * 0.85f));
                }
                break;
            }
            case MAP: {
                // Map with grid lines and two land patches.
                sink.rect(-38, -22, 38, 30, withAlpha(0x3B5440, opacity * 0.42f));
                // Vertical lines at x = -24, -8, 8 and 24. The next loop places horizontal lines
                // at y = -10, 2 and 14.
                for (int i = -24; i <= 24; i += 16) {
                    sink.rect(i, -22, i + 0.7f, 30, withAlpha(tint, opacity * 0.25f));
                }
                for (int j = -10; j <= 18; j += 12) {
                    sink.rect(-38, j, 38, j + 0.7f, withAlpha(tint, opacity * 0.25f));
                }
                sink.rect(-26, -12, -4, 8, withAlpha(0x44BBFF, opacity * 0.45f));
                sink.rect(4, -4, 28, 18, withAlpha(0x66DD88, opacity * 0.45f));
                break;
            }
            default: {
                // Generic placeholder blocks.
                sink.rect(-44, -18, -12, 22, withAlpha(tint, opacity * 0.25f));
                sink.rect(-6, -18, 44, -2, withAlpha(tint, opacity * 0.30f));
                sink.rect(-6, 4, 44, 22, withAlpha(tint, opacity * 0.22f));
                break;
            }
        }
    }

    /**
     * The cursor marker at the projection's cursor position, with an
     * expanding square pulse after a click.
     */
    private static void drawCursorAndPulse(StatusIcon.RectSink sink, HoloState.Projection projection,
                                           int tint, float opacity, long nowMs, long clickPulseAtMs) {
        // The cursor comes from the projection's stored u/v, not from this frame's ray.
        float cx = cursorPixelX(projection.cursorU());
        float cy = cursorPixelY(projection.cursorV());
        // Clamping keeps the whole 3.6-pixel pointer and its shadow inside the backdrop. At cx =
        // 52 the pointer ends at 55.6, within the backdrop edge at 56.
        cx = Math.max(-54f, Math.min(52f, cx));
        cy = Math.max(-36f, Math.min(35f, cy));

        // A clickPulseAtMs of 0 or less means no click, so the pulse is skipped.
        long pulseAge = nowMs - clickPulseAtMs;
        if (clickPulseAtMs > 0 && pulseAge >= 0 && pulseAge <= HoloGeometry.CLICK_PULSE_MS) {
            float p = pulseAge / (float) HoloGeometry.CLICK_PULSE_MS;
            // The ring half-size grows from 2.5 to 9 pixels as it fades. At 225 ms, p = 0.5, the
            // ring is 5.75 and alpha is 0.425 × opacity.
            float ring = 2.5f + p * 6.5f;
            float a = (1 - p) * 0.85f * opacity;
            int ringColor = withAlpha(0xFFFFFF, a);
            sink.rect(cx - ring, cy - ring, cx + ring, cy - ring + 0.9f, ringColor);
            sink.rect(cx - ring, cy + ring - 0.9f, cx + ring, cy + ring, ringColor);
            sink.rect(cx - ring, cy - ring, cx - ring + 0.9f, cy + ring, ringColor);
            sink.rect(cx + ring - 0.9f, cy - ring, cx + ring, cy + ring, ringColor);
        }

        // Soft drop shadow for depth, then the pointer.
        sink.rect(cx - 0.6f, cy - 0.6f, cx + 3.2f, cy + 3.2f, withAlpha(0x0B1520, opacity * 0.7f));
        // The white pointer, then a tinted square overlapping its lower-right corner.
        sink.rect(cx, cy, cx + 2.4f, cy + 2.4f, withAlpha(0xFFFFFF, opacity * 0.96f));
        sink.rect(cx + 1.8f, cy + 1.8f, cx + 3.6f, cy + 3.6f, withAlpha(tint, opacity * 0.92f));
    }

    /** Blinking ring drawn around a pinged slot, fading as the ping ages. */
    private static void drawPingRipple(StatusIcon.RectSink sink, Rect r, float progress, float opacity) {
        // The ripple blinks four times over the ping lifetime, once every 1000 ms, with a factor
        // between 0.1 and 1.0.
        float blink = 0.55f + 0.45f * (float) Math.sin(progress * Math.PI * 8);
        // The outline grows from 1.6 to 4.1 pixels, snaps back at p = 5/6 and ends at 2.1. At p =
        // 0.5 it is 3.1.
        float wobble = 1.6f + (progress * 3f % 2.5f);
        // Alpha fades to 65% by the end of the ping. At p = 0.5 the fade factor is 0.825.
        int color = withAlpha(0xFFDD44, opacity * blink * (1f - progress * 0.35f));
        sink.rect(r.x0 - wobble, r.y0 - wobble, r.x1 + wobble, r.y0 - wobble + 1.2f, color);
        sink.rect(r.x0 - wobble, r.y1 + wobble - 1.2f, r.x1 + wobble, r.y1 + wobble, color);
        sink.rect(r.x0 - wobble, r.y0 - wobble, r.x0 - wobble + 1.2f, r.y1 + wobble, color);
        sink.rect(r.x1 + wobble - 1.2f, r.y0 - wobble, r.x1 + wobble, r.y1 + wobble, color);
    }

    // ------------------------------------------------------------------
    // Color helpers.
    // ------------------------------------------------------------------

    private static int mixAccent(int a, int b, float ratioB) {
        // A per-channel linear blend, where ratioB is the share of b. Inputs are treated as RGB;
        // any alpha bits are ignored.
        float ratioA = 1f - ratioB;
        // The float-to-int cast truncates, so 185.35 becomes 185.
        int r = (int) (((a >> 16) & 0xFF) * ratioA + ((b >> 16) & 0xFF) * ratioB);
        int g = (int) (((a >> 8) & 0xFF) * ratioA + ((b >> 8) & 0xFF) * ratioB);
        int bl = (int) ((a & 0xFF) * ratioA + (b & 0xFF) * ratioB);
        // The result has no alpha byte. Callers add alpha through withAlpha.
        return ((r & 0xFF) << 16) | ((g & 0xFF) << 8) | (bl & 0xFF);
    }

    private static int argb(int accent, float opacity, float blend, int darkBase) {
        // The dark base is pulled toward the accent by blend, then opacity becomes the alpha.
        int rgb = mixAccent(darkBase, accent, blend);
        return withAlpha(rgb, opacity);
    }

    private static int withAlpha(int rgb, float alpha01) {
        // Alpha is rounded and clamped to 0–255. An opacity of 1 times 0.45 gives round(114.75) =
        // 115.
        int a = Math.max(0, Math.min(255, Math.round(alpha01 * 255f)));
        return (a << 24) | (rgb & 0xFFFFFF);
    }
}
