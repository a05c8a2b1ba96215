/*
 * Connects this mod to JEI. It registers subtype rules for energy items, the fusion category and
 * its recipes, catalyst items, screen click areas and a crafting transfer into the Draconium
 * Chest. The static SHOWN and HIDDEN maps track which fusion recipes JEI currently holds. When the
 * synced recipe list changes, recipesChanged hides removed recipes, unhides returning ones and
 * adds new ones in place. registerRecipes seeds that tracking, and onRuntimeAvailable stores the
 * runtime, subscribes the listener once and catches up. onRuntimeUnavailable clears the runtime so
 * later changes are ignored. FusionCraftingScreen.recipeViewer follows whether a runtime is
 * present.
 */
package net.calvolor.draconicnext.common.integration.jei;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.function.Supplier;

import mezz.jei.api.IModPlugin;
import mezz.jei.api.JeiPlugin;
import mezz.jei.api.constants.RecipeTypes;
import mezz.jei.api.gui.builder.ITooltipBuilder;
import mezz.jei.api.gui.handlers.IGuiClickableArea;
import mezz.jei.api.gui.handlers.IGuiContainerHandler;
import mezz.jei.api.ingredients.subtypes.UidContext;
import mezz.jei.api.recipe.IFocusFactory;
import mezz.jei.api.recipe.IRecipeManager;
import mezz.jei.api.recipe.transfer.IRecipeTransferInfo;
import mezz.jei.api.recipe.types.IRecipeType;
import mezz.jei.api.registration.IGuiHandlerRegistration;
import mezz.jei.api.registration.IRecipeCatalystRegistration;
import mezz.jei.api.registration.IRecipeCategoryRegistration;
import mezz.jei.api.registration.IRecipeRegistration;
import mezz.jei.api.registration.IRecipeTransferRegistration;
import mezz.jei.api.registration.ISubtypeRegistration;
import mezz.jei.api.runtime.IJeiRuntime;
import mezz.jei.api.runtime.IRecipesGui;

import net.minecraft.ChatFormatting;
import net.minecraft.client.renderer.Rect2i;
import net.minecraft.core.component.DataComponentType;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;
import net.minecraft.resources.ResourceKey;
import net.minecraft.world.inventory.MenuType;
import net.minecraft.world.inventory.Slot;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.crafting.CraftingRecipe;
import net.minecraft.world.item.crafting.Recipe;
import net.minecraft.world.item.crafting.RecipeHolder;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.client.machine.FusionCraftingScreen;
import net.calvolor.draconicnext.common.client.ui.UiMenuScreen;
import net.calvolor.draconicnext.common.item.EnergyItem;
import net.calvolor.draconicnext.common.item.PortableEnergyData;
import net.calvolor.draconicnext.common.machines.DraconiumChestMenu;
import net.calvolor.draconicnext.common.machines.MachinesContent;
import net.calvolor.draconicnext.common.machines.client.DraconiumChestScreen;
import net.calvolor.draconicnext.common.recipe.FusionRecipe;
import net.calvolor.draconicnext.common.recipe.SyncedFusionRecipes;
import net.calvolor.draconicnext.common.tools.UpgradableItem;

/**
 * The JEI integration entry point.
 */
@JeiPlugin
public final class DEJeiPlugin implements IModPlugin {

	/**
	 * Null whenever no runtime is available; recipesChanged returns early in that case.
	 */
	private static IJeiRuntime runtime;

	/**
	 * Fusion recipes known to JEI, keyed by recipe ID: those currently shown and those hidden after removal.
	 */
	private static final Map<ResourceKey<Recipe<?>>, RecipeHolder<FusionRecipe>> SHOWN = new HashMap<>();
	/**
	 * Holds the exact holder objects passed to hideRecipes, so a returning recipe is unhidden with
	 * the object JEI already knows.
	 */
	private static final Map<ResourceKey<Recipe<?>>, RecipeHolder<FusionRecipe>> HIDDEN = new HashMap<>();

	/**
	 * Keeps the listener from being registered again each time a runtime becomes available.
	 */
	private static boolean listening;

	@Override
	public Identifier getPluginUid() {
		return DraconicNext.id("jei");
	}

	@Override
	public void registerItemSubtypes(final ISubtypeRegistration registration) {
		final DataComponentType<PortableEnergyData> energy = DraconicNext.content().portableEnergy.get();
		for (final Supplier<Item> entry : DraconicNext.content().items.values()) {
			final Item item = entry.get();
			// Energy items are told apart by stored energy and upgrades, except inside recipes.
			if (item instanceof EnergyItem) {
				// In the Recipe context the interpreter returns null, so recipe ingredients are
				// not split by charge or upgrades. Elsewhere it uses the stored energy data, or
				// EMPTY when the component is absent, plus the upgrades.
				registration.registerSubtypeInterpreter(item, (given, context) -> context == UidContext.Recipe ? null
						: List.of(given.getOrDefault(energy, PortableEnergyData.EMPTY), UpgradableItem.upgrades(given)));
			}
		}
	}

	@Override
	public void registerCategories(final IRecipeCategoryRegistration registration) {
		registration.addRecipeCategories(new FusionRecipeCategory(registration.getJeiHelpers().getGuiHelper()));
	}

	@Override
	public void registerRecipes(final IRecipeRegistration registration) {
		final List<RecipeHolder<FusionRecipe>> recipes = SyncedFusionRecipes.get();
		registration.addRecipes(FusionRecipeCategory.TYPE, recipes);

		// Both maps are reset to exactly what was just registered, so tracking from an earlier
		// registration cannot unhide or duplicate entries.
		SHOWN.clear();
		HIDDEN.clear();
		for (final RecipeHolder<FusionRecipe> recipe : recipes) {
			SHOWN.put(recipe.id(), recipe);
		}

		JeiInfoPages.register(registration);
	}

	@Override
	public void registerRecipeCatalysts(final IRecipeCatalystRegistration registration) {
		// item() returns empty for unregistered names, so a missing block item is skipped instead
		// of failing registration.
		for (final String name : List.of(
				"fusion_crafting_core",
				"fusion_crafting_injector_basic",
				"fusion_crafting_injector_wyvern",
				"fusion_crafting_injector_draconic",
				"fusion_crafting_injector_chaotic")) {
			item(name).ifPresent(item -> registration.addCraftingStation(FusionRecipeCategory.TYPE, item));
		}
		// The chest serves as a station for both vanilla crafting and smelting, matching the two
		// click areas registered for its screen.
		item("draconium_chest").ifPresent(chest -> {
			registration.addCraftingStation(RecipeTypes.CRAFTING, chest);
			registration.addCraftingStation(RecipeTypes.SMELTING, chest);
		});
	}

	@Override
	public void registerGuiHandlers(final IGuiHandlerRegistration registration) {
		registration.addGuiContainerHandler(FusionCraftingScreen.class, new IGuiContainerHandler<FusionCraftingScreen>() {
			@Override
			public Collection<IGuiClickableArea> getGuiClickableAreas(final FusionCraftingScreen screen, final double mouseX, final double mouseY) {
				// The screen areas are int arrays in the order x, y, width, height.
				final int[] title = FusionCraftingScreen.titleArea();
				final IGuiClickableArea titleArea = IGuiClickableArea.createBasic(title[0], title[1], title[2], title[3], FusionRecipeCategory.TYPE);
				// The recipe button area exists only while the screen shows that button; otherwise
				// only the title opens the fusion recipes.
				if (!screen.showsRecipeButton()) {
					return List.of(titleArea);
				}

				final int[] button = FusionCraftingScreen.recipeButtonArea();

				return List.of(titleArea, new IGuiClickableArea() {
					@Override
					public Rect2i getArea() {
						return new Rect2i(button[0], button[1], button[2], button[3]);
					}

					@Override
					public void getTooltip(final ITooltipBuilder tooltip) {
						tooltip.add(Component.translatable("gui.draconicnext.fusion.no_recipe"));
						tooltip.add(Component.translatable("jei.draconicnext.fusion.show_recipes").withStyle(ChatFormatting.GRAY));
					}

					@Override
					public void onClick(final IFocusFactory focusFactory, final IRecipesGui recipesGui) {
						recipesGui.showTypes(List.of(FusionRecipeCategory.TYPE));
					}
				});
			}
		});

		// Registered generically so it applies to every UiMenuScreen subclass; the extra areas
		// tell JEI where its overlay must not draw.
		registration.addGenericGuiContainerHandler(UiMenuScreen.class, new IGuiContainerHandler<UiMenuScreen<?>>() {
			@Override
			public List<Rect2i> getGuiExtraAreas(final UiMenuScreen<?> screen) {
				return screen.extraAreas().stream().map(area -> new Rect2i(area[0], area[1], area[2], area[3])).toList();
			}
		});

		// Fixed screen-relative rectangles given as x, y, width, height for the chest's crafting
		// and smelting sections.
		registration.addRecipeClickArea(DraconiumChestScreen.class, 394, 216, 22, 15, RecipeTypes.CRAFTING);
		registration.addRecipeClickArea(DraconiumChestScreen.class, 139, 202, 16, 22, RecipeTypes.SMELTING);
	}

	@Override
	public void registerRecipeTransferHandlers(final IRecipeTransferRegistration registration) {
		registration.addRecipeTransferHandler(new ChestCraftingTransfer());
	}

	@Override
	public void onRuntimeAvailable(final IJeiRuntime jeiRuntime) {
		runtime = jeiRuntime;
		FusionCraftingScreen.recipeViewer = true;
		if (!listening) {
			listening = true;
			SyncedFusionRecipes.listen(DEJeiPlugin::recipesChanged);
		}
		//Catch up on changes synced while no runtime was available.
		recipesChanged(SyncedFusionRecipes.get());
	}

	@Override
	public void onRuntimeUnavailable() {
		runtime = null;
		FusionCraftingScreen.recipeViewer = false;
	}

	/**
	 * Reconciles JEI with the latest synced set of fusion recipes.
	 */
	private static void recipesChanged(final List<RecipeHolder<FusionRecipe>> recipes) {
		// Without a runtime nothing is recorded, so the catch-up call in onRuntimeAvailable
		// reconciles from the latest synced list.
		if (runtime == null) {
			return;
		}
		final IRecipeManager manager = runtime.getRecipeManager();

		// Keyed by ID, so duplicate IDs collapse to the last one; the linked map keeps the synced
		// order for the add list.
		final Map<ResourceKey<Recipe<?>>, RecipeHolder<FusionRecipe>> current = new LinkedHashMap<>();
		for (final RecipeHolder<FusionRecipe> recipe : recipes) {
			current.put(recipe.id(), recipe);
		}

		final List<RecipeHolder<FusionRecipe>> hide = new ArrayList<>();
		final List<RecipeHolder<FusionRecipe>> unhide = new ArrayList<>();
		final List<RecipeHolder<FusionRecipe>> add = new ArrayList<>();

		// Example: SHOWN {a, b}, HIDDEN {c}, current {b, c, d} gives hide [a], unhide [c] and add
		// [d]. Afterwards SHOWN is {b, c, d} and HIDDEN is {a}.
		for (final RecipeHolder<FusionRecipe> shown : SHOWN.values()) {
			if (!current.containsKey(shown.id())) {
				hide.add(shown);
			}
		}
		for (final RecipeHolder<FusionRecipe> recipe : current.values()) {
			if (SHOWN.containsKey(recipe.id())) {
				continue;
			}
			//A recipe that returns unhides its original rather than adding a second entry.
			final RecipeHolder<FusionRecipe> hidden = HIDDEN.remove(recipe.id());
			if (hidden != null) {
				unhide.add(hidden);
				SHOWN.put(hidden.id(), hidden);
			} else {
				add.add(recipe);
				SHOWN.put(recipe.id(), recipe);
			}
		}

		// Removed recipes move to HIDDEN with their original holder, so a later return goes
		// through unhide rather than add.
		for (final RecipeHolder<FusionRecipe> recipe : hide) {
			SHOWN.remove(recipe.id());
			HIDDEN.put(recipe.id(), recipe);
		}

		// Each manager call is made only when its list is non-empty, and hiding comes before
		// unhiding and adding.
		if (!hide.isEmpty()) {
			manager.hideRecipes(FusionRecipeCategory.TYPE, hide);
		}
		if (!unhide.isEmpty()) {
			manager.unhideRecipes(FusionRecipeCategory.TYPE, unhide);
		}
		if (!add.isEmpty()) {
			manager.addRecipes(FusionRecipeCategory.TYPE, add);
		}
	}

	/**
	 * Looks up one of this mod's items by name, if it is registered.
	 */
	static Optional<Item> item(final String name) {
		return BuiltInRegistries.ITEM.getOptional(DraconicNext.id(name));
	}

	/**
	 * Sends a crafting recipe's stacks directly into the Draconium Chest grid.
	 */
	private static final class ChestCraftingTransfer implements IRecipeTransferInfo<DraconiumChestMenu, RecipeHolder<CraftingRecipe>> {

		@Override
		public Class<? extends DraconiumChestMenu> getContainerClass() {
			return DraconiumChestMenu.class;
		}

		@Override
		public Optional<MenuType<DraconiumChestMenu>> getMenuType() {
			return Optional.of(MachinesContent.get().chestMenu.get());
		}

		@Override
		public IRecipeType<RecipeHolder<CraftingRecipe>> getRecipeType() {
			return RecipeTypes.CRAFTING;
		}

		/**
		 * Always accepted; slot contents are checked by JEI's transfer using the slot lists below.
		 */
		@Override
		public boolean canHandle(final DraconiumChestMenu menu, final RecipeHolder<CraftingRecipe> recipe) {
			return true;
		}

		@Override
		public List<Slot> getRecipeSlots(final DraconiumChestMenu menu, final RecipeHolder<CraftingRecipe> recipe) {
			//The 3x3 crafting grid slots.
			return menu.slots.subList(268, 277);
		}

		@Override
		public List<Slot> getInventorySlots(final DraconiumChestMenu menu, final RecipeHolder<CraftingRecipe> recipe) {
			//Chest storage followed by the player inventory and hotbar.
			final List<Slot> slots = new ArrayList<>(menu.slots.subList(0, 260));
			slots.addAll(menu.slots.subList(277, 313));
			return slots;
		}

	}

}
