/*
 * Listens for NMEA sentences from a SentenceReader and turns them into navigation state for the
 * service. sentenceRead sends each sentence by its id to a handler that updates position, wind,
 * depth, heading, course or waypoint fields, or decodes AIS payloads into a map of targets keyed
 * by user id. Wind handlers feed calcularPolar, which derives true wind from apparent wind and
 * speed and keeps the highest boat speed seen in each speed/angle cell of the polar table.
 * Position handlers call addPosicionARuta and addPosicionAEstela, which use the GPS mode and
 * interval preferences to decide when to add route records and trail points. Route records reach
 * the file stream only between iniciarGrabacion and pararGrabacion, and not while paused. The
 * depth and anchor alarm checks play a prepared alarm sound unless muted, and raise a status
 * notification at most once every 3 seconds.
 */
package telleria.sailtracker;

import android.content.SharedPreferences;
import android.location.Location;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.SystemClock;
import android.preference.PreferenceManager;
import android.util.Log;

import com.aisparser.AISMessageException;
import com.aisparser.ChecksumFailedException;
import com.aisparser.Message1;
import com.aisparser.Message18;
import com.aisparser.Message19;
import com.aisparser.Message2;
import com.aisparser.Message21;
import com.aisparser.Message24;
import com.aisparser.Message3;
import com.aisparser.Message4;
import com.aisparser.Message5;
import com.aisparser.Message9;
import com.aisparser.SixbitsExhaustedException;
import com.aisparser.StartNotFoundException;
import com.aisparser.VDMSentenceException;
import com.aisparser.Vdm;

import telleria.util.SailData;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectOutputStream;
import java.net.UnknownHostException;
import java.text.DateFormat;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.marineapi.nmea.event.SentenceEvent;
import net.sf.marineapi.nmea.event.SentenceListener;
import net.sf.marineapi.nmea.io.SentenceReader;
import net.sf.marineapi.nmea.parser.DataNotAvailableException;
import net.sf.marineapi.nmea.parser.ParseException;
import net.sf.marineapi.nmea.sentence.AIVDMSentence;
import net.sf.marineapi.nmea.sentence.DBTSentence;
import net.sf.marineapi.nmea.sentence.DPTSentence;
import net.sf.marineapi.nmea.sentence.GGASentence;
import net.sf.marineapi.nmea.sentence.GLLSentence;
import net.sf.marineapi.nmea.sentence.HDGSentence;
import net.sf.marineapi.nmea.sentence.HDMSentence;
import net.sf.marineapi.nmea.sentence.HDTSentence;
import net.sf.marineapi.nmea.sentence.MTWSentence;
import net.sf.marineapi.nmea.sentence.MWVSentence;
import net.sf.marineapi.nmea.sentence.RMBSentence;
import net.sf.marineapi.nmea.sentence.RMCSentence;
import net.sf.marineapi.nmea.sentence.SentenceId;
import net.sf.marineapi.nmea.sentence.VHWSentence;
import net.sf.marineapi.nmea.sentence.VTGSentence;
import net.sf.marineapi.nmea.sentence.VWRSentence;
import net.sf.marineapi.nmea.sentence.WPLSentence;
import net.sf.marineapi.nmea.sentence.ZDASentence;
import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.DataStatus;
import net.sf.marineapi.nmea.util.Date;
import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Time;
import net.sf.marineapi.nmea.util.Waypoint;

public class NavigationServiceThread extends Thread implements AudioManager.OnAudioFocusChangeListener, SentenceListener {

	/**
	 * Holds the SystemClock.elapsedRealtime of the last sentence received, and stays at -1 until
	 * the first one arrives.
	 */
	private long lastNMEADataTime = -1;

	/**
	 * Several of these start at -1, which marks "no sentence seen yet". AVA360 is the apparent
	 * wind angle from 0 to 360, and AVARelativo180 is the same angle signed, negative to port.
	 * VVRCALCULADO and AVRCALCULADO180 are written by calcularPolar, while AVR360 and VVR come
	 * directly from true-wind MWV sentences.
	 */
	private double AVA360 = -1, HDM = -1, VVA = -1, VVR, TEMP, COG = -1, SOG = 0, XTE, Profundidad = -1, DestinoAWaypoint, RumboaAWaypoint = 0, VelocidadADestino,

	AVARelativo180 = 0, DistanciaAWaypoint = -1, HDT = -1, VelocidadSobreAgua,

	AVR360, VVRCALCULADO = 0, AVRCALCULADO180 = 0, ultimoCOG;

	/**
	 * Set to 'L' or 'R', either from the VWR side field or from whether AVA360 is above 180.
	 * getAVRCALCULADO180 uses it to sign the calculated true wind angle.
	 */
	private char AVAAmuraRelativo;

	protected NavigationService navigationService;

	protected SharedPreferences settings;

	private SentenceReader readerNMEA;

	private Time Time;

	private Position Posicion;

	private Date Date;

	private Waypoint WaypointActivo;

	private DataStatus EstadoLLegada;

	private boolean activo = false;

	/**
	 * dAlarma is the depth alarm threshold, parsed from the "AlarmaMin" preference with a default
	 * of 3.0. ultimaProfundidad holds the depth as it stood at the previous alarmaProfundidad
	 * call.
	 */
	private double dAlarma = 0, ultimaProfundidad = 0;

	private long timeUltimaPosicion = 0; //Tiempo en ms de la ultima posicion

	/**
	 * Wall-clock milliseconds of the last route record written to the stream. A value of 0 makes
	 * the next qualifying position be written at once, and iniciarGrabacion resets it to 0.
	 */
	private long timeUltimaPosicionGrabadaRuta;

	/**
	 * Uses the elapsedRealtime clock, unlike the route timestamp, and stays at 0 until the first
	 * trail point is sent.
	 */
	private long timeUltimaPosicionGrabadaEstela;

	private Position ultimaPosicion;

	private Position ultimaPosicionEstela;

	/**
	 * Anchor reference point for alarmaFondeo. It takes the current position the first time the
	 * alarm runs while enabled, and is set back to null while the alarm is disabled.
	 */
	private Position posicionFondeo;

	/**
	 * Indexed as [speed bin][angle bin], with the indices coming from getIndiceVelocidad and
	 * getIndiceAngulo. Each cell only ever grows, because calcularPolar writes a speed there only
	 * when it beats the stored one.
	 */
	private double polar[][] = new double[13][37];

	/**
	 * elapsedRealtime of the last DBT or DPT sentence, or -1 if none has arrived.
	 */
	private long TimeProfundidad = -1;

	/**
	 * Receives a DataProf entry for each depth reading above zero, stamped with the current local
	 * minute and second.
	 */
	private ArrayTubular arrayProfundidad = new ArrayTubular(127);

	/**
	 * AIS targets keyed by user id. An entry is created the first time an id appears and is put
	 * back after every update. The map is returned as is by getAIS_Targets.
	 */
	private ConcurrentHashMap<Long, AISTarget> AisTargets = new ConcurrentHashMap<Long, AISTarget>();

	/**
	 * Reassembles VDM payloads. prinAIS decodes a message only when add returns 0.
	 */
	private Vdm vdm = new Vdm();

	private String NombreBarco;
	private String NVela;
	private String Comentario;
	private boolean bAlarmaProfundidadActiva = false;
	private boolean bAlarmaFondeoActiva = false;
	/**
	 * Both notification timestamps hold elapsedRealtime in milliseconds and are compared against
	 * 3000 to limit repeated alarm notifications.
	 */
	private double lastTimeNotificacionAlarmaFondeo = 0;
	private double lastTimeNotificacionAlarmaProf = 0;
	private FileOutputStream fosPolar;
	private ObjectOutputStream outPolar;
	private boolean GRABANDO;
	private FileOutputStream out;
	private String NombreFichero;
	private FileOutputStream fos;
	private BufferedWriter bw;
	private ObjectOutputStream oos;
	private FileOutputStream fosRuta;
	private ObjectOutputStream outRuta;
	/**
	 * Interval between route records, in seconds. It is reread from the "GrabaRuta" preference
	 * (default 600) at every addPosicionARuta call.
	 */
	private int iGrabaRuta = 600;
	/**
	 * While true, the recording streams stay open but addPosicionARuta skips all route writes.
	 */
	private boolean PAUSA_GRABACION;
	/**
	 * When set, the alarm checks do not start the sound, and togglemute has set the player volume
	 * to zero.
	 */
	private boolean mute;
	/**
	 * Prepared once in the constructor on the alarm audio stream, and released and set to null by
	 * stopThread.
	 */
	private MediaPlayer mediaPlayer;

	/**
	 * Loads the boat name, sail number, comment and depth threshold from the default preferences,
	 * falling back to string resources. It then prepares the alarm sound; any exception during
	 * preparation is printed and construction carries on.
	 */
	public NavigationServiceThread(NavigationService caller) {

		navigationService = caller;

		settings = PreferenceManager.getDefaultSharedPreferences(navigationService);
		NombreBarco = settings.getString("NombreBarco", (String) navigationService.getResources().getText(R.string.Nombrebarco));
		NVela = settings.getString("NVela", (String) navigationService.getResources().getText(R.string.NVela));
		Comentario = settings.getString("Comentario", (String) navigationService.getResources().getText(R.string.travesia_regata_de_prueba));
		// Double.parseDouble throws NumberFormatException if the stored preference is not numeric.
		dAlarma = Double.parseDouble(settings.getString("AlarmaMin","3.0"));

		mediaPlayer = new MediaPlayer();
		try {
			mediaPlayer.setAudioStreamType(AudioManager.STREAM_ALARM);

			// Builds an android.resource URI from the package name and the raw resource id of the
			// beep sound.
			String path = "android.resource://telleria.sailtracker/" + R.raw.beep7long;
			mediaPlayer.setDataSource(navigationService.getApplicationContext(),Uri.parse(path));
			mediaPlayer.prepare();
		} catch (IllegalArgumentException e) {
			e.printStackTrace();
		} catch (SecurityException e) {
			e.printStackTrace();
		} catch (IOException e) {
			e.printStackTrace();
		} catch (IllegalStateException e) {
			e.printStackTrace();
		}


	}

	/**
	 * Compare with SystemClock.elapsedRealtime to tell how old the feed is. The value -1 means
	 * nothing has been received.
	 */
	public long getLastNMEADataTime() {
		return lastNMEADataTime;
	}

	/**
	 * Only has effect while recording. It re-shows the recording notification under the same id
	 * NOTIFICATION_RECORD that pararGrabacion cancels.
	 */
	public boolean continuarGrabacion() {
		// Returns false and changes nothing unless a recording is open.
		boolean bOK = false;
		if (GRABANDO){
			PAUSA_GRABACION = false;
			bOK = true;
			if (navigationService != null) navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_RECORD,"Sailtrakcer "+navigationService.getResources().getText(R.string.grabando),null,true, null);
		}
		return bOK;
	}

	public double getAVA360() {
		return AVA360;
	}

	public void setAVA360(double avA360) {
		AVA360 = avA360;
	}

	public void setVVA(double vVA) {
		VVA = vVA;
	}

	public char getAVAAmuraRelativo() {
		return AVAAmuraRelativo;
	}

	public double getAVARelativo180() {
		return AVARelativo180;
	}

	public double getAVR360() {
		return AVR360;
	}

	/**
	 * calcularPolar stores this angle without a sign, since it is computed on the folded 0–180
	 * apparent angle. The sign is applied here from the current tack, negative for 'L'.
	 */
	public double getAVRCALCULADO180() {
		if (getAVAAmuraRelativo() == 'L'){
			return -AVRCALCULADO180;
		} else {
			return AVRCALCULADO180;
		}
	}

	public double getCOG() {
		return COG;
	}

	public Date getDate() {
		return Date;
	}

	public double getDestinoAWaypoint() {
		return DestinoAWaypoint;
	}

	public double getDistanciaAWaypoint() {
		return DistanciaAWaypoint;
	}

	public DataStatus getEstadoLLegada()	 {
		return EstadoLLegada;
	}

	public double getHDM() {
		return HDM;
	}

	public double getHDT() {
		return HDT;
	}

	/**
	 * Returns the live table that calcularPolar keeps updating, not a snapshot.
	 */
	public double[][] getPolar() {
		return polar;
	}

	public Position getPosicion() {
		return Posicion;
	}

	public double getProfundidad() {
		return Profundidad;
	}

	public long getTimeProfundidad() {
		return TimeProfundidad;
	}

	public ArrayTubular<DataProf> getArrayProfundidad() {
		return arrayProfundidad;
	}

	public double getRumboaAWaypoint() {
		return RumboaAWaypoint;
	}

	public SharedPreferences getSettings() {
		return settings;
	}

	public double getSOG() {
		return SOG;
	}

	public double getTemperatura() {
		return TEMP;
	}

	public Time getTime() {
		return Time;
	}

	public double getVelocidadADestino() {
		return VelocidadADestino;
	}

	public double getVVA() {
		return VVA;
	}

	public double getVVR() {
		return VVR;
	}

	public double getVVRCALCULADO() {
		return VVRCALCULADO;
	}

	public Waypoint getWaypoint() {
		return WaypointActivo;
	}

	public double getXTE() {
		return XTE;
	}

	/**
	 * Starts a recording. It rereads the boat data, names the file "sailtracker" plus the current
	 * time in milliseconds, and saves that name to the "NombreFichero" preference. It opens the
	 * data file and a ".ruta" object stream, and writes a four-line header: "V1.0", name and sail
	 * number, comment, and date-time. It returns the file name, or null after an I/O failure, in
	 * which case an error notification is shown and GRABANDO is left unchanged.
	 */
	public String iniciarGrabacion(double timeRegataConfirmada) {

		String sFichero = null;
		try {

			NombreBarco = settings.getString("NombreBarco", (String) navigationService.getResources().getText(R.string.Nombrebarco));
			NVela = settings.getString("NVela", (String) navigationService.getResources().getText(R.string.NVela));
			Comentario = settings.getString("Comentario", (String) navigationService.getResources().getText(R.string.travesia_regata_de_prueba));

			NombreFichero = "sailtracker" + System.currentTimeMillis();

			Log.i("iniciargrabacion","Fichero Grabacion:"+NombreFichero);

			// Integer.parseInt throws NumberFormatException for a non-numeric "GrabaRuta" value,
			// and that exception is not caught here.
			iGrabaRuta = Integer.parseInt(settings.getString("GrabaRuta", "600"));
			// Zeroing this makes the first position after start be written immediately, because
			// addPosicionARuta treats 0 as "nothing written yet".
			timeUltimaPosicionGrabadaRuta = 0;



			SharedPreferences.Editor editorSettings = settings.edit();
			editorSettings.putString("NombreFichero",NombreFichero);
			// commit writes the preference synchronously, so the stored name is in place before
			// any file is created.
			editorSettings.commit();

			File fichero = Sailtracker.getDataFile(navigationService,NombreFichero);
			out = new FileOutputStream(fichero);
			bw = new BufferedWriter(new FileWriter(fichero));
			oos = new ObjectOutputStream(out);

			fichero = Sailtracker.getDataFile(navigationService,NombreFichero+".ruta");
			fosRuta = new FileOutputStream(fichero);
			outRuta = new ObjectOutputStream(fosRuta);

			String linea = NombreBarco+" "+NVela+"\n";
			bw.write("V1.0"+"\n");
			bw.write(linea);
			bw.write(Comentario+"\n");

			// Formats the start time with the device locale in medium date and time style for the
			// fourth header line.
			DateFormat df = DateFormat.getDateTimeInstance(DateFormat.MEDIUM,DateFormat.MEDIUM);

			java.util.Date now = new java.util.Date();
			String fecha = df.format(now);

			bw.write(fecha+"\n");

			// Flushing puts the header on disk before any route records exist.
			bw.flush();

			// When timeRegataConfirmada is positive, the existing trail is copied into the new route
			// stream before recording starts.
			if (timeRegataConfirmada > 0){
				if (outRuta != null) navigationService.grabaEstelaARuta(outRuta,timeRegataConfirmada);
			}

			// The flags are set only after every stream opened and the header was written, so
			// addPosicionARuta cannot see GRABANDO set without the route stream.
			GRABANDO = true;
			PAUSA_GRABACION = false;
			sFichero = NombreFichero;

		} catch (UnknownHostException e) {
			navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ERROR,"ERROR Sailtracker",navigationService.getResources().getText(R.string.Error_Grabacion),true,e.getLocalizedMessage());
			e.printStackTrace();
		} catch (IOException e) {
			navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ERROR,"ERROR Sailtracker",navigationService.getResources().getText(R.string.Error_Grabacion),true,e.getLocalizedMessage());
			e.printStackTrace();
		}

		return sFichero;
	}

	public boolean isActivo() {
		return activo;
	}

	public boolean isMute() {
		return mute;
	}

	public boolean isPAUSA_GRABACION() {
		return PAUSA_GRABACION;
	}

	@Override
	public void onAudioFocusChange(int focusChange) {

		// Gain restores full volume and resumes the sound if it has stopped. Permanent and
		// transient loss both pause it. Loss where ducking is allowed lowers the volume to 0.1
		// while the sound is playing.
		switch (focusChange) {
		case AudioManager.AUDIOFOCUS_GAIN:
			// resume playback
			mediaPlayer.setVolume(1.0f, 1.0f);
			if (!mediaPlayer.isPlaying()) mediaPlayer.start();
			break;

		case AudioManager.AUDIOFOCUS_LOSS:
			if (mediaPlayer.isPlaying()) mediaPlayer.pause();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
			if (mediaPlayer.isPlaying()) mediaPlayer.pause();
			break;

		case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
			if (mediaPlayer.isPlaying()) mediaPlayer.setVolume(0.1f, 0.1f);
			break;
		}	
	}

	/**
	 * Closes the recording streams and writes the polar file, and returns false if that fails.
	 * Whatever happens, it clears both recording flags and swaps the "recording" notification for a
	 * "stopping" one.
	 */
	public boolean pararGrabacion() {

		boolean bOK = true;

		try {
			if (bw != null) {
				bw.flush();
				bw.close();
			}

			// The text writer and the object streams are closed one after another; if any close
			// throws, the rest of the try block, including the polar file, is skipped.
			if (out != null) out.close();
			if (fos != null) fos.close();

			if (oos != null) oos.close();

			fos = null;
			bw = null;
			oos = null;

			// Setting outRuta to null after closing it makes addPosicionARuta's null check stop
			// any later record writes.
			if (outRuta != null) {
				outRuta.flush();
				outRuta.close();
				outRuta = null;
			}
			if (fosRuta != null) {
				fosRuta.flush();
				fosRuta.close();
				fosRuta = null;
			}

			// grabarPolar writes to NombreFichero plus ".polar", so it depends on the name set by
			// iniciarGrabacion.
			grabarPolar();

		} catch (IOException e) {
			bOK = false;
			e.printStackTrace();
		} catch (NullPointerException e) {
			bOK = false;
			e.printStackTrace();
		} finally {
			// The notification swap happens only while recording or paused, so a second call does
			// not show the stop notification again.
			if (GRABANDO || PAUSA_GRABACION) {
				navigationService.mNM.cancel(NavigationService.NOTIFICATION_RECORD);
				navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_RECORD_STOP,"Sailtracker "+navigationService.getResources().getText(R.string.nmea_parando_grabacion_),null,true, null);

			}
			GRABANDO = false;
			PAUSA_GRABACION = false;
		}
		return bOK;
	}

	public boolean pausaGrabacion() {

		// Only an open recording can be paused. The streams stay open, and continuarGrabacion
		// clears the flag.
		boolean bOK = false;
		if (GRABANDO){
			PAUSA_GRABACION = true;
			bOK = true;
			if (navigationService != null) navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_PAUSE,"Sailtracker "+navigationService.getResources().getText(R.string.grabacion_pause_),null,true, null);
		}
		return bOK;
	}

	@Override
	public void readingPaused() {

		Log.i("RealdataServiceThread", "**** readingPaused");

	}

	@Override
	public void readingStarted() {

		Log.i("RealdataServiceThread", "**** readingStarted");
	}

	@Override
	public void readingStopped() {
		Log.i("RealdataServiceThread", "**** readingStopped");
	}

	@Override
	public void sentenceRead(SentenceEvent event) {

		// Every sentence refreshes lastNMEADataTime, including ids this class ignores and
		// sentences whose handler throws ParseException.
		String type = event.getSentence().getSentenceId();

		lastNMEADataTime = SystemClock.elapsedRealtime();

		try
		{

			// Enum.valueOf maps the id string to its SentenceId constant. Constants without a case
			// below fall to default and are ignored.
			SentenceId sentid = SentenceId.valueOf(type);
			switch (sentid)
			{
			case AIVDM: //AIS
				prinAIS(event);
				break;
			case GLL:
				printGLL(event);


				break;
			case DBT:
				printDBT(event);
				break;
			case MWV:
				printMWV(event);
				break;
			case DPT:
				printDPT(event);
				break;
			case GGA:
				printGGA(event);
				break;

			case HDM:
				printHDM(event);
				break;
			case HDT:
				printHDT(event);
				break;
			case HDG:
				printHDG(event);
				break;
			// BOD, GSA, GSV and RTE have handlers, but those handlers store nothing.
			case BOD:
				printBOD(event);
				break;
			case GSA:
				printGSA(event);
				break;
			case MTW:
				printMTW(event);
				break;
			case GSV:
				printGSV(event);
				break;
			case RMB:

				printRMB(event);
				break;
			case RMC:

				printRMC(event);
				break;
			case RTE:

				printRTE(event);
				break;
			case WPL:

				printWPL(event);
				break;
			case VHW:
				printVHW(event);
				break;
			case VTG:
				printVTG(event);
				break;
			case VWR:
				printVWR(event);
				break;
			case ZDA:
				printZDA(event);
				
				break;
			default:
				break;
			}
		} catch (ParseException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Takes the raw VDM text from the AIVDM sentence and feeds it to vdm. When a full message is
	 * ready, it decodes message types 1, 2, 3, 4, 5, 9, 18, 19, 21 and 24. A target seen for the
	 * first time is created and loaded from the service's AIS database, then updated from the
	 * message and stored back in the map. Types 5, 19, 21 and 24 also save the updated target to
	 * the database. Decoding errors within one message are printed and that message is dropped.
	 */
	private void prinAIS(SentenceEvent event){

		if (navigationService!=null ) { 
			
			AIVDMSentence aisSentence = (AIVDMSentence)event.getSentence();
			
			String VDMNMEA = aisSentence.getAIS_NMEA();
			
			if (VDMNMEA!=null && vdm!=null ){ 
				try {
					// Checksum, start or sentence format errors from add drop the fragment and are
					// printed by the outer catches.
					if (vdm.add(VDMNMEA)==0) {
						switch (vdm.msgid()) { 
						case 1 : 						
							Message1 message1;
							try {
								message1 = new Message1();
								message1.parse(vdm.sixbit());					
								Long userid = new Long(message1.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message1.userid());
									// Database fields are loaded before the first update, so the
									// message's values override anything stored in the database.
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message1(message1);
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;
						case 2: 
							Message2 message2;
							try {
								message2 = new Message2();
								message2.parse(vdm.sixbit());					
								Long userid = new Long(message2.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message2.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message2(message2);
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;
						case 3: 						
							Message3 message3;
							try {
								message3 = new Message3();
								message3.parse(vdm.sixbit());					
								Long userid = new Long(message3.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message3.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message3(message3);
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;
							
						case 4: 						
							Message4 message4;
							try {
								message4 = new Message4();
								message4.parse(vdm.sixbit());					
								Long userid = message4.userid();
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message4.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message4(message4);
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;	
							
						case 5: 						
							Message5 message5;
							try {
								message5 = new Message5();
								message5.parse(vdm.sixbit());					
								Long userid = new Long(message5.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message5.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message5(message5);
								// Only this group of message types writes back to the AIS
								// database; the position-report types update only the in-memory
								// map.
								AISTarget.saveTo(navigationService.getAisBD());
																
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;
						case 9: 						
							Message9 message9;
							try {
								message9 = new Message9();
								message9.parse(vdm.sixbit());					
								Long userid = message9.userid();
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message9.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message9(message9);
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
								break;
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
								break;
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;
						case 18: 						
							Message18 message18;
							try {
								message18 = new Message18();
								message18.parse(vdm.sixbit());					
								Long userid = new Long(message18.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message18.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message18(message18);
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;
						case 19: 						
							Message19 message19;
							try {
								message19 = new Message19();
								message19.parse(vdm.sixbit());					
								Long userid = new Long(message19.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message19.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message19(message19);
								AISTarget.saveTo(navigationService.getAisBD());
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;	
						case 21: 						
							Message21 message21;
							try {
								message21 = new Message21();
								message21.parse(vdm.sixbit());
								Long userid = new Long(message21.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message21.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message21(message21);
								AISTarget.saveTo(navigationService.getAisBD());
								
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;	
						case 24: 						
							Message24 message24;
							try {
								message24 = new Message24();
								message24.parse(vdm.sixbit());					
								Long userid = new Long(message24.userid());
								AISTarget AISTarget;
								if (AisTargets.containsKey(userid)) {
									AISTarget = AisTargets.get(userid);
								} else {
									AISTarget = new AISTarget(message24.userid());
									AISTarget.loadDatafromAISBD(navigationService.getAisBD());
								}
								AISTarget.updateFrom_Message24(message24);
								AISTarget.saveTo(navigationService.getAisBD());
								
								AisTargets.put(userid, AISTarget);
							} catch (AISMessageException e) {
								e.printStackTrace();
							} catch (SixbitsExhaustedException e) {
								e.printStackTrace();
							} catch (IllegalArgumentException e) {
								e.printStackTrace();
							}
							break;	
						default:
							break;
						}
					}
				} catch (ChecksumFailedException e) {
					e.printStackTrace();
				} catch (StartNotFoundException e) {
					e.printStackTrace();
				} catch (VDMSentenceException e) {
					e.printStackTrace();
				}
			}
		}

	}

	public void setActivo(boolean activo) {
		this.activo = activo;
	}

	/**
	 * If the thread is already running, the call returns without effect instead of letting
	 * Thread.start throw IllegalThreadStateException.
	 */
	@Override
	public synchronized void start() {
		if (!this.isAlive()) super.start();
	}

	/**
	 * Clears activo, releases the alarm player and empties the AIS map. The player is created only
	 * in the constructor.
	 */
	public synchronized void stopThread() {
		this.activo  = false;
		mediaPlayer.release();
		mediaPlayer=null;
		AisTargets.clear();
	}

	/**
	 * Chooses the boat speed to store according to the service's GPS mode. Modes 0 and 1 use this
	 * thread's SOG or its water speed, depending on the flag. Mode 2 uses the service SOG. Modes 3
	 * and 4 use the service SOG or the water speed. Any other mode stores 0. True wind is then
	 * derived from apparent wind minus the service SOG; for example, AVA360=90, VVA=10 and SOG=5
	 * give vx=10 and vy=-5, a speed of 11.18 and an angle of 90-(-26.57)=116.57.
	 */
	private void calcularPolar(boolean sog) {

		double velporpolar=0d;

		switch (navigationService.getGPS_MODE()){
		case 0:
		case 1:
			if (sog) {
				velporpolar = SOG;
			}
			else {
				velporpolar = VelocidadSobreAgua;
			}
			break;
		case 2:
			velporpolar = navigationService.getSOG();
			break;
		case 3:
		case 4:
			if (sog) {
				velporpolar = navigationService.getSOG();
			}
			else { 
				velporpolar = VelocidadSobreAgua;
			}
			break;
		}		

		// Viento real calculado a partir del aparente y la SOG
		double AVA = Math.abs((AVA360 > 180) ? (360 - AVA360): AVA360);

		// Measures the folded apparent angle from the x axis, so the boat's own motion lies along
		// y and is subtracted from vy.
		double angulo = 90 - AVA;

		double vx = (VVA * Math.cos(Math.toRadians(angulo)));

		double vy = (VVA * Math.sin(Math.toRadians(angulo))) - navigationService.getSOG();

		double velicidadviento = Math.sqrt(vx*vx + vy*vy);

		// Because atan returns values between -90 and 90, the angle here falls between 0 and 180,
		// which is why getAVRCALCULADO180 has to add the tack sign.
		double anguloViento = AVRCALCULADO180 = 90 - Math.toDegrees(Math.atan((vy/vx)));	
		// The ratio is 0/0, and so NaN, when VVA is 0 and the service SOG is 0. In that case the
		// apparent angle is used instead.
		if (Double.isNaN(AVRCALCULADO180)) AVRCALCULADO180 = AVA;

		VVRCALCULADO = velicidadviento;

		// For example, 116.57 rounds to 117 and 11.18 rounds to 11; each maps to the matching step
		// or the step just below it.
		int iAnguloIndex = getIndiceAngulo(anguloViento);
		int iVelIndex = getIndiceVelocidad(velicidadviento);

		if (polar[iVelIndex][iAnguloIndex] < velporpolar) polar[iVelIndex][iAnguloIndex] = velporpolar;

	}

	/**
	 * Returns false when either position is null, so a missing previous trail point never blocks a
	 * new one.
	 */
	private boolean posicionesIguales(Position posA, Position posB) {
		boolean bIguales = false;
		if (posA!=null && posB!=null ) bIguales = posA.sonCasiIguales(posB);
		return bIguales;

	}

	private void printBOD(SentenceEvent event) {

	}

	/**
	 * Stores the depth and its timestamp for every sentence, including zero or negative readings,
	 * but adds only positive depths to arrayProfundidad.
	 */
	private void printDBT(SentenceEvent event) {

		DBTSentence DBT = (DBTSentence)event.getSentence();

		Profundidad = DBT.getDepth();
		TimeProfundidad = SystemClock.elapsedRealtime();
		if (Profundidad>0) {			
			android.text.format.Time now = new android.text.format.Time();
			now.setToNow();
			int actualMinute = now.minute;
			int actualsecond = now.second;	
			DataProf dataProf = new DataProf(Profundidad,actualMinute,actualsecond);
			arrayProfundidad.add(dataProf);

		}

	}

	private void printDPT(SentenceEvent event) {

		// Works the same way as printDBT, using the depth taken from the DPT sentence.
		DPTSentence DPT = (DPTSentence)event.getSentence();
		Profundidad = DPT.getDepth();
		TimeProfundidad = SystemClock.elapsedRealtime();
		if (Profundidad>0) {			
			android.text.format.Time now = new android.text.format.Time();
			now.setToNow();
			int actualMinute = now.minute;
			int actualsecond = now.second;	
			DataProf dataProf = new DataProf(Profundidad,actualMinute,actualsecond);
			arrayProfundidad.add(dataProf);
		}

	}

	/**
	 * GGA updates both position and time, then offers the position to the route and to the trail.
	 */
	private void printGGA(SentenceEvent event) {

		GGASentence GGA = (GGASentence)event.getSentence();
		
		Posicion = GGA.getPosition();
		Time = GGA.getTime();
		
		addPosicionARuta(Posicion);
		addPosicionAEstela(Posicion);

	}


	/**
	 * GLL updates the position and the route only; it does not touch the trail or the time.
	 */
	private void printGLL(SentenceEvent event) {

		GLLSentence GLL = (GLLSentence)event.getSentence();
		Posicion = GLL.getPosition();

		addPosicionARuta(Posicion);


	}

	private void printGSA(SentenceEvent event) {

	}

	private void printGSV(SentenceEvent event) {
		event.getSentence();
	}

	protected void setCOG(double cOG) {
		COG = cOG;
	}

	protected void setSOG(double sOG) {
		SOG = sOG;
	}

	protected void setTime(Time time) {
		Time = time;
	}

	private void printHDM(SentenceEvent event) {
		HDM = ((HDMSentence) event.getSentence()).getHeading();
	}

	private void printHDT(SentenceEvent event) {
		HDT= ((HDTSentence) event.getSentence()).getHeading();

	}

	private void printHDG(SentenceEvent event) {
		// The HDG heading is stored in HDM, so HDM and HDG sentences overwrite each other and the
		// later one wins.
		HDM = ((HDGSentence) event.getSentence()).getHeading();
	}

	private void printMTW(SentenceEvent event) {
		MTWSentence MTW = ((MTWSentence) event.getSentence());
		// Temperatures in units other than Celsius leave TEMP as it was.
		if (MTW.getUnit() == 'C') {
			TEMP = MTW.getTemperature();
		}
	}

	private void printMWV(SentenceEvent event) {

		MWVSentence MWV = ((MWVSentence) event.getSentence());

		// True-wind sentences update AVR360 and VVR. Apparent-wind sentences update AVA360 and
		// VVA.
		if (MWV.isTrue()) {
			AVR360 = MWV.getAngle();
			VVR = MWV.getSpeed();
		} else {
			AVA360 = MWV.getAngle();
			VVA = MWV.getSpeed();
		}

		// The tack and signed angle are recomputed from AVA360 even after a true-wind sentence.
		// For example, AVA360=300 gives 'L' and -60, while 120 gives 'R' and 120.
		if (AVA360 > 180) {
			AVAAmuraRelativo = 'L';
			AVARelativo180 = -360 + AVA360;
		} else {
			AVAAmuraRelativo = 'R';
			AVARelativo180 = AVA360;
		}

		calcularPolar(navigationService.isPOLAR_SOG());
		// Posicion may still be null here, and addPosicionARuta then does nothing.
		addPosicionARuta(Posicion);
	}

	private void printRMB(SentenceEvent event) {
		RMBSentence rmb = (RMBSentence)event.getSentence();
		// Sentences whose status is not ACTIVE are skipped entirely. Each field is read
		// separately, so a missing field keeps its previous value and the others still update.
		if (rmb.getStatus() == DataStatus.ACTIVE) {
			try {
				XTE = rmb.getCrossTrackError();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}	                	
			try {
				WaypointActivo = rmb.getDestination();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}
			try {
				DestinoAWaypoint = rmb.getRange();	
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}			
			try {
				VelocidadADestino = rmb.getVelocity();	
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}
			try {
				EstadoLLegada = rmb.getArrivalStatus();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}
			try {
				// DestinoAWaypoint and DistanciaAWaypoint are both filled from getRange.
				DistanciaAWaypoint = rmb.getRange();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}

			try {
				RumboaAWaypoint = rmb.getBearing();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}
		}
	}

	private void printRMC(SentenceEvent event) {

		RMCSentence rmc = (RMCSentence)event.getSentence();
		// A void RMC leaves course, speed, time, date and position unchanged. The position goes to
		// the route and the trail only when getPosition succeeds.
		if (rmc.getStatus() == DataStatus.ACTIVE) {
			try {
				COG = rmc.getCourse();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}

			try {
				SOG = rmc.getSpeed();
			} catch (ParseException e) {
				e.printStackTrace();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}
			try {
				Time = rmc.getTime();
			} catch (DataNotAvailableException e) {
				e.printStackTrace();
			}
			try {
				Date = rmc.getDate();
			} catch (DataNotAvailableException e) {				
				e.printStackTrace();
			}

			try {
				Posicion = rmc.getPosition();
				
				addPosicionARuta(Posicion);
				addPosicionAEstela(Posicion);
				
			} catch (DataNotAvailableException e) {				
				e.printStackTrace();
			}				
		}

	}

	private void printRTE(SentenceEvent event) {		
		event.getSentence();
	}

	private void printVHW(SentenceEvent event) {
		VHWSentence vhw = (VHWSentence)event.getSentence();
		if (vhw.isValid()) {
			// Water speed is used by calcularPolar when the polar is not based on SOG.
			VelocidadSobreAgua = vhw.getSpeedKnots();
		}
	}

	private void printVTG(SentenceEvent event) {
		VTGSentence vtg = (VTGSentence)event.getSentence();
		if (vtg.isValid()) {

		}
	}

	private void printVWR(SentenceEvent event) {
		VWRSentence VWR = (VWRSentence)event.getSentence();

		AVARelativo180 = VWR.getAngle();
		AVAAmuraRelativo = VWR.getSide();
		// A port angle is made negative and then shown on the 0–360 scale. For example, 40 'L'
		// becomes -40 and then AVA360=320, while 40 'R' stays 40.
		if (AVAAmuraRelativo=='L') AVARelativo180 = -AVARelativo180;
		if (AVAAmuraRelativo=='R') {
			AVA360 = AVARelativo180;
		} else {
			AVA360 = 360+AVARelativo180;
		}

		VVA= VWR.getSpeedKnots();

		calcularPolar(navigationService.isPOLAR_SOG());
		addPosicionARuta(Posicion);

	}

	private void printWPL(SentenceEvent event) {
		WPLSentence wpl = (WPLSentence)event.getSentence();
		if (wpl.isValid()) {
			// Overwrites any waypoint set by RMB; whichever sentence arrived last wins.
			WaypointActivo = wpl.getWaypoint();
		}
	}

	private void printZDA(SentenceEvent event) {
		ZDASentence zda = (ZDASentence)event.getSentence();
		try {
			// ZDA updates only the date; the time fields of the sentence are not read.
			Date = zda.getDate();
		} catch (DataNotAvailableException e) {
			e.printStackTrace();
		}
	}

	/**
	 * Añade una posicion 
	 * @param posicion
	 */
	protected void addPosicionARuta(Position posicion) {

		SailData sailData = null;

		// Wall-clock milliseconds, compared with timeUltimaPosicionGrabadaRuta.
		long timeNow = System.currentTimeMillis();   

		boolean virada = false;
		if (posicion != null){

			// In modes 0 and 1, a course change of more than 45 degrees since the previous call
			// counts as a tack and forces a record, whatever the interval.
			switch (navigationService.getGPS_MODE()) {
			case 0:
			case 1:
				double cogdiff = getAnguloCOG(COG,ultimoCOG);
				if (cogdiff > 45) virada = true;
				break;
			default:
				break;
			}

			// Rereading the preference on each call makes interval changes apply at once. With
			// 600, a record is due once more than 600000 ms have passed.
			iGrabaRuta = Integer.parseInt(settings.getString("GrabaRuta", "600"));

			// A record is written on the first call, after the interval, or on a tack, and only
			// while recording and not paused.
			if (((timeUltimaPosicionGrabadaRuta == 0) || ((timeNow - timeUltimaPosicionGrabadaRuta) > (iGrabaRuta*1000)) || virada ) && isGRABANDO() && !isPAUSA_GRABACION()) {

				switch (navigationService.getGPS_MODE()) {
				case 0:
				case 1:
					sailData = new SailData(SOG,COG,AVR360,VVR,TEMP,Profundidad,posicion);

					// The record goes into the in-memory route before the stream. The timestamp
					// moves only after a successful write, so after a failed write the next call
					// tries again.
					if (sailData!=null) navigationService.getRuta().add(sailData);
					if (outRuta != null) {
						try {
							outRuta.writeObject(sailData);
							outRuta.flush();

							timeUltimaPosicionGrabadaRuta = timeNow;
						} catch (IOException e) { 			
							navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ERROR,"ERROR Sailtracker",navigationService.getResources().getText(R.string.Error_Grabacion),true,e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					break;
				case 2:
					// Mode 2 returns early, so ultimaPosicion and ultimoCOG are not updated in
					// that mode.
					return;
				case 3:
				case 4:
					// With "VR_CALCULADO" on, true wind is recomputed from apparent wind and the
					// service's SOG, the same way calcularPolar does it. Boat data then comes from
					// the service rather than from this thread.
					if (settings.getBoolean("VR_CALCULADO", true)) {
						// Viento real calculado a partir del aparente y la SOG
						double angulo = 90 - Math.abs((AVA360 > 180) ? (360 - AVA360) : AVA360);
						double vx = VVA * Math.cos(Math.toRadians(angulo));
						double vy = (VVA * Math.sin(Math.toRadians(angulo))) - navigationService.getSOG();
						double velocidadViento = Math.sqrt(vx*vx + vy*vy);
						double anguloViento = 90 - Math.toDegrees(Math.atan(vy/vx));
						// In these modes the stored position comes from the service, not from the
						// posicion argument.
						sailData = new SailData(navigationService.getSOG(),navigationService.getCOG(),anguloViento,velocidadViento,TEMP,Profundidad,navigationService.getPosicion());
					} else {
						sailData = new SailData(navigationService.getSOG(),navigationService.getCOG(),AVR360,VVR,TEMP,Profundidad,navigationService.getPosicion());
					}

					if (sailData!=null) navigationService.getRuta().add(sailData);
					if (outRuta != null) { 
						try {
							outRuta.writeObject(sailData);	
							outRuta.flush();
							timeUltimaPosicionGrabadaRuta = timeNow;
						} catch (IOException e) { 			
							navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ERROR,"ERROR Sailtracker",navigationService.getResources().getText(R.string.Error_Grabacion),true,e.getLocalizedMessage());
							e.printStackTrace();
						}
					}
					break;
				default:
					break;
				}

			} // Guarda Ruta

			if (navigationService.getRuta().isEmpty()) {
				if (sailData!=null) navigationService.getRuta().add(sailData);
			}			

			// ultimoCOG is updated on every call, so tack detection compares consecutive positions
			// rather than consecutive records.
			ultimaPosicion = posicion;
			ultimoCOG = COG;
		}

	}

	protected void addPosicionAEstela(Position posicion) {


		// Uses elapsedRealtime, so trail timing is unaffected by changes to the wall clock.
		long timeNow = SystemClock.elapsedRealtime();

		if (posicion != null){

			switch (navigationService.getGPS_MODE()) {
			case 0:
			case 1:
				{
					int iIntervalo = Integer.parseInt(settings.getString("GrabaEstela", "600"));
					// The first point is always sent. After that, a point needs more than
					// "GrabaEstela" seconds (default 600) to have passed and the position to
					// differ from the last trail point, so a boat that stays still adds nothing
					// more.
					if ((timeUltimaPosicionGrabadaEstela == 0) || (((timeNow - timeUltimaPosicionGrabadaEstela) > (iIntervalo*1000)) && !posicionesIguales(posicion,ultimaPosicionEstela))) {

						navigationService.grabaEstela(posicion);
						timeUltimaPosicionGrabadaEstela = SystemClock.elapsedRealtime();

						ultimaPosicionEstela = posicion;
					}

				}
				break;
			default:
				break;
			}

			ultimaPosicion = posicion;
			ultimoCOG = COG;
		}

	}

	/**
	 * Returns the absolute change between two courses across the 0/360 wrap. Example: COG=10 and
	 * ultimoCOG=350 gives diferencia=340, which is over 180, so diferenciaMenosVuelta=-20 is used
	 * and the result is 20. With the two swapped, giro=-340, which becomes 20 after adding 360.
	 */
	private double getAnguloCOG(double COG, double ultimoCOG) {
		double m360 = 360;
		double ultimoCOG360= Math.abs(ultimoCOG)+m360;
		double cog360= Math.abs(COG)+m360;
		double diferencia = ultimoCOG360-cog360;
		double diferenciaMenosVuelta = ultimoCOG-cog360;
		// Another example: COG=100 and ultimoCOG=40 give 400-460=-60, which is not over 180, so
		// the result is 60.
		double giro = (diferencia<=180)? diferencia : diferenciaMenosVuelta;
		return Math.abs(giro+(Math.abs(giro)>180? 360: 0));
	}

	/**
	 * Maps a speed to the index of the matching step in Sailtracker.speedSteps. Otherwise it gives
	 * the index of the step just below. A value under the first step gives 0, and a value above
	 * every step gives the last index.
	 */
	static int buscarProximo(int actual) {
		for (int i = 0; i<Sailtracker.speedSteps.length; i++){
			if (  Sailtracker.speedSteps[i] == actual) return i;
			if (  Sailtracker.speedSteps[i] > actual ) {
				if (i-1 < 0) return 0; else return i-1;
			}
		}
		return Sailtracker.speedSteps.length-1;
	}

	/**
	 * Same lookup for wind angles against Sailtracker.angleSteps, after rounding to the nearest
	 * degree. An angle beyond the last step gives the last index.
	 */
	public static int getIndiceAngulo(double angASer) {
		// The value is rounded through float, so 116.57 becomes 117. Negative input lands below
		// the first step and gives index 0.
		int actual = Math.round((float)angASer);
		for (int i = 0; i<Sailtracker.angleSteps.length; i++){
			if (  Sailtracker.angleSteps[i] == actual) return i;
			if (  Sailtracker.angleSteps[i] > actual ) {
				if (i-1 < 0) return 0; else return i-1;
			}
		}
		return Sailtracker.angleSteps.length-1;
	}	

	/**
	 * Does nothing while the position is unknown. The "DistanciaFondeo" preference is parsed as an
	 * integer in metres, and -1 (the default) or a disabled switch clears the anchor point, so
	 * re-enabling anchors at the position current at that moment. When the boat drifts beyond the
	 * margin, the sound starts unless it is already playing or muted. The notification appears
	 * only if the alarm was already active and more than 3 s have passed, so the first breach
	 * sounds without notifying.
	 */
	protected void alarmaFondeo() {
		boolean bAlarmaFondeo = settings.getBoolean("alarma_fondeo", false);
		float margenFondeo = Integer.parseInt(settings.getString("DistanciaFondeo", "-1"));
		if (Posicion != null ){
			if (bAlarmaFondeo && margenFondeo != -1){
				if (posicionFondeo == null && Posicion != null) posicionFondeo = Posicion;
				double disFondeo = posicionFondeo.distanceTo(Posicion);
				if (disFondeo > margenFondeo) {                		
					double now = SystemClock.elapsedRealtime();
					//Solo notifico cada 3 segundos					
					if (bAlarmaFondeoActiva && ((now - lastTimeNotificacionAlarmaFondeo) > 3000)) {
						navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ALARMA_FONDEO,navigationService.getResources().getText(R.string.alarmafondeo_),
								String.format("%s %01.1f mts - Limit:%01.1f mts ",navigationService.getResources().getText(R.string.desplazamiento_),(float)disFondeo,margenFondeo),
								true, String.format("Warning Actual %s %01.1f mts - Limit:%01.1f mts ",navigationService.getResources().getText(R.string.desplazamiento_),(float)disFondeo,margenFondeo));
						lastTimeNotificacionAlarmaFondeo = SystemClock.elapsedRealtime();
					}
					bAlarmaFondeoActiva = true;

					if (!mediaPlayer.isPlaying() && !mute) {
						mediaPlayer.setVolume(1.0f, 1.0f);
						mediaPlayer.start();
					}

				} else {
					// Coming back within the margin sends one cancel notification and clears the
					// active flag.
					if (bAlarmaFondeoActiva) {
						navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ALARMA_FONDEO_CANCEL, null, null, false, null);
						bAlarmaFondeoActiva = false;
					}
				}
			} else {
				posicionFondeo = null; 
			}

		}
	}

	/**
	 * Rounds to the nearest integer before the step lookup, so 11.18 gives 11 and 11.5 gives 12.
	 */
	public static int getIndiceVelocidad(double veloASer){
		int actual = Math.round((float)veloASer);
		return buscarProximo(actual);
	}

	
	/**
	 * Returns the live map, which prinAIS keeps updating.
	 */
	public ConcurrentHashMap<Long, AISTarget> getAIS_Targets() {
		return AisTargets;
	}

	protected void StartSentenceReader(InputStream in ) {

		// The listener is registered before start, so the first sentences read reach sentenceRead.
		readerNMEA = new SentenceReader(in);	      	 
		readerNMEA.addSentenceListener(this, "DISPATCH_ALL");

		readerNMEA.start();
	}

	protected void StopSentenceReader() {		
		// readerNMEA is null until StartSentenceReader has run.
		readerNMEA.stop();
	}


	protected void alarmaProfundidad() {
		// se evalua la profundidad de la lectura anterior
		double profundidadAnterior = ultimaProfundidad;
		// ultimaProfundidad is updated even while the alarm is disabled, so turning the alarm on
		// tests the latest reading right away.
		ultimaProfundidad = Profundidad;
		if (settings.getBoolean("alarma_profundidad", false)){

			dAlarma = Double.parseDouble(settings.getString("AlarmaMin","3.0"));

			// A previous depth of 0 or -1 (no reading) never triggers the alarm, and the
			// comparison is strict. With the threshold at 3.0, a depth of 2.5 triggers it and 3.0
			// does not.
			if (profundidadAnterior > 0 && profundidadAnterior < dAlarma) {

				double now = SystemClock.elapsedRealtime();

				//Solo notifico cada 3 segundos					
				if (bAlarmaProfundidadActiva && ((now - lastTimeNotificacionAlarmaProf) > 3000) ) {
					navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ALARMA_PROFUNDIDAD,navigationService.getResources().getText(R.string.alarmaprofundidad_),String.format("%01.1f mts - Limit:%01.1f mts",profundidadAnterior,dAlarma),true,String.format("Warning Actual %01.1f mts - Limit:%01.1f mts",profundidadAnterior,dAlarma));
					lastTimeNotificacionAlarmaProf = SystemClock.elapsedRealtime();
				}
				bAlarmaProfundidadActiva = true;
				if (!mediaPlayer.isPlaying() && !mute){
					mediaPlayer.setVolume(1.0f, 1.0f);
					mediaPlayer.start();
				} 

			} else {
				// When the depth recovers, the alarm is cleared once through notification id
				// NOTIFICATION_ALARMA_PROFUNDIDAD_CANCEL.
				if (bAlarmaProfundidadActiva) {
					navigationService.showStatusBarNotification(NavigationService.NOTIFICATION_ALARMA_PROFUNDIDAD_CANCEL, null, null, false, null);
					bAlarmaProfundidadActiva = false;
				}
			}
		}

	}



	/**
	 * Serialises the whole polar array to NombreFichero plus ".polar". Errors are printed rather
	 * than reported, and the finally block closes both streams.
	 */
	protected void grabarPolar() {

		try {
			File fichero = Sailtracker.getDataFile(navigationService,NombreFichero+".polar");
			fosPolar = new FileOutputStream(fichero);
			outPolar = new ObjectOutputStream(fosPolar);
			if (outPolar != null) {
				outPolar.writeObject(polar);
				outPolar.flush();
			}

		} catch (FileNotFoundException e) {
			e.printStackTrace();
		}catch (IOException e) {
			e.printStackTrace();
		} 
		finally {

			try {
				if (outPolar != null) {
					outPolar.close();
				}					
				if (fosPolar != null) {
					fosPolar.close();
				}
			} catch (IOException e) {
				e.printStackTrace();
			}
		}


	}

	protected boolean isConected() { 

		return false;
	}

	protected boolean isGRABANDO() {
		return GRABANDO;
	}

	/**
	 * Converts the signed Location degrees to absolute values with a hemisphere; for example,
	 * latitude -33.5 becomes 33.5 SOUTH. It sets only Posicion and adds nothing to the route or
	 * the trail. A null location is ignored.
	 */
	protected void newPosicion(Location location) {

		CompassPoint cardinalLat;
		CompassPoint cardinalLong;

		if (location!=null){
			cardinalLat = (location.getLatitude()<0) ? CompassPoint.SOUTH : CompassPoint.NORTH;
			cardinalLong = (location.getLongitude()<0) ? CompassPoint.WEST : CompassPoint.EAST;

			Posicion = new Position(Math.abs(location.getLatitude()), cardinalLat, Math.abs(location.getLongitude()), cardinalLong);
		}

	}

	/**
	 * Muting sets the volume to zero and also stops the alarm checks from starting the sound.
	 * Unmuting restores full volume.
	 */
	void togglemute(){ 

		if (!mute) {
			mute = true;
			mediaPlayer.setVolume(0.0f, 0.0f);            	
		} else {
			mute = false;
			mediaPlayer.setVolume(1.0f, 1.0f);
		}
	}
}
