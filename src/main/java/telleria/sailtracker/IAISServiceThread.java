package telleria.sailtracker;

import java.io.IOException;
import java.io.OutputStreamWriter;
import java.io.Writer;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Sends each track line handed to sendMessage to the iAIS server, one line at a time over TCP.
 * The server is on this machine, at HOST and PORT.
 */
public class IAISServiceThread extends Thread {

	static final String HOST = "127.0.0.1";
	static final int PORT = 10112;

	/**
	 * Bounded to 1000 lines, so an absent server cannot make the queue grow without limit.
	 */
	private final LinkedBlockingQueue<String> cola = new LinkedBlockingQueue<String>(1000);
	private volatile boolean activo = true;
	private Socket socket = null;
	private Writer out = null;

	/** Queues every non-empty line of the message; a full queue drops the line. */
	public void sendMessage(String mensaje) {
		if (mensaje == null) return;
		// Splits on LF or CRLF. Each line is sent on its own, ended with LF.
		for (String linea : mensaje.split("\r?\n")) {
			if (!linea.isEmpty()) cola.offer(linea);
		}
	}

	@Override
	public void run() {
		while (activo) {
			try {
				// Wakes every second so a cleared activo flag is seen even when the queue is
				// empty.
				String linea = cola.poll(1, TimeUnit.SECONDS);
				if (linea == null) continue;
				try {
					// Connects only when a line is waiting, first after start or after a failure;
					// the connect waits at most 5 s.
					if (socket == null) {
						socket = new Socket();
						socket.connect(new InetSocketAddress(HOST, PORT), 5000);
						out = new OutputStreamWriter(socket.getOutputStream(), "UTF-8");
					}
					out.write(linea + "\n");
					out.flush();
				} catch (IOException e) {
					// The server is away: the line is lost and the next one connects again
					e.printStackTrace();
					cerrar();
					// Waits before the next line so retries don't spin. An interrupt here also
					// ends the thread.
					Thread.sleep(2000);
				}
			} catch (InterruptedException e) {
				// stopThread interrupts the poll or the sleep; the loop ends and the socket is
				// closed.
				break;
			}
		}
		cerrar();
	}

	private void cerrar() {
		if (socket != null) {
			try {
				socket.close();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		socket = null;
		out = null;
	}

	public void stopThread() {
		activo = false;
		// The interrupt wakes a waiting poll or sleep at once instead of after its timeout.
		interrupt();
	}
}
