// Stand-in for Brigadier's com.mojang.brigadier.StringReader: a cursor over the command line and its number reading.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

import java.util.function.Function;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public int readInt() throws CommandSyntaxException {
        return readNumber("integer", Integer::valueOf);
    }

    public double readDouble() throws CommandSyntaxException {
        return readNumber("double", Double::valueOf);
    }

    private <N> N readNumber(String kind, Function<String, N> parser) throws CommandSyntaxException {
        int start = cursor;
        while (canRead() && "0123456789.-".indexOf(peek()) >= 0) {
            cursor++;
        }
        String number = string.substring(start, cursor);
        if (number.isEmpty()) {
            throw error("Expected " + kind);
        }
        try {
            return parser.apply(number);
        } catch (NumberFormatException exception) {
            cursor = start;
            throw error("Invalid " + kind + " '" + number + "'");
        }
    }

    /**
     * Brigadier's StringReader has no such method; in this stub every parse error is built here
     * from the whole string and the current cursor.
     */
    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }
}
