// Stand-in for JEI's IFocusGroup (not served here): only what Draconic Next calls (it is only passed on).
package mezz.jei.api.recipe;

public interface IFocusGroup {
}
