// Stand-in for Minecraft's PackRepository (not served here): the available data packs and the selected ones.
package net.minecraft.server.packs.repository;

import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

public class PackRepository {
    private final Set<String> available = new LinkedHashSet<>(List.of("vanilla"));
    private final Set<String> selected = new LinkedHashSet<>(List.of("vanilla"));

    public Collection<String> getAvailableIds() {
        return List.copyOf(available);
    }

    public Collection<String> getSelectedIds() {
        return List.copyOf(selected);
    }

    public void addAvailable(String id) {
        available.add(id);
    }

    /**
     * Unknown ids become available here; Minecraft drops ids with no pack.
     */
    public void setSelected(Collection<String> ids) {
        selected.clear();
        selected.addAll(ids);
        available.addAll(ids);
    }
}
