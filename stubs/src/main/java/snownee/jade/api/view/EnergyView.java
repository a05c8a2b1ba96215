// Stand-in for Jade's EnergyView (not served here): only what Draconic Next calls. Nothing is drawn.
package snownee.jade.api.view;

// An energy bar as shown: the stored and capacity texts and the filled part.
public class EnergyView {
    // The server's side of a bar: stored and capacity.
    public record Data(long current, long capacity) {
    }

    public final String current;
    public final String max;
    public float ratio;

    public EnergyView(String current, String max) {
        this.current = current;
        this.max = max;
    }
}
