package teltaria.teltaria.commands;

import teltaria.teltaria.TeltaRia;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /bbs_sync, ignoring arguments; players and the console may both trigger it.
 */
public class BBS_Sync extends Command{
	public TeltaRia daemon;

	public BBS_Sync(TeltaRia daemon) {
		super("bbs_sync");
		this.daemon = daemon;
	}

	public void execute(CommandSender sender, String[] args) {
		// check for permissions for sync
		if (sender.hasPermission("TeltaRia.command.sync")) {
			// tell sender that we sending sync command
			sender.sendMessage(new TextComponent(ChatColor.WHITE + "Sending sync to all servers!!!"));
			
			// tell all the bukkits to sync
			daemon.sendAll("Sync");
		}
	}
}
