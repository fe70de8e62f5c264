/*
 * Builds and draws a three-tab settings screen whose widgets read and write the ClientSettings
 * held by ClientSide.core(). m_7856_ lays out every widget from a fresh SettingsLayout.Metrics and
 * records hover TooltipZones alongside them. Any change that alters several labels at once (a tab
 * switch, all on or off, reset) goes through rebuildScreen, which reruns m_7856_. m_6305_
 * recomputes the same metrics each frame, draws a live preview of one status through
 * SettingsLayout.drawHeaderChrome, then the widgets, then at most one tooltip. Toggles and sliders
 * only set values in memory; saving happens on reset, in m_7861_ and in m_7379_, which also
 * returns to the parent screen.
 */
package com.peltatix.playerstatuses.b.forge_1_19.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

public class SettingsScreen extends Screen {

    /**
     * Kept only so m_7379_ can hand control back to it.
     */
    private final Screen parent;

    /** A hover tooltip zone: a screen rectangle and the text shown while the mouse is inside it. */
    private static final class TooltipZone {
        final int x;
        final int y;
        final int w;
        final int h;
        final Component text;

        TooltipZone(int x, int y, int w, int h, Component text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.text = text;
        }

        /**
         * Half-open rectangle: a zone at x 10 with w 20 matches mouse x 10 through 29, so zones
         * placed edge to edge never both match one point.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * currentTab chooses which widgets m_7856_ builds and which tab button gets f_93623_ false. It
     * lives on the screen, not in a widget, so it survives rebuildScreen.
     */
    private int currentTab = 0; // 0 General, 1 Send, 2 Show
    /**
     * previewIndex only takes values 0 to 4, stepped by the >> button with wrap-around (4 goes
     * back to 0), and is handed to SettingsLayout.previewStatus each frame.
     */
    private int previewIndex = 0;

    /**
     * Rebuilt in step with the widgets: m_7856_ clears it first, so zones from a previous tab
     * never linger after rebuildScreen.
     */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(Screen parent) {
        super(Component.m_237115_("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        this.tooltips.clear();
        ClientSettings settings = ClientSide.core().settings();
        // m_6305_ builds Metrics again from the same width and height, so widget positions and the
        // drawn chrome line up as long as both read the same values.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.f_96543_, this.f_96544_);

        // Cycles through the five preview statuses.
        m_142416_(new Button(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                Component.m_237113_(">>"), b -> this.previewIndex = (this.previewIndex + 1) % 5));
        this.tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                Component.m_237115_("gui.playerstatuses.settings.preview.hint")));

        // --- Category tabs (the last one takes the remaining panel width) ---
        int t0W = m.tabW;
        // The first two tabs are tabW wide with tabGap after each, and the third stretches to the
        // panel edge. For example, panelX 0, tabW 100, tabGap 4 and panelW 320 give tabs at 0, 104
        // and 208, the last 112 wide.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // Only the active tab's widgets are built. Switching tabs rebuilds the whole screen, so
        // nothing from the other tabs stays around hidden.
        if (currentTab == 0) {
            // --- General: two-column settings, six rows ---
            int y = m.generalStartY;
            // Each slider's min and max bound both its travel and the value written back; for
            // example, AFK minutes run from 1 to 60.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING, Component.m_237115_("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN, Component.m_237115_("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST, Component.m_237115_("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES, Component.m_237115_("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS, Component.m_237115_("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS, Component.m_237115_("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND, Component.m_237115_("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // --- Send / Show: "all on/off" then a two-column category grid ---
            boolean sendTab = (currentTab == 1);
            // All on and all off change every category at once, so the screen is rebuilt to
            // refresh each toggle's label, which addToggle only updates on that toggle's own
            // click.
            m_142416_(new Button(m.leftX, m.bulkY, m.colW, m.subBtnH, Component.m_237115_("gui.playerstatuses.settings.all_on"), b -> {
                SettingsLayout.setAllCategories(settings, sendTab, true);
                rebuildScreen();
            }));
            m_142416_(new Button(m.rightX, m.bulkY, m.colW, m.subBtnH, Component.m_237115_("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(settings, sendTab, false);
                rebuildScreen();
            }));

            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Categories fill the grid row by row, two per row: index 0 goes left and index 1
                // right on row 0, and index 4 goes left on row 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // Category toggles pass a null tooltip key, so they get no TooltipZone.
                addToggle(x, y, m.colW, m.btnH, settings, key, Component.m_237115_(c.translationKey()), null);
            }

            if (sendTab) {
                // (cats.length + 1) / 2 is the number of grid rows, rounded up for an odd count.
                // With 7 categories they use rows 0 to 3 and the extras go on row 4; with 6
                // categories the extras go on row 3.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS, Component.m_237115_("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS, Component.m_237115_("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // --- Footer: reset (left) + done (right) ---
        m_142416_(new Button(m.panelX, m.footerY, m.resetW, m.footerH, Component.m_237115_("gui.playerstatuses.settings.reset"), b -> {
            // Reset writes the defaults, saves at once and rebuilds, so every toggle label and
            // slider position is recreated from the reset values.
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }));
        this.tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH, Component.m_237115_("gui.playerstatuses.settings.reset.tooltip")));
        // Done goes through m_7379_, so it saves and returns to the parent just like the
        // overridden close path.
        m_142416_(new Button(m.doneX, m.footerY, m.doneW, m.footerH, CommonComponents.f_130655_, b -> this.m_7379_()));
    }

    /**
     * Draws in a fixed order: background, title, preview chrome and its labels, the optional hint,
     * then the widgets via super, and a tooltip last so it sits above everything.
     */
    @Override
    public void m_6305_(PoseStack poseStack, int mouseX, int mouseY, float partialTick) {
        this.m_7333_(poseStack); // Renders background (darkens world behind screen)
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.f_96543_, this.f_96544_);

        ClientSettings settings = ClientSide.core().settings();

        GuiComponent.m_93215_(poseStack, this.f_96547_, this.f_96539_, this.f_96543_ / 2, m.titleY, 0xFFFFFFFF);
        // The preview is recomputed every frame from previewIndex and the current settings, so
        // toggling an option changes the preview at once without a rebuild.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);

        // Measure only; the card chrome and label positions come from SettingsLayout.drawHeaderChrome.
        Component badgeLabel = StatusText.overheadLabel(preview);
        // Only the width is needed here; drawHeaderChrome sizes the badge from it and reports
        // where the label goes.
        int badgeTextW = this.f_96547_.m_92852_(badgeLabel);

        int opacity = settings.get(ClientSettings.OPACITY);

        // The preview tab entry: includes the status suffix when the tab list is enabled, unless it is too wide.
        MutableComponent tabEntry = Component.m_237113_("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) {
            tabEntry.m_7220_(StatusText.tabSuffix(preview));
        }
        // The tab entry must fit in half the preview card minus 14 pixels. A 200-wide card gives
        // 86, and a name plus suffix wider than that falls back to the bare name.
        int maxTabW = (m.previewCardW / 2) - 14;
        if (this.f_96547_.m_92852_(tabEntry) > maxTabW) {
            tabEntry = Component.m_237113_("Alex"); // concise fallback
        }
        // Measured after the fallback, so drawHeaderChrome and the centred draw below use the
        // width of the text actually shown.
        int tabEntryW = this.f_96547_.m_92852_(tabEntry);

        // Whether the mouse is over the preview card.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        // Shared chrome drawing; label positions come back in origin[].
        int[] origin = new int[6];
        // drawHeaderChrome fills origin with three label positions: [0] and [1] are where the
        // badge label is drawn, [2] and [3] the centre x and top of the name, and [4] and [5] the
        // centre x and top of the tab entry. The current time is passed in fresh each frame.
        SettingsLayout.drawHeaderChrome((x0, y0, x1, y1, argb) -> GuiComponent.m_93172_(poseStack, x0, y0, x1, y1, argb),
                m, currentTab, hovered, preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // Overhead badge label over the chrome, respecting the settings opacity.
        this.f_96547_.m_92889_(poseStack, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity));

        // In compact metrics the name line is skipped and origin[2] and origin[3] go unused.
        if (!m.compact) {
            // The player name under the badge.
            int ownNameW = this.f_96547_.m_92895_("Alex");
            this.f_96547_.m_92883_(poseStack, "Alex", origin[2] - ownNameW / 2.0f, origin[3], -1643021);
        }

        // The preview tab entry.
        this.f_96547_.m_92763_(poseStack, tabEntry, origin[4] - tabEntryW / 2.0f, origin[5], -0x1);

        // Send/Show hint line.
        if (currentTab != 0) {
            Component hint = Component.m_237115_(currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            GuiComponent.m_93215_(poseStack, this.f_96547_, hint, this.f_96543_ / 2, m.hintY, -5195576);
        }

        // Called after the custom drawing so the widgets paint over the preview, and before the
        // tooltip loop so tooltips paint over the widgets.
        super.m_6305_(poseStack, mouseX, mouseY, partialTick); // Renders widgets and child components

        // Hover tooltips for the widgets that carry them.
        for (TooltipZone z : this.tooltips) {
            // Zones are checked in the order they were added and only the first hit is drawn, so
            // if zones overlap the earlier one wins.
            if (z.contains(mouseX, mouseY)) {
                this.m_96617_(poseStack, this.f_96547_.m_92923_(z.text, 200), mouseX, mouseY);
                break;
            }
        }
    }

    /** Rebuild every widget in place (after a tab switch / bulk / reset). */
    private void rebuildScreen() {
        // m_169413_ runs first, then m_7856_ rebuilds the widgets and the tooltip list from the
        // current field values.
        this.m_169413_();
        this.m_7856_();
    }

    private void addTabButton(int x, int y, int width, int height, int tabIdx, String translationKey) {
        // tabIdx is captured per button, so each click sets its own tab index before rebuilding.
        Button btn = new Button(x, y, width, height, Component.m_237115_(translationKey), b -> {
            this.currentTab = tabIdx;
            rebuildScreen();
        });
        // Only the active tab's button gets false here; the other two get true.
        btn.f_93623_ = (currentTab != tabIdx);
        m_142416_(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String translationKey, String tooltipKey) {
        m_142416_(new IntSlider(x, y, width, height, settings, key, min, max, translationKey));
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, width, height, Component.m_237115_(tooltipKey)));
        }
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The first label comes from the stored value. On click the value is read again rather
        // than captured, so a change made elsewhere since the button was built is flipped
        // correctly.
        m_142416_(new Button(x, y, width, height, toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            // Only this button's label is replaced, without a rebuild, and nothing is saved until
            // reset, removal or close.
            btn.m_93666_(toggleMessage(label, next));
        }));
        if (tooltipKey != null) {
            tooltips.add(new TooltipZone(x, y, width, height, Component.m_237115_(tooltipKey)));
        }
    }

    private static Component toggleMessage(Component label, boolean on) {
        // Builds the label, then ": ", then the options.on key in green or the options.off key in
        // red.
        Component state = Component.m_237115_(on ? "options.on" : "options.off").m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.m_6881_().m_130946_(": ").m_7220_(state);
    }

    @Override
    public void m_7861_() {
        ClientSide.core().save(); // persist when the screen is removed
    }

    @Override
    public void m_7379_() {
        ClientSide.core().save();
        ClientAccess.setScreen(this.f_96541_, parent);
    }

    /** Integer slider backed by a {@link ClientSettings} key, label shows the value. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The slider starts with an empty message and the position from toSlider. m_5695_ is
            // called at the end of the constructor to fill in the label once the fields it reads
            // are set.
            super(x, y, width, height, Component.m_237119_(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            this.m_5695_();
        }

        private static double toSlider(int val, int min, int max) {
            // If max is not above min, the divisor would be zero or negative, so such a range pins
            // the slider at 0.0. Otherwise, with min 1 and max 60, a stored 30 maps to 29 / 59,
            // about 0.49.
            if (max <= min) return 0.0;
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // The inverse of toSlider, with rounding and clamping: position 0.49 on 1 to 60 gives
            // 1 + 28.91, which rounds to 30, and any result outside min to max is pulled back into
            // the range.
            int raw = (int) Math.round(min + this.f_93577_ * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void m_5695_() {
            // The translation key gets the integer as its one string argument.
            this.m_93666_(Component.m_237110_(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void m_5697_() {
            // Writes the clamped integer into the in-memory settings; saving is left to the
            // screen.
            settings.set(key, currentInt());
        }
    }
}
