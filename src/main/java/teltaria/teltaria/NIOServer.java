/*
 * Runs one thread per backend server. It listens on a local port through a non-blocking
 * ServerSocketChannel and polls a Selector. Accepted connections are registered for reads. An
 * exact "Sync" or "Reload" message is relayed through daemon.sendAllOthers to the other listeners'
 * connections, and text containing "TPS" is only logged. The loop runs until the listening socket
 * is closed, then closes every registered channel and the selector.
 */
package teltaria.teltaria;

import java.io.IOException;
import java.io.PrintWriter;
import java.io.StringWriter;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.channels.SelectionKey;
import java.nio.channels.Selector;
import java.nio.channels.ServerSocketChannel;
import java.nio.channels.SocketChannel;
import java.util.Iterator;
import java.util.Set;
import java.util.logging.Logger;

public class NIOServer extends Thread {
	
	public Logger logger;
	public TeltaRia daemon;
	
	public int port;
	public String hostname;
	public ServerSocketChannel socket;
	public Selector selector;
	public InetSocketAddress address;
	/**
	 * The latest accepted connection, which a newer accept replaces; volatile because TeltaRia's
	 * send methods read it from other threads.
	 */
	public volatile SocketChannel channel;
	
	public NIOServer(Logger logger, TeltaRia daemon, String hostname, int port) {
		this.logger = logger;
		this.daemon = daemon;
		this.port = port;
		this.hostname = hostname;
		try {
				this.selector = Selector.open();
				// Binds the wildcard address on the port; hostname only appears in messages.
				this.address = new InetSocketAddress(port);
				socket = ServerSocketChannel.open();
				daemon.notify("Binding channel "+socket+ " to address "+ address);
				socket.bind(address);
				socket.configureBlocking(false);
				// validOps for a server socket channel is OP_ACCEPT alone.
				socket.register(selector, socket.validOps(), null);
		}catch(IOException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			logger.info(errors.toString());
		}
	}
	
	@Override
	public void run() {
		try {
			daemon.notify("Starting while loop for "+ hostname+":"+port, true);
			while (socket.isOpen()) {
				// Sleeping before the non-blocking selectNow paces every pass, e.g. one poll every
				// 2000 ms when safeSyncInterval is 2000.
				Thread.sleep(daemon.safeSyncInterval);
				selector.selectNow();
				Set<SelectionKey> keys = selector.selectedKeys();
				Iterator<SelectionKey> i = keys.iterator();

				while (i.hasNext()) {
					SelectionKey myKey = i.next();

					//accept if acceptable
					if (myKey.isAcceptable()) {
						channel = socket.accept();
						channel.configureBlocking(false);
						channel.register(selector, SelectionKey.OP_READ);
						daemon.notify("Connection to channel accepted: "+channel.getLocalAddress(), true, true);
					}else if (myKey.isReadable()) {


						SocketChannel channel = (SocketChannel) myKey.channel();

						// One read takes at most 1024 bytes.
						ByteBuffer buffer = ByteBuffer.allocate(1024);
						if(channel.read(buffer) < 0) {
							// end of stream: the backend has gone
							channel.close();
							if(channel == this.channel) {
								this.channel = null;
							}
						}
						// trim strips the zero bytes left in the unused part of the array, so a
						// 4-byte "Sync" read compares equal.
						String result = new String(buffer.array()).trim(); 

						if(result.equals("Sync")) {
							daemon.notify("Message received: " + result, true);
							buffer.clear(); 
							// Passing this listener's port lets sendAllOthers skip the sender.
							daemon.sendAllOthers(this.port, "Sync");
						}if(result.equals("Reload")) {
							daemon.notify("Message received: " + result, true);
							buffer.clear();     
							daemon.sendAllOthers(this.port, "Reload");
						}
						if(result.contains("TPS")) {
							daemon.notify("Message received from "+hostname + ": "+result, true);

						}

					}
					// The selector never clears selectedKeys itself, so each handled key is
					// removed here or it would be handled again on the next pass.
					i.remove();
				}
			}
			// Reached after onDisable closes socket, ending the outer loop.
			for(SelectionKey key : selector.keys()) {
				key.channel().close();
			}
			selector.close();
		} catch (IOException | InterruptedException e) {
			StringWriter errors = new StringWriter();
			e.printStackTrace(new PrintWriter(errors));
			daemon.notify(errors.toString(), true);
		}
	}

	public int getPort() {
		return port;
	}

	public SocketChannel getChannel() {
		return this.channel;
	}  

}
