/*
 * Builds and draws the settings menu. One build pass reads ClientSettings and creates widgets for
 * the active tab at positions from SettingsLayout.Metrics. A tab switch, a bulk toggle or a reset
 * clears that pass and reruns it, so every label matches the stored values. Each frame recomputes
 * the same Metrics, lets SettingsLayout paint the header chrome and fill an anchor array, places
 * the preview texts at those anchors, and draws the widgets last. Toggles and sliders write
 * straight to the shared settings object, which is saved through ClientSide.core() on reset, in
 * m_7379_ and in m_7861_.
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.vertex.PoseStack;

import net.minecraft.ChatFormatting;
import net.minecraft.client.gui.GuiComponent;
import net.minecraft.client.gui.components.AbstractSliderButton;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.Tooltip;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.CommonComponents;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;

/**
 * The client settings menu with three tabs: General (core visuals), Send (which status
 * categories you send) and Show (which categories you show). Sliders go through
 * {@link IntSlider}; settings are saved on Reset, on Done/close and when the screen is removed.
 * The preview card up top shows a sample status (overhead label, nameplate and tab-list entry)
 * with a cycle button to step through preview statuses. Widget geometry lives in
 * {@link SettingsLayout}.
 */
public class SettingsScreen extends Screen {
    /**
     * Screen handed to ClientAccess.setScreen when m_7379_ closes this menu.
     */
    private final Screen parent;
    /**
     * Active tab: 0 is General, 1 is Send, 2 is Show. It is a field, so it survives rebuildScreen,
     * which reuses this instance.
     */
    private int currentTab = 0;
    /**
     * Passed to SettingsLayout.previewStatus; the >> button steps it 0,1,2,3,4 and then back to 0.
     */
    private int previewIndex = 0; // Preview cycling index, wraps at 5

    public SettingsScreen(Screen parent) {
        super(Component.m_237115_("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void m_7856_() {
        ClientSettings s = ClientSide.core().settings();
        // Positions come from the current f_96543_ and f_96544_; m_86412_ builds the same Metrics,
        // so the drawn chrome and these widgets line up.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(f_96543_, f_96544_);

        // Preview cycle button (location based on metrics).
        Button previewBtn = Button.m_253074_(Component.m_237113_(">>"),
                b -> previewIndex = (previewIndex + 1) % 5)
                .m_252987_(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
                .m_257505_(Tooltip.m_257550_(Component.m_237115_("gui.playerstatuses.settings.preview.hint")))
                .m_253136_();
        m_142416_(previewBtn);

        // Tabs: geometry comes from Metrics; the LAST tab takes the remaining width so the
        // bar ends flush with the panel.
        int t0W = m.tabW;
        // The first two tabs share tabW, and the third starts after two tab-plus-gap steps. For
        // example, with tabW 100, tabGap 4 and panelW 320, the tabs start at panelX, panelX+104
        // and panelX+208, and the last one is 320-208 = 112 wide.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        if (currentTab == 0) {
            // General tab: two columns of core options. Sliders bind a Key<Integer>
            // through IntSlider (clamped to its range); toggles flip a boolean setting.
            int y = m.generalStartY;
            // Slider bounds are given here, not stored with the key. A stored value outside them
            // is shown clamped by IntSlider and changes only when the slider writes it.
            addSlider(m.leftX,  y,                      m.colW, m.btnH, s, ClientSettings.AFK_MINUTES,    1,  60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y,                      m.colW, m.btnH, s, ClientSettings.ICON_SCALE,    50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(m.leftX,  y + m.rowStep,          m.colW, m.btnH, s, ClientSettings.VIEW_DISTANCE, 4,  128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep,          m.colW, m.btnH, s, ClientSettings.OPACITY,       20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 2,      m.colW, m.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING, Component.m_237115_("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2,      m.colW, m.btnH, s, ClientSettings.SHOW_OWN,            Component.m_237115_("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 3,      m.colW, m.btnH, s, ClientSettings.TAB_LIST,           Component.m_237115_("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3,      m.colW, m.btnH, s, ClientSettings.ARM_POSES,         Component.m_237115_("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 4,      m.colW, m.btnH, s, ClientSettings.HOLO_PROJECTIONS,   Component.m_237115_("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4,      m.colW, m.btnH, s, ClientSettings.HOLO_DISTANCE,      4,  24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX,  y + m.rowStep * 5,      m.colW, m.btnH, s, ClientSettings.ALLOW_HOLO_PINGS,   Component.m_237115_("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5,      m.colW, m.btnH, s, ClientSettings.HOLO_SOUND,         Component.m_237115_("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // SEND and SHOW share one layout: bulk toggles on top, then a two-column grid
            // of per-category toggles.
            boolean sendTab = currentTab == 1;

            // The bulk buttons change every category key, then rebuild, because the per-category
            // toggles below hold ON/OFF labels computed at build time and would otherwise keep
            // showing the old state.
            m_142416_(Button.m_253074_(Component.m_237115_("gui.playerstatuses.settings.all_on"), b -> {
                SettingsLayout.setAllCategories(s, sendTab, true);
                rebuildScreen();
            }).m_252987_(m.leftX, m.bulkY, m.colW, m.subBtnH).m_253136_());
            m_142416_(Button.m_253074_(Component.m_237115_("gui.playerstatuses.settings.all_off"), b -> {
                SettingsLayout.setAllCategories(s, sendTab, false);
                rebuildScreen();
            }).m_252987_(m.rightX, m.bulkY, m.colW, m.subBtnH).m_253136_());

            Category[] categories = Category.values();
            for (int i = 0; i < categories.length; i++) {
                Category c = categories[i];
                // Categories fill the grid row by row: index 0 goes left in row 0, index 1 right
                // in row 0, index 2 left in row 1, so index i sits in row i/2.
                int x = i % 2 == 0 ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // The same Category maps to a different key on each tab, so one loop serves both
                // Send and Show.
                SettingsFile.Key<Boolean> k = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key makes addToggle skip the tooltip.
                addToggle(x, y, m.colW, m.btnH, s, k, Component.m_237115_(c.translationKey()), null);
            }

            // Projection toggles (SEND ONLY) go on the row directly under the category grid.
            if (sendTab) {
                // (length+1)/2 is the number of grid rows rounded up. Five categories give 3 rows,
                // so this row starts at gridStartY + 3*rowStep even when the last grid row has
                // only a left cell.
                int p = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, p, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTIONS,
                        Component.m_237115_("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, p, m.colW, m.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS,
                        Component.m_237115_("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset restores defaults and saves right away.
        m_142416_(Button.m_253074_(Component.m_237115_("gui.playerstatuses.settings.reset"), b -> {
            // resetDefaults changes values under widgets that already exist; the save and the
            // rebuild follow, so the disk and the sliders and toggles both show the defaults.
            s.resetDefaults();
            ClientSide.core().save();
            rebuildScreen();
        }).m_252987_(m.panelX, m.footerY, m.resetW, m.footerH).m_257505_(
                Tooltip.m_257550_(Component.m_237115_("gui.playerstatuses.settings.reset.tooltip")))
                .m_253136_());
        // Done goes through m_7379_, which saves before returning to the parent.
        m_142416_(Button.m_253074_(CommonComponents.f_130655_, b -> m_7379_())
                .m_252987_(m.doneX, m.footerY, m.doneW, m.footerH).m_253136_());
    }

    @Override
    public void m_86412_(PoseStack pose, int mx, int my, float partialTick) {
        m_7333_(pose);
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(f_96543_, f_96544_);
        ClientSettings s = ClientSide.core().settings();

        // Centered title.
        GuiComponent.m_93215_(pose, f_96547_, f_96539_, f_96543_ / 2, m.titleY, 0xFFFFFFFF);

        // Preview status chosen by the preview cycle button
        PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, s);

        Component badgeText = StatusText.overheadLabel(preview);
        int badgeTextW = f_96547_.m_92852_(badgeText);
        // One opacity value feeds both the chrome and the overhead text colour through
        // StatusIcon.textColor.
        int opacity = s.get(ClientSettings.OPACITY);

        // Sample tab-list entry: name plus the status suffix when the tab-list option is on
        String name = "Alex";
        MutableComponent tabPreview = Component.m_237113_(name);
        // The suffix is added only when the tab-list option is on, the same switch
        // TabListDecorator checks before decorating real entries.
        if (s.get(ClientSettings.TAB_LIST)) {
            tabPreview.m_7220_(StatusText.tabSuffix(preview));
        }
        // Fall back to the bare name if the entry doesn't fit half the card
        int maxTabW = (m.previewCardW / 2) - 14;
        if (f_96547_.m_92852_(tabPreview) > maxTabW) {
            tabPreview = Component.m_237113_(name); // text too long, use the name alone
        }
        int tabTextW = f_96547_.m_92852_(tabPreview);

        // Show interactive preview highlight if mouse hovering over the preview card
        boolean previewHover = mx >= m.panelX && mx < m.panelX + m.previewCardW
                && my >= m.previewY && my < m.previewY + m.previewH;
        // drawHeaderChrome fills three x,y pairs: the overhead label's left edge, the nameplate
        // centre and the tab entry centre. The text calls below read the pairs only after the
        // chrome call.
        int[] anchors = new int[6];
        // The texts' widths are measured before this call because the chrome receives widths, not
        // the texts. Rectangles are drawn through the callback with GuiComponent.m_93172_.
        SettingsLayout.drawHeaderChrome((x0, y0, x1, y1, color)
                -> GuiComponent.m_93172_(pose, x0, y0, x1, y1, color), m, currentTab,
                previewHover, preview, badgeTextW, opacity, tabTextW,
                System.currentTimeMillis(), anchors);

        // Render overhead label/name/tab entry at the anchors filled in by the chrome
        f_96547_.m_92889_(pose, badgeText, anchors[0], anchors[1], StatusIcon.textColor(opacity));
        // In compact Metrics the nameplate is not drawn, and anchors 2 and 3 go unused.
        if (!m.compact) {
            int nW = f_96547_.m_92895_(name);
            f_96547_.m_92883_(pose, name, anchors[2] - nW / 2f, anchors[3], 0xFFE6EDF3); // nameplate
        }
        f_96547_.m_92763_(pose, tabPreview, anchors[4] - tabTextW / 2f,
                anchors[5], 0xFFFFFFFF);

        // The hint appears only on the Send and Show tabs; General has none.
        if (currentTab != 0) {
            Component hint = Component.m_237115_(currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            GuiComponent.m_93215_(pose, f_96547_, hint, f_96543_ / 2, m.hintY, 0xFFB0B8C8);
        }

        // Widgets are drawn after the preview, so they sit above the chrome.
        super.m_86412_(pose, mx, my, partialTick); // every widget (buttons, sliders, toggles)
    }

    // Reset widgets on action to reflect actual state
    private void rebuildScreen() {
        // Reruns the build pass after m_169413_. currentTab and previewIndex are fields, so the
        // chosen tab and the preview status stay the same.
        m_169413_();
        m_7856_();
    }

    /** Disabled on the active tab. */
    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        Button button = Button.m_253074_(Component.m_237115_(translationKey), b -> {
            currentTab = tab;
            rebuildScreen();
        }).m_252987_(x, y, width, height).m_253136_();
        // All three tab buttons are rebuilt on every pass, so the disabled one always follows
        // currentTab.
        button.f_93623_ = currentTab != tab;
        m_142416_(button);
    }

    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max, String translationKey, String tooltipKey) {
        // The slider takes its start position from the key's value at construction, which is one
        // reason settings changes elsewhere need a rebuild.
        IntSlider slider = new IntSlider(x, y, width, height, settings, key, min, max, translationKey);
        if (tooltipKey != null) {
            slider.m_257544_(Tooltip.m_257550_(Component.m_237115_(tooltipKey)));
        }
        m_142416_(slider);
    }

    /** Refreshes the label every click so ON/OFF always matches the stored state. */
    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        var builder = Button.m_253074_(toggleMessage(label, settings.get(key)), b -> {
            // The stored value is read on each click instead of being captured once, so repeated
            // clicks keep alternating and the label always follows the setting.
            boolean next = !settings.get(key);
            settings.set(key, next);
            b.m_93666_(toggleMessage(label, next));
        }).m_252987_(x, y, width, height);
        if (tooltipKey != null) {
            builder.m_257505_(Tooltip.m_257550_(Component.m_237115_(tooltipKey)));
        }
        m_142416_(builder.m_253136_());
    }

    private static Component toggleMessage(Component label, boolean on) {
        Component state = Component.m_237115_(on ? "options.on" : "options.off")
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        // The result is the label, then ": ", then a green ON or a red OFF.
        return label.m_6881_().m_130946_(": ").m_7220_(state);
    }

    @Override
    public void m_7861_() {
        ClientSide.core().save(); // Save settings when the screen is removed
    }

    @Override
    public void m_7379_() {
        ClientSide.core().save();
        // Saves first, then returns to parent, so closing never leaves unsaved slider or toggle
        // changes.
        ClientAccess.setScreen(f_96541_, parent);
    }

    /** Integer slider: maps the 0..1 slider value onto [min,max] and persists every change. */
    private static final class IntSlider extends AbstractSliderButton {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                          SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The message starts empty because translationKey, min and max are assigned only after
            // super returns; the constructor then calls m_5695_ to set the real text.
            super(x, y, width, height, Component.m_237119_(),
                    toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            // Call once to set button text
            m_5695_();
        }

        /**
         * For example, value 30 on 1..60 maps to 29/59 ≈ 0.49. When max <= min there is no span to
         * divide by, so 0 is returned.
         */
        private static double toSlider(int value, int min, int max) {
            if (max <= min) {
                return 0;
            }
            return (double) (value - min) / (double) (max - min);
        }

        private int currentInt() {
            // Inverse of toSlider: 0.49 on 1..60 gives round(1 + 0.49*59) = round(29.91) = 30,
            // back to the stored value. The clamp keeps the result in range even if the slider
            // value leaves 0..1.
            int value = (int) Math.round(min + f_93577_ * (max - min));
            return Math.max(min, Math.min(max, value)); // clamp to range
        }

        @Override
        protected void m_5695_() {
            // The translation receives the same clamped integer that m_5697_ stores, so the shown
            // and saved numbers agree.
            m_93666_(Component.m_237110_(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void m_5697_() {
            // Writes the rounded, clamped integer, not the raw slider position.
            settings.set(key, currentInt());
        }
    }
}
