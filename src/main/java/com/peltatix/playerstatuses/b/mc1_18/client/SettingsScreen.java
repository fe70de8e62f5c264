/*
 * Builds and draws the settings screen: the widget builder places the open tab's widgets and
 * tooltip zones, and render draws the title, a live preview card and the zone under the cursor.
 * Both read ClientSettings from ClientSide.core() and take every position from a
 * SettingsLayout.Metrics sized to the current window, so drawn parts line up with the widgets. Tab
 * switches, bulk toggles and reset clear the widgets and run the builder again. Single toggles and
 * sliders write settings directly, and the settings are saved when the screen closes or is
 * removed.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2585;
import net.minecraft.class_2588;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_4587;
import net.minecraft.class_5244;
import net.minecraft.class_5250;

/**
 * In-game settings screen.
 *
 * <p>Three tabs, with the reset and {@code [Done]} buttons in the footer:</p>
 * <ul>
 *   <li><b>General</b> – the local visual/behaviour settings (sliders, toggles).</li>
 *   <li><b>Send</b> – which categories this client sends to others.</li>
 *   <li><b>Show</b> – which incoming categories this client displays locally.</li>
 * </ul>
 *
 * <p>The layout is measured from the current window size (see {@link SettingsLayout}). Row details
 * appear as tooltips on hover.</p>
 */
public class SettingsScreen extends class_437 {

    /**
     * Screen passed to ClientAccess.setScreen when this one closes.
     */
    private final class_437 parent;

    /** A tooltip rectangle in screen coordinates; the first matching zone wins. */
    private static final class TooltipZone {
        final int x, y, w, h;
        final class_2561 text;
        TooltipZone(int x, int y, int w, int h, class_2561 text) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.text = text;
        }
        /**
         * Half-open on the right and bottom: a zone at x 10 with w 20 covers mx 10 through 29, so
         * two widgets sharing an edge never both match there.
         */
        boolean contains(int mx, int my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * Only the tab buttons change this, and each change is followed by a rebuild, so the builder
     * always lays out the tab shown.
     */
    private int currentTab = 0; // 0 General, 1 Send, 2 Show
    /**
     * Always 0 to 4, because the preview button advances it modulo 5: from 4 a click gives (4 + 1)
     * % 5 = 0. SettingsLayout.previewStatus turns it into a status on every frame.
     */
    private int previewIndex = 0; // which preview status variant is shown
    /**
     * Filled by the builder in widget order; where zones overlap, the one added first is the one
     * shown.
     */
    private final List<TooltipZone> tooltips = new ArrayList<TooltipZone>();

    public SettingsScreen(class_437 parent) {
        super(new class_2588("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Cleared first because rebuildScreen runs this again; without it, zones from the previous
        // tab would stay and show tooltips over other widgets or empty space.
        tooltips.clear();
        ClientSettings settings = ClientSide.core().settings();
        // Every position below comes from these metrics, computed from the current width and
        // height.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // Cycle the preview card to the next status variant.
        this.method_37063(new class_4185(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new class_2585(">>"), b -> previewIndex = (previewIndex + 1) % 5));
        tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new class_2588("gui.playerstatuses.settings.preview.hint")));

        // Tab row.
        int t0W = m.tabW;
        int t1X = m.panelX + m.tabW + m.tabGap;
        // Worked example: with panelW 300, tabW 96 and tabGap 4, the third tab starts 200 px in
        // and gets width 300 - 200 = 100, so the row ends flush with the panel.
        int t2X = m.panelX + 2 * (m.tabW + m.tabGap);
        int t2W = m.panelW - 2 * (m.tabW + m.tabGap); // absorb rounding so the row spans the panel
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // Only the open tab's widgets exist; the others are created when a tab button rebuilds the
        // screen.
        if (currentTab == 0) {
            int y = m.generalStartY;
            // Each slider's min and max are inclusive bounds on the integer it writes; AFK
            // minutes, for example, stays within 1 to 60.
            addSlider(m.leftX,  y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale",   "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX,  y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance",    "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity",          "gui.playerstatuses.settings.opacity.tooltip");
            // Rows alternate between the left and right columns, each row rowStep below the last;
            // toggles take a ready label and a tooltip key.
            addToggle(m.leftX,  y + 2 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    new class_2588("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + 2 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    new class_2588("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX,  y + 3 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    new class_2588("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + 3 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    new class_2588("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX,  y + 4 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    new class_2588("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + 4 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX,  y + 5 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    new class_2588("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + 5 * m.rowStep, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    new class_2588("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send (1) / Show (2) tab.
            boolean sendTab = currentTab == 1;
            // Bulk toggles.
            this.method_37063(new class_4185(m.leftX, m.bulkY, m.colW, m.subBtnH,
                    new class_2588("gui.playerstatuses.settings.all_on"), b -> {
                        // A rebuild follows because every category button's label was made from
                        // the old value and would keep showing the previous state.
                        SettingsLayout.setAllCategories(settings, sendTab, true);
                        rebuildScreen();
                    }));
            this.method_37063(new class_4185(m.rightX, m.bulkY, m.colW, m.subBtnH,
                    new class_2588("gui.playerstatuses.settings.all_off"), b -> {
                        SettingsLayout.setAllCategories(settings, sendTab, false);
                        rebuildScreen();
                    }));
            // Category grid, 2 columns.
            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Even indexes go left and odd ones right, with i / 2 as the row: index 5 lands in
                // the right column of row 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // The same Category maps to a different key on each tab, so Send and Show keep
                // separate flags.
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key means category rows get no tooltip zone.
                addToggle(x, y, m.colW, m.btnH, settings, key, new class_2588(c.translationKey()), null);
            }
            if (sendTab) { // Projection sharing switches, below the category grid.
                // (length + 1) / 2 rounds the row count up to the first free row: 7 categories
                // fill rows 0 to 3 and the extras go on row 4; 6 fill rows 0 to 2 and the extras
                // go on row 3.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        new class_2588("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        new class_2588("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset (left) and Done (right).
        this.method_37063(new class_4185(m.panelX, m.footerY, m.resetW, m.footerH,
                new class_2588("gui.playerstatuses.settings.reset"), b -> {
                    // Unlike single toggles, reset saves at once, then rebuilds so every widget
                    // takes up the default values.
                    settings.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen();
                }));
        tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH,
                new class_2588("gui.playerstatuses.settings.reset.tooltip")));
        // Done goes through the close override, which saves before handing the screen back to the
        // parent.
        this.method_37063(new class_4185(m.doneX, m.footerY, m.doneW, m.footerH, class_5244.field_24334, b -> method_25419()));
    }

    @Override
    public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
        // Background first; everything after is drawn on top of it.
        this.method_25420(poseStack);
        // Recomputed every frame from the same width and height the builder used.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);
        ClientSettings settings = ClientSide.core().settings();

        class_332.method_27534(poseStack, this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, 0xFFFFFFFF);

        // Header preview card. The shared SettingsLayout model decides which variant/layout/slots appear;
        // this block only renders the already-measured text and resolved status.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        class_2561 badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.field_22793.method_27525(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        class_5250 tabEntry = new class_2585("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.method_10852(StatusText.tabSuffix(preview));
        // The tab entry may use half the card minus 14 px, so a 200 px card allows 86 px. If name
        // plus suffix is wider, the entry falls back to the bare name.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.field_22793.method_27525(tabEntry) > maxTabW) tabEntry = new class_2585("Alex");
        int tabEntryW = this.field_22793.method_27525(tabEntry);
        // Hover covers the card from panelX across previewCardW, half-open like the tooltip zones.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // Read back after drawHeaderChrome as three x/y pairs: [0],[1] is where the badge label
        // starts, while [2],[3] and [4],[5] are centre x positions with their y for the name and
        // the tab entry, which is why those two subtract half their width.
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(
                (x0, y0, x1, y1, argb) -> class_332.method_25294(poseStack, x0, y0, x1, y1, argb),
                m, currentTab, hovered, preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);
        this.field_22793.method_30883(poseStack, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity));
        // Compact layouts leave out the name line; the badge and tab entry still draw.
        if (!m.compact) {
            int nameW = this.field_22793.method_1727("Alex");
            this.field_22793.method_1729(poseStack, "Alex", origin[2] - nameW / 2.0f, origin[3], 0xFFE6EDF3);
        }
        this.field_22793.method_30881(poseStack, tabEntry, origin[4] - tabEntryW / 2.0f, origin[5], 0xFFFFFFFF);

        // Short context hint for the Send/Show tabs.
        if (currentTab != 0) {
            class_2561 hint = new class_2588(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            class_332.method_27534(poseStack, this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }

        // Widgets are drawn after the card and hint so they sit above them, and before the tooltip
        // so the tooltip covers them.
        super.method_25394(poseStack, mouseX, mouseY, partialTick); // draws all widgets

        // Tooltip for whichever zone the cursor is over (first match wins).
        for (TooltipZone z : tooltips) {
            if (z.contains(mouseX, mouseY)) {
                this.method_25417(poseStack, this.field_22793.method_1728(z.text, 200), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Clears the current widgets and runs the builder again, which also rebuilds the tooltip list;
     * used whenever a change alters labels or which widgets exist.
     */
    private void rebuildScreen() {
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int width, int height, final int tab, String translationKey) {
        class_4185 btn = new class_4185(x, y, width, height, new class_2588(translationKey), b -> {
            currentTab = tab;
            rebuildScreen();
        });
        // False only on the button of the tab already open.
        btn.field_22763 = currentTab != tab;
        this.method_37063(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key,
                           int min, int max, String translationKey, String tooltipKey) {
        method_37063(new IntSlider(x, y, width, height, settings, key, min, max, translationKey));
        if (tooltipKey != null) tooltips.add(new TooltipZone(x, y, width, height, new class_2588(tooltipKey)));
    }

    private void addToggle(int x, int y, int width, int height, final ClientSettings settings, final SettingsFile.Key<Boolean> key,
                           final class_2561 label, String tooltipKey) {
        method_37063(new class_4185(x, y, width, height, toggleMessage(label, settings.get(key)),
                btn -> {
                    // Reads the stored value at click time, not a captured one, so it stays
                    // correct after bulk changes or reset. It then flips the value and relabels
                    // only this button, with no rebuild and no save until the screen closes.
                    boolean next = !settings.get(key);
                    settings.set(key, next);
                    btn.method_25355(toggleMessage(label, next));
                }));
        if (tooltipKey != null) tooltips.add(new TooltipZone(x, y, width, height, new class_2588(tooltipKey)));
    }

    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        class_2561 state = new class_2588(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        // Joins the label, ": " and the On or Off text, each state in its own colour.
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Saves whenever the screen is removed, so leaving by a path other than Done still keeps
        // changes.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        // Saves before switching to the parent; Done and the removal override both save.
        ClientSide.core().save();
        ClientAccess.setScreen(this.field_22787, parent);
    }

    /** Slider that snaps to integers between inclusive bounds and shows the value in its label. */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        /**
         * Inclusive bounds; when max <= min the slider position is pinned to 0.
         */
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // Starts with an empty message and the stored value as a fraction; the real label is
            // set once the fields exist.
            super(x, y, width, height, class_2585.field_24366, toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Must come after the fields are assigned, since the label reads translationKey, min
            // and max.
            method_25346();
        }

        private static double toSlider(int val, int min, int max) {
            if (max <= min) return 0;
            // Maps the stored value into 0 to 1: AFK minutes 30 in 1 to 60 gives 29 / 59 ≈ 0.49. A
            // stored value outside the range gives a fraction outside 0 to 1, as nothing clamps it
            // here.
            return (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Inverse of toSlider, rounded to the nearest integer: 0.4915 in 1 to 60 gives 1 +
            // 0.4915 × 59 ≈ 30.0, so 30. The clamp keeps the result within min and max.
            int raw = (int) Math.round(min + field_22753 * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void method_25346() {
            // The integer goes in as the translation argument, so the language entry decides where
            // it appears.
            method_25355(new class_2588(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            // Writes on every value change but doesn't save; saving is left to the screen closing.
            settings.set(key, currentInt());
        }
    }
}
