/*
 * Handles bbs_restart by telling a permitted sender that a restart is going out, then passing the
 * Restart message to the daemon's sendAll; other senders get no reply.
 */
package teltaria.teltaria.commands;

import teltaria.teltaria.TeltaRia;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class BBS_Restart extends Command{
	public TeltaRia daemon;

	public BBS_Restart(TeltaRia daemon) {
		super("bbs_restart");
		this.daemon = daemon;
	}

	public void execute(CommandSender sender, String[] args) {
		if (sender.hasPermission("TeltaRia.command.restart")) {
			// tell user that we're restarting
			sender.sendMessage(new TextComponent(ChatColor.WHITE + "Sending restart to all servers!!!"));
			// send all servers the restart command
			daemon.sendAll("Restart");
		}
	}
}
