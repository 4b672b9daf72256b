// Stand-in for the iAIS server, the internet AIS service that receives the app's track lines
// (android_id;MMSI;TimeStamp;Lat;Long;SOG;COG;PROF;TEMP;AVR;VVR). It is a plain TCP line receiver
// on 127.0.0.1 that keeps every line it gets.
package telleria.standin;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStreamReader;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class IAISServer extends Thread {

	private final ServerSocket server;
	private final List<String> lineas = new CopyOnWriteArrayList<String>();

	public IAISServer(int port) throws IOException {
		server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		setName("iAIS stand-in");
	}

	public List<String> getLineas() {
		return lineas;
	}

	@Override
	public void run() {
		while (!server.isClosed()) {
			try {
				final Socket cliente = server.accept();
				Thread lector = new Thread() {
					public void run() {
						try {
							BufferedReader in = new BufferedReader(new InputStreamReader(cliente.getInputStream(), "UTF-8"));
							String linea;
							while ((linea = in.readLine()) != null) lineas.add(linea);
							cliente.close();
						} catch (IOException e) {
							// the client went away
						}
					}
				};
				lector.setDaemon(true);
				lector.start();
			} catch (IOException e) {
				// closed
			}
		}
	}

	public void close() throws IOException {
		server.close();
	}
}
