// Stand-in for JEI's IRecipeSlotsView (not served here): only passed to Draconic Next's art and tooltips.
package mezz.jei.api.gui.ingredient;

public interface IRecipeSlotsView {
}
