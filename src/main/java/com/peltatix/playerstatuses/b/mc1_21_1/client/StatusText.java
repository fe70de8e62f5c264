/*
 * Builds the text components the client shows for statuses: the overhead badge label, the tab-list
 * suffix and the holo projector's banners. overheadLabel is the core; tabSuffix wraps its result
 * in gray brackets with the status symbol, accent colors and symbols for secondary flags, and both
 * the settings preview and TabListDecorator use these. Missing or empty player names are shown as
 * "?".
 */
package com.peltatix.playerstatuses.b.mc1_21_1.client;

import com.peltatix.playerstatuses.Activity;
import com.peltatix.playerstatuses.HoloState;
import com.peltatix.playerstatuses.IdleText;
import com.peltatix.playerstatuses.PlayerStatus;
import com.peltatix.playerstatuses.StatusFlag;
import com.peltatix.playerstatuses.StatusIcon;

import net.minecraft.class_124;
import net.minecraft.class_2561;
import net.minecraft.class_2583;
import net.minecraft.class_5250;
import net.minecraft.class_5251;

/**
 * Text assembly for overhead names, tab names and the holo panel.
 */
public final class StatusText {
	private StatusText() {}

	/** Status part of an overhead name tag, or empty text when there is no status. */
	public static class_2561 overheadLabel(PlayerStatus status) {
		// Null and none give empty text, so callers can append the result unconditionally.
		if (status == null || status.isNone()) {
			return class_2561.method_43473();
		}
		// Only AFK statuses get a duration; IdleText.duration may still return an empty string.
		String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";

		// An activity outranks flags, with AFK appended as " · 5m"-style duration or plain "AFK"
		// when the duration is empty.
		if (status.activity() != Activity.NONE) {
			class_5250 label = class_2561.method_43471(status.activity().translationKey());
			if (status.has(StatusFlag.AFK)) {
				label.method_10852(class_2561.method_43470(" \u00b7 " + (dur.isEmpty() ? "AFK" : dur)).method_27692(class_124.field_1065));
			}
			return label;
		}

		StatusFlag flag = StatusIcon.primaryFlag(status);
		if (flag == StatusFlag.AFK) {
			// With a duration the afk_time key formats it; without one the flag's own name is
			// used.
			return dur.isEmpty() ? class_2561.method_43471(StatusFlag.AFK.translationKey()) : class_2561.method_43469("gui.playerstatuses.afk_time", dur);
		}
		// No primary flag leaves empty text despite the status not being none.
		return flag != null ? class_2561.method_43471(flag.translationKey()) : class_2561.method_43473();
	}

	/** Colored tab-list suffix: " [symbol label]" plus symbols of the secondary flags. */
	public static class_2561 tabSuffix(PlayerStatus status) {
		if (status == null || status.isNone()) {
			return class_2561.method_43473();
		}
		// The accent color from StatusIcon.accentRgb colors both the symbol and the label.
		class_2583 accent = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(status)));
		class_5250 out = class_2561.method_43470(" [").method_27692(class_124.field_1080);
		out.method_10852(class_2561.method_43470(StatusIcon.symbol(status) + " ").method_10862(accent));
		// method_27661 is called on the label before styling it with the accent.
		out.method_10852(overheadLabel(status).method_27661().method_10862(accent));
		for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
			// AFK is skipped here when an activity is set because overheadLabel already appended
			// it to the activity label.
			if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
				continue;
			}
			class_2583 style = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.sprite(extra).accentRgb()));
			// Each extra flag's symbol comes from a status holding only that flag, colored by its
			// own sprite's accent.
			out.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).method_10862(style));
		}
		out.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
		return out;
	}

	/** Call-to-action label for the holo projector. */
	public static class_2561 holoCallLabel() {
		return class_2561.method_43471("gui.playerstatuses.holo.call");
	}

	/** Page indicator; both numbers are at least 1. */
	public static class_2561 holoPageLabel(int page, int totalPages) {
		// Values below 1 are raised to 1, so page 0 of 0 shows as 1 of 1.
		return class_2561.method_43469("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, totalPages));
	}

	/** Banner for a received ping, naming the item when a valid hint is given. */
	public static class_2561 holoPingBanner(String senderName, String hintDescId) {
		String safeSender = (senderName != null && !senderName.isEmpty()) ? senderName : "?";
		// Only a non-empty sanitized id selects the banner that names the item.
		String cleanHint = HoloState.sanitizeDescId(hintDescId);
		if (!cleanHint.isEmpty()) {
			return class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item", safeSender, class_2561.method_43471(cleanHint));
		}
		return class_2561.method_43469("gui.playerstatuses.holo.ping_banner", safeSender);
	}

	/** Confirmation banner on the sender's own screen after a ping. */
	public static class_2561 holoPingSent(String targetName) {
		String safeTarget = (targetName != null && !targetName.isEmpty()) ? targetName : "?";
		return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", safeTarget);
	}

	/** Banner shown when someone knocks on your door. */
	public static class_2561 holoKnockReceived(String senderName) {
		String safeSender = (senderName != null && !senderName.isEmpty()) ? senderName : "?";
		return class_2561.method_43469("gui.playerstatuses.holo.knock_received", safeSender);
	}

	/** Confirmation banner on the sender's own screen after a knock. */
	public static class_2561 holoKnockSent(String targetName) {
		String safeTarget = (targetName != null && !targetName.isEmpty()) ? targetName : "?";
		return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", safeTarget);
	}
}
