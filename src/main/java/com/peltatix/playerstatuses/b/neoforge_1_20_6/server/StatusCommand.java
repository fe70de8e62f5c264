/*
 * Registers /playerstatuses and, when the server settings allow it, /afk with Brigadier, and
 * forwards both to StatusCommands. Each call builds a Source view of the caller and passes it,
 * with the core and the current time, to StatusCommands. The returned CommandReply is turned line
 * by line into colored chat components. Its success flag chooses both how the lines are sent and
 * the numeric result.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_6.server;

import com.peltatix.playerstatuses.CommandReply;
import com.peltatix.playerstatuses.ServerSettings;
import com.peltatix.playerstatuses.StatusCommands;
import com.mojang.brigadier.Command;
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
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Brigadier wiring for {@code /playerstatuses}: the logic lives in {@link StatusCommands};
 * this class adapts the command source and writes the reply back to it.
 *
 * <p>Registers {@code /afk} only when it is enabled in the server settings.
 */
public final class StatusCommand {
    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no arguments the command runs with an empty string. Otherwise the whole rest of the
        // input is one greedy argument, and three first words are suggested.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));

        // The AFK setting is read once at registration, which also starts the core if needed. A
        // later change takes effect only when commands are registered again.
        if (ServerSide.core().settings()
                .get(ServerSettings.AFK_COMMAND).booleanValue()) {
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();

        MinecraftServer server = source.getServer();
        // The online count is read from the player list on each call.
        int online = server.getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(), online,
                System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** How the command source is seen by {@link StatusCommands}. */
    private static StatusCommands.Source of(CommandSourceStack source) {
        // Null for non-player sources such as the console; player() then returns null and
        // language() an empty string.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            public UUID player() { return player == null ? null : player.getUUID(); }
            public String language() { return player == null ? "" : PlayerLanguage.of(player); }
            // The admin check runs each time StatusCommands asks, not once when the Source is
            // built.
            public boolean isAdmin() { return AdminPermission.isAdmin(source); }
        };
    }

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each reply line becomes one chat message built from styled spans appended to an
            // empty literal.
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            if (reply.success()) {
                // The false flag keeps the success message from also being broadcast to operators.
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        // Returns 1 on success and 0 on failure, so callers such as command blocks can see the
        // outcome.
        return reply.success() ? Command.SINGLE_SUCCESS : 0;
    }

    private static ChatFormatting color(CommandReply.Style style) {
        switch (style) {
            case TITLE: return ChatFormatting.GOLD;
            case LABEL: return ChatFormatting.GRAY;
            case OK: return ChatFormatting.GREEN;
            case WARN: return ChatFormatting.YELLOW;
            case ERROR: return ChatFormatting.RED;
            case MUTED: return ChatFormatting.DARK_GRAY;
            // Any style without its own case is rendered white.
            default: return ChatFormatting.WHITE;
        }
    }
}
