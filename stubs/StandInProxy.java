// Stand-in for the BungeeCord proxy, which no registry serves (only its API): it is not the proxy.
// It loads the plug-in jars in FOLDER/plugins with the API's own PluginManager, names the backend
// servers given as name=host:port, and reads console commands from standard input:
//   COMMAND        runs it as the console, which holds every permission
//   @NAME COMMAND  runs it as the connected player NAME (connected from then on), an admin
//   end            disables every plug-in and exits, as the input ending does
// Usage: java StandInProxy FOLDER name=host:port...
import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.lang.reflect.Proxy;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;
import java.util.UUID;
import java.util.function.Function;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;
import java.util.logging.SimpleFormatter;

import net.md_5.bungee.api.ChatColor;
import net.md_5.bungee.api.CommandSender;
import net.md_5.bungee.api.ProxyConfig;
import net.md_5.bungee.api.ProxyServer;
import net.md_5.bungee.api.ReconnectHandler;
import net.md_5.bungee.api.Title;
import net.md_5.bungee.api.chat.BaseComponent;
import net.md_5.bungee.api.config.ConfigurationAdapter;
import net.md_5.bungee.api.config.ServerInfo;
import net.md_5.bungee.api.connection.ProxiedPlayer;
import net.md_5.bungee.api.plugin.Plugin;
import net.md_5.bungee.api.plugin.PluginManager;
import net.md_5.bungee.api.scheduler.TaskScheduler;

public class StandInProxy extends ProxyServer {

	public Logger logger = Logger.getLogger("StandInProxy");
	public File pluginsFolder;
	public PluginManager pluginManager;
	public Map<String, ServerInfo> servers = new LinkedHashMap<String, ServerInfo>();
	public Map<String, ProxiedPlayer> players = new LinkedHashMap<String, ProxiedPlayer>();
	public CommandSender console = sender(CommandSender.class, "CONSOLE", "");
	/**
	 * isLogCommands answers false and every other ProxyConfig method throws. In BungeeCord, the
	 * config answers each setting read from its config.yml.
	 */
	public ProxyConfig config = stand(ProxyConfig.class, "config", Map.of("isLogCommands", a -> false));

	public static void main(String[] args) throws Exception {
		StandInProxy proxy = new StandInProxy();
		ProxyServer.setInstance(proxy);
		Formatter formatter = new SimpleFormatter();
		proxy.logger.setUseParentHandlers(false);
		proxy.logger.addHandler(new Handler() {
			public void publish(LogRecord record) {
				System.out.println("[" + record.getLevel() + "] " + formatter.formatMessage(record));
				if(record.getThrown() != null) record.getThrown().printStackTrace(System.out);
			}
			public void flush() {}
			public void close() {}
		});
		proxy.pluginsFolder = new File(args[0], "plugins");
		for(int i = 1; i < args.length; i++) {
			String[] server = args[i].split("[=:]");
			InetSocketAddress address = new InetSocketAddress(server[1], Integer.parseInt(server[2]));
			proxy.servers.put(server[0], stand(ServerInfo.class, server[1] + ":" + server[2], Map.of("getSocketAddress", a -> address)));
		}
		proxy.pluginManager = new PluginManager(proxy);
		proxy.pluginManager.detectPlugins(proxy.pluginsFolder);
		proxy.pluginManager.loadPlugins();
		proxy.pluginManager.enablePlugins();
		proxy.logger.info("Console ready");

		BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
		for(String line = in.readLine(); line != null && !line.equals("end"); line = in.readLine()) {
			CommandSender sender = proxy.console;
			if(line.startsWith("@")) {
				String name = line.substring(1).split(" ")[0];
				line = line.substring(name.length() + 1).trim();
				sender = proxy.players.computeIfAbsent(name, n -> sender(ProxiedPlayer.class, n, "to " + n + ": "));
			}
			if(!line.isEmpty() && !proxy.pluginManager.dispatchCommand(sender, line)) {
				proxy.logger.info("Command not found: " + line);
			}
		}
		for(Plugin plugin : proxy.pluginManager.getPlugins()) {
			plugin.onDisable();
		}
		System.exit(0);
	}

	// a sender with every permission that prints what it is sent
	public static <T extends CommandSender> T sender(Class<T> type, String name, String prefix) {
		// Every sender here, players included, passes every permission check. In BungeeCord a
		// player holds only the permissions granted to it.
		return stand(type, name, Map.of("getName", a -> name, "hasPermission", a -> true, "sendMessage", a -> {
			System.out.println(prefix + ChatColor.stripColor(a[0] instanceof BaseComponent ? ((BaseComponent) a[0]).toPlainText() : (String) a[0]));
			return null;
		}));
	}

	// answers the named methods of an interface; the others throw
	public static <T> T stand(Class<T> type, String label, Map<String, Function<Object[], Object>> answers) {
		return type.cast(Proxy.newProxyInstance(type.getClassLoader(), new Class<?>[] {type}, (self, method, a) -> {
			if(answers.containsKey(method.getName())) return answers.get(method.getName()).apply(a);
			if(method.getName().equals("toString")) return label;
			if(method.getName().equals("hashCode")) return System.identityHashCode(self);
			if(method.getName().equals("equals")) return self == a[0];
			throw new UnsupportedOperationException(method.getName());
		}));
	}

	public String getName() { return "StandInProxy"; }
	public String getVersion() { return "stand-in"; }
	/**
	 * Returns the key unchanged, while BungeeCord looks up and formats the message for that key.
	 */
	public String getTranslation(String name, Object... args) { return name; }
	public Logger getLogger() { return logger; }
	public Collection<ProxiedPlayer> getPlayers() { return players.values(); }
	public ProxiedPlayer getPlayer(String name) { return players.get(name); }
	public Map<String, ServerInfo> getServers() { return servers; }
	public PluginManager getPluginManager() { return pluginManager; }
	public CommandSender getConsole() { return console; }
	public File getPluginsFolder() { return pluginsFolder; }
	public int getOnlineCount() { return players.size(); }
	public Collection<String> getDisabledCommands() { return Collections.emptyList(); }
	public ProxyConfig getConfig() { return config; }

	public ProxiedPlayer getPlayer(UUID uuid) { throw new UnsupportedOperationException(); }
	/**
	 * Throws here, while BungeeCord returns the server of that name, or null.
	 */
	public ServerInfo getServerInfo(String name) { throw new UnsupportedOperationException(); }
	public ConfigurationAdapter getConfigurationAdapter() { throw new UnsupportedOperationException(); }
	public void setConfigurationAdapter(ConfigurationAdapter adapter) { throw new UnsupportedOperationException(); }
	public ReconnectHandler getReconnectHandler() { throw new UnsupportedOperationException(); }
	public void setReconnectHandler(ReconnectHandler handler) { throw new UnsupportedOperationException(); }
	/**
	 * Throws here, while BungeeCord shuts the proxy down.
	 */
	public void stop() { throw new UnsupportedOperationException(); }
	public void stop(String reason) { throw new UnsupportedOperationException(); }
	public void registerChannel(String channel) { throw new UnsupportedOperationException(); }
	public void unregisterChannel(String channel) { throw new UnsupportedOperationException(); }
	public Collection<String> getChannels() { throw new UnsupportedOperationException(); }
	public String getGameVersion() { throw new UnsupportedOperationException(); }
	public int getProtocolVersion() { throw new UnsupportedOperationException(); }
	public ServerInfo constructServerInfo(String name, InetSocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	public ServerInfo constructServerInfo(String name, SocketAddress address, String motd, boolean restricted) { throw new UnsupportedOperationException(); }
	/**
	 * Throws here, while BungeeCord returns its task scheduler.
	 */
	public TaskScheduler getScheduler() { throw new UnsupportedOperationException(); }
	public void broadcast(String message) { throw new UnsupportedOperationException(); }
	public void broadcast(BaseComponent... message) { throw new UnsupportedOperationException(); }
	public void broadcast(BaseComponent message) { throw new UnsupportedOperationException(); }
	public Collection<ProxiedPlayer> matchPlayer(String match) { throw new UnsupportedOperationException(); }
	public Title createTitle() { throw new UnsupportedOperationException(); }
	public ProxyServer.Unsafe unsafe() { throw new UnsupportedOperationException(); }
}
