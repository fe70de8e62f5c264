/*
 * Builds a three-tab settings screen whose widgets read and write ClientSettings directly, above
 * which a header is drawn every frame to preview a sample status as an overhead badge and a
 * tab-list entry. method_25426 lays everything out from SettingsLayout.Metrics for the current
 * size, adding the preview button, tab buttons, the selected tab's content and the footer. Actions
 * that change more than one widget's label (tab switch, bulk on/off, reset) go through
 * rebuildScreen, which clears every widget and runs method_25426 again. currentTab and
 * previewIndex are instance fields, so they survive those rebuilds, and settings are saved through
 * ClientSide.core() on close, on removal and after a reset.
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.Category;
import com.peltatix.playerstatuses.ClientSettings;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.SettingsFile;
import com.peltatix.playerstatuses.SettingsLayout;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_332;
import net.minecraft.class_357;
import net.minecraft.class_4185;
import net.minecraft.class_437;
import net.minecraft.class_5244;
import net.minecraft.class_5250;
import net.minecraft.class_7919;

/** Tabbed settings UI with a live preview strip. Widgets are laid out by SettingsLayout. */
public class SettingsScreen extends class_437 {
	/**
	 * Screen handed back to ClientAccess.setScreen when this one closes.
	 */
	private final class_437 parent;
	/**
	 * 0 is general, 1 is send and 2 is show; it picks the content built by method_25426 and
	 * disables the matching tab button.
	 */
	private int currentTab = 0;
	/**
	 * Runs 0 to 4 via the ">>" button and is turned into a sample status by
	 * SettingsLayout.previewStatus on every frame.
	 */
	private int previewIndex = 0;

	public SettingsScreen(class_437 parent) {
		super(class_2561.method_43471("gui.playerstatuses.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		// Fetched once per build; all lambdas created below capture this same object until the
		// next rebuild.
		ClientSettings settings = ClientSide.core().settings();
		// Positions derive from the current width and height, so a rebuild after resizing re-lays
		// every widget.
		SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);
		//Header chrome and preview are drawn as a render-only element
		method_37060((graphics, mouseX, mouseY, partialTick) -> renderChrome(graphics, m, settings, mouseX, mouseY));

		//Preview "next" button
		class_4185 cycleBtn = class_4185.method_46430(class_2561.method_43470(">>"), b -> previewIndex = (previewIndex + 1) % 5)
				.method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
				.method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
				.method_46431();
		// The cycle button changes only previewIndex, which renderChrome reads each frame, so no
		// rebuild is needed; the modulo wraps 4 back to 0.
		method_37063(cycleBtn);

		//Tabs
		int t0W = m.tabW;
		int t1X = m.panelX + m.tabW + m.tabGap;
		int t2X = m.panelX + (m.tabW + m.tabGap) * 2;
		// The third tab takes whatever width is left so the row exactly fills panelW, e.g. panelW
		// 300, tabW 96, gap 4 gives t2X = panelX + 200 and t2W = 100.
		int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
		addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
		addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
		addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

		//Tab content
		if (currentTab == 0) {
			// Two columns, one rowStep per row; the min and max passed to each slider become its
			// IntSlider range.
			int y = m.generalStartY;
			addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60, "gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
			addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200, "gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
			addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128, "gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
			addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100, "gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
			addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING, class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
			addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN, class_2561.method_43471("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
			addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST, class_2561.method_43471("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
			addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES, class_2561.method_43471("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
			addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS, class_2561.method_43471("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
			addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24, "gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
			addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS, class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
			addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND, class_2561.method_43471("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
		} else {
			// Send and show tabs share one layout; sendTab only chooses whether the toggles use
			// ClientSettings.send or ClientSettings.show keys.
			boolean sendTab = currentTab == 1;
			method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"), b -> {
				SettingsLayout.setAllCategories(settings, sendTab, true);
				// A rebuild is needed because every toggle's label was made at creation and would
				// otherwise still show its old state.
				rebuildScreen();
			}).method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());
			method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"), b -> {
				SettingsLayout.setAllCategories(settings, sendTab, false);
				rebuildScreen();
			}).method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());

			Category[] categories = Category.values();
			for (int i = 0; i < categories.length; i++) {
				Category c = categories[i];
				// Even indices go left and odd right, two per row: index 5 lands in the right
				// column on row 2.
				int x = i % 2 == 0 ? m.leftX : m.rightX;
				int y = m.gridStartY + (i / 2) * m.rowStep;
				SettingsFile.Key<Boolean> key = sendTab ? ClientSettings.send(c) : ClientSettings.show(c);
				addToggle(x, y, m.colW, m.btnH, settings, key, class_2561.method_43471(c.translationKey()), null);
			}

			if (sendTab) {
				// Rounds the grid's row count up so the extras never share a row with an odd last
				// category, e.g. 7 categories give 4 rows and the extras sit on row 4.
				int extraY = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
				addToggle(m.leftX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS, class_2561.method_43471("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
				addToggle(m.rightX, extraY, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS, class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
			}
		}

		//Footer
		method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"), b -> {
			settings.resetDefaults();
			ClientSide.core().save();
			// Saved immediately and rebuilt so every slider and toggle shows the restored
			// defaults.
			rebuildScreen();
		}).method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
				.method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip")))
				.method_46431());
		// Done runs method_25419, which saves and returns to the parent.
		method_37063(class_4185.method_46430(class_5244.field_24334, b -> method_25419())
				.method_46434(m.doneX, m.footerY, m.doneW, m.footerH).method_46431());
	}

	/**
	 * Draws the centered title, the preview card contents and, on the send and show tabs, a hint
	 * line; positions for the preview texts come back from SettingsLayout.drawHeaderChrome through
	 * origin.
	 */
	private void renderChrome(class_332 graphics, SettingsLayout.Metrics m, ClientSettings settings, int mouseX, int mouseY) {
		graphics.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, 0xFFFFFFFF);

		PlayerStatus preview = SettingsLayout.previewStatus(previewIndex, settings);
		class_2561 badgeLabel = StatusText.overheadLabel(preview);
		int badgeTextW = this.field_22793.method_27525(badgeLabel);
		// One opacity value drives both the header chrome and the badge text color.
		int opacity = settings.get(ClientSettings.OPACITY);

		//Tab-list preview entry; the suffix is dropped if it would not fit its card
		class_5250 tabEntry = class_2561.method_43470("Alex");
		if (settings.get(ClientSettings.TAB_LIST)) {
			tabEntry.method_10852(StatusText.tabSuffix(preview));
		}
		// The card is split in two, so the entry gets half its width less a 14-pixel margin; a
		// 200-wide card allows 86 pixels before the suffix is dropped.
		int maxTabW = m.previewCardW / 2 - 14;
		if (this.field_22793.method_27525(tabEntry) > maxTabW) {
			tabEntry = class_2561.method_43470("Alex");
		}
		// Measured after the fallback so centering matches the text that is actually drawn.
		int tabEntryW = this.field_22793.method_27525(tabEntry);

		// Half-open bounds over the preview card: a mouse exactly on the right or bottom edge is
		// not hovering.
		boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
				&& mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
		// Filled by drawHeaderChrome as three x/y pairs: badge top-left, name center-x and y, tab
		// entry center-x and y.
		int[] origin = new int[6];
		SettingsLayout.drawHeaderChrome(graphics::method_25294, m, currentTab, hovered, preview,
				badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), origin);

		//Preview texts, clipped to the preview card
		graphics.method_44379(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
		// Drawn at origin[0], origin[1] without centering, unlike the name and tab entry below.
		graphics.method_51439(this.field_22793, badgeLabel, origin[0], origin[1], StatusIcon.textColor(opacity), false);

		// In compact layout the sample name above the badge is left out.
		if (!m.compact) {
			int nameW = this.field_22793.method_1727("Alex");
			graphics.method_51433(this.field_22793, "Alex", origin[2] - nameW / 2, origin[3], -1643021, false);
		}
		graphics.method_51439(this.field_22793, tabEntry, origin[4] - tabEntryW / 2, origin[5], -1, true);
		// Ends the clipping begun before the badge text; the hint below is drawn unclipped.
		graphics.method_44380();

		// Only the send and show tabs get a hint line; the general tab has none.
		if (this.currentTab != 0) {
			class_2561 hint = class_2561.method_43471(currentTab == 1 ? "gui.playerstatuses.settings.send.hint" : "gui.playerstatuses.settings.show.hint");
			graphics.method_27534(this.field_22793, hint, this.field_22789 / 2, m.hintY, -5195576);
		}
	}

	/** Clears and re-creates all widgets (used by tab, bulk and reset buttons). */
	private void rebuildScreen() {
		// Widgets must be cleared before method_25426 runs again, or every button would be added a
		// second time.
		method_37067();
		method_25426();
	}

	private void addTabButton(int x, int y, int w, int h, int tab, String key) {
		class_4185 btn = class_4185.method_46430(class_2561.method_43471(key), b -> {
			currentTab = tab;
			rebuildScreen();
		}).method_46434(x, y, w, h).method_46431();
		// The button for the tab already shown is disabled.
		btn.field_22763 = currentTab != tab;
		method_37063(btn);
	}

	private void addSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String labelKey, String tooltipKey) {
		// Starts at the stored value and writes back through the same key.
		IntSlider slider = new IntSlider(x, y, w, h, settings, key, min, max, labelKey);
		if (tooltipKey != null) {
			slider.method_47400(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
		}
		method_37063(slider);
	}

	private void addToggle(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Boolean> key, class_2561 label, String tooltipKey) {
		// The handler reads the setting at click time rather than the captured starting value,
		// flips it and relabels only this button.
		class_4185.class_7840 builder = class_4185.method_46430(toggleMessage(label, settings.get(key)), btn -> {
			boolean next = !settings.get(key);
			settings.set(key, next);
			btn.method_25355(toggleMessage(label, next));
		}).method_46434(x, y, w, h);
		if (tooltipKey != null) {
			builder.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
		}
		method_37063(builder.method_46431());
	}

	private static class_2561 toggleMessage(class_2561 label, boolean on) {
		class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off").method_27692(on ? class_124.field_1060 : class_124.field_1061);
		// Builds "label: On" or "label: Off", the state colored by class_124.field_1060 when on
		// and field_1061 when off.
		return label.method_27661().method_27693(": ").method_10852(state);
	}

	@Override
	public void method_25432() {
		// Saves whenever the screen is removed, not only via Done.
		ClientSide.core().save();
	}

	@Override
	public void method_25419() {
		// Saves before switching so the parent sees stored values.
		ClientSide.core().save();
		ClientAccess.setScreen(this.field_22787, parent);
	}

	/**
	 * Maps the slider's 0..1 position field_22753 to an integer setting between min and max
	 * inclusive.
	 */
	private static final class IntSlider extends class_357 {
		private final ClientSettings settings;
		private final SettingsFile.Key<Integer> key;
		private final int min;
		private final int max;
		private final String translationKey;

		IntSlider(int x, int y, int w, int h, ClientSettings settings, SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
			super(x, y, w, h, class_2561.method_43473(), toSlider(settings.get(key), min, max));
			this.settings = settings;
			this.key = key;
			this.min = min;
			this.max = max;
			this.translationKey = translationKey;
			// Run once here so the label shows the value before the first drag.
			method_25346();
		}

		private static double toSlider(int val, int min, int max) {
			// An empty or inverted range would divide by zero or go negative, so the slider rests
			// at the left end.
			if (max <= min) {
				return 0.0;
			}
			return (val - min) / (double) (max - min);
		}

		private int currentInt() {
			// Rounds then clamps: min 1, max 60 at position 0.5 gives 1 + 29.5 = 30.5, rounded to
			// 31.
			int raw = (int) Math.round(min + field_22753 * (max - min));
			return Math.max(min, Math.min(max, raw));
		}

		@Override
		protected void method_25346() {
			this.method_25355(class_2561.method_43469(translationKey, Integer.toString(currentInt())));
		}

		@Override
		protected void method_25344() {
			// Stores the same rounded value the label shows, so display and saved setting agree.
			settings.set(key, currentInt());
		}
	}
}
