// Stand-in for the Bukkit API: the chat colours the plugin names, each printing as its § code.
package org.bukkit;

public enum ChatColor {
    RED('c'), GOLD('6'), DARK_RED('4'), GREEN('a');

    private final char code;

    ChatColor(char code) { this.code = code; }

    @Override
    public String toString() { return "§" + code; }
}
