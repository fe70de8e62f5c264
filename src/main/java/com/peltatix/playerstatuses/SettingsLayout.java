/*
 * Holds the settings screen's fixed constants and the sample statuses its preview carousel steps
 * through. It also bulk-toggles settings and works out every widget rectangle from the screen
 * size. The screen builds one Metrics per size and uses its fields both to place widgets and to
 * drive drawHeaderChrome. drawHeaderChrome paints the preview frame, the tab underline, the status
 * pill and the hint box through an IntRectSink. It then reports where text should go through a
 * caller-supplied int array.
 */
package com.peltatix.playerstatuses;

/**
 * The geometry of the settings screen as one shared layout model.
 *
 * Widgets are positioned from these metrics, and the same metrics drive
 * {@link #drawHeaderChrome}: the preview-card chrome, the live preview pill
 * and the tab underline all come from a single computation.
 *
 * Everything painted here goes through {@link IntRectSink}, so the model holds
 * no renderer state.
 */
public final class SettingsLayout {
    /** The three settings sections, in the order the tab row lists them. */
    public static final int TAB_GENERAL = 0;
    public static final int TAB_SEND = 1;
    public static final int TAB_SHOW = 2;

    /** How many preview slots the carousel wraps through. */
    public static final int PREVIEW_COUNT = 5;

    /** The fixed name shown in the preview. */
    public static final String PREVIEW_NAME = "Alex";

    /** Symbol on the button that cycles the preview. */
    public static final String CYCLE_SYMBOL = ">>";

    private SettingsLayout() {
    }

    /**
     * The status shown in one slot of the preview carousel; slots wrap via
     * floorMod. The AFK slot shows an idle time of at least one minute, or
     * the configured AFK delay if longer.
     */
    public static PlayerStatus previewStatus(int slot, ClientSettings settings) {
        // The configured AFK minutes become seconds, floored at 60. For example 0 minutes gives 60
        // and 3 minutes gives 180.
        int afkSeconds = Math.max(60, settings.get(ClientSettings.AFK_MINUTES) * 60);
        // floorMod keeps negative slots in range. For example slot -1 maps to 4, the default
        // branch, and slot 7 maps to 2.
        return switch (Math.floorMod(slot, PREVIEW_COUNT)) {
            case 0 -> PlayerStatus.of(Activity.TYPING);
            case 1 -> PlayerStatus.of(Activity.CRAFTING);
            case 2 -> PlayerStatus.of(Activity.CONTAINER);
            case 3 -> PlayerStatus.of(Activity.NONE, StatusFlag.AFK, StatusFlag.UNFOCUSED)
                    .withIdleSeconds(afkSeconds);
            default -> PlayerStatus.of(Activity.INVENTORY, StatusFlag.MIC_OFF, StatusFlag.SOUND_OFF);
        };
    }

    /**
     * Bulk-toggles every category on one tab: the send tab when sendTab is
     * true (projection sending included), otherwise the show tab.
     */
    public static void setAllCategories(ClientSettings settings, boolean sendTab, boolean enabled) {
        // Each category's send or show key is set in Category.values() order. Only the send tab
        // also flips the two projection keys below. The show tab leaves them untouched.
        for (Category c : Category.values()) {
            settings.set(sendTab ? ClientSettings.send(c) : ClientSettings.show(c), enabled);
        }
        if (sendTab) {
            settings.set(ClientSettings.SEND_PROJECTIONS, enabled);
            settings.set(ClientSettings.SEND_PROJECTION_SLOTS, enabled);
        }
    }

    /**
     * Screen geometry for one screen size. Short screens use a compact
     * layout, medium-height screens an intermediate one, and taller screens
     * the default sizes.
     */
    public static final class Metrics {
        public final boolean compact;

        /** Panel width and left edge. */
        public final int panelW;
        public final int panelX;

        /** Title line. */
        public final int titleY;

        /** Preview header. */
        public final int previewY;
        public final int previewH;

        /** Preview card area (left) + carousel step button (right). */
        public final int previewCardW;
        public final int previewBtnX;
        public final int previewBtnY;
        public final int previewBtnW;
        public final int previewBtnH;

        /** Tab row: three equal columns. */
        public final int tabsY;
        public final int tabH;
        public final int tabGap;
        public final int tabW;

        /** Tab hint line and the bulk row beneath it. */
        public final int hintY;
        public final int bulkY;
        public final int subBtnH;

        /** Where the category grid and the general list start. */
        public final int gridStartY;
        public final int generalStartY;

        /** Two-column grid: column width and X bases. */
        public final int colGap;
        public final int colW;
        public final int leftX;
        public final int rightX;

        /** Button height, row step and the bottom bar. */
        public final int btnH;
        public final int rowStep;
        public final int footerY;
        public final int footerH;

        /** Reset and Done split the bottom bar so it spans the panel exactly. */
        public final int resetW;
        public final int doneX;
        public final int doneW;

        public Metrics(int screenWidth, int screenHeight) {
            // The 262 and 304 cut-offs pick one of three size tiers, and every later ternary picks
            // its value by that tier. For example a height of 300 is medium and a height of 262 is
            // already medium.
            this.compact = screenHeight < 262;
            boolean medium = !compact && screenHeight < 304;

            // The panel is 16 px narrower than the screen, clamped to 260..340. Below a screen
            // width of 276 it stays 260 wide, so panelX can go negative. For example width 200
            // gives panelX -30.
            this.panelW = Math.max(260, Math.min(340, screenWidth - 16));
            this.panelX = (screenWidth - panelW) / 2;

            this.titleY = compact ? 4 : medium ? 5 : 6;

            this.previewY = compact ? 14 : medium ? 15 : 18;
            this.previewH = compact ? 22 : medium ? 30 : 34;

            // Carousel step button vertically centred on the preview, right of the card.
            this.btnH = compact ? 15 : medium ? 18 : 20;
            this.previewBtnW = compact ? 18 : 20;
            this.previewBtnH = btnH;
            // The card and the step button share the panel width with a 4 px gap. For example
            // panelW 340 with a 20 px button gives a 316 px card, and the button starts at panelX
            // + 320.
            this.previewCardW = panelW - previewBtnW - 4;
            this.previewBtnX = panelX + panelW - previewBtnW;
            // With medium sizes, previewY 15, previewH 30 and a button height of 18 give
            // previewBtnY 15 + 6 = 21.
            this.previewBtnY = previewY + (previewH - previewBtnH) / 2;

            this.tabsY = previewY + previewH + (compact ? 3 : 4);
            this.tabH = compact ? 16 : medium ? 18 : 20;
            this.tabGap = 4;
            // Integer division can leave up to 2 px unused. For example (340 - 8) / 3 = 110, so
            // three tabs and two gaps cover 338 px. drawHeaderChrome gives that remainder to the
            // last tab's underline.
            this.tabW = (panelW - tabGap * 2) / 3;

            // The hint and bulk rows stack under the tab row. For medium, tabsY 49 gives hintY 73
            // and bulkY 84.
            this.hintY = tabsY + tabH + (compact ? 5 : medium ? 6 : 7);
            this.bulkY = hintY + (compact ? 10 : medium ? 11 : 12);

            this.subBtnH = compact ? 15 : medium ? 16 : 20;
            this.rowStep = compact ? 17 : medium ? 20 : 22;

            // generalStartY is measured from the tab row, not from the bulk row. The category grid
            // instead starts below the bulk buttons: for medium, 84 + 16 + 4 = 104.
            this.generalStartY = tabsY + tabH + (compact ? 6 : medium ? 8 : 10);
            this.gridStartY = bulkY + subBtnH + (compact ? 3 : 4);

            this.colGap = 8;
            // Two columns of (panelW - 8) / 2 with an 8 px gap. For example panelW 340 gives colW
            // 166 and rightX = panelX + 174.
            this.colW = (panelW - colGap) / 2;
            this.leftX = panelX;
            this.rightX = panelX + colW + colGap;

            this.footerH = compact ? 18 : 20;
            // The footer is anchored to the bottom of the screen, not to the content above it. For
            // example height 300 in the medium tier gives footerY 276.
            this.footerY = screenHeight - footerH - (compact ? 3 : medium ? 4 : 6);
            // Reset takes two fifths of the panel minus the gap, capped at 116. Done takes the
            // rest, so Done's right edge is always panelX + panelW. For example panelW 340 gives
            // 116 + 8 + 216.
            this.resetW = Math.min(116, (panelW - colGap) * 2 / 5);
            this.doneX = panelX + resetW + colGap;
            this.doneW = panelW - resetW - colGap;
        }
    }

    /** Rectangle sink for the painted chrome. */
    public interface IntRectSink {
        /**
         * The coordinates are corners: x1 and y1 are exclusive ends, as the 1 px edge fills in
         * drawHeaderChrome show.
         */
        void fill(int x0, int y0, int x1, int y1, int color);
    }

    /**
     * Paints the header chrome and fills outScreenVisual with six absolute
     * screen coordinates {pillTextX, pillTextY, previewNameCenterX,
     * previewNameY, hintBoxCenterX, hintBoxTextY}. Returns the layout of the
     * drawn preview pill.
     */
    public static StatusIcon.CardLayout drawHeaderChrome(
            IntRectSink rectSink, Metrics layout, int selectedTab,
            boolean overButton, PlayerStatus previewStatus, int previewHintWidth,
            int holoOpacity, int hintWidth, long animTimeMs, int[] outScreenVisual) {
        // The card spans the panel's left edge to previewCardW, so the step button to its right is
        // not covered. headerMidX splits the card into the pill half and the hint half.
        int headerX0 = layout.panelX;
        int headerY0 = layout.previewY;
        int headerX1 = layout.panelX + layout.previewCardW;
        int headerY1 = headerY0 + layout.previewH;
        int headerMidX = headerX0 + layout.previewCardW / 2;

        int outerEdge = overButton ? 0xDC151A26 : 0xCC10131C;
        int innerEdge = overButton ? 0xFF3E4C6E : 0xFF283044;
        // One fill paints the body, then four 1 px strips paint the frame. The left and right
        // strips skip the top and bottom rows already painted.
        rectSink.fill(headerX0, headerY0, headerX1, headerY1, outerEdge);
        rectSink.fill(headerX0, headerY0, headerX1, headerY0 + 1, innerEdge);
        rectSink.fill(headerX0, headerY1 - 1, headerX1, headerY1, innerEdge);
        rectSink.fill(headerX0, headerY0 + 1, headerX0 + 1, headerY1 - 1, innerEdge);
        rectSink.fill(headerX1 - 1, headerY0 + 1, headerX1, headerY1 - 1, innerEdge);

        // A 1 px divider at the card's midpoint, inset 4 px from the top and bottom.
        rectSink.fill(headerMidX, headerY0 + 4, headerMidX + 1, headerY1 - 4, 0x553B4664);

        // Underline beneath the active tab; the last tab takes the leftover width.
        int tabX0 = layout.panelX + selectedTab * (layout.tabW + layout.tabGap);
        // For the show tab the width is whatever remains after two tabs and gaps. For example with
        // panelW 340 and tabW 110 that is 112 px, so the underline reaches the panel's right edge.
        // The underline is inset 2 px on each side and drawn 2 px tall just below the tab row.
        int tabW = selectedTab == 2
                ? layout.panelW - 2 * (layout.tabW + layout.tabGap) : layout.tabW;
        rectSink.fill(tabX0 + 2, layout.tabsY + layout.tabH,
                tabX0 + tabW - 2, layout.tabsY + layout.tabH + 2, 0xFF58A6FF);

        // The pill is centred in the left half of the card; compact mode
        // centres it vertically, otherwise it sits near the top edge.
        StatusIcon.CardLayout layoutVisual = StatusIcon.layout(previewStatus, previewHintWidth, holoOpacity);
        // StatusIcon.layout gives the pill's bounds in its own float coordinates. Only their
        // rounded width is used to centre it at the quarter point of the card.
        int visualWidth = Math.round(layoutVisual.x1() - layoutVisual.x0());
        int previewNameCx = headerX0 + (headerMidX - headerX0) / 2;
        int visualX0 = previewNameCx - visualWidth / 2;
        // 14 is the pill height assumed here. A compact 22 px header gives an offset of (22 - 14)
        // / 2 = 4. Otherwise previewH 34 gives an offset of 3 and shorter headers give 2.
        int visualY0 = layout.compact ? headerY0 + (layout.previewH - 14) / 2
                : layout.previewH >= 34 ? headerY0 + 3 : headerY0 + 2;
        // Each rectangle StatusIcon paints is shifted from the layout's origin to
        // visualX0/visualY0 and rounded. Its far edges are kept at least 1 px past the near ones,
        // so thin strips still produce a pixel.
        StatusIcon.CardLayout visualBounds = StatusIcon.drawCard((x0, y0, x1, y1, color) -> {
            int ix0 = visualX0 + Math.round(x0 - layoutVisual.x0());
            int iy0 = visualY0 + Math.round(y0 - layoutVisual.y0());
            int ix1 = Math.max(ix0 + 1, visualX0 + Math.round(x1 - layoutVisual.x0()));
            int iy1 = Math.max(iy0 + 1, visualY0 + Math.round(y1 - layoutVisual.y0()));
            rectSink.fill(ix0, iy0, ix1, iy1, color);
        }, previewStatus, previewHintWidth, holoOpacity, animTimeMs);
        // The name line sits just under the 14 px pill, 1 or 2 px lower depending on header
        // height. outScreenVisual[3] places the name text 1 px inside this strip.
        int hintY = visualY0 + 14 + (layout.previewH >= 34 ? 2 : 1);

        // Dark strip behind the preview name, skipped in compact mode.
        if (!layout.compact) {
            rectSink.fill(previewNameCx - 15, hintY, previewNameCx + 15, hintY + 9, 0x55000000);
        }

        // Hint box centred in the right half of the card.
        int boxX0 = headerMidX + (headerX1 - headerMidX) / 2;
        // The hint box is at least 44 px, or hintWidth + 10 if wider, but never wider than the
        // right half minus 10. For example a 158 px half with a 50 px hint gives 60 px.
        int boxW = Math.min(headerX1 - headerMidX - 10, Math.max(44, hintWidth + 10));
        int boxLeft = boxX0 - boxW / 2;
        // The 11 px box is centred vertically. For example previewH 30 gives an offset of 9, and
        // outScreenVisual[5] places text 2 px below its top.
        int boxTop = headerY0 + (layout.previewH - 11) / 2;
        rectSink.fill(boxLeft, boxTop, boxLeft + boxW, boxTop + 11, 0x33FFFFFF);

        // The text offset is measured from the bounds returned by drawCard and shifted by the same
        // visualX0/visualY0 as the painted rectangles. outScreenVisual must hold at least six ints
        // or these writes throw.
        outScreenVisual[0] = visualX0 + Math.round(visualBounds.textX() - visualBounds.x0());
        outScreenVisual[1] = visualY0 + Math.round(visualBounds.textY() - visualBounds.y0());
        outScreenVisual[2] = previewNameCx;
        outScreenVisual[3] = hintY + 1;
        outScreenVisual[4] = boxX0;
        outScreenVisual[5] = boxTop + 2;
        return visualBounds;
    }
}
