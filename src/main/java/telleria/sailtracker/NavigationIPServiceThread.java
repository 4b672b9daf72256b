/*
 * Receives navigation data over Wi‑Fi, either from a TCP server or on a local UDP port, and passes
 * it to the inherited sentence reader. run picks the UDP or TCP path from the constructor flag.
 * Each path opens a socket, holds a Wi‑Fi lock and posts a connect notification, then loops while
 * isActivo, calling alarmaProfundidad and alarmaFondeo. stopThread only clears the flag, and the
 * loop sees it within about two seconds. A finally block then releases the lock, stores NEW_FILE
 * under NombreFichero, closes the socket and calls pararGrabacion.
 */
package telleria.sailtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.net.wifi.WifiManager;

import java.io.IOException;
import java.io.InputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.net.UnknownHostException;
import java.util.Arrays;

/**
 * Keeps the connection settings as strings. The port is only parsed when the thread runs, so a bad
 * value shows up as an IllegalArgumentException inside runUdp or runTcp, not in the constructor.
 */
public class NavigationIPServiceThread extends NavigationServiceThread {
    private String url;
    private String port;
    private Socket tcpSocket = null;
    private DatagramSocket udpSocket = null;
    /**
     * Set once at construction; it selects runUdp or runTcp in run and how isConected judges the
     * socket.
     */
    private boolean udpMode;
    private NavigationService service = null;
    private InputStream inputStream;

    public NavigationIPServiceThread(NavigationService parentService,String url, String port,
                              boolean udpMode) {
        super(parentService);
        this.url = url;
        this.port = port;
        service=parentService;
        this.udpMode = udpMode;
    }
    public String getPuerto() {
        return port;
    }

    public String getURL() {
        return url;
    }
    @Override
    public boolean isConected(){
        // In UDP mode a bound socket counts as connected, since UDP has no connection; in TCP mode
        // a missing socket means not connected. A closed socket is not connected in either mode.
        if ((udpMode)&&(udpSocket != null)){
            return udpSocket.isBound() && !udpSocket.isClosed();
        }else if ((udpMode)||(tcpSocket == null)) {
            return false;
        }
        return tcpSocket.isConnected() && !tcpSocket.isClosed();
    }

    public void run(){
        super.run();
        // Marks the thread active before either loop starts, because both loops exit as soon as
        // isActivo is false.
        setActivo(true);
        if(udpMode) {
            runUdp();
        }else {
            runTcp();
        }
    }
    private void runUdp() {
        WifiManager.WifiLock myWifiLock = null;
        try {
                // Integer.decode also accepts hex and octal forms, so "0x2710" gives 10000 and
                // "010110" is read as octal, giving 4168.
                int portNumber = Integer.decode(port);
                new InetSocketAddress(portNumber);
                udpSocket = new DatagramSocket(portNumber);
                udpSocket.setBroadcast(true);
                udpSocket.setReuseAddress(true);
                udpSocket.setReceiveBufferSize(512);
                // Without this two-second timeout, receive would block until a datagram arrives,
                // so the loop could not notice stopThread or run the alarm checks while the port
                // is quiet.
                udpSocket.setSoTimeout(2000);
                WifiManager myWifiManager = (WifiManager) navigationService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                // The lock is held for the whole session and released in the finally block.
                // WIFI_MODE_FULL keeps the Wi‑Fi radio active.
                myWifiLock = myWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
                myWifiLock.acquire();
                byte[] receiveData = new byte[512];
                // Turns datagrams into one byte stream: this loop writes into the output end, and
                // the connected input end is what StartSentenceReader reads.
                PipedInputStream final_data_in_stream = new PipedInputStream();
                PipedOutputStream final_data_out_stream = new PipedOutputStream(final_data_in_stream);
                service.showStatusBarNotification(NavigationService.NOTIFICATION_CONNECT, "UDP " + service.getResources().getString(R.string.sailtracker_4g_wifi), "UDP: " + url + " " + port, true, service.getResources().getString(R.string.conectado_) + " " + url + " " + port);
                StartSentenceReader(final_data_in_stream);
                byte[] LF = "\n".getBytes();
                while (isActivo()) {
                    Arrays.fill(receiveData, (byte) 0);
                    // A datagram larger than the 512-byte buffer is truncated to 512 bytes by
                    // receive.
                    final DatagramPacket paquete = new DatagramPacket(receiveData, receiveData.length);
                    try {
                        udpSocket.receive(paquete);
                        paquete.getAddress();
                        // Only the received length is copied, followed by a newline byte, so each
                        // datagram becomes one line in the pipe; a 40-byte datagram yields 41
                        // bytes.
                        final_data_out_stream.write(receiveData, 0, paquete.getLength());
                        final_data_out_stream.write((byte) 10);
                        final_data_out_stream.flush();
                    } catch (SocketTimeoutException ex) {
                        // No datagram within the timeout; keep polling the alarms.
                    }
                    // Runs after every receive or timeout, so at most about two seconds pass
                    // between alarm checks even when no data arrives.
                    alarmaProfundidad();
                    alarmaFondeo();

                }
                // Reached only when the loop ends normally after stopThread; an exception goes
                // straight to a catch block.
                StopSentenceReader();


        } catch (UnknownHostException ex) {
            // Skips the notification when the thread has already been stopped, so a deliberate
            // shutdown is not reported as a connection error.
            if (isActivo()){
                navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_DISCONNECT,
                        "UDP " + navigationService.getResources().getText(R.string.desconectado_4g_wifi),
                        navigationService.getResources().getText(R.string.Error_Conexion_udp),true,ex.getLocalizedMessage());
            }
            ex.printStackTrace();
        }  catch (IOException | IllegalArgumentException ex) {
            // IllegalArgumentException: a port setting that is not a number or out of range
            if (isActivo()){
                navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_DISCONNECT,
                        "UDP " + navigationService.getResources().getText(R.string.desconectado_4g_wifi),
                        navigationService.getResources().getText(R.string.Error_Conexion_udp),true,ex.getLocalizedMessage());
            }
            ex.printStackTrace();
        } finally {
            if (myWifiLock != null) {
                myWifiLock.release();
            }
            // Runs on every exit path, with a synchronous commit, before the socket is closed and
            // recording is stopped.
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("NombreFichero", "NEW_FILE");
            edit.commit();
            if (udpSocket != null) {
                udpSocket.close();
            }
            pararGrabacion();
            if (isActivo()) service.stopService();// only a dropped link: after a disconnect a new connection may be running
            setActivo(false);
        }


    }
    private void runTcp(){
        WifiManager.WifiLock myWifiLock = null;
        try {
            // Blocks until the connection is made. An unresolvable url raises
            // UnknownHostException, and a refused or failed connection raises IOException.
            tcpSocket = new Socket(url, Integer.decode(port));
            WifiManager myWifiManager = (WifiManager) navigationService.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
            myWifiLock = myWifiManager.createWifiLock(WifiManager.WIFI_MODE_FULL, "mylock");
            myWifiLock.acquire();
            inputStream = tcpSocket.getInputStream();
            service.showStatusBarNotification(NavigationService.NOTIFICATION_CONNECT, service.getResources().getString(R.string.sailtracker_4g_wifi), url + " " + port, true,service.getResources().getString(R.string.conectado_) + " " + url + " " + port);
            // The socket stream goes straight to the sentence reader; from here on this thread
            // only runs the alarm checks.
            StartSentenceReader(inputStream);
            while (isActivo()) {
                alarmaProfundidad();
                alarmaFondeo();
                // This two-second sleep sets both the alarm interval and how long a stopThread
                // call can take to end the loop.
                Thread.sleep(2000);
            }
            StopSentenceReader();
        } catch (UnknownHostException ex) {
            if (isActivo()){
                navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_DISCONNECT,
                    navigationService.getResources().getText(R.string.desconectado_4g_wifi),
                    navigationService.getResources().getText(R.string.Error_Conexion_tcp),
                    true,ex.getLocalizedMessage());
            }
            ex.printStackTrace();
        } catch (IOException | IllegalArgumentException ex) {
            // IllegalArgumentException: a port setting that is not a number or out of range
            if (isActivo()){
                navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_DISCONNECT,
                    navigationService.getResources().getText(R.string.desconectado_4g_wifi),
                    navigationService.getResources().getText(R.string.Error_Conexion_tcp),
                    true,ex.getLocalizedMessage());
            }
            ex.printStackTrace();
        } catch (InterruptedException ex) {
            if (isActivo()){
                navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_DISCONNECT,
                    navigationService.getResources().getText(R.string.desconectado_4g_wifi),
                    navigationService.getResources().getText(R.string.Error_Conexion_tcp),
                    true,ex.getLocalizedMessage());
            }
            ex.printStackTrace();
        }finally {
            if (myWifiLock != null) {
                myWifiLock.release();
            }
            SharedPreferences.Editor edit = settings.edit();
            edit.putString("NombreFichero", "NEW_FILE");
            edit.commit();
            if (tcpSocket!=null) {
                // close has its own try, so an IOException here does not skip pararGrabacion and
                // the flag reset below.
                try {
                    tcpSocket.close();
                } catch (IOException ex) {
                    ex.printStackTrace();
                }
            }
            pararGrabacion();
            if (isActivo()) service.stopService();// only a dropped link: after a disconnect a new connection may be running
            setActivo(false);// Mensaje para el bucle run a fin de que cierre los flujos.
        }
    }

    @Override
    public synchronized void start() {
        // A call while the thread is already running is ignored instead of throwing
        // IllegalThreadStateException.
        if (!isAlive())
            super.start();
    }

    @Override
    public synchronized void stopThread(){
        // Only clears the flag. The running loop ends at its next check, within about two seconds,
        // and its finally block does the cleanup.
        setActivo(false);
    }
}
