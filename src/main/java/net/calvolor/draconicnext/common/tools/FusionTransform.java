/*
 * Describes, as data, what a fusion does with its catalyst item. CODEC reads it from JSON, and
 * STREAM_CODEC sends it over the network. For an UPGRADE transform, check asks the tool rules
 * whether the upgrade at the given level fits the catalyst, and accepts and reason turn that
 * answer into a yes or no and a translation key. apply then returns a single copy of the catalyst
 * with that level set. For COPY_CATALYST, apply copies energy, enchantments, name, settings, junk
 * filter and fitting upgrades onto a copy of the result. apply does not repeat the check, so
 * callers test accepts first.
 */
package net.calvolor.draconicnext.common.tools;

import com.mojang.serialization.Codec;
import com.mojang.serialization.DataResult;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.Locale;
import java.util.Optional;

import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.component.DataComponents;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.world.item.ItemStack;
import net.calvolor.draconicnext.api.tools.ToolRules;
import net.calvolor.draconicnext.api.tools.ToolUpgrade;
import net.calvolor.draconicnext.common.DraconicNext;

/**
 * How a fusion acts on the catalyst: set an upgrade level on it, or copy its data onto the result.
 */
public record FusionTransform(Kind kind, Optional<ToolUpgrade> upgrade, int level) {

    public enum Kind {
        COPY_CATALYST, UPGRADE
    }

    /**
     * Kinds are written in lower case, as "copy_catalyst" or "upgrade". Any other string fails
     * decoding with an error that names it.
     */
    private static final Codec<Kind> KIND_CODEC = Codec.STRING.comapFlatMap(name -> {
        for (Kind candidate : Kind.values())
            if (candidate.name().toLowerCase(Locale.ROOT).equals(name))
                return DataResult.success(candidate);
        return DataResult.error(() -> "Unknown fusion transform " + name);
    }, kind -> kind.name().toLowerCase(Locale.ROOT));

    /**
     * An IllegalArgumentException from ToolUpgrade.byId becomes a decode error instead of escaping
     * from the codec.
     */
    private static final Codec<ToolUpgrade> UPGRADE_CODEC = Codec.STRING.comapFlatMap(id -> {
        try {
            return DataResult.success(ToolUpgrade.byId(id));
        } catch (IllegalArgumentException exception) {
            return DataResult.error(exception::getMessage);
        }
    }, ToolUpgrade::id);

    /**
     * A missing level decodes as 0. validate then rejects an UPGRADE transform that lacks an
     * upgrade or whose level falls outside 1 to that upgrade's maxLevel; for an upgrade with a
     * maximum of 3, level 4 is refused. COPY_CATALYST transforms skip this rule.
     */
    public static final Codec<FusionTransform> CODEC = RecordCodecBuilder.<FusionTransform>create(instance -> instance
            .group(KIND_CODEC.fieldOf("type").forGetter(FusionTransform::kind),
                    UPGRADE_CODEC.optionalFieldOf("upgrade").forGetter(FusionTransform::upgrade),
                    Codec.intRange(0, 15).optionalFieldOf("level", 0).forGetter(FusionTransform::level))
            .apply(instance, FusionTransform::new))
            .validate(transform -> transform.kind == Kind.UPGRADE
                    && (transform.upgrade.isEmpty() || transform.level < 1 || transform.level > transform.upgrade.get().maxLevel())
                    ? DataResult.error(() -> "Upgrade transforms need an upgrade and a level from 1 to its maximum")
                    : DataResult.success(transform));

    /**
     * Kind and upgrade travel as enum ordinals, so both sides need the same enum order. The level
     * is sent as a plain varint, without the range check.
     */
    public static final StreamCodec<ByteBuf, FusionTransform> STREAM_CODEC = StreamCodec.composite(
            ByteBufCodecs.idMapper(index -> Kind.values()[index], Enum::ordinal), FusionTransform::kind,
            ByteBufCodecs.optional(ByteBufCodecs.idMapper(index -> ToolUpgrade.values()[index], Enum::ordinal)), FusionTransform::upgrade,
            ByteBufCodecs.VAR_INT, FusionTransform::level, FusionTransform::new);

    /**
     * orElseThrow relies on validate having guaranteed an upgrade for UPGRADE transforms. A
     * catalyst that is not an UpgradableItem is NOT_APPLICABLE. Otherwise the rules receive the
     * upgrade's validity, its maximum and current level, the target level, the points used and the
     * budget.
     */
    public ToolRules.UpgradeCheck check(ItemStack catalyst) {
        if (kind == Kind.COPY_CATALYST)
            return ToolRules.UpgradeCheck.OK;
        ToolUpgrade upgrade = this.upgrade.orElseThrow();
        if (catalyst.getItem() instanceof UpgradableItem item)
            return DraconicNext.core().toolRules().checkUpgrade(item.validUpgrades(catalyst).contains(upgrade),
                    item.maxUpgradeLevel(catalyst, upgrade), UpgradableItem.level(catalyst, upgrade),
                    level, UpgradableItem.pointsUsed(catalyst), item.upgradeBudget(catalyst));
        return ToolRules.UpgradeCheck.NOT_APPLICABLE;
    }

    public boolean accepts(ItemStack catalyst) {
        // An empty catalyst is refused even though a COPY_CATALYST check alone would return OK.
        return !catalyst.isEmpty() && check(catalyst) == ToolRules.UpgradeCheck.OK;
    }

    public String reason(ItemStack catalyst) {
        // Maps each check result to a translation key. OK maps to an empty string, meaning there
        // is nothing to report.
        return switch (check(catalyst)) {
            case OK -> "";
            case NOT_APPLICABLE -> "upgrade.de.upgradeNA.info";
            case LEVEL_TOO_HIGH -> "upgrade.de.upgradeLevelToHigh.info";
            case ALREADY_APPLIED -> "upgrade.de.upgradeApplied.info";
            case PREVIOUS_REQUIRED -> "upgrade.de.upgradePrevLevelRequired.info";
            case NO_CAPACITY -> "upgrade.draconicnext.no_capacity";
        };
    }

    public ItemStack apply(ItemStack catalyst, ItemStack result) {
        if (kind == Kind.UPGRADE) {
            // The copy keeps all of the catalyst's other data; only the count, set to 1, and this
            // upgrade's level change.
            ItemStack assembled = catalyst.copyWithCount(1);
            UpgradableItem.setLevel(assembled, upgrade.orElseThrow(), level);
            return assembled;
        }
        // The copied components overwrite the result's own. Where the catalyst lacks a component,
        // the result keeps its value.
        ItemStack assembled = result.copy();
        ToolsContent tools = ToolsContent.get();
        copy(DraconicNext.content().portableEnergy.get(), catalyst, assembled);
        copy(DataComponents.ENCHANTMENTS, catalyst, assembled);
        copy(DataComponents.CUSTOM_NAME, catalyst, assembled);
        copy(tools.disabledEnchantments.get(), catalyst, assembled);
        copy(tools.config.get(), catalyst, assembled);
        copy(tools.junkFilter.get(), catalyst, assembled);
        // Keep the catalyst's upgrades that the result also takes, capped at the result's maximum levels.
        if (assembled.getItem() instanceof UpgradableItem target) {
            ToolData.Upgrades upgrades = ToolData.Upgrades.EMPTY;
            for (ToolUpgrade upgrade : target.validUpgrades(assembled)) {
                // A level is capped at the result's maximum. For example, catalyst level 5 against
                // a maximum of 3 keeps 3, and an upgrade absent from the catalyst yields 0 and is
                // skipped.
                int kept = Math.min(UpgradableItem.level(catalyst, upgrade), target.maxUpgradeLevel(assembled, upgrade));
                if (kept > 0)
                    upgrades = upgrades.with(upgrade, kept);
            }
            // When nothing is kept, the result's own upgrades component is left unchanged rather
            // than cleared.
            if (!upgrades.levels().isEmpty())
                assembled.set(tools.upgrades.get(), upgrades);
        }
        return assembled;
    }

    /** Whether the injector item is the upgrade item of this upgrade transform's upgrade. */
    public boolean keeps(ItemStack injectorItem) {
        return kind == Kind.UPGRADE && injectorItem.getItem() instanceof ToolUpgradeItem item
                && upgrade.isPresent() && item.upgrade() == upgrade.get();
    }

    /**
     * A component missing on the source leaves the target's value in place.
     */
    private static <T> void copy(DataComponentType<T> type, ItemStack from, ItemStack to) {
        T value = from.get(type);
        if (value != null)
            to.set(type, value);
    }
}
