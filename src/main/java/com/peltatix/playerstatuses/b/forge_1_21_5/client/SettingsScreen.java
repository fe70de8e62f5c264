/*
 * Builds the client settings screen from scratch on every init. It computes layout metrics from
 * the window size and adds a background renderable that draws the title, the preview card and the
 * hints. It then adds the tab buttons, the controls for the selected tab, and the reset and done
 * buttons. Each toggle or slider reads its value from the shared ClientSettings when built and
 * writes back to it on use. Actions that change many values or the tab call rebuildScreen, so
 * every label is rebuilt from the current settings. currentTab and previewIndex live on the
 * instance and so survive those rebuilds.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.client;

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

// The client settings screen: three tabs - General, Send, Show - under a
// shared header carrying a live preview badge.
//
// Every control writes ClientSettings directly; the settings are saved on
// reset, on close and when the screen is removed.
public class SettingsScreen extends Screen {

    /**
     * Only the General tab has a named constant; Send and Show are the literals 1 and 2 wherever
     * tabs are tested.
     */
    private static final int TAB_GENERAL = 0;

    /**
     * Handed back to ClientAccess.setScreen when the screen closes.
     */
    private final Screen parent;
    // 0 General, 1 Send, 2 Show
    private int currentTab = 0;
    // Which canned status feeds the preview badge; cycled with the >> button.
    private int previewIndex = 0;

    public SettingsScreen(Screen parent) {
        super(Component.translatable("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // The settings and metrics are captured by the lambdas below; metrics are recomputed on
        // each init, so every rebuild lays out against the current width and height.
        ClientSettings s = ClientSide.core().settings();
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(width, height);

        // Picture chrome first, behind the widgets.
        addRenderableOnly((g, mx, my, pt) -> renderChrome(g, m, s, mx, my));

        // >> cycles the preview badge through the five preview statuses.
        addRenderableWidget(Button.builder(Component.literal(">>"),
                button -> previewIndex =
                        (previewIndex + 1) % 5)
                .bounds(m.previewBtnX, m.previewBtnY,
                        m.previewBtnW, m.previewBtnH)
                .tooltip(Tooltip.create(Component.translatable(
                        "gui.playerstatuses.settings.preview.hint")))
                .build());

        // The last tab takes whatever width remains in the panel.
        int t1X = m.panelX + m.tabW + m.tabGap;
        // Example: with tabW 96 and tabGap 4 the tabs start at panelX, panelX+100 and panelX+200,
        // and a 300-wide panel leaves 100 for the last tab, so its right edge meets the panel's.
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        // The tab numbers passed here must match those tested in init and renderChrome.
        addTabButton(m.panelX, m.tabsY, m.tabW, m.tabH, TAB_GENERAL,
                "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, m.tabW, m.tabH, 1,
                "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2,
                "gui.playerstatuses.settings.tab.show");

        // Only the selected tab's controls are built; the others are not created until a tab
        // button rebuilds the screen.
        if (currentTab == TAB_GENERAL) {
            // Two columns, leftX and rightX; row n sits at generalStartY + n * rowStep, with rows
            // 0 to 5 used.
            int y = m.generalStartY;
            // min and max are the slider's end points; a stored value outside them is displayed
            // clamped by IntSlider.currentInt.
            addSlider(m.leftX, y, m.colW, m.btnH, s,
                    ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes",
                    "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, s,
                    ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale",
                    "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, s,
                    ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance",
                    "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, s,
                    ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity",
                    "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, s,
                    ClientSettings.HIDE_WHEN_SNEAKING,
                    Component.translatable("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, s,
                    ClientSettings.SHOW_OWN,
                    Component.translatable("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, s,
                    ClientSettings.TAB_LIST,
                    Component.translatable("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, s,
                    ClientSettings.ARM_POSES,
                    Component.translatable("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, s,
                    ClientSettings.HOLO_PROJECTIONS,
                    Component.translatable("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, s,
                    ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance",
                    "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, s,
                    ClientSettings.ALLOW_HOLO_PINGS,
                    Component.translatable("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, s,
                    ClientSettings.HOLO_SOUND,
                    Component.translatable("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // Send and Show share one layout. send picks which key family, send or show per
            // category, the grid toggles, and only Send gets the extra projection row.
            boolean send = currentTab == 1;
            // Bulk toggles trade a screenful of clicking for two.
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.playerstatuses.settings.all_on"),
                    button -> {
                        // The bulk change writes every category key directly; the rebuild is
                        // needed because each toggle's label was fixed when it was built.
                        SettingsLayout.setAllCategories(s, send, true);
                        rebuildScreen();
                    }).bounds(m.leftX, m.bulkY, m.colW, m.subBtnH).build());
            addRenderableWidget(Button.builder(
                    Component.translatable("gui.playerstatuses.settings.all_off"),
                    button -> {
                        SettingsLayout.setAllCategories(s, send, false);
                        rebuildScreen();
                    }).bounds(m.rightX, m.bulkY, m.colW, m.subBtnH).build());

            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Categories fill the grid row by row, even indexes on the left and odd on the
                // right, so index 4 lands on the left of row 2 (gridStartY + 2 * rowStep).
                int col = i % 2 == 0 ? m.leftX : m.rightX;
                int by = m.gridStartY + (i / 2) * m.rowStep;
                // Category toggles pass no tooltip key, and addToggle skips the tooltip on null.
                var key = send ? ClientSettings.send(c) : ClientSettings.show(c);
                addToggle(col, by, m.colW, m.btnH, s, key,
                        Component.translatable(c.translationKey()), null);
            }
            if (send) {
                // (cats.length + 1) / 2 is the number of grid rows used, rounded up for an odd
                // count: 5 categories fill rows 0 to 2, so the extra row is 3; 4 categories fill
                // rows 0 and 1, so it is 2.
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, s,
                        ClientSettings.SEND_PROJECTIONS,
                        Component.translatable("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, s,
                        ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.translatable("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        addRenderableWidget(Button.builder(
                Component.translatable("gui.playerstatuses.settings.reset"),
                button -> {
                    // Reset saves at once and rebuilds so every control shows the default values.
                    s.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen();
                })
                .bounds(m.panelX, m.footerY, m.resetW, m.footerH)
                .tooltip(Tooltip.create(Component.translatable("gui.playerstatuses.settings.reset.tooltip")))
                .build());
        // Done goes through onClose, which saves and returns to the parent.
        addRenderableWidget(Button.builder(CommonComponents.GUI_DONE, button -> onClose())
                .bounds(m.doneX, m.footerY, m.doneW, m.footerH)
                .build());
    }

    // Title, preview card and the per-tab hint. The card geometry comes
    // from SettingsLayout.drawHeaderChrome, which reports the text anchor
    // points back through the origin array.
    private void renderChrome(GuiGraphics g, SettingsLayout.Metrics m,
                              ClientSettings s, int mouseX, int mouseY) {
        g.drawCenteredString(font, title, width / 2, m.titleY, 0xFFFFFFFF);

        // previewIndex, 0 to 4, picks a canned status from SettingsLayout, which also receives the
        // settings.
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);
        Component badgeText = StatusText.overheadLabel(preview);
        int badgeW = font.width(badgeText);
        // The opacity setting (20 to 100 from its slider) feeds both the chrome drawing and the
        // badge text colour.
        int badgeAlpha = s.get(ClientSettings.OPACITY);

        // The preview mimics the tab-list entry, status marker included.
        boolean tabPreview = s.get(ClientSettings.TAB_LIST);
        // Rebuilt every frame because append mutates the component in place.
        MutableComponent namePreview = Component.literal("Alex");
        if (tabPreview) namePreview.append(StatusText.tabSuffix(preview));
        // If the suffix makes the entry wider than half the card less 14 px, the bare name is
        // shown instead; a 200 px card allows 86 px.
        int maxEntryW = m.previewCardW / 2 - 14;
        if (font.width(namePreview) > maxEntryW)
            namePreview = Component.literal("Alex");
        int nameW = font.width(namePreview);

        // Half-open test: the left and top edges count as inside, the right and bottom edges do
        // not.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;

        // drawHeaderChrome fills cord with three x,y anchors as read below: badge text origin
        // [0,1], plain-name centre [2,3] and tab-entry centre [4,5]. The names are centred by
        // subtracting half their width.
        int[] cord = new int[6];
        SettingsLayout.drawHeaderChrome(g::fill, m, currentTab, hovered,
                preview, badgeW, badgeAlpha, nameW,
                System.currentTimeMillis(), cord);

        // Card texts are clipped to the card interior.
        g.enableScissor(m.panelX + 1, m.previewY + 1,
                m.panelX + m.previewCardW - 1,
                m.previewY + m.previewH - 1);
        g.drawString(font, badgeText, cord[0], cord[1],
                StatusIcon.textColor(badgeAlpha), false);
        // Compact layouts draw no plain name sample, only the badge and the tab entry.
        if (!m.compact) {
            int plainW = font.width("Alex");
            g.drawString(font, "Alex", cord[2] - plainW / 2, cord[3],
                    0xFFE6EDF3, false);
        }
        g.drawString(font, namePreview, cord[4] - nameW / 2, cord[5],
                0xFFFFFFFF, true);
        g.disableScissor();

        // The General tab has no hint line.
        if (currentTab != TAB_GENERAL) {
            g.drawCenteredString(font,
                    Component.translatable(currentTab == 1
                            ? "gui.playerstatuses.settings.send.hint"
                            : "gui.playerstatuses.settings.show.hint"),
                    width / 2, m.hintY, 0xFFB0B8C8);
        }
    }

    /**
     * clearWidgets also drops the chrome renderable, which init adds again first, so nothing is
     * drawn twice.
     */
    private void rebuildScreen() {
        clearWidgets();
        init();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        // Switching tab keeps the same screen and settings; only currentTab changes before the
        // rebuild.
        Button b = Button.builder(Component.translatable(key), button -> {
            currentTab = tab;
            rebuildScreen();
        }).bounds(x, y, w, h).build();
        b.active = currentTab != tab; // the selected tab is disabled
        addRenderableWidget(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String labelKey, String tooltipKey) {
        // The slider writes its own value into the settings; this method only attaches an optional
        // tooltip and registers it.
        IntSlider slider = new IntSlider(x, y, w, h, s, key, min, max, labelKey);
        if (tooltipKey != null) slider.setTooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(slider);
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s,
                           SettingsFile.Key<Boolean> key, Component label,
                           String tooltipKey) {
        // The click handler re-reads the stored value instead of trusting the label, so it always
        // flips what is actually stored.
        Button.Builder b = Button.builder(toggleMessage(label, s.get(key)), button -> {
            boolean now = !s.get(key);
            s.set(key, now);
            button.setMessage(toggleMessage(label, now));
        }).bounds(x, y, w, h);
        if (tooltipKey != null) b.tooltip(Tooltip.create(Component.translatable(tooltipKey)));
        addRenderableWidget(b.build());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.translatable(on ? "options.on" : "options.off")
                .withStyle(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // Appending to a copy leaves the caller's label unchanged, so each click yields one
        // "Label: On" rather than a growing chain.
        return label.copy().append(": ").append(state);
    }

    @Override
    public void removed() {
        // Saves whenever the screen is removed, covering exits that do not go through onClose.
        ClientSide.core().save();
    }

    @Override
    public void onClose() {
        // Saves first, then hands control back to the parent screen.
        ClientSide.core().save();
        ClientAccess.setScreen(minecraft, parent);
    }

    /**
     * Maps an integer setting onto the slider's 0 to 1 value and writes it back on each
     * applyValue; the label shows the integer as the translation key's single argument.
     */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String labelKey;

        IntSlider(int x, int y, int w, int h, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String labelKey) {
            // The label starts empty and is filled by updateMessage once the fields it reads are
            // set.
            super(x, y, w, h, Component.empty(),
                    toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.labelKey = labelKey;
            updateMessage();
        }

        private static double toSlider(int val, int min, int max) {
            // Normalises into 0 to 1; an empty or inverted range gives 0 instead of dividing by
            // zero. Example: 30 in 1 to 60 gives 29 / 59 ≈ 0.4915.
            return max <= min ? 0.0 : (double) (val - min) / (max - min);
        }

        private int currentInt() {
            // Converts back by rounding: 0.4915 in 1 to 60 gives round(30.0) = 30. The clamp keeps
            // a result from an out-of-range stored value inside min to max.
            int v = (int) Math.round(min + value * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override
        protected void updateMessage() {
            setMessage(Component.translatable(labelKey, Integer.toString(currentInt())));
        }

        @Override
        protected void applyValue() {
            settings.set(key, currentInt());
        }
    }
}
