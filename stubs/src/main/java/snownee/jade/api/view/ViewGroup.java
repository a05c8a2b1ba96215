// Stand-in for Jade's ViewGroup (not served here): only what Draconic Next calls.
package snownee.jade.api.view;

import java.util.List;

// A group of the server's views (e.g. energy bars) of one looked-at object.
public class ViewGroup<T> {
    public final List<T> views;

    public ViewGroup(List<T> views) {
        this.views = views;
    }
}
