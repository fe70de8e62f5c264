/*
 * Registers /playerstatuses on the Brigadier dispatcher, plus /afk when the AFK_COMMAND setting is
 * on. Both commands build a StatusCommands.Source from the command source and pass it, with the
 * started core and the current time, to the shared StatusCommands logic. The returned CommandReply
 * is turned into colored chat lines. The command result is 1 for a successful reply and 0
 * otherwise.
 */
package com.peltatix.playerstatuses.b.forge_1_21_1.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.arguments.StringArgumentType;
import com.mojang.brigadier.context.CommandContext;

import java.util.Arrays;
import java.util.UUID;

import net.minecraft.ChatFormatting;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.commands.SharedSuggestionProvider;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brigadier registration for {@code /playerstatuses} and — when enabled in
 * server settings — top-level {@code /afk}. Subcommand behavior lives in the
 * shared {@code StatusCommands}; this is only the Brigadier registration plus
 * output rendering.
 */
public final class StatusCommand {

    private StatusCommand() {}

    /** Registers the command (and {@code /afk} when enabled) on the server dispatcher. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Bare /playerstatuses runs with an empty argument string. Otherwise the rest of the
        // input, spaces included, is one greedy argument, and status, reload and help are
        // suggested where they match the typed text.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // The setting is read when this method runs, and calling core() here starts the core and
        // loads its config if nothing has done so yet. A changed setting affects /afk only when
        // commands are registered again.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The online player count is passed to StatusCommands along with the raw argument string.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online,
                System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** Identity and permission facts taken from the command source. */
    private static StatusCommands.Source of(CommandSourceStack source) {
        // Null when the source is not a player, such as the server console. In that case player()
        // returns null and language() returns an empty string.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.getUUID();
            }

            @Override
            public String language() {
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                // Admin status is evaluated on every call, from the command source rather than the
                // player.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    /** Renders a CommandReply into styled chat lines. */
    private static int reply(CommandSourceStack source, CommandReply reply) {
        // Each reply line becomes its own chat message, built from its spans, with each span
        // colored by its style.
        for (CommandReply.Line line : reply.lines()) {
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            if (reply.success()) {
                // Success lines go to sendSuccess without broadcasting to operators; failure lines
                // go to sendFailure.
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        return reply.success() ? 1 : 0;
    }

    /** Maps a semantic reply style to a chat color. */
    private static ChatFormatting color(CommandReply.Style style) {
        return switch (style) {
            case TITLE -> ChatFormatting.GOLD;
            case LABEL -> ChatFormatting.GRAY;
            case OK -> ChatFormatting.GREEN;
            case WARN -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
            case MUTED -> ChatFormatting.DARK_GRAY;
            // Any style not listed above renders white.
            default -> ChatFormatting.WHITE;
        };
    }
}
