/*
 * Registers every guardian-related type with the registry when constructed, and stores the new
 * object in a static field so other code can reach it through get or getOrNull. Each registration
 * returns a Supplier, so the real objects are built later, when the registry asks for them.
 * Suppliers that depend on each other must still be resolved in order: the block entity type reads
 * the block supplier, and registerAttributes reads the entity suppliers. The constructor also
 * connects the client payload handlers and the island-generation hook, so building it more than
 * once repeats that wiring.
 */
package net.calvolor.draconicnext.common.guardian;

import java.util.LinkedHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.function.BiConsumer;
import java.util.function.Supplier;

import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.server.level.TicketType;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.tags.BlockTags;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.MobCategory;
import net.minecraft.world.entity.ai.attributes.AttributeSupplier;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntityType;
import net.minecraft.world.level.block.state.BlockBehaviour;
import net.minecraft.world.level.material.PushReaction;
import net.calvolor.draconicnext.common.DEContent;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.network.DEPayloads;
import net.calvolor.draconicnext.common.platform.Platform;
import net.calvolor.draconicnext.common.world.ChaosIslandHooks;

/**
 * The guardian's registrations: the guardian, its crystals, projectiles and effect entities, the
 * chaos crystal block, the fight's chunk ticket and sounds, and the fight's client payloads.
 */
public final class GuardianContent {
    /**
     * Set as the first step of the constructor, so a second instance replaces the first; stays
     * null until then.
     */
    private static GuardianContent instance;

    public final Supplier<EntityType<DraconicGuardian>> guardian;
    public final Supplier<EntityType<GuardianCrystal>> crystal;
    public final Supplier<EntityType<GuardianProjectile>> projectile;
    public final Supplier<EntityType<GuardianWither>> wither;
    public final Supplier<EntityType<ChaosImplosionEffect>> implosion;
    public final Supplier<EntityType<ChaosCrystalShatter>> shatter;
    public final Supplier<Block> chaosCrystal;
    public final Supplier<BlockEntityType<ChaosCrystalBlockEntity>> chaosCrystalEntity;
    /**
     * Resolved lazily like the other suppliers; calling get() before registration has run fails in
     * the platform's registry.
     */
    public final Supplier<TicketType> ticket;
    /**
     * Keyed by the same short name used as the sound's registry path; LinkedHashMap keeps the
     * order of the constructor's list.
     */
    private final Map<String, Supplier<SoundEvent>> sounds = new LinkedHashMap<>();

    public GuardianContent(Platform platform, DEContent content) {
        instance = this;

        // The guardian is sized 16 wide by 8 tall; updateInterval(1) sends its movement every
        // tick, and clientTrackingRange is counted in chunks, not blocks.
        guardian = entity(
                platform,
                "draconic_guardian",
                () -> EntityType.Builder.of(DraconicGuardian::new, MobCategory.MONSTER)
                        .fireImmune()
                        .sized(16.0f, 8.0f)
                        .clientTrackingRange(20)
                        .updateInterval(1));
        // Integer.MAX_VALUE as the update interval means periodic position updates are effectively
        // never resent after spawning; the same holds for the two effect entities below.
        crystal = entity(
                platform,
                "guardian_crystal",
                () -> EntityType.Builder.of(GuardianCrystal::new, MobCategory.MISC)
                        .noLootTable()
                        .fireImmune()
                        .sized(2.0f, 2.0f)
                        .clientTrackingRange(16)
                        .updateInterval(Integer.MAX_VALUE));
        projectile = entity(
                platform,
                "guardian_projectile",
                () -> EntityType.Builder.of(GuardianProjectile::new, MobCategory.MISC)
                        .noLootTable()
                        .fireImmune()
                        .sized(1.0f, 1.0f)
                        .clientTrackingRange(16)
                        .updateInterval(1));
        wither = entity(
                platform,
                "guardian_wither",
                () -> EntityType.Builder.of(GuardianWither::new, MobCategory.MONSTER)
                        .noLootTable()
                        .fireImmune()
                        .immuneTo(BlockTags.WITHER_IMMUNE_TO)
                        .sized(0.9f, 3.5f)
                        .clientTrackingRange(16));
        // noSave keeps these effect entities out of saved chunk data, and noSummon stops the
        // summon command from creating them.
        implosion = entity(
                platform,
                "chaos_implosion",
                () -> EntityType.Builder.of(ChaosImplosionEffect::new, MobCategory.MISC)
                        .noLootTable()
                        .noSave()
                        .noSummon()
                        .fireImmune()
                        .sized(0.1f, 0.1f)
                        .clientTrackingRange(32)
                        .updateInterval(Integer.MAX_VALUE));
        shatter = entity(
                platform,
                "chaos_crystal_shatter",
                () -> EntityType.Builder.of(ChaosCrystalShatter::new, MobCategory.MISC)
                        .noLootTable()
                        .noSummon()
                        .fireImmune()
                        .sized(1.0f, 1.0f)
                        .clientTrackingRange(32)
                        .updateInterval(Integer.MAX_VALUE));

        // strength sets a destroy time of 100 and an explosion resistance of 6,000,000;
        // PushReaction.BLOCK stops pistons from moving the block.
        chaosCrystal = platform.register(
                Registries.BLOCK,
                DraconicNext.id("chaos_crystal"),
                () -> new ChaosCrystalBlock(BlockBehaviour.Properties.of()
                        .setId(ResourceKey.create(Registries.BLOCK, DraconicNext.id("chaos_crystal")))
                        .strength(100.0f, 6_000_000.0f)
                        .noOcclusion()
                        .pushReaction(PushReaction.BLOCK)));
        // Listed with the mod's other blocks.
        content.blocks.put("chaos_crystal", chaosCrystal);
        // Must stay after the block registration: Set.of(chaosCrystal.get()) resolves the block
        // when this type is built, and it is the only block allowed to hold this block entity.
        chaosCrystalEntity = platform.register(
                Registries.BLOCK_ENTITY_TYPE,
                DraconicNext.id("chaos_crystal"),
                () -> new BlockEntityType<>(ChaosCrystalBlockEntity::new, Set.of(chaosCrystal.get())));

        ticket = platform.register(
                Registries.TICKET_TYPE,
                DraconicNext.id("guardian_fight"),
                () -> new TicketType(0, 6));

        // Each name below becomes both the registry path and the key for sound(name); adding a
        // sound here is the only step needed to make it available there.
        for (String sound : new String[] {
            "guardian_crystal_beam",
            "guardian_crystal_destabilize",
            "guardian_crystal_restore",
            "guardian_crystal_unstable",
            "guardian_shield_strike",
            "guardian_electric_buzz",
            "guardian_discharge",
            "guardian_explosion",
            "guardian_boom",
            "guardian_beam",
            "chaos_chamber_ambient"
        }) {
            // The lambda captures the loop variable, so each supplier builds the event for its own
            // name, with no fixed range.
            sounds.put(
                    sound,
                    platform.register(
                            Registries.SOUND_EVENT,
                            DraconicNext.id(sound),
                            () -> SoundEvent.createVariableRangeEvent(DraconicNext.id(sound))));
        }

        // Client handlers for the fight's music, boss bar and titles.
        DEPayloads.clientbound(
                GuardianMusicPayload.TYPE,
                GuardianMusicPayload.STREAM_CODEC,
                payload -> GuardianClientHooks.get().setMusic(payload.stage()));
        DEPayloads.clientbound(
                GuardianBarPayload.TYPE,
                GuardianBarPayload.STREAM_CODEC,
                payload -> GuardianClientHooks.get().updateBossBar(payload));
        DEPayloads.clientbound(
                GuardianTitlePayload.TYPE,
                GuardianTitlePayload.STREAM_CODEC,
                payload -> GuardianClientHooks.get().showTitle(payload));

        // A generated chaos island starts its guardian fight.
        ChaosIslandHooks.setIslandGenerated(GuardianFights::start);
    }

    /**
     * Throws NullPointerException with the given message if no GuardianContent has been
     * constructed yet.
     */
    public static GuardianContent get() {
        return Objects.requireNonNull(instance, "Guardian content is not initialized");
    }

    /**
     * Package-private variant for callers that must tolerate running before construction; returns
     * null in that case.
     */
    static GuardianContent getOrNull() {
        return instance;
    }

    /**
     * An unknown name throws NullPointerException with the name as its message, instead of
     * returning null; the supplier is resolved on each call.
     */
    public SoundEvent sound(String name) {
        return Objects.requireNonNull(sounds.get(name), name).get();
    }

    /** Supplies the attributes of the guardian and the guardian wither. */
    public void registerAttributes(
            BiConsumer<EntityType<? extends LivingEntity>, AttributeSupplier> sink) {
        // Calls get() on the entity suppliers, so this is only valid once entity types are
        // registered; the platform's attribute event supplies the sink.
        sink.accept(guardian.get(), DraconicGuardian.createAttributes().build());
        sink.accept(wither.get(), GuardianWither.createGuardianWitherAttributes().build());
    }

    /**
     * Wraps the builder in a second supplier so the builder is created and built only when the
     * registry requests the type.
     */
    private static <T extends Entity> Supplier<EntityType<T>> entity(
            Platform platform, String name, Supplier<EntityType.Builder<T>> builder) {
        ResourceKey<EntityType<?>> key =
                ResourceKey.create(Registries.ENTITY_TYPE, DraconicNext.id(name));
        // build needs a key that matches the registered id, so the key is made from the same
        // DraconicNext.id(name).
        return platform.register(Registries.ENTITY_TYPE, DraconicNext.id(name), () -> builder.get().build(key));
    }
}
