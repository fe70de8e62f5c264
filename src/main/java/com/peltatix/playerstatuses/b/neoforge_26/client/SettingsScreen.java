/*
 * A client settings screen that reads and writes the ClientSettings held by ClientSide.core().
 * init computes a Metrics from the current width and height, then adds the widgets in a fixed
 * order: a render-only chrome layer, the preview-cycle button, three tab buttons, the widgets of
 * the current tab, and finally the reset and done buttons. Toggles and sliders write to the
 * settings as soon as they change, and the settings are saved on reset, on removal and on close.
 * Changing tabs, the bulk buttons and reset all call rebuildScreen, which clears every widget and
 * runs init again, so each widget shows the stored state. currentTab and previewIndex are fields,
 * so they keep their values across rebuilds.
 */
package com.peltatix.playerstatuses.b.neoforge_26.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The settings screen: a live preview at the top reflecting the toggles, three tabs --
 * general options, one toggle per category you send and one per category you show --
 * and all-on/all-off buttons on the category tabs. Every change applies instantly.
 * {@link #init()} rebuilds the tab's widgets from the current settings so the bulk
 * buttons can refresh all the toggles.
 *
 * <p>Layout geometry lives in {@link SettingsLayout}.
 */
public class SettingsScreen extends Screen {

    /**
     * The screen to return to; onClose passes it to ClientAccess.setScreen as given.
     */
    private final Screen parent;

    /**
     * 0 = options, 1 = send categories, 2 = show categories. Transient: resets when the
     * screen is created anew.
     */
    private int currentTab = 0;

    /**
     * Which of the five preview statuses the demo currently shows -- transient screen
     * state.
     */
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Fetched once per init, and every widget lambda below captures this same object; a
        // rebuild fetches it again.
        ClientSettings settings = ClientSide.core().settings();
        // All widget positions are taken from this Metrics, so they follow the screen size at the
        // moment init runs.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.width, this.height);

        // Added first because renderables draw in the order they were added, so the chrome is
        // painted behind every widget added after it.
        this.addRenderableOnly((graphics, mouseX, mouseY, partialTick) ->
                this.renderChrome(graphics, m, settings, mouseX, mouseY));

        // Cycle the preview status.
        Button cycleBtn = Button.builder(Component.literal(">>"), b ->
                        previewIndex = (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.preview.hint")))
                .build();
        // The click wraps previewIndex modulo 5, so 4 goes back to 0; renderChrome reads the field
        // on the next frame, so no rebuild is needed.
        this.addRenderableWidget(cycleBtn);

        // Tabs
        int t0W = m.tabW, t1X = m.panelX + m.tabW + m.tabGap, t2X = m.panelX + (m.tabW + m.tabGap) * 2,
                t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        // The third tab takes whatever width is left so that its right edge lines up with the
        // panel: with panelW 300, tabW 95 and tabGap 5, the tabs start at panelX, +100 and +200,
        // and t2W is 100.
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        if (currentTab == 0) {
            // General options tab: two columns, one row step apart.
            int y = m.generalStartY;
            // Each slider gets its inclusive min and max here; IntSlider clamps both the label and
            // the value it writes, so a stored value outside this range is shown as the nearest
            // bound.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");

            // Rows 2 to 5 reuse the same left and right columns and step down by rowStep from
            // generalStartY.
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING, Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN, Component.translatable("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST, Component.translatable("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES, Component.translatable("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS, Component.translatable("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            // Shares row 4 with the projections toggle, so the distance slider sits next to the
            // option it belongs to.
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS, Component.translatable("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND, Component.translatable("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Category Tabs
            boolean sendTab = (currentTab == 1);
            
            // All on / off buttons -- side by side on one row.
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_on"), b -> {
                // Writes every send key or every show key, depending on sendTab. The rebuild is
                // needed because a toggle button only relabels itself when it is clicked, so the
                // existing buttons would otherwise keep showing the old states.
                SettingsLayout.setAllCategories(settings, sendTab, true);
                this.rebuildScreen();
            }).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(settings, sendTab, false);
                this.rebuildScreen();
            }).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

            // Category toggles in two columns
            Category[] categories = Category.values();
            // Fills the categories row by row: even indices go to the left column and odd indices
            // to the right; index 5, for example, lands at the right column, y = gridStartY + 2 *
            // rowStep.
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                
                // The same loop serves both tabs, and sendTab picks which key family each toggle
                // flips.
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(x, y, m.colW, m.btnH, settings, key, Component.translatable(c.translationKey()), null);
            }

            // Send tab only: projection sending and slot sharing sit below the
            // category toggles.
            if (sendTab) {
                // (length + 1) / 2 is the number of grid rows rounded up, so 7 categories use 4
                // rows and the extras start at gridStartY + 4 * rowStep, while 6 categories start
                // them after 3 rows.
                int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset to defaults -- rebuild after, the same way the bulk ON/OFF buttons
        // do, so the widgets and the preview reflect the new settings
        this.addRenderableWidget(Button.builder(Component.translatable("gui.playerstatuses.settings.reset"), b -> {
            // Saved right away, unlike a single toggle, and only then rebuilt so that the new
            // widgets read the reset values.
            settings.resetDefaults();
            ClientSide.core().save();
            this.rebuildScreen();
        }).bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip"))).build());

        // Done
        this.addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, b -> onClose()).bounds(m.doneX, m.footerY, m.doneW, m.footerH).build());
    }

    /** Per-frame: title, the preview and the tab hint -- everything behind the widgets. */
    private void renderChrome(GuiGraphicsExtractor graphics, SettingsLayout.Metrics m,
                              ClientSettings settings, int mouseX, int mouseY) {
        graphics.centeredText(this.font, this.title, this.width / 2, m.titleY, 0xFFFFFFFF);

        // --- Live preview: reflects the current settings ---
        // Labels are measured in this loader's font; every other width/position
        // comes from SettingsLayout.drawHeaderChrome.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
        // Measured in this screen's font because drawHeaderChrome sizes the badge from the width
        // passed to it.
        Component badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.font.width(badgeLabel);
        // One opacity value drives both the badge geometry and the badge text colour, so the two
        // stay in step.
        int opacity = settings.get(ClientSettings.OPACITY);

        // Tab-list row: name plus status suffix (gated by tab-list); a suffix too
        // wide for half the card is dropped.
        MutableComponent tabEntry = Component.literal("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) tabEntry.append(StatusText.tabSuffix(preview));
        // Half of the card minus 14 pixels; for example, a 200-pixel card allows 86 pixels. If the
        // name plus suffix is wider than that, only the bare name is kept.
        int maxTabW = (m.previewCardW / 2) - 14;
        if (this.font.width(tabEntry) > maxTabW) tabEntry = Component.literal("Alex");
        int tabEntryW = this.font.width(tabEntry);

        // Half-open bounds: the card's right and bottom edges count as outside.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // An out-parameter that drawHeaderChrome fills. The code below reads slots 0-1 as the
        // badge text's left and top, and slots 2-3 and 4-5 as the centre x and top y of the name
        // and of the tab entry.
        int[] origin = new int[6];
        // The graphics fill method is passed as the drawing callback, and the wall-clock
        // milliseconds go in with the other inputs.
        SettingsLayout.drawHeaderChrome(graphics::fill, m, currentTab, hovered, preview,
                badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

        // Text clips to the preview card interior.
        graphics.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
        // The text colour is derived from the same opacity value the badge uses.
        graphics.text(this.font, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);
        if (!m.compact) { // compact preview shows the badge without the name
            int nameW = this.font.width("Alex");
            // Centred on origin[2] by subtracting half of its measured width.
            graphics.text(this.font, "Alex", origin[2] - nameW / 2, origin[3], 0xFFE6EDF3, false);
        }
        // The tab entry is centred the same way and drawn with a shadow, unlike the two texts
        // above it.
        graphics.text(this.font, tabEntry, origin[4] - tabEntryW / 2, origin[5], 0xFFFFFFFF, true);
        // Must pair with enableScissor before the hint is drawn, because the hint lies outside the
        // card and would otherwise be clipped.
        graphics.disableScissor();

        // The general tab has no hint; tab 1 and tab 2 each pick their own key.
        if (currentTab != 0) {
            // Hint for the send/show category tabs
            String hintKey = currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint";
            graphics.centeredText(this.font, Component.translatable(hintKey), this.width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /** Rebuilds the tab's widgets from the current settings -- see bulk toggles. */
    private void rebuildScreen() {
        // Clearing first keeps the second init from adding duplicates; it also removes the chrome
        // renderable, which init adds again with the new Metrics.
        this.clearWidgets();
        this.init();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        Button btn = Button.builder(Component.translatable(translationKey), b -> {
            this.currentTab = tab;
            this.rebuildScreen();
        }).bounds(x, y, width, height).build();
        // The button of the current tab is disabled, which marks it as selected and stops it from
        // rebuilding into the same tab.
        btn.active = (this.currentTab != tab);
        this.addRenderableWidget(btn);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String translationKey, String tooltipKey) {
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, translationKey);
        // A null tooltip key means the slider gets no tooltip.
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // Each click reads the stored value afresh instead of capturing it, so the flip starts
        // from whatever another path wrote. The label is updated in place with no rebuild, and
        // nothing is saved until reset or close.
        Button.Builder builder = Button.builder(toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            btn.setMessage(toggleMessage(label, next));
        }).bounds(x, y, width, height);
        // Category toggles pass null here, so they have no tooltip.
        if (tooltipKey != null) builder.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        this.addRenderableWidget(builder.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // label is copied because the same label object is reused on every click; appending to it
        // directly would stack a new ": ON" or ": OFF" onto it each time.
        return label.copy().append(": ").append(state);
    }

    // Any exit from the screen saves the settings.
    @Override
    public void removed() {
        // Saves even on exits that skip onClose, so changes made with no explicit save still reach
        // the file.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        // Saves before handing control back to the parent screen.
        ClientSide.core().save();
        ClientAccess.setScreen(this.minecraft, this.parent);
    }

    /**
     * Maps the slider's 0-to-1 position onto the integer range min..max of one integer setting and
     * writes each change straight to the settings.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            super(x, y, width, height, Component.empty(), toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            updateMessage();
        }

        private static double toSlider(int value, int min, int max) {
            // Guards against dividing by zero when the range is empty or inverted, and parks the
            // slider at its left end.
            if (max <= min) return 0.0;
            // For example, an icon scale of 125 in the range 50 to 200 gives 75 / 150 = 0.5.
            return (double)(value - min) / (double)(max - min);
        }

        private int currentInt() {
            // The inverse of toSlider, rounded and then clamped: a position of 0.5 in the range 1
            // to 60 gives 1 + 29.5 = 30.5, which rounds to 31.
            return Math.max(min, Math.min(max, (int)Math.round(min + value * (max - min))));
        }

        @Override
        protected void updateMessage() {
            // The current number is passed as the argument of the translation.
            setMessage(Component.translatable(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            // Runs on every slider move, so the setting changes live; saving is left to the
            // screen.
            settings.set(key, currentInt());
        }
    }
}
