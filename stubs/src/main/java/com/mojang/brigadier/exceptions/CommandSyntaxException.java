// Stand-in for Mojang's Brigadier CommandSyntaxException (not served here): only what this mod calls.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

public class CommandSyntaxException extends Exception {
    public static final int CONTEXT_AMOUNT = 10;
    public static final BuiltInExceptions BUILT_IN_EXCEPTIONS = new BuiltInExceptions();

    private final CommandExceptionType type;
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(CommandExceptionType type, Message message) {
        this(type, message, null, -1);
    }

    public CommandSyntaxException(CommandExceptionType type, Message message, String input, int cursor) {
        // Stack traces are never written here. Brigadier instead passes its static
        // ENABLE_COMMAND_STACK_TRACES flag, which is true by default, as both writableStackTrace
        // and enableSuppression.
        super(message.getString(), null, false, false);
        this.type = type;
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    @Override
    public String getMessage() {
        String m = message.getString();
        String context = getContext();
        return context == null ? m : m + " at position " + cursor + ": " + context;
    }

    public Message getRawMessage() {
        return message;
    }

    /** The text just before the error position, then "<--[HERE]". */
    public String getContext() {
        if (input == null || cursor < 0) return null;
        int c = Math.min(input.length(), cursor);
        StringBuilder sb = new StringBuilder();
        if (c > CONTEXT_AMOUNT) sb.append("...");
        sb.append(input, Math.max(0, c - CONTEXT_AMOUNT), c);
        return sb.append("<--[HERE]").toString();
    }

    public CommandExceptionType getType() {
        return type;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }
}
