/*
 * Turns a PlayerStatus into display text for the overhead label, the tab-list suffix and hologram
 * notices. overheadLabel chooses between an activity's label and the primary flag's label, and
 * tabSuffix reuses it inside a bracketed, tinted segment so both places show the same words. The
 * hologram helpers replace a missing name with "?" and build translatable text with arguments.
 */
package com.peltatix.playerstatuses.b.mc1_19.client;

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
 * The player-facing text for a {@link PlayerStatus}: the overhead label, the tab-list suffix and
 * the hologram messages.
 */
public final class StatusText {
    private StatusText() {}

    /**
     * The label drawn over a player's head. An activity shows its own label, with an AFK marker
     * (or idle duration) appended while idle; otherwise the primary flag's label is used, and AFK
     * includes the idle duration when there is one.
     */
    public static class_2561 overheadLabel(PlayerStatus s) {
        // A null or empty status yields empty text, so callers can append the result
        // unconditionally.
        if (s == null || s.isNone()) {
            return class_2561.method_43473();
        }
        // dur is only computed when AFK is set and can still come back empty from
        // IdleText.duration, which is why both branches below test isEmpty.
        String dur = s.has(StatusFlag.AFK) ? IdleText.duration(s.idleSeconds()) : "";

        // An activity keeps its own label; an idle one gets " · <duration>" or " · AFK".
        if (s.activity() != Activity.NONE) {
            class_5250 c = class_2561.method_43471(s.activity().translationKey());
            if (s.has(StatusFlag.AFK)) {
                String td = dur.isEmpty() ? "AFK" : dur;
                // The separator and duration form a literal string styled with field_1065,
                // appended after the translated activity label.
                c.method_10852(class_2561.method_43470(" \u00b7 " + td).method_27692(class_124.field_1065));
            }
            return c;
        }

        // Without an activity the primary flag decides; a null flag falls through to empty text,
        // like an empty status.
        StatusFlag main = StatusIcon.primaryFlag(s);
        if (main == StatusFlag.AFK) {
            // Plain AFK; with a duration the whole phrase is translatable.
            return dur.isEmpty()
                    ? class_2561.method_43471(StatusFlag.AFK.translationKey())
                    : class_2561.method_43469("gui.playerstatuses.afk_time", dur);
        }
        if (main != null) {
            return class_2561.method_43471(main.translationKey());
        }
        return class_2561.method_43473();
    }

    /**
     * The segment appended to a player's tab-list entry: the primary symbol and label in the
     * status's accent colour, then a compact symbol for each secondary flag in its own colour,
     * all inside grey brackets.
     */
    public static class_2561 tabSuffix(PlayerStatus s) {
        if (s == null || s.isNone()) return class_2561.method_43473();
        // One style tinted with the status's accent RGB is shared by the symbol and the label.
        class_2583 tinted = class_2583.field_24360.method_27703(class_5251.method_27717(StatusIcon.accentRgb(s)));
        // The opening bracket and the closing one below both use field_1080, so the coloured parts
        // sit inside them.
        class_5250 out = class_2561.method_43470(" [").method_27692(class_124.field_1080);
        out.method_10852(class_2561.method_43470(StatusIcon.symbol(s) + " ").method_10862(tinted));
        // Reusing overheadLabel keeps the tab text identical to the overhead text, including any
        // idle duration.
        out.method_10852(overheadLabel(s).method_27661().method_10862(tinted));
        for (StatusFlag f : StatusIcon.secondaryFlags(s)) {
            // An activity label already carries the AFK marker.
            if (f == StatusFlag.AFK && s.activity() != Activity.NONE) continue;
            // Each secondary flag is shown by the symbol StatusIcon gives for a status holding
            // only that flag, tinted by that flag's sprite accent.
            class_2583 compact = class_2583.field_24360.method_27703(
                    class_5251.method_27717(StatusIcon.sprite(f).accentRgb()));
            out.method_10852(class_2561.method_43470(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, f)))
                    .method_10862(compact));
        }
        out.method_10852(class_2561.method_43470("]").method_27692(class_124.field_1080));
        return out;
    }

    // --- hologram chrome --------------------------------------------------------------------

    /** Label for the hologram call action. */
    public static class_2561 holoCallLabel() {
        return class_2561.method_43471("gui.playerstatuses.holo.call");
    }

    /** The hologram page indicator; both numbers are shown as at least 1. */
    public static class_2561 holoPageLabel(int page, int total) {
        // Values below 1 are raised, e.g. page 0 of 0 shows as 1 of 1, and -3 of 5 shows as 1 of
        // 5.
        return class_2561.method_43469("gui.playerstatuses.holo.page", Math.max(1, page), Math.max(1, total));
    }

    /**
     * Banner for a received ping; names the hinted item when its description id survives
     * sanitizing, otherwise only the sender.
     */
    public static class_2561 holoPingBanner(String senderName, String hintDescId) {
        // A null or empty sender shows as "?".
        String who = senderName != null && !senderName.isEmpty() ? senderName : "?";
        // An empty result from sanitizeDescId selects the banner without an item; otherwise the
        // sanitized id becomes a translatable argument.
        String what = HoloState.sanitizeDescId(hintDescId);
        return what.isEmpty()
                ? class_2561.method_43469("gui.playerstatuses.holo.ping_banner", who)
                : class_2561.method_43469("gui.playerstatuses.holo.ping_banner_item", who, class_2561.method_43471(what));
    }

    /** Notice for a knock the client received. */
    public static class_2561 holoKnockReceived(String senderName) {
        String who = senderName != null && !senderName.isEmpty() ? senderName : "?";
        return class_2561.method_43469("gui.playerstatuses.holo.knock_received", who);
    }

    /** Sender-side confirmation after a ping. */
    public static class_2561 holoPingSent(String targetName) {
        // A null or empty target shows as "?"; holoKnockReceived and holoKnockSent use the same
        // rule.
        String who = targetName != null && !targetName.isEmpty() ? targetName : "?";
        return class_2561.method_43469("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Sender-side confirmation after a knock. */
    public static class_2561 holoKnockSent(String targetName) {
        String who = targetName != null && !targetName.isEmpty() ? targetName : "?";
        return class_2561.method_43469("gui.playerstatuses.holo.knock_sent", who);
    }
}
