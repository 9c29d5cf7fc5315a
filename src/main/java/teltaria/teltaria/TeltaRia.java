/*
 * Acts as the BungeeCord plugin entry point. On enable it registers the commands, loads or creates
 * config.yml, and starts one NIOServer per proxied backend server, pairing servers with configured
 * ports by position. Commands are relayed to connected backends through sendAllOthers and sendAll,
 * which pause safeSyncInterval milliseconds after each connected listener. All logging passes
 * through the notify overloads, gated by debugEnabled and debugExtended, and can also be posted to
 * a Discord webhook. onDisable closes each listener socket, which ends the listener threads.
 */
package teltaria.teltaria;

import teltaria.teltaria.commands.BBS;
import teltaria.teltaria.commands.BBS_Reload;
import teltaria.teltaria.commands.BBS_Restart;
import teltaria.teltaria.commands.BBS_Shutdown;
import teltaria.teltaria.commands.BBS_Sync;
import teltaria.teltaria.commands.BBS_Ticks;

import java.awt.Color;
import java.io.File;
import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SocketChannel;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.logging.Logger;

import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.config.Configuration;
import net.md_5.bungee.config.ConfigurationProvider;
import net.md_5.bungee.config.YamlConfiguration;
import org.bstats.bungeecord.Metrics;

public final class TeltaRia extends Plugin
{
	public String version = "1.0.0";
	public Logger logger;
	public File dataFolder;
	public Configuration configuration;

	public Config config;
	public boolean debugEnabled;
	public boolean debugExtended;
	public boolean logEnabled;
	public int logFiles;
	public boolean discord;
	public String webhookURL;
	public String webhookImage;
	public String webhookUser;
	public boolean webhookEmbedded;
	public boolean pluginNotify;
	public boolean notifySync;
	public List<Integer> ports;

	public ProxyServer proxy;
	public Map<String, ServerInfo> servers;
	/**
	 * Milliseconds, converted from seconds by Config.loadConfig.
	 */
	public int safeSyncInterval;

	/**
	 * Listeners in start order; the list is read from listener threads through sendAllOthers.
	 */
	private ArrayList<NIOServer> nioServers = new ArrayList<NIOServer>();
	public ArrayList<InetSocketAddress> inets = new ArrayList<InetSocketAddress>();

	public Help help;

	public DiscordWebhook hook;

	@Override
	public void onEnable()
	{
		super.onEnable();

		int pluginId = 15998;
		@SuppressWarnings("unused")
		Metrics metrics = new Metrics(this, pluginId);

		this.proxy = getProxy();

		this.help = new Help(this);

		this.proxy.getPluginManager().registerCommand(this, new BBS(this));
		this.proxy.getPluginManager().registerCommand(this, new BBS_Reload(this));
		this.proxy.getPluginManager().registerCommand(this, new BBS_Restart(this));
		this.proxy.getPluginManager().registerCommand(this, new BBS_Shutdown(this));
		this.proxy.getPluginManager().registerCommand(this, new BBS_Sync(this));
		this.proxy.getPluginManager().registerCommand(this, new BBS_Ticks(this));

		this.servers = proxy.getServers();
		this.logger = getLogger();
		logger.info(servers.toString());
		dataFolder = getDataFolder();
		// first start: decided before Config copies the default file
		boolean firstStart = !new File(dataFolder + "/config.yml").exists();
		this.config = new Config(logger, dataFolder, help);

		if (firstStart) {
			try {
				configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(dataFolder, "config.yml"));
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				logger.info(errors.toString());
			}
			PortCheck checker = new PortCheck();
			this.ports = new ArrayList<Integer>();
			// Example: if the check rejects 3000 and accepts 3001, the first server gets 3001 and
			// the next search starts at 3002.
			int startPort = 3000;
			// assign one free port per backend server
			for (Map.Entry<String, ServerInfo> entry : this.servers.entrySet()) {
				// Leaves only after the check accepts a port, so each server gets exactly one
				// port.
				while (true) {
					if (checker.available(startPort, 2500, 64000)) {
						ports.add(startPort);
						startPort = startPort + 1;
						break;
					} else {
						startPort = startPort + 1;
					}
				}
			}
			// The ports must be saved before addComments, because addComments reads the saved file
			// back and rewrites it.
			config.setPorts(this.ports, configuration);
			try {
				ConfigurationProvider.getProvider(YamlConfiguration.class).save(configuration, new File(getDataFolder(),"config.yml"));
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				logger.info(errors.toString());
			}
			config.addComments();
		} else {
			try {
				configuration = ConfigurationProvider.getProvider(YamlConfiguration.class).load(new File(dataFolder, "config.yml"));
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				logger.info(errors.toString());
			}
		}
		// Runs in both branches, so on a first start ports is read back from the configuration
		// just set.
		config.loadConfig(this, configuration);
		
		// Created even when Discord is off; notifyDiscord checks the discord flag before using it.
		hook = new DiscordWebhook(webhookURL);
		
		for (Map.Entry<String, ServerInfo> entry : this.servers.entrySet()) {
			InetSocketAddress i = (InetSocketAddress) entry.getValue().getSocketAddress();
			notify("Adding address: "+ i.getAddress());
			inets.add(i);
		}
		notify("Creating servers...");
		// j advances only when a listener is created, so a null address uses no port. Example:
		// with 3 servers and 2 ports, the third server gets only the "No port" message.
		int j = 0;
		for(InetSocketAddress i : inets) {
			if(i != null && j >= ports.size()) {
				notify("No port for "+i.getAddress().getHostAddress()+" in config.yml");
			}else if(i != null) {
				notify("Creating server for "+i.getAddress().getHostAddress()+":"+ports.get(j), true);
				NIOServer nio = new NIOServer(logger, this, i.getAddress().getHostAddress(), ports.get(j));
				nio.start();
				nioServers.add(nio);
				j = j+1;
			}else {
				notify("Inet is null");
			}
		}
		notify("Servers are listening..");
		if(pluginNotify) {
			notifyDiscord(hook, "TeltaRia "+version+" enabled", Color.GREEN);
		}
	}

	@Override
	public void onDisable()
	{
		if(pluginNotify) {
			notifyDiscord(hook, "TeltaRia "+version+" disabled", Color.RED);
		}
		// release the ports: each server's loop ends once its socket is closed
		for(NIOServer nio : nioServers) {
			try {
				// Closing makes socket.isOpen() false, so each listener's loop ends after its
				// current sleep.
				nio.socket.close();
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				notify(errors.toString(), true);
			}
		}
	}

	// logs s as notify(s, extended) does, and posts it to discord too when discord is true
	public void notify(String s, boolean extended, boolean discord) {
		if(discord) {
			notifyDiscord(hook, s);
		}
		notify(s, extended);
	}

	/**
	 * Extended messages also need debugExtended. Example: with debugEnabled true and debugExtended
	 * false, notify(s, true) logs nothing.
	 */
	public void notify(String s, boolean extended) {
		if(!extended || debugExtended) {
			notify(s);
		}
	}

	/**
	 * Every notify path ends here, so nothing is logged while debugEnabled is false.
	 */
	public  void notify(String s) {
		if(debugEnabled) {
			logger.info(s);
		}
	}

	public void notifyDiscord(DiscordWebhook hook, String message){
		notifyDiscord(hook, message, Color.WHITE);
	}
	// synchronized: the backend threads and the console share one hook
	public synchronized void notifyDiscord(DiscordWebhook hook, String message, Color color){
		// Does nothing while Discord is disabled in config.yml.
		if(discord) {
			if(!webhookEmbedded) {
				hook.setUsername("TeltaRia");
				hook.setAvatarUrl(webhookImage);

				hook.setContent(message);
				hook.setUsername(webhookUser);
			}else {
				DiscordWebhook.EmbedObject embed = new DiscordWebhook.EmbedObject();
				embed.setAuthor(webhookUser, "", webhookImage);
				embed.setDescription(message);
				embed.setColor(color);

				hook.addEmbed(embed);
			}

			try {
				hook.execute();
			}catch(IOException e){
				// Failures are only logged, so a bad webhook setting never stops the caller.
				notify("Failed to send data to webhook. Check config.", true);
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				notify(errors.toString(), true);
			}
		}
	}

	/**
	 * Listeners without a connection are skipped with no pause. Each connected listener costs one
	 * safeSyncInterval pause, including the sender's own listener. Example: 3 connected listeners
	 * at 2000 ms block the caller for about 6 seconds.
	 */
	public void sendAllOthers(int port, String command) {
		for(NIOServer nio : nioServers) {
			if(nio.channel != null) {
				if(nio.getPort() == port) {
					notify("Port: "+port+" is the same as "+nio.getPort()+". Server that initiated command.", true);
				}else {
					notify("Sending "+command+" command to "+ nio.hostname, true, notifySync);
					writeMessage(command, nio);
				}
				try {
					Thread.sleep(safeSyncInterval);
				} catch (InterruptedException e) {
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					notify(errors.toString(), true);
				}
			}      
		}
	}

	/**
	 * Unlike sendAllOthers, also sends to the listener that started the command.
	 */
	public void sendAll(String command) {
		for(NIOServer nio : nioServers) {
			if(nio.channel != null) {
				writeMessage(command, nio);
				notify("Sending "+command+" command to "+ nio.hostname, true, notifySync);

				try {
					Thread.sleep(safeSyncInterval);
				} catch (InterruptedException e) {
					StringWriter errors = new StringWriter();
					e.printStackTrace(new PrintWriter(errors));
					notify(errors.toString(), true);
				}
			}      
		}
	}

	/**
	 * Returns "Sent <message>" after one write to the listener's current connection. It returns
	 * null when there is no connection or the write throws, and only on that path does it first
	 * pause for safeSyncInterval. The logged count comes from a single write call, which can cover
	 * fewer bytes than the message holds.
	 */
	public String writeMessage(String message, NIOServer nio) {
		ByteBuffer buffer = ByteBuffer.wrap(message.getBytes());
		SocketChannel socket;
		try {
			socket = nio.getChannel();
			if(socket != null) {
				int i = socket.write(buffer);
				notify("Sent: "+message+" command. Total "+i+" bytes.", true);
				buffer.clear();
				return "Sent "+message;
			} else {
				notify("Server is offline or config error.", false);
			}
		} catch (IOException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			notify(errors.toString(), true);
		}
		try {
			Thread.sleep(safeSyncInterval);
		} catch (InterruptedException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			notify(errors.toString(), true);
		}
		return null;
	}
}
