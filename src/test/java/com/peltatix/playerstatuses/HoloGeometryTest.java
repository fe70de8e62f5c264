/*
 * Checks HoloGeometry's drawing and ray picking without a renderer. drawn and icon capture every
 * rectangle into a list, dropping alpha, so a hologram's output can be searched for the exact run
 * of rectangles that makes up a status icon. aimAt builds a ray from the panel's own basis
 * vectors, so slot hits, distances and misses can be asserted for known panel pixels.
 */
package com.peltatix.playerstatuses;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;

import com.peltatix.playerstatuses.HoloState.LayoutKind;
import com.peltatix.playerstatuses.HoloState.Projection;

class HoloGeometryTest {

    /** A drawn rectangle without its alpha. */
    private record Rect(float x0, float y0, float x1, float y1, int rgb) {
    }

    private static List<Rect> drawn(PlayerStatus status, Projection projection) {
        List<Rect> out = new ArrayList<>();
        // The & 0xFFFFFF mask drops the alpha byte before each rectangle is recorded.
        HoloGeometry.drawHologram((x0, y0, x1, y1, argb) -> out.add(new Rect(x0, y0, x1, y1, argb & 0xFFFFFF)),
                status, projection, 1f, -1, null, 1_000L, 0L, 0L);
        return out;
    }

    private static List<Rect> icon(PlayerStatus status) {
        List<Rect> out = new ArrayList<>();
        // The offsets and scale here must equal where the hologram places its title icon to the
        // last float bit, or the run search finds nothing.
        StatusIcon.primarySprite(status).draw((x0, y0, x1, y1, argb) -> out.add(new Rect(x0, y0, x1, y1, argb & 0xFFFFFF)),
                -51.5f, -37.2f, 0.78f, 255);
        return out;
    }

    private static Projection layout(LayoutKind kind) {
        // Every projection used by these tests shares these slot bytes and float values; only the
        // layout kind differs.
        return new Projection(kind, new byte[] {1, 3}, .5f, .5f, 0, 0, 0);
    }

    @Test
    void aHologramIsDrawnWithTheIconOfItsStatus() {
        PlayerStatus inventory = PlayerStatus.of(Activity.INVENTORY);
        List<Rect> rects = drawn(inventory, layout(LayoutKind.INVENTORY));
        assertTrue(rects.size() > 46, "the backdrop, 46 slots and the cursor");
        // > 0 rather than >= 0 also requires at least one rectangle, such as the backdrop, to be
        // drawn before the icon.
        assertTrue(Collections.indexOfSubList(rects, icon(inventory)) > 0, "the inventory icon in the title");

        PlayerStatus afk = PlayerStatus.of(Activity.NONE, StatusFlag.AFK);
        assertTrue(Collections.indexOfSubList(drawn(afk, layout(LayoutKind.IDLE_CARD)), icon(afk)) > 0);
        // An empty projection draws nothing, even for a status that has an icon.
        assertEquals(List.of(), drawn(inventory, Projection.EMPTY));
    }

    /** A ray straight at panel pixel (x, y) from two blocks in front of the panel. */
    private static HoloGeometry.Hit aimAt(HoloGeometry.Basis b, float x, float y, int sign, Projection p, double max) {
        // Panel pixels become world offsets: x is scaled along the right vector, and y is negated
        // before being scaled along the up vector, so a positive panel y moves down. For example,
        // y = -16 lands 16 * PIXEL_SCALE along up.
        double lx = x * HoloGeometry.PIXEL_SCALE;
        double ly = -y * HoloGeometry.PIXEL_SCALE;
        double px = b.cx + b.rx * lx + b.ux * ly;
        double py = b.cy + b.ry * lx + b.uy * ly;
        double pz = b.cz + b.rz * lx + b.uz * ly;
        // The ray starts two blocks out along the normal (sign 1 in front, -1 behind) and points
        // back at the panel, so a hit from the front lies at distance 2.0.
        return HoloGeometry.raycast(b, px + sign * 2 * b.nx, py + sign * 2 * b.ny, pz + sign * 2 * b.nz,
                -sign * b.nx, -sign * b.ny, -sign * b.nz, p, max);
    }

    @Test
    void aRayFindsTheSlotUnderIt() {
        HoloGeometry.Basis b = HoloGeometry.basisFor(10, 64, -3, 90f, false);
        // Pixel (46, -16) on the inventory layout is the crafting result, slot 0, hit at exactly
        // the two-block distance. u and v must equal HoloGeometry's own conversions of that pixel.
        HoloGeometry.Hit hit = aimAt(b, 46f, -16f, 1, layout(LayoutKind.INVENTORY), 6);
        assertEquals(0, hit.hoveredSlot, "the crafting result of the inventory");
        assertEquals(2.0, hit.distance, 1e-6);
        assertEquals(HoloGeometry.toU(46f), hit.u, 1e-4);
        assertEquals(HoloGeometry.toV(-16f), hit.v, 1e-4);
        assertEquals(13, aimAt(b, 0f, 0f, 1, layout(LayoutKind.INVENTORY), 6).hoveredSlot);
        // A ray that lands on the panel but on no slot still returns a Hit, with hoveredSlot -1.
        assertEquals(-1, aimAt(b, -56f, 40f, 1, layout(LayoutKind.INVENTORY), 6).hoveredSlot, "between slots");
        assertEquals(60, aimAt(b, 0f, 20f, 1, layout(LayoutKind.IDLE_CARD), 6).hoveredSlot, "the call button");

        // From behind, with a maximum distance of 1.5 (below the 2.0 needed), beside the panel at
        // x = 70, or against an empty projection, the result is null rather than a Hit.
        assertNull(aimAt(b, 0f, 0f, -1, layout(LayoutKind.INVENTORY), 6), "from behind");
        assertNull(aimAt(b, 0f, 0f, 1, layout(LayoutKind.INVENTORY), 1.5), "too far");
        assertNull(aimAt(b, 70f, 0f, 1, layout(LayoutKind.INVENTORY), 6), "beside the panel");
        assertNull(aimAt(b, 0f, 0f, 1, Projection.EMPTY, 6));
    }
}
