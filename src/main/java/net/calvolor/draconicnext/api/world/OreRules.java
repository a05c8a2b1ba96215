package net.calvolor.draconicnext.api.world;

import java.util.function.IntUnaryOperator;

public interface OreRules {
    int draconiumDust(int depth, IntUnaryOperator uniform);

    int draconiumExperience(int depth, IntUnaryOperator uniform);
}
