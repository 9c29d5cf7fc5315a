package teltaria.teltaria;

import java.io.IOException;
import java.net.ServerSocket;

public class PortCheck {

	// true when port lies within min..max and nothing on this machine is bound to it
	public boolean available(int port, int min, int max) {
		if(port < min || port > max) {
			return false;
		}
		try (ServerSocket socket = new ServerSocket(port)) {
			return true;
		}catch (IOException e) {
			return false;
		}
	}

}
