/*
 * Builds a tabbed settings screen that edits the shared client settings in place and draws a live
 * preview of a sample status above the controls. init creates every widget for the current tab
 * from a SettingsLayout.Metrics sized to the screen. Tab clicks, the bulk on/off buttons and reset
 * all clear the widgets and run init again, so currentTab and previewIndex survive a rebuild while
 * the widgets do not. A render-only callback redraws the title, preview card and tab hint each
 * frame from the same settings object that the widgets write to. Settings are saved through the
 * core on close, on removal and right after a reset.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.client;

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
 * The settings screen, laid out by {@link SettingsLayout}: three tabs (General / Sending / Showing)
 * and a preview card that shows an example status as it would be drawn.
 *
 * <p>Every change is applied live to the client settings; they are saved when the screen is closed
 * or removed.
 */
public class SettingsScreen extends Screen {
    /**
     * The screen onClose returns to.
     */
    private final Screen parent;
    /**
     * 0 is General, 1 is Sending, anything else is Showing; it picks the widgets init builds, the
     * hint renderChrome draws and which tab button is disabled.
     */
    private int currentTab;
    /**
     * Kept in 0..4 by the cycle button and read by renderChrome every frame, so changing it needs
     * no rebuild.
     */
    private int previewIndex;

    /**
     * Creates the settings screen with {@code parent} as the screen to return to when it closes.
     */
    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // init also runs on every rebuild, so the metrics are recomputed from the current screen
        // size each time, and the lambdas below capture this pass's m and s.
        ClientSettings s = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Added before any widget so it is drawn first, under the buttons and sliders.
        addRenderableOnly((graphics, mouseX, mouseY, partialTick) -> renderChrome(graphics, m, s, mouseX, mouseY));

        // Cycles the preview through the five example statuses.
        Button cycleBtn = Button.builder(Component.literal(">>"),
                b -> previewIndex = (previewIndex + 1) % 5)
            .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
            .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
            .build();
        // Clicking at index 4 gives (4 + 1) % 5 = 0, so the preview wraps back to the first
        // example.
        addRenderableWidget(cycleBtn);

        // --- Tabs --- (the last tab takes the remaining panel width)
        int t0W = m.tabW;
        // With tabW 100 and tabGap 4, the second tab starts at panelX + 104 and the third at
        // panelX + 208.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        // With panelW 320, the third tab gets 320 - 208 = 112 px, so any leftover width lands
        // there rather than leaving a gap.
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        // The tab index passed here is what a click stores in currentTab.
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab: a two-column grid with rows at generalStartY + row * rowStep, rows 0 to 5.
        if (currentTab == 0) {
            int y = m.generalStartY;
            // The min and max are the slider's inclusive ends; IntSlider clamps whatever it writes
            // into them.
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
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,
                Component.translatable("gui.playerstatuses.settings.holo_projections"),
                "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24,
                "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,
                Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,
                Component.translatable("gui.playerstatuses.settings.holo_sound"),
                "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // The Sending and Showing tabs share one layout and differ only in which key set each
            // toggle edits.
            boolean sendTab = currentTab == 1;
            // Both bulk buttons rebuild the screen afterwards because a toggle only refreshes its
            // own label, and every category label must show its new value.
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(s, sendTab, true); rebuildScreen(); })
                .bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(s, sendTab, false); rebuildScreen(); })
                .bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());
            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Categories fill the grid left then right: index 0 is left row 0, 1 is right row
                // 0, 2 is left row 1, and 5 is right row 2.
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key means the category toggles get no tooltip.
                addToggle(x, y, m.colW, m.btnH, s, key, Component.translatable(c.translationKey()), null);
            }
            if (sendTab) {
                // The projection send settings sit in the row just below the category grid.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.send_projections"),
                    "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                    Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                    "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset saves right away and rebuilds, so every widget is recreated showing the restored
        // defaults.
        addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"),
                b -> { s.resetDefaults(); ClientSide.core().save(); rebuildScreen(); })
            .bounds(m.panelX, m.footerY, m.resetW, m.footerH)
            .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
            .build());
        // Done goes through onClose, which saves before returning to the parent.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose())
            .bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /**
     * Runs every frame and reads the settings fresh each time, so slider and toggle changes show
     * in the preview at once.
     */
    private void renderChrome(GuiGraphics graphics, SettingsLayout.Metrics m, ClientSettings s,
                              int mouseX, int mouseY) {
        graphics.drawCenteredString(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // The preview status depends on both the cycle index and the current settings.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.font.width(badgeLabel);
        int opacity = s.get(ClientSettings.OPACITY);
        // Left mutable so the tab suffix can be appended when the tab-list option is on.
        MutableComponent tabEntry = Component.literal("Alex");
        if (s.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // The tab entry is previewed only if it fits its half of the card; otherwise the card shows
        // the bare nickname.
        int maxTabW = (m.previewCardW / 2) - 14;
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);

        // A half-open rectangle test over the preview card; the result is passed on to the chrome
        // drawing.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // An out-parameter that drawHeaderChrome fills with three x,y pairs: the badge text's
        // top-left in 0 and 1, the nickname's center in 2 and 3, and the tab entry's center in 4
        // and 5.
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome(graphics::fill, m, currentTab, hovered,
                preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);
        // The clip is inset by one pixel on each side so text never draws over the card's edge.
        graphics.enableScissor(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        graphics.drawString(this.font, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);
        // The compact layout leaves the nickname line out.
        if (!m.compact) {
            // Centered on its origin.
            int nameW = this.font.width("Alex");
            graphics.drawString(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        // Unlike the badge and nickname, the tab entry is drawn with a shadow.
        graphics.drawString(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        graphics.disableScissor();

        // Only the Sending and Showing tabs get a hint line.
        if (currentTab != 0) {
            Component hint = Component.translatable(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            graphics.drawCenteredString(this.font, hint, this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * Clearing first keeps init from stacking duplicate widgets; it also drops the chrome
     * renderable, which init adds back.
     */
    private void rebuildScreen() { this.clearWidgets(); this.init(); }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        Button btn = Button.builder(Component.translatable(translationKey),
                b -> { currentTab = tab; rebuildScreen(); })
            .bounds(x, y, width, height).build();
        // The button for the tab already shown is disabled.
        btn.active = (currentTab != tab);
        addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings s, SettingsFile.Key<Integer> key,
                           int min, int max, String translationKey, String tooltipKey) {
        // The slider reads the stored value once, when it is built.
        IntSlider slider = new IntSlider(x, y, width, height, s, key, min, max, translationKey);
        if (tooltipKey != null) {
            slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        }
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings s, SettingsFile.Key<Boolean> key,
                           Component label, String tooltipKey) {
        // The label is built from the value at creation time; each click flips the stored value
        // and relabels only this button.
        Button.Builder builder = Button.builder(toggleMessage(label, s.get(key)), btn -> {
                boolean next = !s.get(key);
                s.set(key, next);
                btn.setMessage(toggleMessage(label, next));
            }).bounds(x, y, width, height);
        if (tooltipKey != null) {
            builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        }
        addRenderableWidget(builder.build());
    }

    /**
     * The label is copied so appending the state never changes the component the caller passed in;
     * the result reads like "label: On" in green or "label: Off" in red.
     */
    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
            .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Saves whenever the screen is taken down, so live edits persist even when it is left
        // without pressing Done.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        ClientSide.core().save();
        ClientAccess.setScreen(this.minecraft, parent);
    }

    /**
     * A labeled integer slider backed by a {@link ClientSettings} key - translated title, a value
     * readout, and a live write on every change.
     */
    private static final class IntSlider extends AbstractSliderButton {
        /**
         * The settings object and key the slider reads at build time and writes on every change.
         */
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key,
                  int min, int max, String translationKey) {
            // The superclass needs the starting position before the fields are set, so the static
            // toSlider converts it: a value of 32 in 4..128 gives 28 / 124 ≈ 0.226.
            super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Run only after min and max are assigned, because currentInt depends on them.
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // A range with max at or below min would divide by zero or flip the sign, so it pins
            // the slider to 0.
            if (max <= min) return 0.0;
            // A stored value outside min..max gives a fraction outside 0..1; it is not clamped
            // here.
            return (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Rounds to the nearest integer: in 20..100, a position of 0.5 gives 60, and the clamp
            // keeps the result within min..max.
            int raw = (int) Math.round(min + value * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void updateMessage() {
            // The number is passed as the translation's argument.
            setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Writes on every change of position; saving waits until the screen closes.
            settings.set(key, currentInt());
        }
    }
}
