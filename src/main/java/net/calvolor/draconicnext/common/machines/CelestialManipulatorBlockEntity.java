package net.calvolor.draconicnext.common.machines;

import java.util.Locale;

import net.minecraft.core.BlockPos;
import net.minecraft.core.HolderLookup;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.network.chat.Component;
import net.minecraft.network.protocol.game.ClientboundBlockEntityDataPacket;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.storage.ValueInput;
import net.minecraft.world.level.storage.ValueOutput;
import net.calvolor.draconicnext.api.energy.EnergyLimits;
import net.calvolor.draconicnext.api.energy.EnergyState;
import net.calvolor.draconicnext.api.energy.EnergyStore;
import net.calvolor.draconicnext.api.machines.MachineRules;
import net.calvolor.draconicnext.api.machines.MachineRules.CelestialAction;
import net.calvolor.draconicnext.common.DraconicNext;
import net.calvolor.draconicnext.common.block.ClientEffectHooks;
import net.calvolor.draconicnext.common.block.EnergyOwner;

/**
 * The celestial manipulator: spends stored energy to change the weather or to wind the clock on to a
 * chosen time of day. An action starts from the menu's buttons or, on a rising redstone edge, the
 * action picked as the redstone mode.
 *
 * <p>Weather is paid up front and applied when the {@link MachineRules#ritualTicks() ritual} ends.
 * A time warp spins up, then advances the clock by {@link MachineRules#warpStep} ticks per game tick,
 * paying {@link MachineRules#warpCostPerClockTick()} per clock tick, until it reaches the target
 * (or the energy runs out or it is stopped), then winds down. Weather and time are the overworld's,
 * which every dimension shares.
 *
 * <p>The phase and {@link #timer()} are synced to clients on every phase change; clients advance
 * the timer themselves in between, for {@code CelestialManipulatorRenderer}.
 */
public final class CelestialManipulatorBlockEntity extends BlockEntity implements EnergyOwner, ClientEffectHooks.Holder {
    /** Menu buttons 0-9 pick the redstone mode (an action index). */
    public static final int BUTTON_RS_PREVIOUS = 10;
    public static final int BUTTON_RS_NEXT = 11;
    /** Stops a running time warp (it winds down). */
    public static final int BUTTON_STOP = 12;
    /** Buttons from here on start an action: {@code FIRST_ACTION + action.ordinal()}. */
    public static final int FIRST_ACTION = 13;

    public enum Phase {
        IDLE, WEATHER, SPIN_UP, WARP, WIND_DOWN
    }

    private static final CelestialAction[] ACTIONS = CelestialAction.values();

    private final EnergyStore energy = DraconicNext.core().createEnergyStore(new EnergyLimits(
            MachinesContent.rules().celestialCapacity(),
            MachinesContent.rules().celestialReceive(),
            MachinesContent.rules().celestialCapacity()));
    private final EnergyStore input = new ReceiveOnlyEnergy(energy);
    private int rsMode;
    private boolean powered;
    private Phase phase = Phase.IDLE;
    private CelestialAction action = CelestialAction.SUN_RISE;
    private int timer = -1;
    private long target;
    private int warpTicks;
    private Object clientEffects;

    public CelestialManipulatorBlockEntity(BlockPos pos, BlockState state) {
        super(MachinesContent.get().celestialEntity.get(), pos, state);
    }

    @Override
    public EnergyStore energy() {
        return energy;
    }

    public EnergyStore inputEnergy() {
        return input;
    }

    @Override
    public Object clientEffects() {
        return clientEffects;
    }

    @Override
    public void clientEffects(Object effects) {
        clientEffects = effects;
    }

    /** The action a rising redstone edge starts, as an index into {@link CelestialAction}. */
    public int rsMode() {
        return rsMode;
    }

    public Phase phase() {
        return phase;
    }

    public boolean weatherRunning() {
        return phase == Phase.WEATHER;
    }

    public boolean timeWarpRunning() {
        return phase == Phase.SPIN_UP || phase == Phase.WARP;
    }

    public boolean timeWarpStopping() {
        return phase == Phase.WIND_DOWN;
    }

    /**
     * Ticks into the weather ritual, or into the time warp (spin-up included); while winding
     * down it counts back to zero, and it is -1 when idle.
     */
    public int timer() {
        return timer;
    }

    // ---- ticking

    public static void serverTick(Level level, BlockPos pos, BlockState state, CelestialManipulatorBlockEntity manipulator) {
        if (!(level instanceof ServerLevel server)) return;
        MachineRules rules = MachinesContent.rules();
        switch (manipulator.phase) {
            case IDLE -> {
            }
            case WEATHER -> {
                if (++manipulator.timer >= rules.ritualTicks()) {
                    manipulator.applyWeather(server);
                    manipulator.finish();
                }
            }
            case SPIN_UP -> {
                if (++manipulator.timer >= rules.warpSpinUpTicks()) {
                    manipulator.setPhase(Phase.WARP);
                }
            }
            case WARP -> {
                manipulator.timer++;
                manipulator.warp(server);
            }
            case WIND_DOWN -> {
                if (--manipulator.timer < 0) {
                    manipulator.finish();
                }
            }
        }
    }

    /** Client side: runs the effects, then moves the timer on as the server does between syncs. */
    public static void clientTick(Level level, BlockPos pos, BlockState state, CelestialManipulatorBlockEntity manipulator) {
        ClientEffectHooks.tick(manipulator);
        switch (manipulator.phase) {
            case WEATHER, SPIN_UP, WARP -> manipulator.timer++;
            case WIND_DOWN -> manipulator.timer = Math.max(-1, manipulator.timer - 1);
            case IDLE -> manipulator.timer = -1;
        }
    }

    /** The level whose weather and clock the manipulator works on. */
    private static ServerLevel world(ServerLevel level) {
        MinecraftServer server = level.getServer();
        ServerLevel overworld = server == null ? null : server.overworld();
        return overworld == null ? level : overworld;
    }

    private void applyWeather(ServerLevel level) {
        ServerLevel world = world(level);
        int duration = MachinesContent.rules().weatherDuration(action, bound -> world.getRandom().nextInt(bound));
        switch (action) {
            case STOP_RAIN -> world.setWeatherParameters(duration, 0, false, false);
            case START_RAIN -> world.setWeatherParameters(0, duration, true, false);
            case START_STORM -> world.setWeatherParameters(0, duration, true, true);
            default -> {
            }
        }
    }

    /** One warp tick: as many clock ticks as the step allows and the energy pays for. */
    private void warp(ServerLevel level) {
        MachineRules rules = MachinesContent.rules();
        ServerLevel world = world(level);
        long now = world.getDefaultClockTime();
        long remaining = target - now;
        if (remaining <= 0L) {
            windDown();
            return;
        }
        long step = rules.warpStep(warpTicks++, remaining);
        long costPerTick = rules.warpCostPerClockTick();
        if (costPerTick > 0L) {
            step = Math.min(step, energy.amount() / costPerTick);
        }
        if (step <= 0L) {
            windDown();
            return;
        }
        energy.extract(step * costPerTick, false);
        world.setDayTime(now + step);
        setChanged();
        if (world.getDefaultClockTime() == now) {
            // This clock cannot be set from here: hand the energy back and stop.
            energy.insert(step * costPerTick, false);
            windDown();
            return;
        }
        // Clients get the new time now rather than at the next once-a-second sync.
        if (world.getServer() != null) {
            world.getServer().forceTimeSynchronization();
        }
        if (now + step >= target) {
            windDown();
        }
    }

    // ---- control

    /** A menu button from {@code player} (see the BUTTON constants). */
    public void handle(int button, ServerPlayer player) {
        if (button >= 0 && button < ACTIONS.length) {
            setRsMode(button);
        } else if (button == BUTTON_RS_PREVIOUS) {
            setRsMode(Math.floorMod(rsMode - 1, ACTIONS.length));
        } else if (button == BUTTON_RS_NEXT) {
            setRsMode((rsMode + 1) % ACTIONS.length);
        } else if (button == BUTTON_STOP) {
            if (timeWarpRunning()) {
                windDown();
            }
        } else if (button >= FIRST_ACTION && button < FIRST_ACTION + ACTIONS.length) {
            start(ACTIONS[button - FIRST_ACTION], player);
        }
    }

    /** The redstone input: a rising edge starts the redstone mode's action. */
    public void redstone(boolean signal) {
        boolean rising = signal && !powered;
        if (signal != powered) {
            powered = signal;
            setChanged();
        }
        if (rising) {
            start(ACTIONS[rsMode], null);
        }
    }

    /** Records the redstone input without acting on it (on placement). */
    public void updatePowered(boolean signal) {
        if (signal != powered) {
            powered = signal;
            setChanged();
        }
    }

    private void setRsMode(int mode) {
        rsMode = Math.clamp(mode, 0, ACTIONS.length - 1);
        setChanged();
    }

    /**
     * Starts {@code requested} if the manipulator is idle and can pay for it; {@code player}, if
     * any, is told why not.
     */
    public boolean start(CelestialAction requested, ServerPlayer player) {
        if (!(level instanceof ServerLevel server)) return false;
        if (phase != Phase.IDLE) {
            return refuse(player, Component.translatable("message.draconicnext.celestial.busy"));
        }
        MachineRules rules = MachinesContent.rules();
        ServerLevel world = world(server);
        if (requested.weather()) {
            String already = switch (requested) {
                case STOP_RAIN -> world.isRaining() ? null : "not_raining";
                case START_RAIN -> world.isRaining() && !world.isThundering() ? "already_raining" : null;
                default -> world.isThundering() ? "already_storming" : null;
            };
            if (already != null) {
                return refuse(player, Component.translatable("message.draconicnext.celestial." + already));
            }
            long cost = rules.weatherCost(requested);
            if (energy.amount() < cost) {
                return refuse(player, Component.translatable("message.draconicnext.celestial.no_energy", cost));
            }
            energy.extract(cost, false);
            action = requested;
            timer = 0;
            setPhase(Phase.WEATHER);
            return true;
        }
        if (energy.amount() < rules.warpCostPerClockTick()) {
            return refuse(player, Component.translatable("message.draconicnext.celestial.no_energy",
                    rules.warpCostPerClockTick()));
        }
        action = requested;
        target = rules.celestialTarget(requested, world.getDefaultClockTime());
        warpTicks = 0;
        timer = 0;
        setPhase(Phase.SPIN_UP);
        return true;
    }

    private static boolean refuse(ServerPlayer player, Component reason) {
        if (player != null) {
            player.sendSystemMessage(reason, true);
        }
        return false;
    }

    private void windDown() {
        timer = Math.clamp(timer, 0, MachinesContent.rules().warpWindDownTicks());
        setPhase(Phase.WIND_DOWN);
    }

    private void finish() {
        timer = -1;
        setPhase(Phase.IDLE);
    }

    private void setPhase(Phase next) {
        phase = next;
        setChanged();
        if (level != null) {
            level.sendBlockUpdated(worldPosition, getBlockState(), getBlockState(), Block.UPDATE_CLIENTS);
        }
    }

    // ---- saving and syncing

    @Override
    protected void saveAdditional(ValueOutput output) {
        super.saveAdditional(output);
        output.putLong("energy", energy.amount());
        output.putInt("rs_mode", rsMode);
        output.putBoolean("powered", powered);
        output.putString("phase", phase.name().toLowerCase(Locale.ROOT));
        output.putString("action", action.name().toLowerCase(Locale.ROOT));
        output.putInt("timer", timer);
        output.putLong("target", target);
        output.putInt("warp_ticks", warpTicks);
    }

    @Override
    protected void loadAdditional(ValueInput input) {
        super.loadAdditional(input);
        energy.restore(new EnergyState(Math.clamp(input.getLongOr("energy", 0L), 0L, energy.limits().capacity()),
                energy.limits()));
        rsMode = Math.clamp(input.getIntOr("rs_mode", 0), 0, ACTIONS.length - 1);
        powered = input.getBooleanOr("powered", false);
        phase = parse(Phase.class, input.getStringOr("phase", "idle"), Phase.IDLE);
        action = parse(CelestialAction.class, input.getStringOr("action", "sun_rise"), CelestialAction.SUN_RISE);
        timer = Math.max(-1, input.getIntOr("timer", -1));
        target = input.getLongOr("target", 0L);
        warpTicks = Math.max(0, input.getIntOr("warp_ticks", 0));
        // An action whose kind no longer matches the phase is dropped.
        if (phase == Phase.WEATHER != action.weather() && phase != Phase.IDLE && phase != Phase.WIND_DOWN) {
            phase = Phase.IDLE;
            timer = -1;
        }
    }

    private static <E extends Enum<E>> E parse(Class<E> type, String name, E fallback) {
        try {
            return Enum.valueOf(type, name.toUpperCase(Locale.ROOT));
        } catch (IllegalArgumentException ignored) {
            return fallback;
        }
    }

    @Override
    public CompoundTag getUpdateTag(HolderLookup.Provider registries) {
        return saveWithoutMetadata(registries);
    }

    @Override
    public ClientboundBlockEntityDataPacket getUpdatePacket() {
        return ClientboundBlockEntityDataPacket.create(this);
    }
}
