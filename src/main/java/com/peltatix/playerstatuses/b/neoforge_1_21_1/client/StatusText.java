/*
 * Turns a PlayerStatus into chat Components: an overhead label, a tab-list suffix, and fixed
 * messages for holo projection calls, pages, pings and knocks. tabSuffix builds on overheadLabel,
 * so the afk-duration rules carry into the tab list, where TabListDecorator and the settings
 * preview both use it. Nothing is cached, and every call builds new components.
 */
package com.peltatix.playerstatuses.b.neoforge_1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.network.chat.Style;
import net.minecraft.network.chat.TextColor;

/** Status -> Component rendering, pure data transformation. Components are built
 * with {@link Component#translatable} and {@link Component#literal}. */
public final class StatusText {
	private StatusText() {}

	/** Overhead label as seen above a player's head. While afk, the idle duration
	 * ({@link IdleText}) joins the label: appended in gold after an activity label
	 * (or "AFK" when there is no duration), or as the afk-time text when only afk
	 * is set. */
	public static Component overheadLabel(PlayerStatus st) {
		// Null and none both give an empty component, so callers need no check.
		if (st == null || st.isNone()) return Component.empty();
		// Computed only when the afk flag is set, otherwise left empty.
		String dur = st.has(StatusFlag.AFK) ? IdleText.duration(st.idleSeconds()) : "";
		// An activity takes priority, and the flags are then shown only as the afk addition.
		if (st.activity() != Activity.NONE) {
			MutableComponent c = Component.translatable(st.activity().translationKey());
			if (st.has(StatusFlag.AFK))
				c.append(Component.literal(" · " + (dur.isEmpty() ? "AFK" : dur)).withStyle(ChatFormatting.GOLD));
			return c;
		}
		// With no activity, primaryFlag decides which single flag names the status.
		StatusFlag flag = StatusIcon.primaryFlag(st);
		if (flag == StatusFlag.AFK) {
			// bare afk: show the duration when there is one
			if (!dur.isEmpty()) return Component.translatable("gui.playerstatuses.afk_time", dur);
			return Component.translatable(StatusFlag.AFK.translationKey());
		}
		// When there is no primary flag the label is empty.
		return flag != null ? Component.translatable(flag.translationKey()) : Component.empty();
	}

	/** Tab-list suffix: [symbol label] plus a colored symbol for each additional
	 * flag. The afk symbol is dropped when an activity is set, since the label
	 * already carries the afk part. The symbol and label use the status accent
	 * color; only the structural brackets stay gray. */
	public static Component tabSuffix(PlayerStatus st) {
		if (st == null || st.isNone()) return Component.empty();
		// One accent color, derived from the whole status, for both the symbol and the label.
		Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(st)));
		MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
		// primary -- symbol plus the overhead label
		out.append(Component.literal(StatusIcon.symbol(st) + " ").setStyle(accent));
		// Copied so the accent lands on a new root rather than on the label's own component.
		// Appended parts that carry their own color keep it.
		out.append(overheadLabel(st).copy().setStyle(accent));
		// extra -- the flag's symbol in its own accent for each additional flag
		for (StatusFlag f : StatusIcon.secondaryFlags(st)) {
			// the primary label already carries afk alongside an activity
			if (f == StatusFlag.AFK && st.activity() != Activity.NONE) continue;
			// Each extra flag uses its own sprite's accent. Its symbol comes from a status holding
			// only that flag.
			Style ds = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(f).accentRgb()));
			out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f))).setStyle(ds));
		}
		// The closing bracket is gray like the opening one, so only the brackets stay gray.
		out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
		return out;
	}

	// ── holo projections ───────────────────────────────────────────

	public static Component holoCallLabel() {
		return Component.translatable("gui.playerstatuses.holo.call");
	}

	/** Page indicator text; both numbers are clamped to at least 1. */
	public static Component holoPageLabel(int index, int count) {
		// With index 0 and count 3, the arguments become 1 and 3.
		return Component.translatable("gui.playerstatuses.holo.page",
				Integer.valueOf(Math.max(1, index)), Integer.valueOf(Math.max(1, count)));
	}

	/** Banner text shown to a ping's target. {@code hintDescId} is a translation key,
	 * sanitized before use; without one the banner names only the sender. */
	public static Component holoPingBanner(String fromName, String hintDescId) {
		// A null or empty sender name becomes "?".
		String who = fromName == null || fromName.isEmpty() ? "?" : fromName;
		// An empty sanitized result means there is no item, and the sender-only banner is used.
		// Otherwise the hint is nested as its own translation.
		String hint = HoloState.sanitizeDescId(hintDescId);
		if (!hint.isEmpty())
			return Component.translatable("gui.playerstatuses.holo.ping_banner_item", who, Component.translatable(hint));
		return Component.translatable("gui.playerstatuses.holo.ping_banner", who);
	}

	public static Component holoPingSent(String targetName) {
		// Uses the same "?" fallback for a missing name.
		String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return Component.translatable("gui.playerstatuses.holo.ping_sent", who);
	}

	public static Component holoKnockReceived(String fromName) {
		String who = fromName == null || fromName.isEmpty() ? "?" : fromName;
		return Component.translatable("gui.playerstatuses.holo.knock_received", who);
	}

	public static Component holoKnockSent(String targetName) {
		String who = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return Component.translatable("gui.playerstatuses.holo.knock_sent", who);
	}
}
