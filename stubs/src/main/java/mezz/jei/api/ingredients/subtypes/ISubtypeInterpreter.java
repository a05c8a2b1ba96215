// Stand-in for JEI's ISubtypeInterpreter (not served here): what Draconic Next implements (as a lambda).
package mezz.jei.api.ingredients.subtypes;

// Tells ingredients of one item apart: equal data, same subtype; null, no subtype.
@FunctionalInterface
public interface ISubtypeInterpreter<T> {
    Object getSubtypeData(T ingredient, UidContext context);
}
