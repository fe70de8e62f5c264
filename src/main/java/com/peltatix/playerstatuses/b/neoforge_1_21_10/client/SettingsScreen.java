/*
 * Builds the status settings screen: a preview card with a ">>" cycle button, three tab buttons,
 * and below them either the General sliders and toggles or one toggle per category for the Send or
 * Show tab, plus Reset and Done in the footer. The current tab and preview index live in fields,
 * and any tab switch, bulk change or reset rebuilds every widget by clearing them and rerunning
 * init. Toggles and sliders write straight into the shared ClientSettings, the card is repainted
 * each frame from those values, and the settings are saved on reset, on close and when the screen
 * is removed.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_10.client;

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

/** Status settings screen — preview card plus General, Send, and Show tabs. */
public class SettingsScreen extends Screen {

    /**
     * Screen shown again when onClose runs.
     */
    private final Screen parent;
    /**
     * 0 is General, 1 is Send, 2 is Show; init and renderChrome both branch on it, and it survives
     * rebuilds because it is a field.
     */
    private int currentTab = 0;
    /**
     * Always 0..4: the ">>" button wraps it with % 5 before SettingsLayout.previewStatus reads it.
     */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    /**
     * Rebuilds every widget from scratch for the current tab; rebuildScreen calls it again, so it
     * must not assume an empty screen beyond what clearWidgets leaves.
     */
    @Override
    protected void init() {
        // The same settings object is captured by every widget callback below, so all edits land
        // in one place.
        ClientSettings settings = ClientSide.core().settings();
        // Metrics is recomputed from the current width and height on every init, so a rebuild or
        // resize moves every widget.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Title, preview card and hint are drawn by a render-only element.
        this.addRenderableOnly((graphics, mouseX, mouseY, partialTick) ->
                renderChrome(graphics, m, settings, mouseX, mouseY));

        // ">>" cycles which fake status the preview shows.
        Button cycleBtn = Button.builder(Component.literal(">>"),
                        b -> previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        // Registered as a widget so the button is clickable and its tooltip shows; the card itself
        // is drawn by renderChrome.
        this.addRenderableWidget(cycleBtn);

        int t0W = m.tabW;
        // Tabs sit side by side with tabGap between them, so the second starts one tab width plus
        // one gap after panelX.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        // The third tab takes whatever panel width is left, so the row always fills the panel; for
        // example panelW 300, tabW 96, tabGap 4 gives 300 - 200 = 100.
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General lays out two columns, left then right, with one rowStep per row, six rows in
        // all.
        if (currentTab == 0) {
            int y = m.generalStartY;
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Captured as final so the bulk-button lambdas know which set of category keys to
            // change.
            final boolean sendTab = currentTab == 1;
            // Bulk buttons rebuild the screen because the existing toggle buttons show the old
            // on/off text.
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(settings, sendTab, true); rebuildScreen(); })
                    .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(settings, sendTab, false); rebuildScreen(); })
                    .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Even indexes go in the left column and odd ones in the right, so index 5 lands
                // right on row 2.
                int x = i % 2 == 0 ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // The same grid serves both tabs; only the key family (send or show) differs.
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }
            if (sendTab) {
                // Starts on the first row after the grid; with 7 categories (7 + 1) / 2 = 4, so
                // the extras sit on row 4 even when the last grid row has a free right slot.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset saves at once and rebuilds so every slider and toggle shows the default values.
        this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            settings.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
          .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());
        // Done goes through onClose, which saves and then returns to the parent.
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> this.onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /** Title, preview card backgrounds and text, and the tab hint. */
    private void renderChrome(GuiGraphics graphics, SettingsLayout.Metrics m, ClientSettings settings,
                              int mouseX, int mouseY) {
        // Drawn every frame, so the card always reflects the live settings and previewIndex.
        graphics.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, -1);

        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.font.width(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        // The tab-list sample uses a fixed name, with the status suffix appended only when
        // TAB_LIST is on.
        MutableComponent tabEntry = Component.literal("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // If the sample with its suffix is wider than half the card minus 14, it falls back to the
        // bare name rather than overflowing.
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);
        // True while the mouse is inside the preview card rectangle; it is passed on to
        // drawHeaderChrome.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        // Read below as three x,y pairs: the badge text, the name (centre x) and the tab sample
        // (centre x).
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(graphics::fill, m, currentTab, hovered, preview,
                badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // Preview text is clipped to the inside of the preview card.
        graphics.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // Badge text colour follows the OPACITY setting, so the preview matches the chosen
        // opacity.
        graphics.drawString(this.font, badgeLabel, origin[0], origin[1],
                StatusIcon.textColor(opacity), false);
        // In compact layouts the name line is skipped.
        if (!m.compact) {
            int nameW = this.font.width("Alex");
            graphics.drawString(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        graphics.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], -1, true);
        // Must follow the preview text so the title and hint drawn later are not clipped.
        graphics.disableScissor();

        // The General tab has no hint line.
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint"
                    : "gui.playerstatuses.settings.show.hint");
            graphics.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * clearWidgets drops renderables too, so init re-adds the chrome element along with the
     * buttons.
     */
    private void rebuildScreen() {
        this.clearWidgets();
        this.init();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        Button btn = Button.builder(Component.translatable(translationKey), b -> {
            currentTab = tab;
            rebuildScreen();
        }).bounds(x, y, width, height).build();
        // The selected tab is shown as an inactive button, which also makes clicking it again do
        // nothing.
        btn.active = currentTab != tab;
        this.addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String translationKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, translationKey);
        // A null tooltip key leaves the slider without a tooltip.
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        Button.Builder builder = Button
                .builder(toggleMessage(label, settings.get(key)), btn -> {
                    // Reads the setting at click time, not a captured value, so the flip stays
                    // right after the setting changes elsewhere.
                    boolean next = !settings.get(key);
                    settings.set(key, next);
                    // Only this button's text is updated; no rebuild is needed for a single
                    // toggle.
                    btn.setMessage(toggleMessage(label, next));
                })
                .bounds(x, y, width, height);
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(builder.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // Works on a copy because the label object is reused on every click; appending to it
        // directly would add another ": on/off" each time.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Saves whenever the screen is taken down, including paths that skip onClose.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        ClientSide.core().save();
        // Saving before the switch means the file is written even if the parent screen reads it at
        // once.
        ClientAccess.setScreen(this.minecraft, parent);
    }

    /** Integer slider mapped to 0..1 internally. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // The super constructor runs before these fields are set, so the label starts empty
            // and is filled in only here.
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // A range with max not above min pins the slider at 0 and avoids dividing by zero.
            if (max <= min) return 0.0;
            // For example val 30, min 1, max 60 gives 29 / 59, about 0.49.
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Inverse of toSlider with rounding: 0.49 in 1..60 gives 1 + 28.91, which rounds to
            // 30; the clamp keeps the result within min..max.
            int raw = (int) Math.round(min + value * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void updateMessage() {
            // The current number is passed as the argument of the translation.
            setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Writes on every change but does not save; saving happens when the screen closes or
            // is removed.
            settings.set(key, currentInt());
        }
    }
}
