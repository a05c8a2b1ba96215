// Stand-in for Jade's ClientViewGroup (not served here): only what Draconic Next calls.
package snownee.jade.api.view;

import java.util.List;

// A group of views as the client shows them.
public class ClientViewGroup<T> {
    public final List<T> views;

    public ClientViewGroup(List<T> views) {
        this.views = views;
    }
}
