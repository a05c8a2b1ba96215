// Stand-in for Jade's IPluginConfig (not served here): only passed to Draconic Next, which reads nothing of it.
package snownee.jade.api.config;

public interface IPluginConfig {
}
