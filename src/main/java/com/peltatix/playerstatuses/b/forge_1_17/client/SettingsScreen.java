/*
 * Builds and draws a settings screen whose widgets are recreated from scratch on every tab switch,
 * bulk change or reset. m_7856_ clears the tooltip list, places the controls for the current tab
 * at positions from SettingsLayout.Metrics, and records a hover zone beside each control that has
 * help text. Toggles and sliders write straight into the shared ClientSettings as they change.
 * ClientSide.core().save() is only called on reset, in m_7861_ and in m_7379_. m_6305_ rebuilds
 * the same metrics every frame, draws a preview card for the sample status at previewIndex, then
 * the widgets, then at most one tooltip.
 */
package com.peltatix.playerstatuses.b.forge_1_17.client;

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
import net.minecraft.network.chat.TextComponent;
import net.minecraft.network.chat.TranslatableComponent;

/** Settings menu with a status preview card and tabs for general, send and show options.
 *  The preview cycles through sample statuses when the ">>" button is clicked. */
public class SettingsScreen extends Screen {
    /** Hover area that shows a tooltip while the mouse is over it. */
    private static final class TooltipZone {
        final int x, y, w, h;
        final Component text;
        TooltipZone(int x, int y, int w, int h, Component text) {
            this.x = x; this.y = y; this.w = w; this.h = h; this.text = text;
        }
        /**
         * Bounds are half-open: with x 10 and w 100, mx 10 to 109 is inside and 110 is not.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    private final Screen parent;
    /**
     * Selected tab: 0 general, 1 send, 2 show. Both m_7856_ and m_6305_ branch on it, and it
     * survives rebuildScreen because only the widgets are recreated.
     */
    private int currentTab = 0;
    /**
     * Sample index passed to SettingsLayout.previewStatus. The modulo in the ">>" handler keeps it
     * in 0..4, so a click at 4 wraps back to 0.
     */
    private int previewIndex = 0;
    /**
     * Filled while the widgets are created and searched in order by m_6305_. It is cleared at the
     * top of m_7856_ so that a rebuild does not stack duplicate zones.
     */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(Screen parent) {
        super(new TranslatableComponent("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    /**
     * Lays out every control for currentTab from a fresh Metrics built from f_96543_ and f_96544_,
     * so each rebuild picks up current positions.
     */
    @Override
    protected void m_7856_() {
        tooltips.clear();
        ClientSettings s = ClientSide.core().settings();
        SettingsLayout.Metrics M = new SettingsLayout.Metrics(f_96543_, f_96544_);

        // Preview carousel cycler
        m_142416_(new Button(M.previewBtnX, M.previewBtnY, M.previewBtnW, M.previewBtnH,
                new TextComponent(">>"), b -> previewIndex = (previewIndex + 1) % 5));
        // The hint zone covers exactly the button's bounds. The handler only changes previewIndex,
        // and m_6305_ reads that every frame, so no rebuild is needed.
        tooltips.add(new TooltipZone(M.previewBtnX, M.previewBtnY, M.previewBtnW, M.previewBtnH,
                new TranslatableComponent("gui.playerstatuses.settings.preview.hint")));

        // Tab bar
        int t0W = M.tabW, t1X = M.panelX + M.tabW + M.tabGap, t2X = M.panelX + (M.tabW + M.tabGap) * 2,
                t2W = M.panelW - (M.tabW + M.tabGap) * 2;
        // The first two tabs share width tabW. The third starts two steps of tabW plus tabGap in
        // and takes whatever panelW leaves, so the bar ends flush with the panel. For example,
        // panelW 300, tabW 96 and tabGap 4 put the third tab at panelX+200 with width 100.
        addTabButton(M.panelX, M.tabsY, t0W, M.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, M.tabsY, t0W, M.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, M.tabsY, t2W, M.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // General tab: a grid of two columns at leftX and rightX, with row n at generalStartY plus
        // n times rowStep. Each slider carries its own range, such as 1 to 60 for AFK minutes.
        if (currentTab == 0) {
            int y = M.generalStartY;
            addSlider(M.leftX, y, M.colW, M.btnH, s, ClientSettings.AFK_MINUTES, 1, 60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(M.rightX, y, M.colW, M.btnH, s, ClientSettings.ICON_SCALE, 50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
            addSlider(M.leftX, y + M.rowStep, M.colW, M.btnH, s, ClientSettings.VIEW_DISTANCE, 4, 128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(M.rightX, y + M.rowStep, M.colW, M.btnH, s, ClientSettings.OPACITY, 20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
            addToggle(M.leftX, y + M.rowStep * 2, M.colW, M.btnH, s, ClientSettings.HIDE_WHEN_SNEAKING, new TranslatableComponent("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(M.rightX, y + M.rowStep * 2, M.colW, M.btnH, s, ClientSettings.SHOW_OWN, new TranslatableComponent("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
            addToggle(M.leftX, y + M.rowStep * 3, M.colW, M.btnH, s, ClientSettings.TAB_LIST, new TranslatableComponent("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(M.rightX, y + M.rowStep * 3, M.colW, M.btnH, s, ClientSettings.ARM_POSES, new TranslatableComponent("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
            addToggle(M.leftX, y + M.rowStep * 4, M.colW, M.btnH, s, ClientSettings.HOLO_PROJECTIONS, new TranslatableComponent("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(M.rightX, y + M.rowStep * 4, M.colW, M.btnH, s, ClientSettings.HOLO_DISTANCE, 4, 24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(M.leftX, y + M.rowStep * 5, M.colW, M.btnH, s, ClientSettings.ALLOW_HOLO_PINGS, new TranslatableComponent("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(M.rightX, y + M.rowStep * 5, M.colW, M.btnH, s, ClientSettings.HOLO_SOUND, new TranslatableComponent("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // The send and show tabs share one layout and differ only in which per-category key
            // each toggle edits, chosen by sendTab.
            boolean sendTab = currentTab == 1;
            // The bulk buttons change every category for this tab at once, then rebuild so each
            // toggle label is read again from the settings. Toggles relabel themselves only on
            // their own clicks.
            m_142416_(new Button(M.leftX, M.bulkY, M.colW, M.subBtnH, new TranslatableComponent("gui.playerstatuses.settings.all_on"),
                    b -> { SettingsLayout.setAllCategories(s, sendTab, true); rebuildScreen(); }));
            m_142416_(new Button(M.rightX, M.bulkY, M.colW, M.subBtnH, new TranslatableComponent("gui.playerstatuses.settings.all_off"),
                    b -> { SettingsLayout.setAllCategories(s, sendTab, false); rebuildScreen(); }));
            Category[] cats = Category.values();
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                // Categories fill the grid two per row in enum order: index 0 is left of row 0, 1
                // is right of row 0, 2 is left of row 1.
                int x = i % 2 == 0 ? M.leftX : M.rightX;
                int y = M.gridStartY + (i / 2) * M.rowStep;
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // Category toggles pass a null tooltip key, so they get no hover zone.
                addToggle(x, y, M.colW, M.btnH, s, key, new TranslatableComponent(c.translationKey()), null);
            }
            if (sendTab) {
                // (length + 1) / 2 rounds up, so the extra row sits just below the last category
                // row; for example, 5 categories use rows 0 to 2 and this row becomes row 3.
                int extraY = M.gridStartY + ((cats.length + 1) / 2) * M.rowStep;
                addToggle(M.leftX, extraY, M.colW, M.btnH, s, ClientSettings.SEND_PROJECTIONS, new TranslatableComponent("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(M.rightX, extraY, M.colW, M.btnH, s, ClientSettings.SEND_PROJECTION_SLOTS, new TranslatableComponent("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // Reset restores defaults, saves at once, then rebuilds so every widget shows the restored
        // values.
        m_142416_(new Button(M.panelX, M.footerY, M.resetW, M.footerH, new TranslatableComponent("gui.playerstatuses.settings.reset"),
                b -> { s.resetDefaults(); ClientSide.core().save(); rebuildScreen(); }));
        tooltips.add(new TooltipZone(M.panelX, M.footerY, M.resetW, M.footerH, new TranslatableComponent("gui.playerstatuses.settings.reset.tooltip")));
        // Done goes through m_7379_, which saves before returning to parent.
        m_142416_(new Button(M.doneX, M.footerY, M.doneW, M.footerH, CommonComponents.f_130655_, b -> m_7379_()));
    }

    /**
     * Draws from back to front: background, title, preview card and its text, tab hint, widgets,
     * and last the tooltip, so each later item lands on top.
     */
    @Override
    public void m_6305_(PoseStack ms, int mx, int my, float pt) {
        this.m_7333_(ms);
        SettingsLayout.Metrics M = new SettingsLayout.Metrics(f_96543_, f_96544_);
        ClientSettings s = ClientSide.core().settings();

        // Title
        GuiComponent.m_93215_(ms, this.f_96547_, this.f_96539_, f_96543_ / 2, M.titleY, 0xFFFFFFFF);

        // Header demo card
        PlayerStatus demo = SettingsLayout.previewStatus(previewIndex, s);
        Component badge = StatusText.overheadLabel(demo);
        int badgeW = this.f_96547_.m_92852_(badge);
        // The opacity setting tints both the card chrome and the badge text, so the preview
        // follows the stored value every frame.
        int opa = s.get(ClientSettings.OPACITY);
        MutableComponent tab = new net.minecraft.network.chat.TextComponent("Alex");
        // The sample tab row carries the status suffix only when TAB_LIST is on.
        if (s.get(ClientSettings.TAB_LIST)) tab.m_7220_(StatusText.tabSuffix(demo));
        // If the name plus suffix is wider than half the card minus 14 pixels, the suffix is
        // dropped and only the name is shown; for example, a card width of 200 allows 86 pixels.
        int tabMax = M.previewCardW / 2 - 14;
        if (this.f_96547_.m_92852_(tab) > tabMax) {
            tab = new net.minecraft.network.chat.TextComponent("Alex");
        }
        int tabW = this.f_96547_.m_92852_(tab);
        // Uses the same half-open test as TooltipZone over the card rectangle.
        boolean hovered = mx >= M.panelX && mx < M.panelX + M.previewCardW
                && my >= M.previewY && my < M.previewY + M.previewH;
        // lay[0..5] = tagX, tagY, nameX, nameY, tabX, tabY
        int[] lay = new int[6];
        // drawHeaderChrome draws rectangles through the callback and writes the text anchors into
        // lay. The badge, name and tab text below are placed from those entries.
        SettingsLayout.drawHeaderChrome(
                (x0, y0, x1, y1, col) -> GuiComponent.m_93172_(ms, x0, y0, x1, y1, col),
                M, currentTab, hovered, demo, badgeW, opa, tabW, System.currentTimeMillis(), lay);

        this.f_96547_.m_92889_(ms, badge, lay[0], lay[1], StatusIcon.textColor(opa));
        // The name line is skipped in the compact layout. Name and tab text are centred on their
        // anchors by subtracting half their width.
        if (!M.compact) {
            int nameW = this.f_96547_.m_92895_("Alex");
            this.f_96547_.m_92883_(ms, "Alex", lay[2] - nameW / 2f, lay[3], 0xFFE6EDF3);
        }
        this.f_96547_.m_92763_(ms, tab, lay[4] - tabW / 2f, lay[5], 0xFFFFFFFF);

        // Help hint strip
        if (currentTab != 0) {
            Component hint = new TranslatableComponent(
                    currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            GuiComponent.m_93215_(ms, this.f_96547_, hint, f_96543_ / 2, M.hintY, 0xFFB0B8C8);
        }

        super.m_6305_(ms, mx, my, pt); // buttons and sliders

        // Only the first zone containing the mouse is shown, wrapped to 200 pixels. Zones are
        // checked in creation order, so the earlier of two overlapping zones wins.
        for (TooltipZone z : tooltips) {
            if (z.contains(mx, my)) {
                this.m_96617_(ms, this.f_96547_.m_92923_(z.text, 200), mx, my);
                break;
            }
        }
    }

    /** Removes stale widgets before adding fresh ones. Safe to call repeatedly. */
    private void rebuildScreen() {
        // m_7856_ only adds widgets and never removes any, so the m_169413_ call must come first.
        this.m_169413_();
        this.m_7856_();
    }

    private void addTabButton(int x, int y, int w, int h, int tab, String key) {
        Button b = new Button(x, y, w, h, new TranslatableComponent(key), btn -> {
            currentTab = tab;
            rebuildScreen();
        });
        // f_93623_ is false only on the button of the tab already shown.
        b.f_93623_ = currentTab != tab;
        m_142416_(b);
    }

    private void addSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key, int min, int max,
                           String labelKey, String tooltipKey) {
        m_142416_(new IntSlider(x, y, w, h, s, key, min, max, labelKey));
        // A null tooltipKey adds the slider with no hover zone.
        if (tooltipKey != null)
            tooltips.add(new TooltipZone(x, y, w, h, new TranslatableComponent(tooltipKey)));
    }

    private void addToggle(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Boolean> key, Component label, String tooltipKey) {
        // The click reads the stored value rather than a captured one, so it flips whatever is in
        // the settings now. It then relabels only this button, without a rebuild.
        m_142416_(new Button(x, y, w, h, toggleMessage(label, s.get(key)), btn -> {
            boolean v = !s.get(key);
            s.set(key, v);
            btn.m_93666_(toggleMessage(label, v));
        }));
        if (tooltipKey != null)
            tooltips.add(new TooltipZone(x, y, w, h, new TranslatableComponent(tooltipKey)));
    }

    /**
     * Builds the label, then ": ", then the options.on text in green or the options.off text in
     * red.
     */
    private static Component toggleMessage(Component label, boolean on) {
        Component value = new TranslatableComponent(on ? "options.on" : "options.off")
                .m_130940_(on ? ChatFormatting.GREEN : ChatFormatting.RED);
        return label.m_6881_().m_130946_(": ").m_7220_(value);
    }

    /**
     * One of the three places that call save; toggles and sliders only write to the settings.
     */
    @Override
    public void m_7861_() { ClientSide.core().save(); }

    /**
     * Saves first, then switches back to parent through ClientAccess.setScreen.
     */
    @Override
    public void m_7379_() { ClientSide.core().save(); ClientAccess.setScreen(f_96541_, parent); }

    /** Integer slider mapped onto [min,max]. */
    private static final class IntSlider extends net.minecraft.client.gui.components.AbstractSliderButton {
        private final ClientSettings s;
        private final SettingsFile.Key<Integer> key;
        private final int min, max;
        private final String labelKey;

        IntSlider(int x, int y, int w, int h, ClientSettings s, SettingsFile.Key<Integer> key,
                  int min, int max, String labelKey) {
            // The slider starts at the stored value, turned into a fraction by toSlider. It is
            // given an empty message because labelKey and the range are not assigned yet.
            super(x, y, w, h, TextComponent.f_131282_, toSlider(s.get(key), min, max));
            this.s = s; this.key = key; this.min = min; this.max = max; this.labelKey = labelKey;
            this.m_5695_(); // fields are ready now; refresh the message.
        }

        private static double toSlider(int val, int min, int max) {
            // Maps min to 0 and max to 1; for example, 30 in 1..60 gives 29/59, about 0.49. A
            // range where max is not above min gives 0 instead of dividing by zero or by a
            // negative span.
            return max <= min ? 0.0 : (double)(val - min) / (max - min);
        }

        private int currentInt() {
            // Inverse of toSlider with rounding, then clamped to [min,max]. For example, fraction
            // 0.5 in 50..200 gives 125, and rounding can never push the result outside the range.
            int v = (int) Math.round(min + this.f_93577_ * (max - min));
            return Math.max(min, Math.min(max, v));
        }

        @Override protected void m_5695_() {
            // labelKey is a translation key that takes the current number as its single argument.
            this.m_93666_(new TranslatableComponent(labelKey, Integer.toString(currentInt())));
        }
        @Override protected void m_5697_() {
            // Writes the setting each time this runs; saving is left to the screen.
            s.set(key, currentInt());
        }
    }
}
