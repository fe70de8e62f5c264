/*
 * Shows a three-tab settings screen whose widgets are rebuilt from scratch whenever the tab
 * changes or several settings change at once: rebuildScreen clears every widget and reruns init,
 * which lays everything out again from fresh Metrics and the current ClientSettings values.
 * Sliders and toggles write straight into ClientSettings as they are used, but the settings file
 * is only saved on reset, when the screen is removed, or on Done. A render-only lambda redraws the
 * title, the preview card and the hint line every frame, reading currentTab and previewIndex,
 * which the buttons change. Tab 0 holds the general options, while tabs 1 and 2 show one toggle
 * per Category for the send keys or the show keys.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_2.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The tabbed settings GUI. Every value is read/written through the
 * {@link ClientSettings}/{@link SettingsFile} keys, and the layout
 * math comes from {@link SettingsLayout}.
 */
public class SettingsScreen extends Screen {

    /**
     * Screen handed to ClientAccess.setScreen in onClose.
     */
    private final Screen parent;

    /**
     * 0 is general, 1 is send and 2 is show; being a field, it keeps its value across rebuilds
     * because clearWidgets only drops widgets.
     */
    private int currentTab = 0;
    /**
     * Always in 0..4 because the cycle button wraps it with % 5. It is read each frame by
     * renderChrome through SettingsLayout.previewStatus.
     */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Fetched once per init; every lambda below captures this same instance, so after a
        // rebuild the new widgets use a freshly fetched one.
        ClientSettings s = ClientSide.core().settings();
        // Recomputed on every init, so a resize or rebuild lays the widgets out again for the
        // current width and height.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Title, preview card and hint line.
        this.addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, s, mx, my));

        Button cycleBtn = Button.builder(Component.literal(">>"), b -> {
            // Wraps from 4 back to 0. No rebuild is needed because only the per-frame chrome
            // renderer reads previewIndex.
            previewIndex = (previewIndex + 1) % 5;   // cycle the preview states
        }).bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
          .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
          .build();
        this.addRenderableWidget(cycleBtn);

        // Tabs.
        int tabW0 = m.tabW;
        // The second tab starts one tab width plus one gap after the panel's left edge.
        int tabX1 = m.panelX + m.tabW + m.tabGap;
        int tabX2 = m.panelX + (m.tabW + m.tabGap) * 2;
        // The third tab takes whatever width is left, so the three tabs always span panelW
        // exactly; for example, with panelW 300, tabW 96 and tabGap 4, tab 2 starts at panelX+200
        // and is 100 wide.
        int tabW2 = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, tabW0, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(tabX1, m.tabsY, tabW0, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(tabX2, m.tabsY, tabW2, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The general tab has two columns (leftX and rightX) and six rows spaced rowStep apart,
        // starting at generalStartY.
        if (currentTab == 0) {
            int y = m.generalStartY;
            // The min and max given here bound the slider; IntSlider clamps whatever it writes
            // into that range.
            addSlider(m.leftX, y, m.colW, m.btnH, s, ClientSettings.AFK_MINUTES, 1, 60,
                "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s, ClientSettings.ICON_SCALE, 50, 200,
                "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128,
                "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, s, ClientSettings.OPACITY, 20, 100,
                "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING,
                Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, s, ClientSettings.SHOW_OWN,
                Component.translatable("gui.playerstatuses.settings.show_own"),
                "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.TAB_LIST,
                Component.translatable("gui.playerstatuses.settings.tab_list"),
                "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, s, ClientSettings.ARM_POSES,
                Component.translatable("gui.playerstatuses.settings.arm_poses"),
                "gui.playerstatuses.settings.arm_poses.tooltip");
            // Holographic projections.
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,
                Component.translatable("gui.playerstatuses.settings.holo_projections"),
                "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE,
                4, 24,
                "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,
                Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,
                Component.translatable("gui.playerstatuses.settings.holo_sound"),
                "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Tabs 1 and 2 share one layout; this flag picks the send keys or the show keys for
            // both the bulk buttons and the grid.
            boolean sendTab = currentTab == 1;
            // Bulk buttons, one per column.
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
                // A rebuild follows the bulk change because each toggle only refreshes its own
                // label when it is clicked; without it the grid would show stale on/off text.
                SettingsLayout.setAllCategories(s, sendTab, true);
                rebuildScreen();
            }).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(s, sendTab, false);
                rebuildScreen();
            }).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

            // Categories fill the grid row by row in enum order.
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Even indexes go to the left column and odd ones to the right; index 5, for
                // example, lands in the right column of row 5/2 = 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key makes addToggle skip the tooltip.
                addToggle(x, y, m.colW, m.btnH, s, key, Component.translatable(c.translationKey()), null);
            }

            if (sendTab) {
                // (cats.length + 1) / 2 is the number of grid rows rounded up; with 7 categories
                // that is 4, so the extra row sits at gridStartY + 4*rowStep, below a half-filled
                // last row.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                // Projection send toggles, on the row below the category grid.
                addToggle(m.leftX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.send_projections"),
                    "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                    Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                    "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: Reset Defaults + Done.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            // The reset is saved at once and the screen rebuilt, so every widget shows the default
            // values.
            s.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
          .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
          .build());
        // Done goes through onClose, which saves and then leaves for the parent screen.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(m.doneX, m.footerY, m.doneW, m.footerH)
            .build());
    }

    /**
     * Runs every frame, so slider and toggle changes to opacity or the tab-list option show in the
     * preview right away.
     */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m, ClientSettings s, int mx, int my) {
        g.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        Component bubbleLabel = StatusText.overheadLabel(preview);
        int bubbleW = this.font.width(bubbleLabel);
        int opacity = s.get(ClientSettings.OPACITY);
        // The tab-row preview uses a fixed sample name; its suffix only appears while the tab-list
        // option is on.
        MutableComponent tabText = Component.literal("Alex");
        if (s.get(ClientSettings.TAB_LIST)) tabText.append(StatusText.tabSuffix(preview));
        int pcW = m.previewCardW;
        // Truncate the tab preview if it would overflow its half of the card.
        int maxTextW = pcW / 2 - 14;
        if (this.font.width(tabText) > maxTextW) tabText = Component.literal("Alex");
        int tabTextW = this.font.width(tabText);

        // Half-open test over the card rectangle; the result is passed on to drawHeaderChrome.
        boolean hovered = mx >= m.panelX && mx < m.panelX + m.previewCardW && my >= m.previewY && my < m.previewY + m.previewH;
        // SettingsLayout draws the header chrome and fills in where the texts go.
        int[] layout = new int[6]; // labelX, labelY, nameCx, nameY, tabCx, tabY
        // g::fill is passed as the fill callback, and the current wall-clock time is passed in
        // anew every frame.
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered,
            preview, bubbleW, opacity, tabTextW,
            System.currentTimeMillis(), layout);
        // The clip rectangle is the card inset by one pixel on every side.
        int planetL = m.panelX + 1, planetT = m.previewY + 1;
        int planetR = m.panelX + m.previewCardW - 1, planetB = m.previewY + m.previewH - 1;
        {
                g.enableScissor(planetL, planetT, planetR, planetB);

                // Overhead label.
                g.drawString(this.font, bubbleLabel, layout[0], layout[1],
                    StatusIcon.textColor(opacity), false);

                // Compact panes keep just the readable status line.
                if (!m.compact) {
                    int nameW = this.font.width("Alex");
                    // Centred on layout[2] by subtracting half the measured width of the name.
                    g.drawString(this.font, "Alex", layout[2] - nameW / 2, layout[3], 0xFFE6EDF3, false);
                }
                g.drawString(this.font, tabText, layout[4] - tabTextW / 2, layout[5], 0xFFFFFFFF, true);

                g.disableScissor();
        }

        // Hint line beneath the card.
        if (currentTab != 0) {
            // The hint line is only drawn on the send and show tabs.
            Component hint = Component.translatable(currentTab == 1
                ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * clearWidgets also removes the chrome renderable, which init adds back first.
     */
    private void rebuildScreen() { this.clearWidgets(); init(); }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        Button b = Button.builder(Component.translatable(key), btn -> {
            currentTab = tab;
            rebuildScreen();
        }).bounds(x, y, w, h).build();
        // The button for the open tab is disabled, which marks the selection and avoids a rebuild
        // that would change nothing.
        b.active = currentTab != tab;
        this.addRenderableWidget(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String nameKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, nameKey);
        // The tooltip is optional: a null key leaves the slider without one.
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key,
                           Component label, String tooltipKey) {
        // The click handler reads the stored value afresh instead of keeping a local copy, so it
        // flips whatever value is current. It then updates only its own label, with no rebuild and
        // no save.
        Button.Builder builder = Button.builder(toggleMessage(label, s.get(key)), b -> {
            boolean now = !s.get(key);
            s.set(key, now);
            b.setMessage(toggleMessage(label, now));
        }).bounds(x, y, w, h);
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(builder.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
            .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The label is copied before appending so that the shared label component, which is reused
        // on every click, is not changed.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() { ClientSide.core().save(); }

    @Override
    public void onClose() {
        ClientSide.core().save();
        // Hands the parent screen to ClientAccess.setScreen once the save has been made.
        ClientAccess.setScreen(this.minecraft, parent);
    }

    /**
     * An int slider over an arbitrary range, writing straight into its settings key.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings s;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String nameKey;

        IntSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                  int min, int max, String nameKey) {
            // The starting position comes from the stored value; super receives an empty message,
            // which updateMessage replaces just below.
            super(x, y, w, h, Component.empty(), toSlider(s.get(key), min, max));
            this.s = s; this.key = key; this.min = min; this.max = max; this.nameKey = nameKey;
            this.updateMessage();
        }

        /**
         * Normalises a value into slider space, for example 30 in 1..60 gives 29/59 ≈ 0.49. An
         * empty or inverted range returns 0 so there is no division by zero.
         */
        private static double toSlider(int val, int min, int max) {
            if (max <= min) return 0;
            return (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Rounds to the nearest integer and clamps into min..max; for example, position 0.5
            // over 4..128 gives 4 + 62 = 66.
            int raw = (int) Math.round(min + this.value * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void updateMessage() {
            // The number is passed as the argument of the translation key named nameKey.
            this.setMessage(Component.translatable(nameKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Writes the same rounded and clamped number that the label shows.
            s.set(key, currentInt());
        }
    }
}
