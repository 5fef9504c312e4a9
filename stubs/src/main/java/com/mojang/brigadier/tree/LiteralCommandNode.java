// Stand-in for Mojang's Brigadier LiteralCommandNode (not served here): only what this mod calls.
package com.mojang.brigadier.tree;

import com.mojang.brigadier.Command;
import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContextBuilder;
import com.mojang.brigadier.context.StringRange;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.function.Predicate;

public class LiteralCommandNode<S> extends CommandNode<S> {
    private final String literal;

    public LiteralCommandNode(String literal, Command<S> command, Predicate<S> requirement) {
        super(command, requirement);
        this.literal = literal;
    }

    public String getLiteral() {
        return literal;
    }

    @Override
    public String getName() {
        return literal;
    }

    @Override
    public String getUsageText() {
        return literal;
    }

    @Override
    public void parse(StringReader reader, CommandContextBuilder<S> contextBuilder) throws CommandSyntaxException {
        int start = reader.getCursor();
        if (reader.canRead(literal.length())
                && reader.getString().startsWith(literal, start)
                && (!reader.canRead(literal.length() + 1) || reader.getString().charAt(start + literal.length()) == ' ')) {
            reader.setCursor(start + literal.length());
            contextBuilder.withNode(this, StringRange.between(start, reader.getCursor()));
            return;
        }
        throw CommandSyntaxException.BUILT_IN_EXCEPTIONS.literalIncorrect().createWithContext(reader, literal);
    }

    @Override
    public String toString() {
        return "<literal " + literal + ">";
    }
}
