/*
 * Sends lines through IAISServiceThread to a local IAISServer listening on the thread's port and
 * checks that they arrive in order, one server line per message, with the empty message producing
 * no line.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;

import org.junit.Test;

import java.util.Arrays;

import telleria.standin.IAISServer;

public class IAISServiceThreadTest {

	@Test
	public void lasLineasLleganAlServidorUnaAUna() throws Exception {
		IAISServer servidor = new IAISServer(IAISServiceThread.PORT);
		servidor.start();
		IAISServiceThread hilo = new IAISServiceThread();
		hilo.start();
		hilo.sendMessage("id;123;1000;43.5;-3.2;6.2;20;10;18;45;12");
		// An empty message must add no line at the server.
		hilo.sendMessage("");
		hilo.sendMessage("id;123;2000;43.6;-3.2;6.1;21;11;18;44;13");
		// Polls up to 100 times every 50 ms until two lines arrive.
		for (int i = 0; i < 100 && servidor.getLineas().size() < 2; i++) Thread.sleep(50);
		hilo.stopThread();
		servidor.close();
		assertEquals(Arrays.asList("id;123;1000;43.5;-3.2;6.2;20;10;18;45;12", "id;123;2000;43.6;-3.2;6.1;21;11;18;44;13"),
				servidor.getLineas());
	}
}
