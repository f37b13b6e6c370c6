// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit;

public enum ChatColor {
    RED('c'), YELLOW('e'), GREEN('a'), AQUA('b'), GRAY('7');

    private final char code;

    ChatColor(char code) {
        this.code = code;
    }

    @Override
    public String toString() {
        return "\u00a7" + code;
    }
}
