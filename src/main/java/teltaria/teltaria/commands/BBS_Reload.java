/*
 * Handles bbs_reload by passing a Reload message to the daemon's sendAll, and only when the
 * command is run from outside a player session.
 */
package teltaria.teltaria.commands;

import teltaria.teltaria.TeltaRia;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Command;

public class BBS_Reload extends Command{
	public TeltaRia daemon;

	public BBS_Reload(TeltaRia daemon) {
		super("bbs_reload");
		this.daemon = daemon;
	}

	public void execute(CommandSender sender, String[] args) {
		if (sender.hasPermission("TeltaRia.command.reload")) {
			// Looking up a connected player by the sender's name tells a player from the console:
			// a non-null result means a player issued it, so the command refuses and returns
			// before anything is sent.
			ProxiedPlayer p = ProxyServer.getInstance().getPlayer(sender.getName());
			if (p != null) {
				sender.sendMessage(new TextComponent(ChatColor.WHITE + "Can only be issued in console. Use /nbs reload"));
				return;
			}
			// tell user that we're reloading
			sender.sendMessage(new TextComponent(ChatColor.WHITE + "Sending reload to all servers"));
			// send the reload command
			daemon.sendAll("Reload");
		}
	}
}
