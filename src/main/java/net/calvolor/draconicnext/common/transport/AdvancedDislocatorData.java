/*
 * Holds an advanced dislocator's destinations, selected index and fuel as an immutable record,
 * with codecs for saved data and for the network. The strict constructors reject out-of-range
 * state. The saved-data codec instead goes through lenient and Entry.fit, so out-of-range stored
 * values are repaired rather than failing to decode. Changes go through the with methods, each
 * returning a new record that passes the same checks.
 */
package net.calvolor.draconicnext.common.transport;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.calvolor.draconicnext.common.item.DislocatorDestination;

/** The advanced dislocator's stored state, carried in
 *  {@code TransportContent.get().advancedData}. The destination list is held
 *  in a stable order because a selection is just an index; every name capped
 *  at 32 characters, the list at 64 entries. */
public record AdvancedDislocatorData(List<Entry> destinations, int selected, int fuel) {

    public static final int MAX_DESTINATIONS = 64;

    /** Longest destination name a slot keeps. */
    public static final int MAX_NAME = 32;

    /** Fuel cap. */
    public static final int MAX_FUEL = 512;

    public static final AdvancedDislocatorData EMPTY =
            new AdvancedDislocatorData(List.of(), 0, 0);

    public AdvancedDislocatorData {
        // List.copyOf keeps the record immutable and rejects null entries. selected is only
        // checked for being non-negative, so it may point past the end, in which case entry
        // returns null.
        destinations = List.copyOf(destinations);
        if (destinations.size() > MAX_DESTINATIONS || selected < 0 || fuel < 0 || fuel > MAX_FUEL)
            throw new IllegalArgumentException("Invalid advanced dislocator state");
    }

    /** Lenient restorer for the codec: clips a too-long list,
     *  clamps the selection into range, pins fuel to [0, MAX_FUEL]. */
    private static AdvancedDislocatorData lenient(List<Entry> destinations, int selected, int fuel) {
        // Example: 70 stored entries, selected 80 and fuel 600 become the first 64 entries,
        // selected 63 and fuel 512. An empty list forces selected to 0.
        List<Entry> kept = destinations.size() > MAX_DESTINATIONS
                ? destinations.subList(0, MAX_DESTINATIONS) : destinations;
        int index = kept.isEmpty() ? 0 : Math.max(0, Math.min(selected, kept.size() - 1));
        return new AdvancedDislocatorData(kept, index, Math.max(0, Math.min(MAX_FUEL, fuel)));
    }

    /** One stored destination slot. */
    public record Entry(String name, DislocatorDestination destination, boolean locked) {
        public Entry {
            if (name == null || name.isEmpty() || name.length() > MAX_NAME)
                throw new IllegalArgumentException("Destination names need 1-" + MAX_NAME + " characters");
        }

        /**
         * Makes a decoded name pass the Entry check: it strips surrounding whitespace, cuts the
         * result to 32 characters and turns an empty result into a question mark, so "  Home  "
         * becomes "Home".
         */
        private static String fit(String name) {
            String stripped = name.strip();
            if (stripped.length() > MAX_NAME) stripped = stripped.substring(0, MAX_NAME);
            return stripped.isEmpty() ? "?" : stripped;
        }

        /**
         * Names are repaired by fit on decode and written unchanged; a missing locked flag reads
         * as false.
         */
        public static final Codec<Entry> CODEC = RecordCodecBuilder.create(i -> i.group(
                Codec.STRING.xmap(Entry::fit, s -> s).fieldOf("name").forGetter(Entry::name),
                DislocatorDestination.CODEC.fieldOf("destination").forGetter(Entry::destination),
                Codec.BOOL.optionalFieldOf("locked", false).forGetter(Entry::locked)
        ).apply(i, Entry::new));

        /**
         * Unlike CODEC, this path builds entries through the strict constructor, without fit.
         */
        public static final StreamCodec<RegistryFriendlyByteBuf, Entry> STREAM_CODEC =
                StreamCodec.composite(
                        ByteBufCodecs.stringUtf8(128), Entry::name,
                        DislocatorDestination.STREAM_CODEC, Entry::destination,
                        ByteBufCodecs.BOOL, Entry::locked,
                        Entry::new);

        public Entry withName(String name) { return new Entry(name, destination, locked); }
        public Entry withDestination(DislocatorDestination dest) { return new Entry(name, dest, locked); }
        public Entry withLocked(boolean isLocked) { return new Entry(name, destination, isLocked); }
    }

    public static final Codec<AdvancedDislocatorData> CODEC = RecordCodecBuilder.create(i -> i.group(
            Entry.CODEC.listOf().optionalFieldOf("destinations", List.of())
                    .forGetter(AdvancedDislocatorData::destinations),
            Codec.INT.optionalFieldOf("selected", 0).forGetter(AdvancedDislocatorData::selected),
            Codec.INT.optionalFieldOf("fuel", 0).forGetter(AdvancedDislocatorData::fuel)
    ).apply(i, AdvancedDislocatorData::lenient));

    /**
     * The list is read with a 64-entry cap, and the record is built through the strict constructor
     * rather than lenient.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, AdvancedDislocatorData> STREAM_CODEC =
            StreamCodec.composite(
                    Entry.STREAM_CODEC.apply(ByteBufCodecs.list(MAX_DESTINATIONS)),
                    AdvancedDislocatorData::destinations,
                    ByteBufCodecs.VAR_INT, AdvancedDislocatorData::selected,
                    ByteBufCodecs.VAR_INT, AdvancedDislocatorData::fuel,
                    AdvancedDislocatorData::new);

    /** The entry the selection points at, or {@code null} when empty. */
    public Entry selectedEntry() {
        return entry(selected);
    }

    public Entry entry(int index) {
        // Any index outside the list, including a selection left past the end, yields null.
        return index >= 0 && index < destinations.size() ? destinations.get(index) : null;
    }

    public AdvancedDislocatorData withSelected(int index) {
        return new AdvancedDislocatorData(destinations, index, fuel);
    }

    public AdvancedDislocatorData withFuel(int charges) {
        return new AdvancedDislocatorData(destinations, selected, charges);
    }

    public AdvancedDislocatorData withDestinations(List<Entry> list) {
        return new AdvancedDislocatorData(list, selected, fuel);
    }

    /**
     * Replaces one slot through a mutable copy. An index outside 0 to size-1 makes ArrayList.set
     * throw IndexOutOfBoundsException.
     */
    public AdvancedDislocatorData with(int index, Entry entry) {
        List<Entry> copy = new ArrayList<>(destinations);
        copy.set(index, entry);
        return withDestinations(copy);
    }
}
