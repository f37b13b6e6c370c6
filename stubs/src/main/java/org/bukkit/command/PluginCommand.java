// Stand-in for the game server's API (org.bukkit), for the stand-in host in stubs/.
package org.bukkit.command;

/** A command that the plug-in declares in its plugin.yml. */
public class PluginCommand extends Command {
    private CommandExecutor executor;

    public void setExecutor(CommandExecutor executor) {
        this.executor = executor;
    }

    /** Host side: runs the command for a sender; false when it has no executor or the executor says so. */
    public boolean execute(CommandSender sender, String label, String[] args) {
        return executor != null && executor.onCommand(sender, this, label, args);
    }
}
