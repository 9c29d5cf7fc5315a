package teltaria.teltaria.commands;

import teltaria.teltaria.TeltaRia;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /bbs_ticks, ignoring arguments; the permission node and message use "TPS", not "ticks".
 */
public class BBS_Ticks extends Command{
	public TeltaRia daemon;

	public BBS_Ticks(TeltaRia daemon) {
		super("bbs_ticks");
		this.daemon = daemon;
	}

	public void execute(CommandSender sender, String[] args) {
		// check for permission for tps message
		if (sender.hasPermission("TeltaRia.command.TPS")) {
			// tell sender about tps
			sender.sendMessage(new TextComponent(ChatColor.WHITE + "Sending TPS command to all servers!!!"));
			// tell all bukkits to send their tps
			daemon.sendAll("TPS");
		}
	}
}
