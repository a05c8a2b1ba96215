/*
 * Turns player kills into dropped mob soul items, and turns vanilla spawners into stabilized
 * spawner items when a core is used on them. onDeathLoot filters out player victims, non-player
 * killers and spectators, applies the boss and entity config, then asks the rules whether a soul
 * drops, using the killer's reaper level from reaperLevel. stabilize removes the clicked spawner
 * and drops an item carrying the core's tier and the spawner's mob type.
 */
package net.calvolor.draconicnext.common.machines;

import net.minecraft.core.BlockPos;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.Identifier;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.tags.TagKey;
import net.minecraft.world.InteractionResult;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.animal.Animal;
import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.boss.wither.WitherBoss;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.context.UseOnContext;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.entity.SpawnerBlockEntity;
import net.calvolor.draconicnext.common.tools.ReaperItem;

/** Static hooks for soul drops and spawner stabilization. */
public final class SoulHooks {
    /**
     * Common tag of boss entity types, checked alongside the dragon and wither classes so any type
     * in this tag also counts as a boss.
     */
    private static final TagKey<EntityType<?>> BOSSES =
            TagKey.create(Registries.ENTITY_TYPE, Identifier.fromNamespaceAndPath("c", "bosses"));

    private SoulHooks() {
    }

    /** Drops a mob soul when a player kills a non-player entity, subject to config and drop chances. */
    public static void onDeathLoot(LivingEntity entity, ServerLevel level, DamageSource source) {
        // Only a player killer counts, taken from the damage source's causing entity; player
        // victims and spectator killers yield nothing.
        if (entity instanceof Player || !(source.getEntity() instanceof Player player) || player.isSpectator()) {
            return;
        }

        MachinesConfig config = MachinesContent.config();
        boolean boss = entity instanceof EnderDragon
                || entity instanceof WitherBoss
                || entity.getType().builtInRegistryHolder().is(BOSSES);
        // The && binds first, so a boss is rejected only when boss souls are disabled, while any
        // entity the config disallows is rejected whether it is a boss or not.
        if (boss && !config.allowBossSouls() || !config.allowsEntity(entity.getType())) {
            return;
        }

        // The reaper level is read from the killer's main hand only; an off-hand item adds
        // nothing.
        int reaper = reaperLevel(level, player.getMainHandItem());
        if (!MachinesContent.rules().dropSoul(entity instanceof Animal, reaper, config.soulDropChance(),
                config.passiveSoulDropChance(), level.getRandom()::nextDouble)) {
            return;
        }
        // The soul drops at the victim's position, holding the soul item for its entity type.
        level.addFreshEntity(new ItemEntity(level, entity.getX(), entity.getY(), entity.getZ(),
                MachinesContent.get().soul(entity.getType())));
    }

    /**
     * Sums the item's own reaper level, if it is a ReaperItem, with the level of the reaper
     * enchantment on the stack; an item reporting 2 that also carries the enchantment at level 1
     * gives 3. An empty stack gives 0, and the enchantment part is skipped when the level's
     * registry lacks that enchantment.
     */
    public static int reaperLevel(ServerLevel level, ItemStack stack) {
        if (stack.isEmpty()) {
            return 0;
        }
        int reaper = stack.getItem() instanceof ReaperItem item ? item.reaperLevel(stack) : 0;
        var enchantment = level.registryAccess()
                .lookupOrThrow(Registries.ENCHANTMENT)
                .get(MachinesContent.REAPER);
        if (enchantment.isPresent()) {
            reaper += stack.getEnchantments().getLevel(enchantment.get());
        }
        return reaper;
    }

    /**
     * Returns null when the held item is not a core (coreTier below 0) or the target is not a
     * vanilla spawner, so neither case produces a result here.
     */
    public static InteractionResult stabilize(UseOnContext context) {
        MachinesContent content = MachinesContent.get();
        int tier = content.coreTier(context.getItemInHand());
        if (tier < 0) {
            return null;
        }

        Level level = context.getLevel();
        BlockPos pos = context.getClickedPos();
        if (!(level.getBlockEntity(pos) instanceof SpawnerBlockEntity spawner)) {
            return null;
        }
        Player player = context.getPlayer();
        // Permission is checked before the side split, so client and server both answer FAIL
        // before anything changes.
        if (player == null || !player.mayBuild() || !level.mayInteract(player, pos)) {
            return InteractionResult.FAIL;
        }

        // Only the server edits the world; the client just reports SUCCESS.
        if (level instanceof ServerLevel server) {
            // The spawner's display entity supplies the mob type; when there is none, the item
            // carries a tier but no soul.
            Entity display = spawner.getSpawner().getOrCreateDisplayEntity(server, pos);
            ItemStack item = new ItemStack(content.spawner.get());
            item.set(content.spawnerTier.get(), tier);
            if (display != null) {
                item.set(content.mobSoul.get(), BuiltInRegistries.ENTITY_TYPE.getKey(display.getType()));
            }
            // The block is removed before the item drops, and the core is consumed only for
            // players without infinite materials.
            server.removeBlock(pos, false);
            server.addFreshEntity(new ItemEntity(server, pos.getX() + 0.5, pos.getY() + 0.5, pos.getZ() + 0.5, item));
            if (!player.hasInfiniteMaterials()) {
                context.getItemInHand().shrink(1);
            }
        }
        return InteractionResult.SUCCESS;
    }
}
