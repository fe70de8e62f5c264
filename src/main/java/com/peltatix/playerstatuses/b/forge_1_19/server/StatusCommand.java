/*
 * Registers /playerstatuses and, when the setting is enabled, /afk, adapting Brigadier command
 * sources to the loader-independent StatusCommands. Each execution builds a StatusCommands.Source
 * for the caller and passes it, with the started core and the current time, to StatusCommands. The
 * returned CommandReply is turned into colored chat lines. Its success flag decides both how the
 * lines are sent and the command's integer result.
 */
package com.peltatix.playerstatuses.b.forge_1_19.server;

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

public final class StatusCommand {

    private StatusCommand() {
    }

    public static void register(CommandDispatcher<CommandSourceStack> dispatcher) {
        // The bare command runs with "" as its arguments; otherwise the rest of the input, spaces
        // included, arrives as one greedy string. Suggestions offer status, reload and help.
        dispatcher.register(Commands.m_82127_("playerstatuses")
                .executes(ctx -> run(ctx, ""))
                .then(Commands.m_82129_("args", StringArgumentType.greedyString())
                        .suggests((ctx, builder) -> SharedSuggestionProvider.m_82970_(
                                Arrays.asList("status", "reload", "help"), builder))
                        .executes(ctx -> run(ctx,
                                StringArgumentType.getString(ctx, "args")))));
        // Calling core() here starts the core if needed. The setting is read only when commands
        // are registered, so a change takes effect at the next registration.
        if (ServerSide.core().settings().get(ServerSettings.AFK_COMMAND)) {
            // Optional /afk shortcut, registered only when enabled in the server settings.
            dispatcher.register(Commands.m_82127_("afk").executes(StatusCommand::afk));
        }
    }

    /**
     * Serves both the bare and argument forms; StatusCommands gets the caller, the started core,
     * the online count and the current time in milliseconds.
     */
    private static int run(CommandContext<CommandSourceStack> ctx, String args) {
        CommandSourceStack source = ctx.getSource();
        int online = source.m_81377_().m_6846_().m_11309_();
        return reply(source, StatusCommands.run(args, of(source), ServerSide.core(),
                online, System.currentTimeMillis()));
    }

    private static int afk(CommandContext<CommandSourceStack> ctx) {
        CommandSourceStack source = ctx.getSource();
        return reply(source, StatusCommands.afk(of(source), ServerSide.core(),
                System.currentTimeMillis()));
    }

    /**
     * The player is read once, when the Source is built. Without a player, player() gives null and
     * language() gives "", while isAdmin still checks the source.
     */
    private static StatusCommands.Source of(CommandSourceStack source) {
        ServerPlayer player = source.m_230896_();
        return new StatusCommands.Source() {
            @Override
            public UUID player() {
                return player == null ? null : player.m_20148_();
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

    private static int reply(CommandSourceStack source, CommandReply reply) {
        for (CommandReply.Line line : reply.lines()) {
            // Each line starts from an empty component, and every span is appended in order,
            // colored by its style.
            MutableComponent text = Component.m_237113_("");
            for (CommandReply.Span span : line.spans()) {
                text.m_7220_(Component.m_237113_(span.text()).m_130940_(color(span.style())));
            }
            // Successful replies go out as feedback and failed ones as errors, one message per
            // reply line.
            if (reply.success()) {
                source.m_81354_(text, false);
            } else {
                source.m_81352_(text);
            }
        }
        // Brigadier takes this as the command result: 1 for success, 0 for failure.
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
            // Any style not listed above is shown in white.
            default -> ChatFormatting.WHITE;
        };
    }
}
