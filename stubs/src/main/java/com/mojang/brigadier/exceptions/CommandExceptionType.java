// Stand-in for Mojang's Brigadier CommandExceptionType (not served here): only what this mod calls.
package com.mojang.brigadier.exceptions;

public interface CommandExceptionType {
}
