/*
 * Registers JEI information pages: each topic's numbered translated paragraphs attach to the items
 * it names. Names go through DEJeiPlugin.item to stacks, and a topic with no resolved items is
 * skipped. The upgrade_key topic lists no names of its own and takes one per tool upgrade instead.
 */
package net.calvolor.draconicnext.common.integration.jei;

import java.util.Arrays;
import java.util.List;

import mezz.jei.api.registration.IRecipeRegistration;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;

/**
 * JEI information pages. Each topic shows its translated paragraphs
 * ({@code jei.draconicnext.info.<topic>.<n>}) for the items it covers.
 */
final class JeiInfoPages {
    /**
     * paragraphs is how many numbered translation keys the topic has.
     */
    private record Topic(String key, int paragraphs, List<String> items) {}

    /**
     * Each count must match the translated paragraphs, which run from 1 to that count.
     */
    private static final List<Topic> TOPICS = List.of(
        new Topic("fusion", 3, List.of("fusion_crafting_core")),
        new Topic("fusion_injector", 4, List.of(
            "fusion_crafting_injector_basic", "fusion_crafting_injector_wyvern",
            "fusion_crafting_injector_draconic", "fusion_crafting_injector_chaotic")),
        new Topic("energy_core", 4, List.of("energy_storage_core")),
        new Topic("energy_stabilizer", 3, List.of("energy_core_stabilizer")),
        new Topic("energy_pylon", 2, List.of("energy_pylon")),
        new Topic("reactor", 4, List.of("reactor_core")),
        new Topic("reactor_stabilizer", 2, List.of("reactor_stabilizer")),
        new Topic("reactor_injector", 2, List.of("reactor_injector")),
        new Topic("receptacle", 3, List.of("dislocator_receptacle")),
        new Topic("infused_obsidian", 1, List.of("infused_obsidian")),
        new Topic("energy_infuser", 1, List.of("energy_infuser")),
        new Topic("dragon_heart", 1, List.of("dragon_heart")),
        new Topic("chaos_shard", 1, List.of("chaos_shard")),
        new Topic("ender_energy_manipulator", 1, List.of("ender_energy_manipulator")),
        new Topic("upgrade_key", 2, List.of()));

    static void register(IRecipeRegistration registration) {
        for (Topic topic : TOPICS) {
            // upgrade_key is matched by its key, so its empty item list is never used.
            List<String> names = topic.key.equals("upgrade_key") ? upgradeKeys() : topic.items;
            List<ItemStack> stacks = names.stream()
                .flatMap(name -> DEJeiPlugin.item(name).stream())
                .map(ItemStack::new)
                .toList();
            if (stacks.isEmpty()) continue;

            Component[] paragraphs = new Component[topic.paragraphs];
            for (int i = 0; i < paragraphs.length; i++) {
                // Numbering starts at 1: a count of 3 gives keys ending .1, .2 and .3.
                paragraphs[i] = Component.translatable("jei.draconicnext.info." + topic.key + "." + (i + 1));
            }
            registration.addItemStackInfo(stacks, paragraphs);
        }
    }

    /** Item names of the upgrade keys: {@code tool_upgrade_<id>} for every tool upgrade. */
    private static List<String> upgradeKeys() {
        return Arrays.stream(ToolUpgrade.values())
            .map(tool -> "tool_upgrade_" + tool.id())
            .toList();
    }

    /**
     * Static-only holder; no instances.
     */
    private JeiInfoPages() {}
}
