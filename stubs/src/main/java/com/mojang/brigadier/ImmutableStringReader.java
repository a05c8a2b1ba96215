// Stand-in for Brigadier's ImmutableStringReader (not served here): a read-only view of a StringReader.
package com.mojang.brigadier;

public interface ImmutableStringReader {
    String getString();

    int getCursor();

    int getRemainingLength();

    String getRemaining();

    boolean canRead(int length);

    boolean canRead();

    char peek();
}
