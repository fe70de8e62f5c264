/*
 * Builds and draws the client settings menu, whose widgets are recreated from scratch by
 * func_231160_c_ for the tab held in currentTab. Tab, toggle, bulk and reset handlers write into
 * ClientSettings directly. Where the layout or labels must follow a change, they call
 * rebuildScreen, which empties the widget lists and runs func_231160_c_ again, refilling tooltips
 * along the way. Each frame recomputes SettingsLayout.Metrics from the current size, draws the
 * preview card through SettingsLayout.drawHeaderChrome, reads text positions back from an origin
 * array, then draws widgets and at most one tooltip. Settings are saved through ClientSide.core()
 * on reset and when the screen is left.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;
import com.mojang.blaze3d.matrix.MatrixStack;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.client.gui.AbstractGui;
import net.minecraft.client.gui.DialogTexts;
import net.minecraft.client.gui.screen.Screen;
import net.minecraft.client.gui.widget.AbstractSlider;
import net.minecraft.client.gui.widget.button.Button;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.ITextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;
import net.minecraft.util.text.TranslationTextComponent;

/**
 * Client settings menu: tabbed toggles, sliders, and a preview badge.
 */
public class SettingsScreen extends Screen {

    /** Hover text for a widget; drawn after the super-class renders all buttons. */
    private static final class TooltipZone {
        /**
         * Screen-space rectangle in pixels, with x and y as its top-left corner.
         */
        final int x;
        final int y;
        final int w;
        final int h;

        final ITextComponent text;

        TooltipZone(int x, int y, int w, int h, ITextComponent text) {
            this.x = x;
            this.y = y;
            this.w = w;
            this.h = h;
            this.text = text;
        }

        /**
         * Half-open test: the left and top edges count as inside, the right and bottom edges do
         * not. With x=10 and w=20, columns 10 through 29 match and 30 does not.
         */
        boolean contains(int mx, int my) {
            return mx >= x && mx < x + w && my >= y && my < y + h;
        }
    }

    /**
     * Screen handed to ClientAccess.setScreen by func_231175_as__ when this one is closed.
     */
    private final Screen parent;

    /** 0 general, 1 "send", 2 "show". */
    private int currentTab = 0;

    /** Which of the five preview statuses is shown, advanced by the preview button. */
    private int previewIndex = 0;

    /** Hover labels for the current tab, rebuilt on each {@link #func_231160_c_()}. */
    private final List<TooltipZone> tooltips = new ArrayList<>();

    public SettingsScreen(Screen parent) {
        super(new TranslationTextComponent("gui.playerstatuses.settings.title"));
        this.parent = parent;
    }

    @Override
    protected void func_231160_c_() {
        // Clearing first matters because rebuildScreen re-runs this method. Without it, zones from
        // the previous tab would pile up and could show tooltips over widgets that no longer
        // exist.
        tooltips.clear();
        // Every handler built below captures this one ClientSettings object and writes into it
        // directly; saving happens only on reset or when the screen is left.
        final ClientSettings settings = ClientSide.core().settings();
        // Metrics is derived from the current width and height fields, so every position below
        // follows the window size on each rebuild.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_230708_k_, this.field_230709_l_);

        // "next preview" cycles through five fixed picks for the live badge
        this.func_230480_a_(new Button(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new StringTextComponent(">>"), b -> previewIndex = (previewIndex + 1) % 5));
        // The modulo above keeps previewIndex in 0..4, so a click at 4 wraps it back to 0.
        tooltips.add(new TooltipZone(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH,
                new TranslationTextComponent("gui.playerstatuses.settings.preview.hint")));

        // the last tab takes up the rest of the panel width
        int t0W = m.tabW;
        // Tabs step by tabW plus tabGap. With panelX=20, tabW=60 and tabGap=4, the second tab
        // starts at 84 and the third at 148.
        int t1X = m.panelX + m.tabW + m.tabGap;
        int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
        // The third width is panelW minus the first two tabs and their gaps. With panelW=200 that
        // is 200 - 128 = 72, so the third tab ends at 220, exactly the panel's right edge.
        int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
        addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
        addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
        addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

        // The general tab lays out two columns, leftX and rightX, one row per rowStep from
        // generalStartY; each pair in a row shares the same y.
        if (this.currentTab == 0) {
            int y = m.generalStartY;
            // The min and max given here are the inclusive range that IntSlider maps its position
            // onto and clamps its written value into.
            addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
                    "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
            addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
                    "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");

            addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
                    "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
            addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
                    "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");

            addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
                    new TranslationTextComponent("gui.playerstatuses.settings.hide_when_sneaking"),
                    "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
            addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
                    new TranslationTextComponent("gui.playerstatuses.settings.show_own"),
                    "gui.playerstatuses.settings.show_own.tooltip");

            addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
                    new TranslationTextComponent("gui.playerstatuses.settings.tab_list"),
                    "gui.playerstatuses.settings.tab_list.tooltip");
            addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
                    new TranslationTextComponent("gui.playerstatuses.settings.arm_poses"),
                    "gui.playerstatuses.settings.arm_poses.tooltip");

            // holo projection settings
            addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
                    new TranslationTextComponent("gui.playerstatuses.settings.holo_projections"),
                    "gui.playerstatuses.settings.holo_projections.tooltip");
            addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
                    "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
            addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
                    new TranslationTextComponent("gui.playerstatuses.settings.allow_holo_pings"),
                    "gui.playerstatuses.settings.allow_holo_pings.tooltip");
            addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
                    new TranslationTextComponent("gui.playerstatuses.settings.holo_sound"),
                    "gui.playerstatuses.settings.holo_sound.tooltip");
        } else {
            // per-category flags, with "all on" / "all off" bulk buttons up top
            boolean sendTab = this.currentTab == 1;
            // sendTab is fixed when the lambdas are built, which stays correct because switching
            // tabs always rebuilds. After a bulk change, rebuildScreen is needed because each
            // toggle shows its state only in the label set when it was created.
            this.func_230480_a_(new Button(m.leftX, m.bulkY, m.colW, m.subBtnH,
                    new TranslationTextComponent("gui.playerstatuses.settings.all_on"), b -> {
                        SettingsLayout.setAllCategories(settings, sendTab, true);
                        rebuildScreen();
                    }));
            this.func_230480_a_(new Button(m.rightX, m.bulkY, m.colW, m.subBtnH,
                    new TranslationTextComponent("gui.playerstatuses.settings.all_off"), b -> {
                        SettingsLayout.setAllCategories(settings, sendTab, false);
                        rebuildScreen();
                    }));

            Category[] cats = Category.values();
            // Categories fill the grid row by row in two columns. Even indices go left and odd
            // ones go right, and i/2 gives the row, so index 5 lands in the right column at
            // gridStartY + 2*rowStep.
            for (int i = 0; i < cats.length; i++) {
                Category c = cats[i];
                int x = (i % 2 == 0) ? m.leftX : m.rightX;
                int y = m.gridStartY + (i / 2) * m.rowStep;
                // Both category tabs share this grid; only the key family differs, send keys on
                // tab 1 and show keys on tab 2.
                SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
                // A null tooltip key means addToggle adds no hover zone for category toggles.
                addToggle(x, y, m.colW, m.btnH, settings, key, new TranslationTextComponent(c.translationKey()), null);
            }

            if (sendTab) {
                // the projection switches pair up below the category grid
                int extraY = m.gridStartY + ((cats.length + 1) / 2) * m.rowStep;
                addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
                        new TranslationTextComponent("gui.playerstatuses.settings.send_projections"),
                        "gui.playerstatuses.settings.send_projections.tooltip");
                addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
                        new TranslationTextComponent("gui.playerstatuses.settings.send_projection_slots"),
                        "gui.playerstatuses.settings.send_projection_slots.tooltip");
            }
        }

        // footer
        this.func_230480_a_(new Button(m.panelX, m.footerY, m.resetW, m.footerH,
                new TranslationTextComponent("gui.playerstatuses.settings.reset"), b -> {
                    // The reset handler restores the defaults, saves at once, and rebuilds so
                    // every toggle and slider label shows the restored values.
                    settings.resetDefaults();
                    ClientSide.core().save();
                    rebuildScreen();
                }));
        tooltips.add(new TooltipZone(m.panelX, m.footerY, m.resetW, m.footerH,
                new TranslationTextComponent("gui.playerstatuses.settings.reset.tooltip")));
        // Done goes through func_231175_as__, so it saves and returns to the parent the same way
        // as closing.
        this.func_230480_a_(new Button(m.doneX, m.footerY, m.doneW, m.footerH, DialogTexts.field_240632_c_,
                b -> func_231175_as__()));
    }

    @Override
    public void func_230430_a_(MatrixStack poseStack, int mouseX, int mouseY, float partialTicks) {
        // Draw order matters: background first, then the title and preview card, then the hint,
        // then widgets through the super call, and the tooltip last so it sits on top of
        // everything.
        this.func_230446_a_(poseStack);
        // Recomputed each frame with the same inputs as in func_231160_c_, so the drawing lines up
        // with the widgets built there.
        SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_230708_k_, this.field_230709_l_);
        ClientSettings settings = ClientSide.core().settings();

        AbstractGui.func_238472_a_(poseStack, this.field_230712_o_, this.field_230704_d_, this.field_230708_k_ / 2,
                m.titleY, 0xFFFFFFFF);

        // preview card: badge, name and tab-list entry
        PlayerStatus preview = SettingsLayout.previewStatus(this.previewIndex, settings);
        ITextComponent badgeLabel = StatusText.overheadLabel(preview);
        int badgeTextW = this.field_230712_o_.func_238414_a_(badgeLabel);
        int opacity = settings.get(ClientSettings.OPACITY);
        // The sample tab entry is a fixed name, with the status suffix appended only while
        // TAB_LIST is on.
        IFormattableTextComponent tabEntry = new StringTextComponent("Alex");
        if (settings.get(ClientSettings.TAB_LIST)) {
            tabEntry.func_230529_a_(StatusText.tabSuffix(preview));
        }
        // fall back to the bare name when the suffix doesn't fit
        int maxTabW = m.previewCardW / 2 - 14;
        if (this.field_230712_o_.func_238414_a_(tabEntry) > maxTabW) {
            tabEntry = new StringTextComponent("Alex");
        }
        int tabEntryW = this.field_230712_o_.func_238414_a_(tabEntry);
        // Half-open hit test on the preview card, using the same edge rule as
        // TooltipZone.contains; the result is handed to drawHeaderChrome.
        boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
                && mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
        // drawHeaderChrome fills three x,y pairs. Slots 0 and 1 are the badge text's left and top,
        // and slots 2 to 5 are the centre x and top of the name and the tab entry. That is why
        // half of each width is subtracted below.
        int[] origin = new int[6];
        SettingsLayout.drawHeaderChrome((x0, y0, x1, y1, argb) -> AbstractGui.func_238467_a_(poseStack, x0, y0, x1, y1, argb),
                m, this.currentTab, hovered, preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);
        // The badge text colour comes from the opacity setting through StatusIcon.textColor.
        this.field_230712_o_.func_243248_b(poseStack, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity));
        // The compact layout skips the name line.
        if (!m.compact) {
            int nameW = this.field_230712_o_.func_78256_a("Alex");
            this.field_230712_o_.func_238421_b_(poseStack, "Alex", origin[2] - nameW / 2.0F, origin[3], 0xFFE6EDF3);
        }
        this.field_230712_o_.func_243246_a(poseStack, tabEntry, origin[4] - tabEntryW / 2.0F, origin[5], 0xFFFFFFFF);

        // Only tabs 1 and 2 get a centred hint line at hintY.
        if (this.currentTab != 0) {
            ITextComponent hint = new TranslationTextComponent(this.currentTab == 1
                    ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
            AbstractGui.func_238472_a_(poseStack, this.field_230712_o_, hint, this.field_230708_k_ / 2, m.hintY,
                    0xFFB0B8C8);
        }

        super.func_230430_a_(poseStack, mouseX, mouseY, partialTicks);
        // Only the first zone under the cursor is shown, wrapped at 200 pixels. Zones keep their
        // creation order, so the preview hint wins any overlap.
        for (TooltipZone z : this.tooltips) {
            if (z.contains(mouseX, mouseY)) {
                this.func_238654_b_(poseStack, this.field_230712_o_.func_238425_b_(z.text, 200), mouseX, mouseY);
                break;
            }
        }
    }

    /**
     * Both lists are emptied before func_231160_c_ runs again; otherwise widgets from the previous
     * build would remain alongside the new ones.
     */
    private void rebuildScreen() {
        this.field_230710_m_.clear();
        this.field_230705_e_.clear();
        this.func_231160_c_();
    }

    private void addTabButton(int x, int y, int width, int height, int tab, String translationKey) {
        Button btn = new Button(x, y, width, height,
                new TranslationTextComponent(translationKey), b -> {
            // currentTab is set before rebuilding so func_231160_c_ builds the chosen tab's
            // widgets.
            this.currentTab = tab;
            rebuildScreen();
        });
        // the current tab's button is disabled
        btn.field_230693_o_ = (this.currentTab != tab);
        this.func_230480_a_(btn);
    }

    /**
     * Adds a slider that writes into settings as it moves, plus a hover zone unless tooltipKey is
     * null.
     */
    private void addSlider(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Integer> key, int min, int max,
                           String translationKey, String tooltipKey) {
        this.func_230480_a_(new IntSlider(x, y, width, height, settings, key, min, max, translationKey));
        if (tooltipKey != null) {
            this.tooltips.add(new TooltipZone(x, y, width, height, new TranslationTextComponent(tooltipKey)));
        }
    }

    /**
     * The label starts from the value read at build time. On each click the handler rereads the
     * live value, flips it, stores it and updates only this button's text, so no rebuild is
     * needed.
     */
    private void addToggle(int x, int y, int width, int height, ClientSettings settings,
                           SettingsFile.Key<Boolean> key, ITextComponent label, String tooltipKey) {
        this.func_230480_a_(new Button(x, y, width, height,
                toggleMessage(label, settings.get(key)), btn -> {
            boolean next = !settings.get(key);
            settings.set(key, next);
            btn.func_238482_a_(toggleMessage(label, next));
        }));
        if (tooltipKey != null) {
            this.tooltips.add(new TooltipZone(x, y, width, height, new TranslationTextComponent(tooltipKey)));
        }
    }

    /**
     * Builds the label, then ": ", then the translated on or off word, green for on and red for
     * off.
     */
    private static ITextComponent toggleMessage(ITextComponent label, boolean on) {
        ITextComponent state = new TranslationTextComponent(on ? "options.on" : "options.off")
                .func_240699_a_(on ? TextFormatting.GREEN : TextFormatting.RED);
        return label.func_230532_e_().func_240702_b_(": ").func_230529_a_(state);
    }

    @Override
    public void func_231164_f_() {
        ClientSide.core().save();
    }

    @Override
    public void func_231175_as__() {
        // Settings are saved before the parent screen is restored.
        ClientSide.core().save();
        ClientAccess.setScreen(this.field_230706_i_, this.parent);
    }

    /** Integer slider over a {@link ClientSettings} entry, applied as it moves. */
    private static final class IntSlider extends AbstractSlider {
        private final ClientSettings settings;
        private final SettingsFile.Key<Integer> key;
        private final int min;
        private final int max;
        private final String translationKey;

        IntSlider(int x, int y, int width, int height, ClientSettings settings,
                  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
            // The super constructor receives an empty message and the stored value mapped to 0..1.
            // The label is then set at the end, because min, max and translationKey are not
            // assigned until after the super call returns.
            super(x, y, width, height, StringTextComponent.field_240750_d_, toSlider(settings.get(key), min, max));
            this.settings = settings;
            this.key = key;
            this.min = min;
            this.max = max;
            this.translationKey = translationKey;
            this.func_230979_b_();
        }

        /**
         * Maps val linearly. With min 1 and max 60, a value of 30 gives 29/59, about 0.49. An
         * empty or inverted range returns 0 instead of dividing by zero or a negative span.
         */
        private static double toSlider(int val, int min, int max) {
            if (max <= min) {
                return 0d;
            }
            return (double) (val - min) / (double) (max - min);
        }

        private int currentInt() {
            // Inverse of toSlider with rounding. Position 0.49 on 1..60 gives 1 + 28.91 = 29.91,
            // which rounds to 30. The clamp keeps the result within min..max even if the position
            // falls outside 0..1.
            int raw = (int) Math.round(min + this.field_230683_b_ * (max - min));
            return Math.max(min, Math.min(max, raw));
        }

        @Override
        protected void func_230979_b_() {
            // The current number is passed as the translation argument, so the label follows the
            // slider.
            this.func_238482_a_(new TranslationTextComponent(translationKey, Integer.toString(currentInt())));
        }

        @Override
        protected void func_230972_a_() {
            // Each change goes straight into settings; the file itself is written only on reset or
            // when the screen is left.
            settings.set(key, currentInt());
        }
    }
}
