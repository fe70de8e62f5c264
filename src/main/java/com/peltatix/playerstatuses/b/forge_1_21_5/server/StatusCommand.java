/*
 * Registers the chat commands and adapts them to the shared StatusCommands logic. Each command
 * builds a Source view of the caller and passes it, with the server core and the current time, to
 * StatusCommands. The returned CommandReply is turned into coloured chat lines. /playerstatuses
 * accepts any trailing text as one greedy argument. /afk exists only when the AFK_COMMAND setting
 * is on at registration time.
 */
package com.peltatix.playerstatuses.b.forge_1_21_5.server;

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

/** Server-side {@code /playerstatuses} command and the optional {@code /afk} command. */
public final class StatusCommand {
    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // Suggestions offer three words, but the greedy argument accepts any text and leaves
        // parsing to StatusCommands.run; with no arguments an empty string is passed.
        dispatcher.register(Commands.literal("playerstatuses")
            .executes(ctx -> run(ctx, ""))
            .then(Commands.argument("args", StringArgumentType.greedyString())
                .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                    Arrays.asList("status", "reload", "help"), builder))
                .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // The setting is read once here, and calling core() starts the status server if it has not
        // started yet; a later change to the setting takes effect only when commands are
        // registered again.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(Commands.literal("afk")
                .executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The online count from the player list is passed to StatusCommands.run together with the
        // time.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online,
            System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        // Null when the command comes from a non-player source such as the console; the Source
        // methods then report a null id and an empty language.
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
                // Evaluated on each call against the original command source.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // An empty literal as the root lets each appended span keep its own style.
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            // Each line is sent as its own message: success lines without broadcasting to
            // operators, failure lines as failure messages.
            if (reply.success()) {
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        // Brigadier's result value: 1 on success, 0 otherwise.
        return reply.success() ? 1 : 0;
    }

    private static ChatFormatting color(CommandReply.Style style) {
        return switch (style) {
            case TITLE -> ChatFormatting.GOLD;
            case LABEL -> ChatFormatting.GRAY;
            case OK -> ChatFormatting.GREEN;
            case WARN -> ChatFormatting.YELLOW;
            case ERROR -> ChatFormatting.RED;
            case MUTED -> ChatFormatting.DARK_GRAY;
            // Any style without a mapping falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
