/*
 * Registers the bbs proxy command, which writes each line from the daemon's help version info back
 * to the sender in white.
 */
package teltaria.teltaria.commands;

import teltaria.teltaria.TeltaRia;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

public class BBS extends Command{
	public TeltaRia daemon;

	public BBS(TeltaRia daemon) {
		super("bbs");
		this.daemon = daemon;
	}
	
	public void execute(CommandSender sender, String[] args) {
		// Senders lacking the permission get no reply at all; the command silently does nothing.
		if (sender.hasPermission("TeltaRia.command")) {
			// get BBS version info from the help object
			String[] s = daemon.help.versionInfo();
			for (String str : s) {
				sender.sendMessage(new TextComponent(ChatColor.WHITE + str));
			}
		}
	}

}
