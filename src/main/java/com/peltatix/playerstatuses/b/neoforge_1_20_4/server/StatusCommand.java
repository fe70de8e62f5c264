/*
 * Registers /playerstatuses, and /afk when the server settings enable it, with Brigadier, and
 * turns each call into a StatusCommands call on the shared core. of adapts the command source into
 * the player, language and admin check that the core asks for. reply renders the returned
 * CommandReply as coloured chat lines and maps its success onto the command result. Nothing is
 * kept between calls.
 */
package com.peltatix.playerstatuses.b.neoforge_1_20_4.server;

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
 * Регистрация {@code /playerstatuses} и (если включено в настройках) {@code /afk} для
 * NeoForge: тонкая обёртка над платформонезависимой логикой {@code StatusCommands}
 * ядра — здесь только разбор аргументов/прав и пересылка текста.
 */
public final class StatusCommand {

    private StatusCommand() {
    }

    /** Вызывается из серверного обработчика NeoForge RegisterCommandsEvent. */
    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // With no arguments the command runs with an empty string. Otherwise the greedy argument
        // passes everything after the literal, spaces included, as one string.
        dispatcher.register(Commands.literal("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.argument("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) ->
                                SharedSuggestionProvider.suggest(Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx, StringArgumentType.getString(ctx, "args")))));
        // The setting is read once, at registration, and this core() call starts the core if it
        // hasn't started yet. A later change to the setting adds or removes /afk only when
        // commands are registered again.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            dispatcher.register(Commands.literal("afk").executes(StatusCommand::afk));
        }
    }

    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        // The current online count is passed along with the arguments to StatusCommands.run.
        int online = source.getServer().getPlayerList().getPlayerCount();
        return reply(source, StatusCommands.run(
                args, of(source), ServerSide.core(), online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(), System.currentTimeMillis()));
    }

    /** Источник для логики из {@code StatusCommands}: игрок, его язык и право админа. */
    private static StatusCommands.Source of(CommandSourceStack source) {
        // Captured once per call. It is null when the source is not a player, such as the console,
        // and then player() returns null and language() returns an empty string.
        ServerPlayer player = source.getPlayer();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.getUUID();
            }

            @Override
            public String language() {
                // Язык берётся у игрока; у консоли — пустой.
                return player == null ? "" : PlayerLanguage.of(player);
            }

            @Override
            public boolean isAdmin() {
                // Checked against the captured source each time the core asks.
                return AdminPermission.isAdmin(source);
            }
        };
    }

    /** Отправляет ответ построчно, раскрашивая фрагменты по их стилю. */
    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Starting from an empty literal and appending the spans lets each span keep its own
            // colour within one line.
            MutableComponent text = Component.literal("");
            for (CommandReply.Span span : line.spans()) {
                text.append(Component.literal(span.text()).withStyle(color(span.style())));
            }
            // Every line of a reply takes the same route: all go out as success, with broadcasting
            // to operators off, or all go out as failure.
            if (reply.success()) {
                source.sendSuccess(() -> text, false);
            } else {
                source.sendFailure(text);
            }
        }
        // This is the Brigadier result: 1 on success, 0 otherwise. A reply with no lines sends
        // nothing but still returns it.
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
            // Any style not listed here falls back to white.
            default -> ChatFormatting.WHITE;
        };
    }
}
