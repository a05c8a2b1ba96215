// Stand-in for JEI's IDrawable (not served here): an icon or picture; nothing is drawn here.
package mezz.jei.api.gui.drawable;

public interface IDrawable {
}
