/*
 * Registers /playerstatuses, plus /afk when the server settings enable it, and bridges Brigadier
 * to StatusCommands. Each command builds a Source from the command source stack and passes it,
 * with the core and the current time, to StatusCommands. The returned CommandReply is then sent
 * line by line, with colours taken from its span styles. The command result is 1 on success and 0
 * otherwise. register calls ServerSide.core(), so it also starts the core if it is not yet
 * running.
 */
package com.peltatix.playerstatuses.b.forge_1_20_6.server;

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
 * /playerstatuses — суб-команды через {@link StatusCommands}. Права —
 * {@link AdminPermission}.
 */
public final class StatusCommand {
    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // A bare /playerstatuses runs with empty args. Otherwise the rest of the line, spaces
        // included, is one greedy string: "/playerstatuses status foo" passes "status foo". The
        // suggestions offer status, reload and help but do not limit the input.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.suggest(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx,
                                StringArgumentType.getString(ctx, "args")))));
        // /afk регистрируется, только если включён в настройках сервера.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            // The setting is read only while commands are registered, so changing it later has no
            // effect until the next registration.
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The online player count is passed to StatusCommands along with the core and the current
        // time.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    private static StatusCommands.Source of(CommandSourceStack source) {
        // Null for a non-player source such as the console. Source then reports a null player and
        // an empty language.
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
                // Evaluated each time isAdmin is called, against the original source.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    /**
     * Each reply line becomes one chat message built from styled spans, and on failure every line
     * goes out through sendFailure. A reply with no lines sends nothing but still returns 1 or 0.
     */
    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            if (reply.success()) {
                // sendSuccess takes a supplier. Passing false keeps the message from being
                // broadcast to operators.
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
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
            // Any style not listed above falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
