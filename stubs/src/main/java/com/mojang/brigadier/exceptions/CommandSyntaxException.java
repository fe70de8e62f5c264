// Stand-in for Brigadier's CommandSyntaxException, not the real one: a checked exception carrying
// the parse failure message and the cursor where parsing stopped.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final int cursor;

    public CommandSyntaxException(String message, int cursor) {
        super(message);
        this.cursor = cursor;
    }
}
