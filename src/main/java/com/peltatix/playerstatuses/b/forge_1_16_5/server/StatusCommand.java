/*
 * Registers /playerstatuses and, when the setting allows it, /afk with Brigadier. Each command
 * builds a StatusCommands.Source adapter for the caller, passes it to the shared StatusCommands
 * logic with ServerSide.core(), and turns the returned CommandReply into coloured chat lines.
 * Success lines and failure lines go through different CommandSource methods, and the command
 * result is 1 or 0.
 */
package com.peltatix.playerstatuses.b.forge_1_16_5.server;

import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

import net.minecraft.command.CommandSource;
import net.minecraft.command.Commands;
import net.minecraft.command.ISuggestionProvider;
import net.minecraft.util.text.IFormattableTextComponent;
import net.minecraft.util.text.StringTextComponent;
import net.minecraft.util.text.TextFormatting;

/**
 * Thin Brigadier binding for {@code /playerstatuses} and the optional {@code /afk}:
 * the command logic lives in the shared {@link StatusCommands}, and its reply
 * lines are rendered here as coloured chat text.
 */
public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSource> dispatcher) {
        // The bare command runs with an empty args string. The greedy argument takes the rest of
        // the line as one string for StatusCommands.run to parse, and status, reload and help are
        // offered as suggestions.
        dispatcher.register(Commands.func_197057_a("playerstatuses")
            .executes(ctx -> run(ctx, ""))
            .then(Commands.func_197056_a("args", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> ISuggestionProvider.func_197005_b(
                    Arrays.asList("status", "reload", "help"), builder))
                .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // /afk is registered only when the AFK command setting is enabled.
        if (ServerSide.core().settings().get(com.peltatix.playerstatuses.ServerSettings.AFK_COMMAND)) {
            dispatcher.register(Commands.func_197057_a("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSource> ctx, String args) {
        CommandSource source = ctx.getSource();
        // The online player count and the current time are passed into the shared logic rather
        // than read there.
        int online = source.func_197028_i().func_184103_al().func_72394_k();
        return reply(source,
            StatusCommands.run(args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSource> ctx) {
        CommandSource source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /**
     * player is null for sources that are not players; such sources report a null UUID and an
     * empty language, while isAdmin returns true for them.
     */
    private static StatusCommands.Source of(CommandSource source) {
        net.minecraft.entity.player.ServerPlayerEntity player =
            source.func_197022_f() instanceof net.minecraft.entity.player.ServerPlayerEntity
                ? (net.minecraft.entity.player.ServerPlayerEntity) source.func_197022_f() : null;
        return new StatusCommands.Source() {
            public java.util.UUID player() { return player == null ? null : player.func_110124_au(); }

            // The language is read on each call, through PlayerLanguage's cached lookup.
            public String language() { return player == null ? "" : PlayerLanguage.of(player); }

            public boolean isAdmin() { return AdminPermission.isAdmin(source); }
        };
    }

    /**
     * Every line is sent in the same mode: all through func_197030_a with false when the reply
     * succeeded, otherwise all through func_197021_a. The 1 or 0 returned is the command's
     * Brigadier result.
     */
    private static int reply(CommandSource source, com.peltatix.playerstatuses.CommandReply reply) {
        for (com.peltatix.playerstatuses.CommandReply.Line line : reply.lines()) {
            // An empty root component, with each span appended as its own child, so every span
            // keeps its own colour.
            IFormattableTextComponent msg = new StringTextComponent("");
            for (com.peltatix.playerstatuses.CommandReply.Span span : line.spans()) {
                msg.func_230529_a_(new StringTextComponent(span.text()).func_240699_a_(color(span.style())));
            }
            if (reply.success()) {
                source.func_197030_a(msg, false);
            } else {
                source.func_197021_a(msg);
            }
        }
        return reply.success() ? 1 : 0;
    }

    private static TextFormatting color(com.peltatix.playerstatuses.CommandReply.Style style) {
        switch (style) {
            case TITLE: return TextFormatting.GOLD;
            case LABEL: return TextFormatting.GRAY;
            case OK: return TextFormatting.GREEN;
            case WARN: return TextFormatting.YELLOW;
            case ERROR: return TextFormatting.RED;
            case MUTED: return TextFormatting.DARK_GRAY;
            // Any style not listed above is shown in white.
            default: return TextFormatting.WHITE;
        }
    }
}
