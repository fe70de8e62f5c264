/*
 * Builds and draws a three-tab settings screen whose widgets read and write one shared
 * ClientSettings object directly. The build method creates every widget from the current settings
 * and tab, so tab switches, bulk toggles and reset all go through rebuildScreen, which runs it
 * again. Single toggles and sliders instead write through at once and refresh only their own
 * label. A chrome renderer registered in each build draws the title, the preview card and the tab
 * hint from the same layout metrics, reading settings every frame. Settings are saved on reset, on
 * close and when the screen is removed.
 */
package com.peltatix.playerstatuses.b.mc1_20_4.client;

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

/**
 * The local settings screen. Three tabs: General, What I send and What I
 * show, with a live preview header of a sample player's status.
 *
 * <p>Layout geometry lives in {@link SettingsLayout}; text labels live in
 * {@link StatusText}.
 */
public class SettingsScreen extends class_437 {
	/**
	 * Screen shown again when this one is closed.
	 */
	private final class_437 parent;
	/** 0 = General, 1 = What I send, 2 = What I show. */
	private int currentTab = 0;
	/** Which sample status the preview shows; cycled by the ">>" button. */
	private int previewIndex = 0;

	public SettingsScreen(class_437 parent) {
		super(class_2561.method_43471("gui.playerstatuses.settings.title"));
		this.parent = parent;
	}

	@Override
	protected void method_25426() {
		ClientSettings settings = ClientSide.core().settings();
		// Every position below comes from these metrics, computed from the current screen width
		// and height; each rebuild computes them afresh.
		SettingsLayout.Metrics m = new SettingsLayout.Metrics(this.field_22789, this.field_22790);

		// The renderer captures this build's metrics and settings object but reads values from it
		// every frame, so the preview follows toggles and sliders without a rebuild.
		this.method_37060((ctx, mouseX, mouseY, tickDelta) -> renderChrome(ctx, m, settings, mouseX, mouseY));

		// The preview's "next status" button: cycles the sample player
		// through the preview statuses.
		this.method_37063(class_4185.method_46430(class_2561.method_43470(">>"), b -> previewIndex = (previewIndex + 1) % 5)
			.method_46434(m.previewBtnX, m.previewBtnY, m.previewBtnW, m.previewBtnH)
			.method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.preview.hint")))
			.method_46431());

		// Tabs spanning the panel; the last one takes the remaining width.
		int t0W = m.tabW, t1X = m.panelX + m.tabW + m.tabGap, t2X = m.panelX + (m.tabW + m.tabGap) * 2;
		// The third tab fills what the first two leave: with panelW 300, tabW 96 and tabGap 6, the
		// tabs start at panelX, panelX+102 and panelX+204, and the last is 300-204 = 96 wide.
		int t2W = m.panelW - (m.tabW + m.tabGap) * 2;
		addTabButton(m.panelX, m.tabsY, t0W, m.tabH, 0, "gui.playerstatuses.settings.tab.general");
		addTabButton(t1X, m.tabsY, t0W, m.tabH, 1, "gui.playerstatuses.settings.tab.send");
		addTabButton(t2X, m.tabsY, t2W, m.tabH, 2, "gui.playerstatuses.settings.tab.show");

		// Only the selected tab's widgets are created; switching tabs rebuilds the screen so this
		// branch runs again with the new tab.
		if (this.currentTab == 0) {
			// General — a two-column grid.
			int y = m.generalStartY;
			// Row 1: integer sliders.
			addSlider(m.leftX, y, m.colW, m.btnH, settings, ClientSettings.AFK_MINUTES, 1, 60,
				"gui.playerstatuses.settings.afk_minutes", "gui.playerstatuses.settings.afk_minutes.tooltip");
			// Each slider's range is fixed at its call site, and the slider clamps what it writes
			// back into that range; ICON_SCALE, for example, spans 50 to 200.
			addSlider(m.rightX, y, m.colW, m.btnH, settings, ClientSettings.ICON_SCALE, 50, 200,
				"gui.playerstatuses.settings.icon_scale", "gui.playerstatuses.settings.icon_scale.tooltip");
			// Row 2: more integer sliders.
			addSlider(m.leftX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.VIEW_DISTANCE, 4, 128,
				"gui.playerstatuses.settings.view_distance", "gui.playerstatuses.settings.view_distance.tooltip");
			addSlider(m.rightX, y + m.rowStep, m.colW, m.btnH, settings, ClientSettings.OPACITY, 20, 100,
				"gui.playerstatuses.settings.opacity", "gui.playerstatuses.settings.opacity.tooltip");
			// Row 3: toggles.
			addToggle(m.leftX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.HIDE_WHEN_SNEAKING,
				class_2561.method_43471("gui.playerstatuses.settings.hide_when_sneaking"), "gui.playerstatuses.settings.hide_when_sneaking.tooltip");
			addToggle(m.rightX, y + m.rowStep * 2, m.colW, m.btnH, settings, ClientSettings.SHOW_OWN,
				class_2561.method_43471("gui.playerstatuses.settings.show_own"), "gui.playerstatuses.settings.show_own.tooltip");
			// Row 4: more toggles.
			addToggle(m.leftX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.TAB_LIST,
				class_2561.method_43471("gui.playerstatuses.settings.tab_list"), "gui.playerstatuses.settings.tab_list.tooltip");
			addToggle(m.rightX, y + m.rowStep * 3, m.colW, m.btnH, settings, ClientSettings.ARM_POSES,
				class_2561.method_43471("gui.playerstatuses.settings.arm_poses"), "gui.playerstatuses.settings.arm_poses.tooltip");
			// Row 5: holo projections toggle + their distance.
			addToggle(m.leftX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_PROJECTIONS,
				class_2561.method_43471("gui.playerstatuses.settings.holo_projections"), "gui.playerstatuses.settings.holo_projections.tooltip");
			addSlider(m.rightX, y + m.rowStep * 4, m.colW, m.btnH, settings, ClientSettings.HOLO_DISTANCE, 4, 24,
				"gui.playerstatuses.settings.holo_distance", "gui.playerstatuses.settings.holo_distance.tooltip");
			// Row 6: holo pings and holo sound.
			addToggle(m.leftX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.ALLOW_HOLO_PINGS,
				class_2561.method_43471("gui.playerstatuses.settings.allow_holo_pings"), "gui.playerstatuses.settings.allow_holo_pings.tooltip");
			addToggle(m.rightX, y + m.rowStep * 5, m.colW, m.btnH, settings, ClientSettings.HOLO_SOUND,
				class_2561.method_43471("gui.playerstatuses.settings.holo_sound"), "gui.playerstatuses.settings.holo_sound.tooltip");
		} else {
			// Send or Show — same layout, two independent toggle sets. The
			// bulk buttons rebuild the screen so the rows repaint instantly.
			boolean send = this.currentTab == 1;
			// send is captured per build, so these bulk buttons set either the send or the show
			// flag of every category; the rebuild afterwards makes each row show its new state.
			this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_on"),
					b -> { SettingsLayout.setAllCategories(settings, send, true); rebuildScreen(); })
				.method_46434(m.leftX, m.bulkY, m.colW, m.subBtnH).method_46431());
			this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.all_off"),
					b -> { SettingsLayout.setAllCategories(settings, send, false); rebuildScreen(); })
				.method_46434(m.rightX, m.bulkY, m.colW, m.subBtnH).method_46431());
			// One toggle per category.
			var categories = Category.values();
			for (int i = 0; i < categories.length; i++) {
				Category c = categories[i];
				// Categories fill the grid row by row: even indexes go left and odd ones right, so
				// index 3 lands in the right column of row 1.
				int x = (i % 2 == 0) ? m.leftX : m.rightX;
				int y = m.gridStartY + (i / 2) * m.rowStep;
				// Picks the send or show key for this category, and the toggle reads and writes
				// only that key.
				SettingsFile.Key<Boolean> key =
					send ? ClientSettings.send(c) : ClientSettings.show(c);
				addToggle(x, y, m.colW, m.btnH, settings, key, class_2561.method_43471(c.translationKey()), null);
			}
			if (send) {
				// Projection toggles continue the grid after the category
				// rows so the two columns stay aligned.
				int combat = m.gridStartY + ((categories.length + 1) / 2) * m.rowStep;
				// Rounding up puts the projection row after the last category row: with 5
				// categories the rows are 0 to 2 and (5+1)/2 = 3; with 4 it is (4+1)/2 = 2.
				addToggle(m.leftX, combat, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTIONS,
					class_2561.method_43471("gui.playerstatuses.settings.send_projections"), "gui.playerstatuses.settings.send_projections.tooltip");
				addToggle(m.rightX, combat, m.colW, m.btnH, settings, ClientSettings.SEND_PROJECTION_SLOTS,
					class_2561.method_43471("gui.playerstatuses.settings.send_projection_slots"), "gui.playerstatuses.settings.send_projection_slots.tooltip");
			}
		}

		// Footer: Reset + Done.
		this.method_37063(class_4185.method_46430(class_2561.method_43471("gui.playerstatuses.settings.reset"), b -> {
					// Reset restores defaults and saves at once, then rebuilds, because sliders
					// and toggles took their values when created and would otherwise keep showing
					// the old state.
					settings.resetDefaults();
					ClientSide.core().save();
					rebuildScreen();
				})
			.method_46434(m.panelX, m.footerY, m.resetW, m.footerH)
			.method_46436(class_7919.method_47407(class_2561.method_43471("gui.playerstatuses.settings.reset.tooltip")))
			.method_46431());
		// Done goes through the close method below, which saves before returning to the parent.
		this.method_37063(class_4185.method_46430(class_5244.field_24334, b -> this.method_25419())
			.method_46434(m.doneX, m.footerY, m.doneW, m.footerH).method_46431());
	}

	/**
	 * Runs every frame, so the header reflects the current settings and previewIndex without a
	 * rebuild; it also hands the header the current time in milliseconds.
	 */
	private void renderChrome(class_332 ctx, SettingsLayout.Metrics m, ClientSettings settings,
							  int mouseX, int mouseY) {
		// Title.
		ctx.method_27534(this.field_22793, this.field_22785, this.field_22789 / 2, m.titleY, 0xFFFFFFFF);

		// Live preview header — the sample player's badge, name and tab-list
		// entry follow the current settings. Geometry comes from
		// SettingsLayout; this block only draws the text into it.
		PlayerStatus preview = SettingsLayout.previewStatus(this.previewIndex, settings);
		class_2561 status = StatusText.overheadLabel(preview);
		int badgeTextW = this.field_22793.method_27525(status);
		int opacity = settings.get(ClientSettings.OPACITY);
		// The tab-list entry: the suffix is only appended when the tab-list
		// toggle is on, and dropped when it would overflow its column.
		class_5250 tabEntry = class_2561.method_43470("Alex");
		if (settings.get(ClientSettings.TAB_LIST)) tabEntry.method_10852(StatusText.tabSuffix(preview));
		// Worked example: a card 200 wide allows 200/2-14 = 86 pixels; if the name with its suffix
		// measures more, the plain name is used instead.
		int maxTabW = m.previewCardW / 2 - 14;
		if (this.field_22793.method_27525(tabEntry) > maxTabW) tabEntry = class_2561.method_43470("Alex");
		int tabEntryW = this.field_22793.method_27525(tabEntry);
		// Hover uses half-open bounds over the card rectangle, so the right and bottom edge pixels
		// count as outside.
		boolean hovered = mouseX >= m.panelX && mouseX < m.panelX + m.previewCardW
			&& mouseY >= m.previewY && mouseY < m.previewY + m.previewH;
		// The text drawing below reads its anchor positions back from these six slots after the
		// header call.
		var g = new int[6]; // badgeX, badgeY, nameX, nameY, tabEntryX, tabEntryY
		SettingsLayout.drawHeaderChrome(ctx::method_25294, m, currentTab, hovered,
			preview, badgeTextW, opacity, tabEntryW, System.currentTimeMillis(), g);

		// Content inside the card, clipped to its bounds.
		ctx.method_44379(m.panelX + 1, m.previewY + 1, m.panelX + m.previewCardW - 1, m.previewY + m.previewH - 1);
		// The badge text color is derived from the opacity setting, whose slider range is 20 to
		// 100.
		ctx.method_51439(this.field_22793, status, g[0], g[1], StatusIcon.textColor(opacity), false);
		// Compact layouts skip the name; otherwise it is centred by subtracting half its measured
		// width from its anchor.
		if (!m.compact) {
			int nameW = this.field_22793.method_1727("Alex");
			ctx.method_51433(this.field_22793, "Alex", g[2] - nameW / 2, g[3], 0xFFE6EDF3, false);
		}
		// The tab-list entry, centered on its anchor.
		ctx.method_51439(this.field_22793, tabEntry, g[4] - tabEntryW / 2, g[5], 0xFFFFFFFF, true);
		// Ends the clip started above so the tab hint drawn next is not confined to the card.
		ctx.method_44380();

		// Tab hint.
		if (this.currentTab != 0) {
			class_2561 hint = class_2561.method_43471(this.currentTab == 1
					? "gui.playerstatuses.settings.send.hint"
					: "gui.playerstatuses.settings.show.hint");
			ctx.method_27534(this.field_22793, hint, this.field_22789 / 2, m.hintY, 0xFFB0B8C8);
		}
	}

	/**
	 * Removes the current widgets before running the build method again, so the rebuilt set
	 * replaces the old one instead of adding to it.
	 */
	private void rebuildScreen() {
		this.method_37067();
		this.method_25426();
	}

	/**
	 * Each tab button captures its own index; a click stores it in currentTab and rebuilds, so
	 * that tab's widgets replace the old ones.
	 */
	private void addTabButton(int x, int y, int w, int h, int tab, String key) {
		class_4185 b = class_4185.method_46430(class_2561.method_43471(key), btn -> {
				this.currentTab = tab;
				rebuildScreen();
			})
			.method_46434(x, y, w, h)
			.method_46431();
		// The current tab's button is disabled.
		b.field_22763 = this.currentTab != tab;
		this.method_37063(b);
	}

	private void addSlider(int x, int y, int w, int h, ClientSettings settings,
						   SettingsFile.Key<Integer> key,
						   int min, int max, String labelKey, String tooltipKey) {
		// The slider takes its start position from settings and writes back on every change, so
		// slider values need no separate apply step; saving still happens on close.
		IntSlider slider = new IntSlider(x, y, w, h, settings, key, min, max, labelKey);
		if (tooltipKey != null) slider.method_47400(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
		this.method_37063(slider);
	}

	private void addToggle(int x, int y, int w, int h, ClientSettings settings,
						   SettingsFile.Key<Boolean> key,
						   class_2561 labelBase, String tooltipKey) {
		// The click handler reads the setting afresh instead of trusting the label, flips it,
		// stores it, then relabels only this button, leaving the rest of the screen untouched.
		class_4185.class_7840 builder = class_4185.method_46430(toggleMessage(labelBase, settings.get(key)), btn -> {
					boolean next = !settings.get(key);
					settings.set(key, next);
					// Only the label changes, so it is updated in place.
					btn.method_25355(toggleMessage(labelBase, next));
				})
			.method_46434(x, y, w, h);
		if (tooltipKey != null) builder.method_46436(class_7919.method_47407(class_2561.method_43471(tooltipKey)));
		this.method_37063(builder.method_46431());
	}

	/** "Label: On/Off" — the state word colored green/red. */
	private static class_2561 toggleMessage(class_2561 labelBase, boolean on) {
		class_2561 state = class_2561.method_43471(on ? "options.on" : "options.off")
			.method_27692(on ? class_124.field_1060 : class_124.field_1061);
		// The result reads as the label, ": ", then the translated On or Off word in the chosen
		// color.
		return labelBase.method_27661().method_27693(": ").method_10852(state);
	}

	@Override
	public void method_25432() {
		// Flush settings when the screen is removed.
		ClientSide.core().save();
	}

	@Override
	public void method_25419() {
		// Saves before switching screens, so the parent sees the stored settings.
		ClientSide.core().save();
		// Return to the screen this one was opened from.
		ClientAccess.setScreen(this.field_22787, this.parent);
	}

	/** Integer slider that writes its value through to the settings on every change. */
	private static final class IntSlider extends class_357 {
		private final ClientSettings settings;
		private final SettingsFile.Key<Integer> key;
		private final int min;
		private final int max;
		private final String translationKey;

		IntSlider(int x, int y, int w, int h, ClientSettings settings,
				  SettingsFile.Key<Integer> key, int min, int max, String translationKey) {
			// The slider starts with an empty message because the fields its label needs are
			// assigned only after super returns; the call at the end of the constructor fills the
			// label in.
			super(x, y, w, h, class_2561.method_43473(), toSlider(settings.get(key), min, max));
			this.settings = settings;
			this.key = key;
			this.min = min;
			this.max = max;
			this.translationKey = translationKey;
			method_25346();
		}

		private static double toSlider(int val, int min, int max) {
			// A zero or inverted range maps to position 0 rather than dividing by zero or a
			// negative span.
			if (max <= min) return 0.0;
			// Worked example: value 30 in the range 1 to 60 gives 29/59, about 0.49.
			return (val - min) / (double) (max - min);
		}

		private int currentInt() {
			// Maps the position back and rounds: 29/59 in 1 to 60 gives 1+29 = 30; the clamp keeps
			// the result within min and max even when the start position came from a stored value
			// outside the range.
			int v = (int) Math.round(min + this.field_22753 * (max - min));
			return Math.max(min, Math.min(max, v));
		}

		@Override
		protected void method_25346() {
			this.method_25355(class_2561.method_43469(translationKey, new Object[]{Integer.toString(currentInt())}));
		}

		@Override
		protected void method_25344() {
			// Writes on every change rather than on release, so the preview reads the new value on
			// the next frame.
			settings.set(key, currentInt());
		}
	}
}
