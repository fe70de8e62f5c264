/*
 * Turns a PlayerStatus into chat components for the overhead label and the tab-list suffix, and
 * builds the translatable HUD and chat messages for holo calls, pings and knocks. tabSuffix wraps
 * the output of overheadLabel in brackets and adds extra flag symbols, so both share the same
 * choice of activity over flag. All methods are stateless and static.
 */
package com.peltatix.playerstatuses.b.forge_1_20_4.client;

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

/**
 * Client-side labels. The overhead nametag uses real status/activity names; the tab suffix adds
 * icon symbols next to player names. Translation keys live under {@code gui.playerstatuses.*}.
 */
public final class StatusText {

    private StatusText() {}

    /**
     * Overhead label text. A set {@link Activity} wins and gets a gold {@code · <duration>} (or
     * {@code · AFK}) suffix when also away. Otherwise an AFK primary flag shows its duration if
     * known, else the bare flag name; any other primary flag shows its name.
     */
    public static Component overheadLabel(PlayerStatus status) {
        // A null or empty status gives an empty component, so callers can append the result
        // without checking.
        if (status == null || status.isNone()) return Component.empty();
        // The duration is computed only for AFK statuses, and an empty string means IdleText
        // produced no duration text.
        String duration = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";

        if (status.activity() != Activity.NONE) {
            MutableComponent main = Component.translatable(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // With an activity set and AFK but no duration, the result is the activity name
                // followed by " · AFK" in gold.
                String dur = duration.isEmpty() ? "AFK" : duration;
                main.append(Component.literal(" · " + dur).withStyle(ChatFormatting.GOLD));
            }
            return main;
        }
        StatusFlag primary = StatusIcon.primaryFlag(status);
        if (primary == StatusFlag.AFK) {
            return duration.isEmpty()
                    ? Component.translatable(StatusFlag.AFK.translationKey())
                    : Component.translatable("gui.playerstatuses.afk_time", duration);
        }
        // With no activity and no primary flag, the label is empty.
        return primary == null
                ? Component.empty()
                : Component.translatable(primary.translationKey());
    }

    /** Appended to vanilla tab names when tab status suffixes are enabled. */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) return Component.empty();
        // The main symbol and label take the status accent colour; each extra flag adds its own
        // symbol in its sprite's accent colour.
        Style primaryStyle = Style.EMPTY.withColor(TextColor.fromRgb(StatusIcon.accentRgb(status)));
        // The suffix reads as a gray " [", the status symbol and label in the status accent
        // colour, one symbol per extra flag, then a gray "]".
        MutableComponent out = Component.literal(" [").withStyle(ChatFormatting.GRAY);
        out.append(Component.literal(StatusIcon.symbol(status) + " ").withStyle(primaryStyle));
        // copy gives a MutableComponent that can take the accent style.
        out.append(overheadLabel(status).copy().withStyle(primaryStyle));
        for (StatusFlag flag : StatusIcon.secondaryFlags(status)) {
            // With an activity set, AFK is already part of the label text.
            if (flag == StatusFlag.AFK && status.activity() != Activity.NONE) continue;
            Style style = Style.EMPTY.withColor(
                    TextColor.fromRgb(StatusIcon.sprite(flag).accentRgb()));
            // A status made from this flag alone, with no activity, is built so symbol() returns
            // that flag's own symbol.
            out.append(Component.literal(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, flag))).withStyle(style));
        }
        out.append(Component.literal("]").withStyle(ChatFormatting.GRAY));
        return out;
    }

    /** Small HUD kicker shown above the visible page label. */
    public static Component holoCallLabel() {
        return Component.translatable("gui.playerstatuses.holo.call");
    }

    /** Small HUD page label for the projection stack. */
    public static Component holoPageLabel(int pageNumber, int pageCount) {
        // Page numbers below 1, including 0, are shown as 1.
        return Component.translatable("gui.playerstatuses.holo.page", Math.max(1, pageNumber), Math.max(1, pageCount));
    }

    /**
     * Banner shown when a projection ping arrives. Uses the item variant when the sanitized
     * {@code descId} is not empty, otherwise the short form with just the sender.
     */
    public static Component holoPingBanner(String senderName, String descId) {
        // A null or empty sender name is shown as "?"; the other message builders below treat
        // missing names the same way.
        String sender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        String cleanDesc = HoloState.sanitizeDescId(descId);
        if (!cleanDesc.isEmpty()) {
            // Resolve the descId on the recipient's side so it is shown in their language.
            Component what = Component.translatable(cleanDesc);
            return Component.translatable("gui.playerstatuses.holo.ping_banner_item", sender, what);
        }
        return Component.translatable("gui.playerstatuses.holo.ping_banner", sender);
    }

    /** Sender-side message confirming a ping was dispatched. */
    public static Component holoPingSent(String targetName) {
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.ping_sent", target);
    }

    /** Recipient-side message for a received knock. */
    public static Component holoKnockReceived(String senderName) {
        String sender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.translatable("gui.playerstatuses.holo.knock_received", sender);
    }

    /** Sender-side message confirming a knock was dispatched. */
    public static Component holoKnockSent(String targetName) {
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.translatable("gui.playerstatuses.holo.knock_sent", target);
    }

}
