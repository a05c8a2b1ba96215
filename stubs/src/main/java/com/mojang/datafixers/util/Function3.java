// Stand-in for DataFixerUpper's Function3 (not served here): a function of 3 arguments, for RecordCodecBuilder.
package com.mojang.datafixers.util;

@FunctionalInterface
public interface Function3<T1, T2, T3, R> {
    R apply(T1 t1, T2 t2, T3 t3);
}
