/*
 * Builds and draws the mod's settings screen. Each run of the init override clears the widgets and
 * tooltip zones and lays everything out again from SettingsLayout.Metrics for the current size and
 * currentTab, so tab switches, bulk toggles and reset all go through rebuildScreen. Toggles and
 * sliders write straight into the shared ClientSettings as they change. Nothing is saved until
 * reset, close or removal calls core().save(). Each frame draws the preview card from the same
 * settings, then the widgets, then at most one hovered tooltip.
 */
package com.peltatix.playerstatuses.b.mc1_17.client;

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

/** The settings screen: a live preview card above three tabs (general options, categories to send,
 * categories to show). Each widget can carry a hint tooltip. The geometry and the preview card
 * chrome come from {@link SettingsLayout}. */
public class SettingsScreen extends class_437 {
    /**
     * A screen rectangle that shows its text as a tooltip while the mouse is over it. Zones are
     * kept apart from the widgets, so each one must be added with the same bounds as the widget it
     * describes.
     */
    private static final class TooltipZone {
        final int x, y, w, h;
        final class_2561 text;

        TooltipZone(int x, int y, int w, int h, class_2561 text) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.text = text;
        }

        /**
         * The bounds are half-open: a zone at x=10 with w=20 covers mouse x 10 to 29, so two
         * adjacent zones never both match on their shared edge.
         */
        boolean contains(int mx, int my) { return mx >= x && mx < x + w && my >= y && my < y + h; }
    }

    /**
     * The screen to go back to when this one closes.
     */
    private final class_437 parent;
    /**
     * 0 is general, 1 is send and 2 is show. It survives rebuilds because only init reads it.
     */
    private int currentTab = 0;
    /** Preview rotation index; the little preview button advances it to cycle the sample status. */
    private int previewIndex = 0;
    /**
     * Filled during init in widget order. In render, the first zone that contains the mouse wins.
     */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(class_437 parent) {
        super(new class_2588("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void method_25426() {
        // Init runs again on every rebuild and resize, so the old zones must go or tooltips would
        // pile up at stale positions.
        tooltips.clear();
        ClientSettings settings = ClientSide.core().settings();
        // Metrics is recomputed from the current width and height, so a resize moves every widget.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

        // Button that cycles the preview sample.
        this.method_37063(new class_4185(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new class_2585(">>"), button -> {
            // Wraps from 4 back to 0. No rebuild is needed because render reads previewIndex every
            // frame.
            previewIndex = (previewIndex + 1) % 5;
        }));
        tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new class_2588("gui.playerstatuses.settings.preview.hint")));

        // Tab row.
        int t0W = m.tabW;
        // The third tab takes whatever width is left, so the row spans panelW exactly. With panelW
        // 300, tabW 96 and gap 6, the tabs start at offsets 0, 102 and 204, and the last one is
        // 300 - 204 = 96 wide.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // Only the current tab's controls are created. The other tabs' widgets don't exist until a
        // tab button rebuilds the screen.
        if (currentTab == 0) {
            // General tab: behavior knobs in two columns, with per-control hints.
            int y = m.generalStartY;
            // Slider ranges are fixed here, not taken from the keys. The label and every value
            // written back are clamped to these bounds.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    new class_2588("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    new class_2588("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    new class_2588("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    new class_2588("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    new class_2588("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    new class_2588("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    new class_2588("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tabs 1 and 2 share one layout. They differ only in whether the toggles and bulk
            // buttons act on the send keys or the show keys.
            boolean sendTab = currentTab == 1;
            // Everything-on / everything-off bulk row above the category grid.
            this.method_37063(new class_4185(m.leftX, m.bulkY, m.colW, m.subBtnH,
                    new class_2588("gui.playerstatuses.settings.all_on"), button -> {
                SettingsLayout.setAllCategories(settings, sendTab, true);
                // A bulk change alters many stored flags at once, so the screen is rebuilt to
                // refresh every toggle label. A single toggle updates only its own label.
                rebuildScreen();
            }));
            this.method_37063(new class_4185(m.rightX, m.bulkY, m.colW, m.subBtnH,
                    new class_2588("gui.playerstatuses.settings.all_off"), button -> {
                SettingsLayout.setAllCategories(settings, sendTab, false);
                rebuildScreen();
            }));
            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Categories fill a two-column grid in declaration order. For example, index 5
                // goes to the right column (5 % 2 = 1) on row 2 (5 / 2).
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // Category toggles pass no tooltip key, so no hover zone is added for them.
                addToggle(x, y, m.colW, m.btnH, settings, key, new class_2588(c.translationKey()), null);
            }
            if (sendTab) {
                // The extra row sits below the last grid row. With 7 categories, (7 + 1) / 2 = 4
                // rows are used, so it lands at row index 4. Rounding up keeps it clear of an odd
                // last entry in the left column.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        new class_2588("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        new class_2588("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset on the left, Done on the right.
        this.method_37063(new class_4185(m.panelX, m.footerY, m.resetW, m.footerH,
                new class_2588("gui.playerstatuses.settings.reset"), button -> {
            // Reset is the only control that saves at once. It then rebuilds so every label shows
            // the defaults.
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }));
        tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH,
                new class_2588("gui.playerstatuses.settings.reset.tooltip")));
        // Done goes through the close override, which saves and returns to parent.
        this.method_37063(new class_4185(m.doneX, m.footerY, m.doneW, m.footerH, class_5244.field_24334,
                button -> method_25419()));
    }

    @Override
    public void method_25394(class_4587 poseStack, int mouseX, int mouseY, float partialTick) {
        // Drawing order matters: background, title and preview card first, then the widgets
        // through super, then the tooltip. Each layer paints over the one before it.
        this.method_25420(poseStack);
        // Built from the same inputs init used, so the card lines up with the widgets.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);
        ClientSettings settings = ClientSide.core().settings();

        class_332.method_27534(poseStack, this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, -1);

        // Live card: a preview sample drawn with the player's current settings.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        class_2561 badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.field_22793.method_27525(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        // The card's tab-list sample follows the tab-list toggle and falls back to the bare name when
        // the decorated line would be too wide.
        class_5250 tabEntry = new class_2585("Alex");
        // Reads the stored flag every frame, so flipping the tab-list toggle changes the sample
        // right away.
        if (settings.get(ClientSettings.TAB_LIST)) {
            tabEntry.method_10852(StatusText.tabSuffix(preview));
        }
        // The limit is half the card minus a margin. A 200-wide card allows 86 pixels, and any
        // wider decorated line is shown as the bare name.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.field_22793.method_27525(tabEntry) > maxTabW) {
            tabEntry = new class_2585("Alex");
        }
        int tabEntryW = this.field_22793.method_27525(tabEntry);
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // Filled with text origins: badge (0, 1), name (2, 3), tab entry (4, 5).
        int[] origin = new int[6];
        // drawHeaderChrome fills origin as an output, so it must run before any of the text below
        // is drawn. It also receives the measured badge and tab widths and the current wall-clock
        // time.
        SettingsLayout.drawHeaderChrome(
                (x0, y0, x1, y1, argb) -> class_332.method_25294(poseStack, x0, y0, x1, y1, argb),
                m, currentTab, hovered, preview, badgeTextW, opacity, tabEntryW,
                System.currentTimeMillis(), origin);

        // The badge is drawn at its origin as given. The name and the tab entry subtract half
        // their width, so their origins act as horizontal centers.
        this.field_22793.method_30883(poseStack, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity));
        // In the compact layout the name line is skipped, and origin[2] and origin[3] go unused.
        if (!m.compact) {
            int nameW = this.field_22793.method_1727("Alex");
            this.field_22793.method_1729(poseStack, "Alex", origin[2] - nameW / 2.0f, origin[3], 0xFFE6EDF3);
        }
        this.field_22793.method_30881(poseStack, tabEntry, origin[4] - tabEntryW / 2.0f, origin[5], -1);

        // Hint line on the send and show tabs.
        if (currentTab != 0) {
            class_2561 hint = new class_2588(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            class_332.method_27534(poseStack, this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
        }

        // Draws the added widgets on top of the card.
        super.method_25394(poseStack, mouseX, mouseY, partialTick);

        // Tooltips last so they sit above everything else.
        for (TooltipZone z : tooltips) {
            // Only the first matching zone is shown, and its text is wrapped at 200 pixels.
            if (z.contains(mouseX, mouseY)) {
                this.method_25417(poseStack, this.field_22793.method_1728(z.text, 200), mouseX, mouseY);
                break;
            }
        }
    }

    /** Rebuild in place so toggle labels and slider values refresh. */
    private void rebuildScreen() {
        // The widget list is cleared before init adds fresh widgets, so none is duplicated.
        // currentTab and previewIndex carry over because they are fields.
        this.method_37067();
        this.method_25426();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        class_4185 btn = new class_4185(x, y, width, height, new class_2588(translationKey), button -> {
            currentTab = tab;
            rebuildScreen();
        });
        btn.field_22763 = currentTab != tab; // highlight the active tab by disabling it
        this.method_37063(btn);
    }

    /** Integer slider bound to a setting; the value is rounded to whole numbers within [min, max]. */
    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max, String translationKey,
                           String tooltipKey) {
        this.method_37063(new IntSlider(x, y, width, height, settings, key, min, max, translationKey));
        // A null tooltipKey adds the slider without a hover zone.
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, width, height, new class_2588(tooltipKey)));
        }
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, class_2561 label, String tooltipKey) {
        // The first label reads the stored value once. After that, the click handler keeps the
        // label in step.
        this.method_37063(new class_4185(x, y, width, height, toggleMessage(label, settings.get(key)),
                btn -> {
            // Reads the stored value at click time rather than a captured one, so the flip stays
            // correct whatever changed the setting in between.
            boolean next = !settings.get(key);
            settings.set(key, next);
            // Only this button's label is refreshed. Nothing is saved until the screen closes.
            btn.method_25355(toggleMessage(label, next));
        }));
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, width, height, new class_2588(tooltipKey)));
        }
    }

    private static class_2561 toggleMessage(class_2561 label, boolean on) {
        // The state text is green when on and red when off.
        class_2561 state = new class_2588(on ? "options.on" : "options.off")
                .method_27692(on ? class_124.field_1060 : class_124.field_1061);
        // The label is copied before appending because every later click reuses the same label
        // object. Appending to it directly would stack one state text after another.
        return label.method_27661().method_27693(": ").method_10852(state);
    }

    @Override
    public void method_25432() {
        // Saves whenever the screen is removed, including when another screen replaces it.
        ClientSide.core().save();
    }

    @Override
    public void method_25419() {
        ClientSide.core().save();
        // Hands control back to the screen that opened this one.
        ClientAccess.setScreen(this.field_22787, parent);
    }

    /**
     * A slider whose position is a fraction from 0 to 1 of the range min..max. The setting holds
     * the whole number, and the fraction is derived from it when the slider is created.
     */
    private static final class IntSlider extends class_357 {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            super(x, y, width, height, class_2585.field_24366, toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Must come after the fields are set, because the label reads min, max and
            // translationKey. Until then the slider shows the empty text passed to super.
            method_25346();
        }

        private static double toSlider(int val, int min, int max) {
            // A zero or negative span would divide by zero, so such a slider sits at the left end.
            if (max <= min) {
                return 0.0;
            }
            // For example, AFK minutes 1..60 with a value of 15 gives 14 / 59 ≈ 0.237.
            return (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // The inverse of toSlider, with rounding. A position of 0.237 maps back to 1 + 0.237 *
            // 59 ≈ 14.98, which rounds to 15. The clamp keeps the result within min..max.
            int raw = (int) Math.round(min + this.field_22753 * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void method_25346() {
            this.method_25355(new class_2588(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void method_25344() {
            // Writes every change into settings immediately. Persisting it waits for the screen's
            // save.
            settings.set(key, currentInt());
        }
    }
}
