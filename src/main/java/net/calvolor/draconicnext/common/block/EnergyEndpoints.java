/*
 * Keeps a registration list that pairs block entity types with a function picking the EnergyStore
 * for a given side. register appends to the private list, and ALL is a read-only view of that same
 * list, so it shows later registrations too. Nothing is deduplicated, so registering a type twice
 * gives two entries.
 */
package net.calvolor.draconicnext.common.block;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.BiFunction;
import java.util.function.Supplier;

import net.minecraft.core.Direction;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.calvolor.draconicnext.api.energy.EnergyStore;

public final class EnergyEndpoints {
    /**
     * The type is held as a Supplier and is resolved only when a consumer calls get.
     */
    public record Endpoint<T extends BlockEntity & EnergyOwner>(
            Supplier<BlockEntityType<T>> type,
            BiFunction<T, Direction, EnergyStore> store
    ) {}

    private static final List<Endpoint<?>> ENTRIES = new ArrayList<>();
    public static final List<Endpoint<?>> ALL = Collections.unmodifiableList(ENTRIES);

    public static <T extends BlockEntity & EnergyOwner> void register(Supplier<BlockEntityType<T>> type, BiFunction<T, Direction, EnergyStore> store) {
        ENTRIES.add(new Endpoint<>(type, store));
    }

    private EnergyEndpoints() {}
}
