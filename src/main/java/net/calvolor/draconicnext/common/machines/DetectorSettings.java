/*
 * Holds one detector's scan config, creature category filters, whitelist switch and entity name
 * list as an immutable value. CODEC stores it by named fields, with a default for any missing
 * field. STREAM_CODEC sends it in a fixed order over the network. Both codecs bound names to
 * MAX_NAMES entries of at most MAX_NAME_LENGTH characters. withConfig, withNames and toggle return
 * changed copies, and each copy passes through the compact constructor's cap.
 */
package net.calvolor.draconicnext.common.machines;

import com.mojang.serialization.Codec;
import com.mojang.serialization.codecs.RecordCodecBuilder;

import io.netty.buffer.ByteBuf;

import java.util.List;

import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.calvolor.draconicnext.api.machines.MachineRules.DetectorConfig;

/** The detection choices and name filter that travel with one detector block. */
public record DetectorSettings(DetectorConfig config, boolean hostile, boolean passive, boolean players,
		boolean other, boolean whitelist, List<String> names) {
	public static final int MAX_NAMES = 32, MAX_NAME_LENGTH = 64;
	/**
	 * Hostile, passive and player detection are on and other and whitelist are off, matching the
	 * CODEC fallbacks.
	 */
	public static final DetectorSettings DEFAULT = new DetectorSettings(DetectorConfig.DEFAULT,
			true, true, true, false, false, List.of());

	public DetectorSettings {
		// Extra names are dropped rather than rejected, so 40 names keep the first 32; List.copyOf
		// makes the list unmodifiable and throws on a null element.
		names = List.copyOf(names.size() > MAX_NAMES ? names.subList(0, MAX_NAMES) : names);
	}

	private static final Codec<DetectorConfig> CONFIG_CODEC = RecordCodecBuilder.create(instance -> instance.group(
			Codec.INT.optionalFieldOf("scan_interval", DetectorConfig.DEFAULT.scanInterval()).forGetter(DetectorConfig::scanInterval),
			Codec.INT.optionalFieldOf("range", DetectorConfig.DEFAULT.range()).forGetter(DetectorConfig::range),
			Codec.INT.optionalFieldOf("threshold", DetectorConfig.DEFAULT.threshold()).forGetter(DetectorConfig::threshold),
			Codec.INT.optionalFieldOf("full_at", DetectorConfig.DEFAULT.fullAt()).forGetter(DetectorConfig::fullAt),
			Codec.BOOL.optionalFieldOf("pulse_mode", DetectorConfig.DEFAULT.pulseMode()).forGetter(DetectorConfig::pulseMode)
	).apply(instance, DetectorConfig::new));
	/**
	 * Decoding reports an error for a list longer than MAX_NAMES or a name longer than
	 * MAX_NAME_LENGTH, instead of truncating the way the constructor does.
	 */
	public static final Codec<DetectorSettings> CODEC = RecordCodecBuilder.create(instance -> instance.group(
			CONFIG_CODEC.optionalFieldOf("config", DetectorConfig.DEFAULT).forGetter(DetectorSettings::config),
			Codec.BOOL.optionalFieldOf("hostile", true).forGetter(DetectorSettings::hostile),
			Codec.BOOL.optionalFieldOf("passive", true).forGetter(DetectorSettings::passive),
			Codec.BOOL.optionalFieldOf("players", true).forGetter(DetectorSettings::players),
			Codec.BOOL.optionalFieldOf("other", false).forGetter(DetectorSettings::other),
			Codec.BOOL.optionalFieldOf("whitelist", false).forGetter(DetectorSettings::whitelist),
			Codec.string(0, MAX_NAME_LENGTH).listOf(0, MAX_NAMES).optionalFieldOf("names", List.of()).forGetter(DetectorSettings::names)
	).apply(instance, DetectorSettings::new));
	private static final StreamCodec<ByteBuf, DetectorConfig> CONFIG_STREAM_CODEC = StreamCodec.composite(
			ByteBufCodecs.VAR_INT, DetectorConfig::scanInterval,
			ByteBufCodecs.VAR_INT, DetectorConfig::range,
			ByteBufCodecs.VAR_INT, DetectorConfig::threshold,
			ByteBufCodecs.VAR_INT, DetectorConfig::fullAt,
			ByteBufCodecs.BOOL, DetectorConfig::pulseMode,
			DetectorConfig::new
	);
	/**
	 * Field order here is the wire order, so client and server must share this layout;
	 * list(MAX_NAMES) and stringUtf8(MAX_NAME_LENGTH) bound what a peer may send.
	 */
	public static final StreamCodec<ByteBuf, DetectorSettings> STREAM_CODEC = StreamCodec.composite(
			CONFIG_STREAM_CODEC, DetectorSettings::config,
			ByteBufCodecs.BOOL, DetectorSettings::hostile,
			ByteBufCodecs.BOOL, DetectorSettings::passive,
			ByteBufCodecs.BOOL, DetectorSettings::players,
			ByteBufCodecs.BOOL, DetectorSettings::other,
			ByteBufCodecs.BOOL, DetectorSettings::whitelist,
			ByteBufCodecs.stringUtf8(MAX_NAME_LENGTH).apply(ByteBufCodecs.list(MAX_NAMES)), DetectorSettings::names,
			DetectorSettings::new
	);
	public DetectorSettings withConfig(final DetectorConfig config) { return new DetectorSettings(config, hostile, passive, players, other, whitelist, names); }
	public DetectorSettings withNames(final List<String> names) { return new DetectorSettings(config, hostile, passive, players, other, whitelist, names); }
	public DetectorSettings toggle(final int flag) {
		// Each field is XORed with whether it is the chosen flag, so only that field flips;
		// toggle(2) with players true gives false, and a flag outside 0-4 returns an equal copy.
		return new DetectorSettings(config, flag == 0 != hostile, flag == 1 != passive, flag == 2 != players,
				flag == 3 != other, flag == 4 != whitelist, names);
	}
}
