/*
 * Registers /playerstatuses, whose optional greedy argument goes to StatusCommands.run as one
 * string, and /afk when the AFK_COMMAND server setting is on. Both handlers wrap the
 * CommandSourceStack as a StatusCommands.Source. They turn the returned CommandReply into chat
 * lines, coloured span by span. The command result is 1 on success and 0 otherwise.
 */
package com.peltatix.playerstatuses.b.forge_26.server;

import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.server.level.ServerPlayer;

/** Forge adapter; parsing and text live in StatusCommands. */
public final class StatusCommand {
    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no argument, run receives an empty string. The suggestions list only three words,
        // but any text is accepted and left to StatusCommands to parse.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // Optional top-level /afk toggle, only registered when the server config enables it.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            // The setting is read once when commands are registered, so changing it takes effect
            // only at the next registration. This core() call may be the first, in which case it
            // starts the core.
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The online count and current time are read on each call and passed in as plain values.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        ServerPlayer player = source.getPlayer();   // null when not run by a player
        // The Source captures player when it is created. language is empty for non-players, and
        // isAdmin asks AdminPermission about the original source each time it is called.
        return new StatusCommands.Source() {
            @Override
            public java.util.UUID player() {
                return player == null ? null : player.getUUID();
            }
            @Override
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }
            @Override
            public boolean isAdmin() {
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(CommandSourceStack source, com.peltatix.playerstatuses.CommandReply reply) {
        for (com.peltatix.playerstatuses.CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one chat message: an empty literal with one styled child per
            // span.
            net.minecraft.network.chat.MutableComponent text = net.minecraft.network.chat.Component.literal("");
            for (com.peltatix.playerstatuses.CommandReply.Span span : line.spans()) {
                text.append(net.minecraft.network.chat.Component
                        .literal(span.text()).withStyle(color(span.style())));
            }
            // sendSuccess is called with false, so successful lines are not broadcast to
            // operators. Failed replies send every line through sendFailure.
            if (reply.success()) {
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        return reply.success() ? 1 : 0;
    }

    private static net.minecraft.ChatFormatting color(com.peltatix.playerstatuses.CommandReply.Style style) {
        return switch (style) {
            case TITLE -> net.minecraft.ChatFormatting.GOLD;
            case LABEL -> net.minecraft.ChatFormatting.GRAY;
            case OK -> net.minecraft.ChatFormatting.GREEN;
            case WARN -> net.minecraft.ChatFormatting.YELLOW;
            case ERROR -> net.minecraft.ChatFormatting.RED;
            case MUTED -> net.minecraft.ChatFormatting.DARK_GRAY;
            default -> net.minecraft.ChatFormatting.WHITE;
        };
    }
}
