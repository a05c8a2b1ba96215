// Stand-in for JEI's IJeiHelpers (not served here): only what Draconic Next calls.
package mezz.jei.api.helpers;

public final class IJeiHelpers {
    private final IGuiHelper guiHelper = new IGuiHelper();

    public IGuiHelper getGuiHelper() {
        return guiHelper;
    }
}
