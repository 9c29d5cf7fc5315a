/*
 * Creates the plugin's data folder and seeds config.yml from the bundled classpath resource when
 * the file is missing, copies typed settings from a loaded BungeeCord Configuration onto the
 * TeltaRia instance, and can rewrite the file with the Help banner and explanatory comment lines.
 * The constructor must run first, since it sets configFile, which addComments reads. setPorts
 * changes only the in-memory Configuration, so the caller must save it before addComments reads
 * the file back.
 */
package teltaria.teltaria;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.util.ArrayList;
import java.util.List;
import java.util.logging.Logger;

import net.md_5.bungee.config.Configuration;

public class Config {

	public Logger logger;
	/**
	 * Path of config.yml inside the data folder.
	 */
	public File configFile;
	public Help help;
	
	public Config(Logger logger, File config, Help help){
		this.help = help;
		this.logger = logger;
		
		if(!config.exists()) {
			// mkdir creates only the last directory level; its true or false result is what gets
			// logged.
			logger.info("Created config folder: "+config.mkdir());
		}
		configFile = new File(config, "config.yml");
		if(!configFile.exists()){
			FileOutputStream outputStream = null;
			try {
				outputStream = new FileOutputStream(configFile);
			} catch (FileNotFoundException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				logger.info(errors.toString());
			}

			try {
				// The leading slash resolves the name from the classpath root, not from this
				// class's package.
				InputStream in = this.getClass().getResourceAsStream("/config.yml");
				// Copies the whole bundled default file into the new config.yml.
				in.transferTo(outputStream);
				in.close();
				outputStream.close();
			} catch (IOException e) {
				StringWriter errors = new StringWriter();
				e.printStackTrace(new PrintWriter(errors));
				logger.info(errors.toString());
			}
			
		}
		
	}
	
	public void loadConfig(TeltaRia bbs, Configuration config
			){
		bbs.debugEnabled = config.getBoolean("Debug.enabled");
		bbs.debugExtended = config.getBoolean("Debug.extended");
		bbs.logEnabled = config.getBoolean("Debug.logEnabled");
		bbs.logFiles = config.getInt("Debug.logFiles");
		// seconds in config.yml, milliseconds for the sleeps
		bbs.safeSyncInterval = config.getInt("Debug.safeSyncInterval") * 1000;
		bbs.discord = config.getBoolean("Discord.enabled");
		bbs.webhookURL = config.getString("Discord.webhookURL");
		bbs.webhookImage = config.getString("Discord.webhookImage");
		bbs.webhookUser = config.getString("Discord.webhookUser");
		bbs.webhookEmbedded = config.getBoolean("Discord.webhookEmbedded");
		bbs.pluginNotify = config.getBoolean("Discord.pluginNotify");
		bbs.notifySync = config.getBoolean("Discord.notifySync");
		// Kept in file order, because TeltaRia pairs the ports with backend servers by position.
		bbs.ports = config.getIntList("Ports");
	}
	
	public void setPorts(List<Integer> ports, Configuration config) {
		config.set("Ports", ports);
	}
	
	// rewrites the config file with the banner and explanatory comments interleaved
	public void addComments() {
		try {
		    BufferedReader r = new BufferedReader(new FileReader(configFile));     
		    ArrayList<String> yml = new ArrayList<String>();
		    for(String line = r.readLine(); line != null; line = r.readLine()) {
		        yml.add(line);
		    }
		    // Opened only after every line is in yml, because opening the PrintWriter truncates
		    // the file being read.
		    PrintWriter p = new PrintWriter(configFile);
		    String[] rofl = help.roflCopter();
		    for(String s : rofl) {
		    	p.println(s);
		    }
		    // j is the index of the next original line, while i counts output slots, which include
		    // the inserted comments.
		    int j = 0;
		    // The 14 extra iterations match the 14 comment slots, which do not advance j. Example:
		    // i=0 prints yml[0], i=1 prints a comment and i=2 prints yml[1], so the loop needs
		    // yml.size()+14 passes to print every original line.
		    for(int i = 0; i < yml.size() + 14; i++) {
		    	if(i == 1) {
		    		p.println("# Enable standard debugging. This includes typical setup messages.");
		    	}else if(i == 3) {
		    		p.println("# Enable extended debugging. This will print all error logs for the plugin.");
		    	}else if(i == 5) {
		    		p.println("# Currently not supported.");
		    	}else if(i == 8) {
		    		p.println("# Minimum time (seconds) before sending new command across network.");
		    	}else if(i==10){
		    		p.println("# Discord");
		    	}else if(i==12){
		    		p.println("  # Enable discord notifications. Toggle the different notifications below.");
		    	}else if(i==13){
		    		p.println("  # Setting all to false effectively disables notifications.");
		    	}else if(i==15){
		    		p.println("  # Set the webhook. Copy this from discord.");
		    	}else if(i==17){
		    		p.println("  # Set the webhook image. Accepts URL.");
		    	}else if(i==19){
		    		p.println("  # Sets the webhook username");
		    	}else if(i==21){
		    		p.println("  # Sets all messages to be embedded.");
		    	}else if(i==23){
		    		p.println("  # Turns on discord notifications when plugin loads/unloads.");
		    	}else if(i==25){
		    		p.println("  # Turns on discord notifications for sync commands.");
		    	}else if(i==27){
		    		p.println("# Specify ports for your backend servers. Each backend server needs a port.");
				}else {
		    	// For a shorter file, slots past its last line print nothing.
		    	if(j < yml.size() && yml.get(j) != null) {
		    		p.println(yml.get(j));
		    		j++;
		    	}
		    }
		    }
		    r.close();
		    p.close();
		}catch (IOException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			logger.info(errors.toString());
		}
	}
		
}
