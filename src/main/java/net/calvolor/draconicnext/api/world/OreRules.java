/*
 * Computes draconium ore drops and experience from fortune, drawing randomness through a
 * caller-supplied IntUnaryOperator.
 */
package net.calvolor.draconicnext.api.world;

import java.util.function.IntUnaryOperator;

public interface OreRules {
    int draconiumDust(int fortune, IntUnaryOperator randomInt);

    int draconiumExperience(int fortune, IntUnaryOperator randomInt);
}
