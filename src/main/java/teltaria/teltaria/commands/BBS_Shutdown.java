package teltaria.teltaria.commands;

import teltaria.teltaria.TeltaRia;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.chat.TextComponent;
import net.md_5.bungee.api.plugin.Command;

/**
 * Handles /bbs_shutdown, ignoring arguments; unlike reload, players may also trigger it.
 */
public class BBS_Shutdown extends Command{
	public TeltaRia daemon;

	public BBS_Shutdown(TeltaRia daemon) {
		super("bbs_shutdown");
		this.daemon = daemon;
	}

	public void execute(CommandSender sender, String[] args) {
		// if sender has permission
		if (sender.hasPermission("TeltaRia.command.shutdown")) {
			//inform user about shutdown command
			sender.sendMessage(new TextComponent(ChatColor.WHITE + "Sending shutdown to all servers!!!"));
			// send all servers shutdown message
			daemon.sendAll("Shutdown");
		}
	}
}
