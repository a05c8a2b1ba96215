// Stand-in for JEI's UidContext (not served here): only what Draconic Next calls.
package mezz.jei.api.ingredients.subtypes;

// Where an ingredient's subtype is asked for: listing ingredients, or matching inside recipes.
public enum UidContext {
    Ingredient,
    Recipe
}
