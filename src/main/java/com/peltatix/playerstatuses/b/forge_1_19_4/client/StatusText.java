/*
 * Turns a PlayerStatus into the Components shown around a player, and fills the hologram message
 * keys. overheadLabel chooses one text from the activity, the AFK flag with its idle time, or the
 * primary flag. tabSuffix wraps that same label with the status symbol, accent colours and symbols
 * for secondary flags, so the overhead and tab-list wording always agree. The hologram methods
 * fill translation keys and show a missing name as "?".
 */
package com.peltatix.playerstatuses.b.forge_1_19_4.client;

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
 * The player-facing wording of the status feature in one place: turns {@link PlayerStatus}/
 * {@link Activity}/{@link StatusFlag} values into finished {@link Component}s for the overhead
 * label, the tab-list suffix and the hologram messages.
 */
public final class StatusText {
    private StatusText() {
    }

    /**
     * The overhead label: the activity (localized) with an AFK suffix when AFK, or the primary
     * flag when no activity is set. Empty when the status is null or NONE.
     */
    public static Component overheadLabel(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return Component.m_237119_();
        }
        // Idle duration when AFK; the AFK suffix falls back to "AFK" when the duration is empty
        String dur = status.has(StatusFlag.AFK) ? IdleText.duration(status.idleSeconds()) : "";
        if (status.activity() != Activity.NONE) {
            MutableComponent label = Component.m_237115_(status.activity().translationKey());
            if (status.has(StatusFlag.AFK)) {
                // With an activity and AFK, the result is the activity text, then " · " and the
                // idle duration in gold. When IdleText gives an empty string, the literal AFK is
                // shown instead.
                String afkPart = dur.isEmpty() ? "AFK" : dur;
                label.m_7220_(Component.m_237113_(" · " + afkPart).m_130940_(ChatFormatting.GOLD));
            }
            return label;
        }
        // With no activity the primary flag decides the text; when primaryFlag yields null, the
        // label is empty.
        StatusFlag flag = StatusIcon.primaryFlag(status);
        if (flag == StatusFlag.AFK) {
            // Passive AFK: the duration text, or the flag's own name when there is none.
            if (!dur.isEmpty()) {
                // The afk_time key receives the duration text as its argument.
                return Component.m_237110_("gui.playerstatuses.afk_time", dur);
            }
            return Component.m_237115_(StatusFlag.AFK.translationKey());
        }
        return flag != null ? Component.m_237115_(flag.translationKey()) : Component.m_237119_();
    }

    /**
     * The tab-list suffix appended after the player's name: " [symbol label]" in the status's
     * accent color with gray brackets, plus symbols for secondary flags.
     */
    public static Component tabSuffix(PlayerStatus status) {
        if (status == null || status.isNone()) {
            return Component.m_237119_();
        }
        // All parts of the main symbol and label share one style built from the status's accent
        // RGB.
        Style accent = Style.f_131099_.m_131148_(TextColor.m_131266_(StatusIcon.accentRgb(status)));
        MutableComponent out = Component.m_237113_(" [").m_130940_(ChatFormatting.GRAY);

        // Base symbol and label in the accent color
        out.m_7220_(Component.m_237113_(StatusIcon.symbol(status) + " ").m_6270_(accent));
        // Reuses overheadLabel, so the suffix carries exactly the overhead wording, restyled in
        // the accent colour.
        out.m_7220_(overheadLabel(status).m_6881_().m_6270_(accent));

        // Secondary flags as extra symbols, each in its own accent color
        for (StatusFlag extra : StatusIcon.secondaryFlags(status)) {
            // AFK under an activity is already shown in the overhead label.
            if (extra == StatusFlag.AFK && status.activity() != Activity.NONE) {
                continue;
            }
            Style extraStyle = Style.f_131099_.m_131148_(
                    TextColor.m_131266_(StatusIcon.sprite(extra).accentRgb()));
            // Each extra flag is wrapped alone in a status with Activity.NONE so that
            // StatusIcon.symbol is asked about that flag rather than the player's full status.
            out.m_7220_(Component.m_237113_(" " + StatusIcon.symbol(PlayerStatus.of(Activity.NONE, extra)))
                    .m_6270_(extraStyle));
        }
        out.m_7220_(Component.m_237113_("]").m_130940_(ChatFormatting.GRAY));
        return out;
    }

    /** The hologram call label. */
    public static Component holoCallLabel() {
        return Component.m_237115_("gui.playerstatuses.holo.call");
    }

    /** The hologram page label; page and total are at least 1. */
    public static Component holoPageLabel(int page, int totalPages) {
        // A page or total of 0 or less shows as 1.
        return Component.m_237110_("gui.playerstatuses.holo.page",
                Math.max(1, page), Math.max(1, totalPages));
    }

    /** The addressee's ping banner: the item variant when the sanitized {@code hintDescId} is
     * non-empty, otherwise the plain phrase. A missing sender name shows as "?". */
    public static Component holoPingBanner(String senderName, String hintDescId) {
        String sender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        // The sanitized value picks the variant and is also the translation key for the item name.
        String desc = HoloState.sanitizeDescId(hintDescId);
        return desc.isEmpty()
                ? Component.m_237110_("gui.playerstatuses.holo.ping_banner", sender)
                : Component.m_237110_("gui.playerstatuses.holo.ping_banner_item",
                        sender, Component.m_237115_(desc));
    }

    /** Sender confirmation for a ping. */
    public static Component holoPingSent(String targetName) {
        // An empty or null name shows as "?", the same rule the banner and knock messages use.
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.m_237110_("gui.playerstatuses.holo.ping_sent", target);
    }

    /** Shown when someone knocks on you. */
    public static Component holoKnockReceived(String senderName) {
        String sender = senderName == null || senderName.isEmpty() ? "?" : senderName;
        return Component.m_237110_("gui.playerstatuses.holo.knock_received", sender);
    }

    /** Sender confirmation for a knock. */
    public static Component holoKnockSent(String targetName) {
        String target = targetName == null || targetName.isEmpty() ? "?" : targetName;
        return Component.m_237110_("gui.playerstatuses.holo.knock_sent", target);
    }
}
