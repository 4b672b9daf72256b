// Stand-in for the boat's instruments: an NMEA 0183 source on 127.0.0.1 that replays the lines of
// an NMEA file (stubs/nmea/replay.nmea) over TCP to each client, or as UDP datagrams to a port,
// one line every interval and over again from the start when the file ends.
package telleria.standin;

import java.io.IOException;
import java.io.OutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

public class NmeaSource extends Thread {

	private final List<String> lineas = new ArrayList<String>();
	private final int port;
	private final boolean udp;
	private final long intervalo;
	private volatile boolean activo = true;
	private ServerSocket server;

	public NmeaSource(Path fichero, int port, boolean udp, long intervaloMs) throws IOException {
		for (String l : Files.readAllLines(fichero, StandardCharsets.US_ASCII)) {
			if (!l.trim().isEmpty() && !l.startsWith("#")) lineas.add(l.trim());
		}
		this.port = port;
		this.udp = udp;
		this.intervalo = intervaloMs;
		if (!udp) server = new ServerSocket(port, 5, InetAddress.getByName("127.0.0.1"));
		setDaemon(true);
		setName("NMEA stand-in");
	}

	@Override
	public void run() {
		try {
			if (udp) {
				DatagramSocket s = new DatagramSocket();
				try {
					while (activo) {
						for (String l : lineas) {
							if (!activo) break;
							byte[] b = (l + "\r\n").getBytes(StandardCharsets.US_ASCII);
							s.send(new DatagramPacket(b, b.length, InetAddress.getByName("127.0.0.1"), port));
							Thread.sleep(intervalo);
						}
					}
				} finally {
					s.close();
				}
			} else {
				while (activo) {
					final Socket cliente = server.accept();
					Thread emisor = new Thread() {
						public void run() {
							try {
								OutputStream out = cliente.getOutputStream();
								while (activo) {
									for (String l : lineas) {
										out.write((l + "\r\n").getBytes(StandardCharsets.US_ASCII));
										out.flush();
										Thread.sleep(intervalo);
									}
								}
								cliente.close();
							} catch (Exception e) {
								// the client went away
							}
						}
					};
					emisor.setDaemon(true);
					emisor.start();
				}
			}
		} catch (Exception e) {
			// closed
		}
	}

	public void close() throws IOException {
		activo = false;
		if (server != null) server.close();
	}
}
