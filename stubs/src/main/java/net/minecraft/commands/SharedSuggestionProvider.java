// Stand-in for Minecraft's SharedSuggestionProvider (official names with SRG aliases), not the
// real one: offers the given words that start with what was typed.
package net.minecraft.commands;

import com.mojang.brigadier.suggestion.Suggestions;
import com.mojang.brigadier.suggestion.SuggestionsBuilder;

import java.util.Locale;
import java.util.concurrent.CompletableFuture;

public interface SharedSuggestionProvider {
    static CompletableFuture<Suggestions> suggest(Iterable<String> words, SuggestionsBuilder builder) {
        String typed = builder.getRemaining().toLowerCase(Locale.ROOT);
        for (String word : words) {
            if (word.toLowerCase(Locale.ROOT).startsWith(typed)) builder.suggest(word);
        }
        return builder.buildFuture();
    }

    static CompletableFuture<Suggestions> m_82970_(Iterable<String> words, SuggestionsBuilder builder) {
        return suggest(words, builder);
    }
}
