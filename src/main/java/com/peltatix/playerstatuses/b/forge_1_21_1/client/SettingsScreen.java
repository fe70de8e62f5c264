/*
 * Builds the mod's settings screen from layout numbers in SettingsLayout.Metrics and rebuilds
 * every widget through init whenever the tab, the bulk toggles or a reset change what must be
 * shown. currentTab decides what init adds: tab 0 gets sliders and toggles for general options,
 * and tabs 1 and 2 get one toggle per Category for the send or show direction. Widgets write
 * straight into the shared ClientSettings object when clicked or dragged. Saving goes through
 * ClientSide.core().save() on reset, on close and when the screen is removed. A chrome renderable
 * added first draws the title and a live preview header, which depends on previewIndex, the
 * current settings and the clock.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.client;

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

/** Settings screen: the preview header, a General tab plus Send/Show category tabs, and a Reset/Done footer. */
public class SettingsScreen extends Screen {
    private final Screen parent;
    private int currentTab = 0; // 0 = General, 1 = Send, 2 = Show
    /**
     * Both this and currentTab are fields that init never resets, so they survive rebuildScreen;
     * previewIndex stays in 0..4 and is handed to SettingsLayout.previewStatus on every frame.
     */
    private int previewIndex = 0; // which sample status the panel previews

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Metrics are recomputed from the current width and height on every init call, so the
        // layout always follows the screen size in force at that call.
        ClientSettings settings = ClientSide.core().settings();
        int sw = this.width, sh = this.height;
        SettingsLayout.Metrics metrics = new SettingsLayout.Metrics(sw, sh);

        // Header chrome, added first so it is drawn behind the widgets.
        this.addRenderableOnly((g, mx, my, pt) -> renderChrome(g, metrics, settings, mx, my));

        // Click >> to cycle the previewed status.
        Button cycleBtn = Button.builder(Component.literal(">>"), b -> previewIndex = (previewIndex + 1) % 5)
            .bounds(metrics.previewBtnX, metrics.previewBtnY, metrics.previewBtnW, metrics.previewBtnH)
            .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
            .build();
        // The modulo keeps previewIndex in 0..4, so a click at 4 wraps to 0. No rebuild is needed
        // because renderChrome reads previewIndex each frame.
        this.addRenderableWidget(cycleBtn);

        // Tab bar
        int t0W = metrics.tabW, t1X = metrics.panelX + metrics.tabW + metrics.tabGap, t2X = metrics.panelX + (metrics.tabW + metrics.tabGap) * 2;
        // Tabs 0 and 1 share tabW and tab 2 takes what is left, so the three exactly fill panelW;
        // e.g. panelW 300, tabW 96, gap 4 gives t1X = panelX+100, t2X = panelX+200 and t2W =
        // 300-200 = 100.
        int t2W = metrics.panelW - (metrics.tabW + metrics.tabGap) * 2;
        addTabButton(metrics.panelX, metrics.tabsY, t0W, metrics.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, metrics.tabsY, t0W, metrics.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, metrics.tabsY, t2W, metrics.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General options sit in two columns, with rows rowStep apart from generalStartY; each
        // slider's min and max are fixed here, e.g. AFK minutes 1..60 and icon scale 50..200.
        if (currentTab == 0) {
            int y = metrics.generalStartY;
            addSlider(metrics.leftX, y, metrics.colW, metrics.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(metrics.rightX, y, metrics.colW, metrics.btnH, settings, ClientSettings.ICON_SCALE, 50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(metrics.leftX, y + metrics.rowStep, metrics.colW, metrics.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(metrics.rightX, y + metrics.rowStep, metrics.colW, metrics.btnH, settings, ClientSettings.OPACITY, 20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(metrics.leftX, y + metrics.rowStep * 2, metrics.colW, metrics.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING, Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(metrics.rightX, y + metrics.rowStep * 2, metrics.colW, metrics.btnH, settings, ClientSettings.SHOW_OWN, Component.translatable("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(metrics.leftX, y + metrics.rowStep * 3, metrics.colW, metrics.btnH, settings, ClientSettings.TAB_LIST, Component.translatable("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(metrics.rightX, y + metrics.rowStep * 3, metrics.colW, metrics.btnH, settings, ClientSettings.ARM_POSES, Component.translatable("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(metrics.leftX, y + metrics.rowStep * 4, metrics.colW, metrics.btnH, settings, ClientSettings.HOLO_PROJECTIONS, Component.translatable("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(metrics.rightX, y + metrics.rowStep * 4, metrics.colW, metrics.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(metrics.leftX, y + metrics.rowStep * 5, metrics.colW, metrics.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS, Component.translatable("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(metrics.rightX, y + metrics.rowStep * 5, metrics.colW, metrics.btnH, settings, ClientSettings.HOLO_SOUND, Component.translatable("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send and show tabs share one grid; sendTab only chooses between the send(c) and
            // show(c) keys and adds the two projection toggles.
            boolean sendTab = currentTab == 1;
            // Shortcuts: turn every category on or off for this tab.
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> { SettingsLayout.setAllCategories(settings, sendTab, true); rebuildScreen(); }).bounds(metrics.leftX, metrics.bulkY, metrics.colW, metrics.subBtnH).build());
            // Both bulk buttons rebuild after SettingsLayout.setAllCategories because each toggle
            // sets its label from the value at creation and updates it only on its own click;
            // without a rebuild the labels would show stale states.
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> { SettingsLayout.setAllCategories(settings, sendTab, false); rebuildScreen(); }).bounds(metrics.rightX, metrics.bulkY, metrics.colW, metrics.subBtnH).build());
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Even indexes go to the left column and odd ones to the right, in row i/2; e.g. i
                // = 5 lands in the right column at gridStartY + 2*rowStep.
                int x = (i % 2 == 0) ? metrics.leftX : metrics.rightX, y = metrics.gridStartY + (i / 2) * metrics.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, metrics.colW, metrics.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }
            if (sendTab) {
                // (n+1)/2 rounds up the number of category rows, so the extras take the first free
                // row: 7 categories fill rows 0..3 and the extras go to row 4, while 6 categories
                // put them on row 3.
                int extraY = metrics.gridStartY + ((cats.length + 1) / 2) * metrics.rowStep;
                addToggle(metrics.leftX, extraY, metrics.colW, metrics.btnH, settings, ClientSettings.SEND_PROJECTIONS, Component.translatable("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(metrics.rightX, extraY, metrics.colW, metrics.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS, Component.translatable("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Footer: reset to defaults + Done.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> { settings.resetDefaults(); ClientSide.core().save(); rebuildScreen(); }).bounds(metrics.panelX, metrics.footerY, metrics.resetW, metrics.footerH).tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        // Reset restores defaults, saves at once and rebuilds so every widget rereads its value;
        // Done goes through onClose, which saves before returning to parent.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose()).bounds(metrics.doneX, metrics.footerY, metrics.doneW, metrics.footerH).build());
    }

    /** Draws the title, the preview header (badge / name / tab entry) and subtitle hints. */
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics metrics, ClientSettings settings, int mx, int my) {
        // Runs on every frame as the first renderable, with mx and my taken from the render pass
        // for the hover test below.
        g.drawCenteredString(this.font, this.title, this.width / 2, metrics.titleY, 0xFFFFFFFF);

        // Header preview using the real label builders.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        // The badge text comes from the same StatusText builder used for real players, so the
        // preview matches in-world output.
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.font.width(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        // Tab-list entry preview; falls back to the bare name if it is wider than half the preview card.
        MutableComponent tabEntry = Component.literal(SAMPLE_NAME);
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // The cap is half the card width less 14, e.g. previewCardW 200 gives 86 px; a longer
        // entry drops the status suffix and shows only SAMPLE_NAME.
        int maxTabW = metrics.previewCardW / 2 - 14;
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal(SAMPLE_NAME);
        int tabEntryW = this.font.width(tabEntry);

        // Hover is a half-open rectangle test against the preview card, using the same bounds as
        // the scissor region below.
        boolean hover = mx >= metrics.panelX && mx < metrics.panelX + metrics.previewCardW && my >= metrics.previewY && my < metrics.previewY + metrics.previewH;
        // drawHeaderChrome fills this array as x,y pairs: badge at 0/1, name at 2/3 and tab entry
        // at 4/5, which the draw calls below read.
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(g::fill, metrics, currentTab, hover, preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // The scissor is inset one pixel on each side, so text is clipped inside the card border.
        g.enableScissor(metrics.panelX + 1, metrics.previewY + 1, metrics.panelX + metrics.previewCardW - 1, metrics.previewY + metrics.previewH - 1);
        g.drawString(this.font, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);
        // In compact metrics the centred name line is left out.
        if (!metrics.compact) {
            int nameW = this.font.width(SAMPLE_NAME);
            g.drawString(this.font, SAMPLE_NAME, origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        g.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        g.disableScissor();
        // The hint line appears only on the send and show tabs.
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            g.drawCenteredString(this.font, hint, this.width / 2, metrics.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * Used both for width measurement and for drawing, so the fallback and centring math match
     * what is drawn.
     */
    private static final String SAMPLE_NAME = "Alex";

    /**
     * clearWidgets also drops the chrome renderable, and init adds it back first, so it stays
     * behind the buttons.
     */
    private void rebuildScreen() { this.clearWidgets(); this.init(); }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        Button btn = Button.builder(Component.translatable(key), b -> { currentTab = tab; rebuildScreen(); }).bounds(x, y, w, h).build();
        // Disabling the current tab's button shows which tab is open and stops a click from
        // rebuilding into the same tab.
        btn.active = currentTab != tab; // highlight the active tab by disabling it
        this.addRenderableWidget(btn);
    }

    /** Adds an integer slider for the given setting, with an optional tooltip. */
    private void addSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String labelKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, w, h, settings, key, min, max, labelKey);
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The click handler reads the setting fresh instead of using the creation-time value,
        // flips it and relabels only this button; nothing is saved here.
        Button.Builder b = Button.builder(toggleMessage(label, settings.get(key)), btn -> { boolean next = !settings.get(key); settings.set(key, next); btn.setMessage(toggleMessage(label, next)); }).bounds(x, y, w, h);
        if (tooltipKey != null) b.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(b.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        // The state uses the game's own on/off keys, coloured green or red.
        Component state = Component.translatable(on ? "options.on" : "options.off").withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The label is copied before appending, so repeated relabels never grow the shared label
        // component.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() { ClientSide.core().save(); }

    @Override
    public void onClose() { ClientSide.core().save(); ClientAccess.setScreen(this.minecraft, this.parent); }

    /** Slider widget bound to one of the tunable integer settings; the value is mapped from its range. */
    private static final class IntSlider extends AbstractSliderButton {
        /**
         * Slider position lives in the inherited value (0..1); min and max map it to and from the
         * integer setting.
         */
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            super(x, y, w, h, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings; this.key = key; this.min = min; this.max = max; this.translationKey = translationKey;
            // Called after the fields are assigned, since the message reads translationKey, min
            // and max.
            updateMessage();
        }
        /**
         * Maps an integer into 0..1, and an empty or inverted range gives 0 instead of dividing by
         * zero; e.g. 30 in 1..60 gives 29/59 ≈ 0.49.
         */
        private static double toSlider(int val, int min, int max) { return max <= min ? 0 : (double) (val - min) / (max - min); }
        /**
         * Rounds back to the nearest integer and clamps to the range; e.g. 0.49 in 1..60 gives 1 +
         * 0.49*59 = 29.91, which becomes 30.
         */
        private int currentInt() { int raw = (int) Math.round(min + this.value * (max - min)); return Math.max(min, Math.min(max, raw)); }
        @Override protected void updateMessage() { this.setMessage(Component.translatable(translationKey, Integer.toString(currentInt()))); }
        /**
         * Writes on every value change while dragging; saving waits for close or removal.
         */
        @Override protected void applyValue() { settings.set(key, currentInt()); }
    }
}
