// Stand-in for Fabric's EnvType (not served here): which side the loader was started as.
package net.fabricmc.api;

public enum EnvType {
    CLIENT,
    SERVER
}
