// Stand-in for Brigadier's com.mojang.brigadier.exceptions.CommandSyntaxException: a parse error with its input and cursor.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message, String input, int cursor) {
        super(message);
        this.input = input;
        this.cursor = cursor;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    public Message getRawMessage() {
        // Brigadier's getMessage appends the input and cursor context; here it is the bare text.
        return this::getMessage;
    }
}
