/*
 * Supplies fixed text blocks. One is a 20-line banner that Config.addComments writes at the top of
 * config.yml. The other is a 7-line version summary built from the owning TeltaRia's version
 * field.
 */
package teltaria.teltaria;

public class Help {

	/**
	 * Read only by versionInfo, for the version string.
	 */
	public TeltaRia daemon;

	public Help(TeltaRia daemon) {
		this.daemon = daemon;
	}

	/**
	 * Every line starts with '#', so a YAML parser reads the whole banner as comments and the
	 * settings below it still load.
	 */
	public String[] roflCopter(){
		String[] message = new String[20];
		message[0]  = "################################################";
		message[1]  = "#           ROFL:ROFL:LOL:ROFL:ROFL            #";
		message[2]  = "#           _________||_________               #";
		message[3]  = "#           L      /                 [ O\\      #";
		message[4]  = "#           LOL=====                  |_|_\\    #";
		message[5]  = "#           L     B|O M B                 )    #";
		message[6]  = "#           F |______,-------\u00ac_____/           #";
		message[7]  = "#           T //    }-OMGROCKET))              #";
		message[8]  = "#           W // _______||_||_________/_/      #";
		message[9]  = "################################################";
		message[10] = "#                                              #";
		message[11] = "#                   Config                     #";
		message[12] = "#                                              #";
		message[13] = "#          Developed by PluginAuthor           #";
		message[14] = "#  Join 1.18.2 server at play.server.example   #";
		message[15] = "#        https://chat.example/invite1          #";
		message[16] = "#                                              #";
		message[17] = "#                   Support                    #";
		message[18] = "#         https://chat.example/support         #";
		message[19] = "################################################";
				
		return message;

	}

	/**
	 * Builds a new array on each call, so index 3 always shows the daemon's current version value;
	 * blank entries act as spacer lines.
	 */
	public String[] versionInfo() {
		String[] s = new String[7];
		s[0] = "=========BungeeBankSync==========";
		s[1] = "Author: PluginAuthor";
		s[2] = "";
		s[3] = "Version: "+daemon.version;
		s[4] = "";
		s[5] = "Support: https://chat.example/support";
		s[6] = "==================================";
		return s;

	}	

}
