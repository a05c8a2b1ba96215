/*
 * A placement filter that lets a feature place only while a named config toggle is on. The codec
 * reads the "toggle" field by each constant's serialized name. shouldPlace ignores the position
 * and the random source and checks the live config each time it is called, so a config change
 * affects placement from then on.
 */
package net.calvolor.draconicnext.common.world;

import com.mojang.serialization.MapCodec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.util.RandomSource;
import net.minecraft.util.StringRepresentable;
import net.minecraft.world.level.levelgen.placement.PlacementContext;
import net.minecraft.world.level.levelgen.placement.PlacementFilter;
import net.minecraft.world.level.levelgen.placement.PlacementModifierType;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.config.DEConfig;

public final class WorldToggleFilter extends PlacementFilter {
    public enum Toggle implements StringRepresentable {
        /**
         * The ore toggles invert the config's disable flags, while the island and comet toggles
         * use its generate flags directly.
         */
        OVERWORLD_ORE("overworld_ore", world -> !world.disableOreSpawnOverworld()),
        NETHER_ORE("nether_ore", world -> !world.disableOreSpawnNether()),
        END_ORE("end_ore", world -> !world.disableOreSpawnEnd()),
        CHAOS_ISLAND("chaos_island", DEConfig.World::generateChaosIslands),
        ENDER_COMET("ender_comet", DEConfig.World::generateEnderComets);

        /**
         * Constants are matched by the names given in their constructors, such as "end_ore".
         */
        public static final EnumCodec<Toggle> CODEC = StringRepresentable.fromEnum(Toggle::values);
        private final String name;
        private final Predicate<DEConfig.World> enabled;

        Toggle(String name, Predicate<DEConfig.World> enabled) {
            this.name = name;
            this.enabled = enabled;
        }

        public boolean enabled() {
            DEConfig.World world = DraconicNext.config().world();
            // The master worldGenEnabled switch is checked first; for example, END_ORE passes only
            // when world generation is enabled and disableOreSpawnEnd is false.
            return world.worldGenEnabled() && enabled.test(world);
        }

        @Override
        public String getSerializedName() {
            return name;
        }
    }

    public static final MapCodec<WorldToggleFilter> CODEC = RecordCodecBuilder.mapCodec(instance -> instance.group(
            Toggle.CODEC.fieldOf("toggle").forGetter(filter -> filter.toggle)
    ).apply(instance, WorldToggleFilter::new));

    private final Toggle toggle;

    public WorldToggleFilter(Toggle toggle) {
        this.toggle = toggle;
    }

    @Override
    protected boolean shouldPlace(PlacementContext context, RandomSource random, BlockPos pos) {
        return toggle.enabled();
    }

    @Override
    public PlacementModifierType<?> type() {
        return WorldContent.WORLD_TOGGLE;
    }
}
