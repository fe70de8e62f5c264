/*
 * Turns a shared PlayerStatus into Minecraft text. overheadLabel names the activity or the primary
 * flag and formats AFK idle time, while tabSuffix wraps that label and the status symbol in
 * coloured brackets. The settings preview and TabListDecorator both use tabSuffix. The other
 * static helpers build translatable hologram messages, putting "?" in place of a missing name. The
 * class holds no state.
 */
package com.peltatix.playerstatuses.b.forge_1_21_10.client;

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

/** Builds the Minecraft {@link Component} text for a shared {@link PlayerStatus}; symbols,
 *  colours and flag priority come from the shared {@link StatusIcon}. */
public final class StatusText {

    private StatusText() {}

    /** The overhead label, or {@code EMPTY} when there is nothing to show. An activity names the
     *  action and appends the AFK part in gold; without an activity the primary flag is named. */
    public static Component overheadLabel(final PlayerStatus status) {
        // Null and empty statuses return early. The duration is computed only when the AFK flag is
        // set, so otherwise dur is empty.
        if (status == null || status.isNone()) return Component.empty();
        final String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            // Activity name, then " · AFK" or " · <duration>" in gold.
            final MutableComponent label = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // An empty duration falls back to the word AFK, so the gold part always appears
                // when the flag is set.
                final String afk = dur.isEmpty() ? "AFK" : dur;
                label.append(Component.literal(" · " + afk).withStyle(ChatFormatting.GOLD));
            }
            return label;
        }
        // With no activity, the primary flag decides: AFK with a duration uses the afk_time key
        // with the duration as its argument, and AFK without one uses the flag's own name. Any
        // other flag gives its name, and no flag gives an empty label.
        final StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            return dur.isEmpty() ? Component.translatable(StatusFlag.AFK.translationKey())
                    : Component.translatable("gui.playerstatuses.afk_time", dur);
        }
        if (flag != null) return Component.translatable(flag.translationKey());
        return Component.empty();
    }

    /** The tab-list entry suffix, or {@code EMPTY} when there is nothing to show: the symbol and
     *  overhead label in the accent colour inside gray brackets, followed by the symbols of any
     *  secondary flags in their own colours. */
    public static Component tabSuffix(final PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        // The status accent colours the symbol and the label, while the brackets stay gray.
        final Style accent = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        final MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").setStyle(accent));
        // copy() lets setStyle apply the accent without changing the component overheadLabel
        // returned.
        out.append(overheadLabel(status).copy().setStyle(accent));
        // Secondary flags, each in their own colour.
        for (final StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) continue; // already in the overhead label
            final Style extraStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.sprite(extra).accentRgb()));
            // A one-flag status with no activity is built only to look up that flag's symbol
            // through StatusIcon.symbol.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra))).setStyle(extraStyle));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    // ---- hologram projection text ----

    /** Label of the projection call control. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Page counter of a paginated projection; both numbers are at least 1. */
    public static Component holoPageLabel(final int page, final int pages) {
        // Both values are raised to at least 1, so page 0 of 0 shows as 1 of 1; page is not capped
        // at pages.
        return Component.translatable("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, pages));
    }

    /** Chat banner of a received hologram ping — names the item when the hint is a usable
     *  description id, a plain ping otherwise. */
    public static Component holoPingBanner(final String senderName, final String hintDescId) {
        final String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        // The sanitized id decides the form: empty gives the plain banner, otherwise it is used as
        // a translation key for the item name.
        final String desc = HoloState.sanitizeDescId(hintDescId);
        return desc.isEmpty()
                ? Component.translatable("gui.playerstatuses.holo.ping_banner", who)
                : Component.translatable("gui.playerstatuses.holo.ping_banner_item",
                        who, Component.translatable(desc));
    }

    /** Sender feedback after a ping was sent to {@code targetName}. */
    public static Component holoPingSent(final String targetName) {
        final String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", who);
    }

    /** Message shown when a knock from {@code senderName} is received. */
    public static Component holoKnockReceived(final String senderName) {
        final String who = (senderName == null || senderName.isEmpty()) ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", who);
    }

    /** Sender feedback after a knock was sent to {@code targetName}. */
    public static Component holoKnockSent(final String targetName) {
        final String who = (targetName == null || targetName.isEmpty()) ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", who);
    }
}
