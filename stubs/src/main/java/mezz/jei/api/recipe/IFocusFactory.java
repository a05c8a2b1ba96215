// Stand-in for JEI's IFocusFactory (not served here): only what Draconic Next calls (it is only passed on).
package mezz.jei.api.recipe;

public interface IFocusFactory {
}
