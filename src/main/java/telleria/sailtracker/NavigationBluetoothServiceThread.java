package telleria.sailtracker;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothSocket;
import android.content.SharedPreferences;

import java.io.IOException;
import java.util.UUID;

/**
 * Reads NMEA from a Bluetooth serial-port (SPP) device, the one with the MAC from the settings,
 * and feeds it to the sentence reader until stopThread clears the active flag.
 */
public class NavigationBluetoothServiceThread extends NavigationServiceThread {

	/**
	 * The standard Serial Port Profile service UUID that SPP devices advertise.
	 */
	static final UUID SPP_UUID = UUID.fromString("00001101-0000-1000-8000-00805F9B34FB");

	private String name;
	private String mac;
	BluetoothSocket socket = null;

	public NavigationBluetoothServiceThread(NavigationService parentService, String name, String mac) {
		super(parentService);
		this.name = name;
		this.mac = mac;
	}

	@Override
	public boolean isConected() {
		return socket != null && socket.isConnected();
	}

	public void run() {
		super.run();
		// Set before connecting, so a stopThread during the blocking connect makes the catch skip
		// the lost-link notification.
		setActivo(true);
		try {
			BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
			BluetoothDevice device = adapter.getRemoteDevice(mac);
			// Discovery slows a connection down, so it is stopped first
			adapter.cancelDiscovery();
			socket = device.createRfcommSocketToServiceRecord(SPP_UUID);
			// Blocks until connected or throws IOException.
			socket.connect();
			navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_CONNECT, "Sailtracker Bluetooth", name + " " + mac, true,
					navigationService.getResources().getString(R.string.conectado_) + " " + name + " " + mac);
			StartSentenceReader(socket.getInputStream());
			// Alarms are checked every 2 s. After stopThread the loop ends within one sleep.
			while (isActivo()) {
				alarmaProfundidad();
				alarmaFondeo();
				Thread.sleep(2000);
			}
			StopSentenceReader();
		} catch (IOException | IllegalArgumentException ex) {
			// IllegalArgumentException: a malformed MAC in the settings
			if (isActivo()) {
				navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_DISCONNECT, "Sailtracker Bluetooth",
						name + " " + mac, true, ex.getLocalizedMessage());
			}
			ex.printStackTrace();
		} catch (InterruptedException ex) {
			ex.printStackTrace();
		} finally {
			SharedPreferences.Editor edit = settings.edit();
			// Reset on every way out, whether stopped, failed or interrupted.
			edit.putString("NombreFichero", "NEW_FILE");
			edit.commit();
			if (socket != null) {
				try {
					socket.close();
				} catch (IOException ex) {
					ex.printStackTrace();
				}
			}
			pararGrabacion();
			if (isActivo()) navigationService.stopService();// only a dropped link: after a disconnect a new connection may be running
			setActivo(false);
		}
	}

	@Override
	public synchronized void stopThread() {
		setActivo(false);
	}
}
