/*
 * Builds the text components shown for statuses: the overhead label, the bracketed tab-list suffix
 * that reuses that label, and the holo projection messages. Every method is static and stateless.
 * Null or empty names given to the holo messages become "?", so their translations always get a
 * filled argument.
 */
package com.peltatix.playerstatuses.b.mc1_18.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_2585;
import net.minecraft.class_2588;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Player-facing text builders for statuses — overhead label, tab-list suffix and holo projection messages.
 */
public final class StatusText {
	private StatusText() {}

	/** Overhead label: activity name, plus live AFK duration when appropriate. */
	public static class_2561 overheadLabel(PlayerStatus status) {
		// A null or empty status yields class_2585.field_24366 rather than null.
		if (status == null || status.isNone()) return class_2585.field_24366;
		// The duration is looked up only for AFK statuses and may be empty; each branch below has
		// a form for that case.
		String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
		// With an activity set, its name leads and AFK becomes a coloured " · " part showing the
		// duration, or "AFK" when there is none.
		if (status.activity() != Activity.NONE) {
			class_5250 base = new class_2588(status.activity().translationKey());
			if (status.has(StatusFlag.AFK)) {
				String afkPart = dur.isEmpty() ? "AFK" : dur;
				base.method_10852(new class_2585(" \u00B7 " + afkPart).method_27692(class_124.field_1065));
			}
			return base;
		}
		// Without an activity the primary flag decides: AFK with a duration uses the afk_time
		// template, any other flag shows its own name, and no flag gives the empty constant.
		StatusFlag flag = StatusIcon.primaryFlag(status);
		if (flag == StatusFlag.AFK && !dur.isEmpty())
			return new class_2588("gui.playerstatuses.afk_time", dur);
		if (flag == StatusFlag.AFK)
			return new class_2588(StatusFlag.AFK.translationKey());
		if (flag != null) return new class_2588(flag.translationKey());
		return class_2585.field_24366;
	}

	/** Tab-list suffix, tinted with the status accent colours. */
	public static class_2561 tabSuffix(PlayerStatus status) {
		if (status == null || status.isNone()) return class_2585.field_24366;
		// One style in the status accent colour, shared by the symbol and the label.
		class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
		class_5250 out = new class_2585(" [").method_27692(class_124.field_1080);
		out.method_10852(new class_2585(StatusIcon.symbol(status) + " ").method_10862(accent));
		out.method_10852(overheadLabel(status).method_27661().method_10862(accent));
		// Secondary flags add one symbol each in that flag's own accent colour, giving " [",
		// symbol, label, extra symbols, "]". AFK is skipped when an activity is set because the
		// label already carries it.
		for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
			if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
			class_2583 extraStyle = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.sprite(extra).accentRgb()));
			// The flag's symbol is found by wrapping it in a status with no activity.
			out.method_10852(new class_2585(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
					.method_10862(extraStyle));
		}
		out.method_10852(new class_2585("]").method_27692(class_124.field_1080));
		return out;
	}

	/** Label for calling up a holographic projection. */
	public static class_2561 holoCallLabel() {
		return new class_2588("gui.playerstatuses.holo.call");
	}

	/** "Page x/n" label for a multi-page item projection. */
	public static class_2561 holoPageLabel(int page, int totalPages) {
		// Both numbers are raised to at least 1, so page 0 of 0 reads as 1 of 1; a page above
		// totalPages passes through unchanged.
		return new class_2588("gui.playerstatuses.holo.page",
				Math.max(1, page), Math.max(1, totalPages));
	}

	/** Banner shown when someone pings a projection at you, with an optional item hint. */
	public static class_2561 holoPingBanner(String senderName, String hintDescId) {
		String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
		// An empty sanitised hint picks the plain banner; otherwise the hint becomes a translation
		// key nested in the item variant.
		String cleanHint = HoloState.sanitizeDescId(hintDescId);
		return cleanHint.isEmpty()
				? new class_2588("gui.playerstatuses.holo.ping_banner", safeSender)
				: new class_2588("gui.playerstatuses.holo.ping_banner_item", safeSender,
						new class_2588(cleanHint));
	}

	/** Confirmation after pinging a projection at another player. */
	public static class_2561 holoPingSent(String targetName) {
		String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return new class_2588("gui.playerstatuses.holo.ping_sent", safeTarget);
	}

	/** Banner when another player knocks on your projection. */
	public static class_2561 holoKnockReceived(String senderName) {
		String safeSender = senderName == null || senderName.isEmpty() ? "?" : senderName;
		return new class_2588("gui.playerstatuses.holo.knock_received", safeSender);
	}

	/** Confirmation after knocking on another player's projection. */
	public static class_2561 holoKnockSent(String targetName) {
		String safeTarget = targetName == null || targetName.isEmpty() ? "?" : targetName;
		return new class_2588("gui.playerstatuses.holo.knock_sent", safeTarget);
	}
}
