/*
 * An immutable fusion plan whose constructor throws on any out-of-range field, so every instance
 * holds valid values.
 */
package net.calvolor.draconicnext.api.fusion;

import java.util.Objects;

public record FusionPlan(String recipeId, long energy,
                         int injectors, int recipeTier, int injectorTier) {
    public FusionPlan {
        Objects.requireNonNull(recipeId, "recipeId");
        // injectorTier must lie between recipeTier and TIERS - 1; with TIERS 4, recipeTier 2 and
        // injectorTier 1 throws, while 2 and 3 pass.
        if (recipeId.isBlank() || energy <= 0
                || injectors < 1 || injectors > FusionRules.MAX_INGREDIENTS
                || recipeTier < 0 || recipeTier >= FusionRules.TIERS
                || injectorTier < recipeTier
                || injectorTier >= FusionRules.TIERS) {
            throw new IllegalArgumentException("Invalid fusion plan");
        }
    }
}
