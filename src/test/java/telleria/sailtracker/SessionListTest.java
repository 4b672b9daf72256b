/*
 * Robolectric tests of the session list in the main activity's drawer. Each test writes session
 * files with sesion(), opens the activity and drawer with abrir(), and then uses the list through
 * lista(), long-press dialogs, checkboxes and the options menu built by menu() and pulsar(). The
 * @Before step makes AsyncTask background work run on the calling thread, so file reads finish
 * inside each call. menuAntesDeLaPrimeraCargaYRecargaConLaListaALaVista swaps that executor for a
 * queue to choose when, and on which thread, the reads run. The backup test only inspects the
 * backup agent's helper by reflection.
 */
package telleria.sailtracker;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.support.v4.view.GravityCompat;
import android.support.v4.widget.DrawerLayout;
import android.view.Menu;
import android.view.View;
import android.view.Window;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.BackupAgentController;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.text.DateFormat;
import java.util.Arrays;
import java.util.Date;

import telleria.util.SailData;

/** The sessions list in the drawer, used through its rows, long-press dialogs and menus. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

	/**
	 * The application context, whose data files Sailtracker.getDataFile resolves the same way the
	 * activity does.
	 */
	private final Context ctx = RuntimeEnvironment.getApplication();
	/**
	 * Set by abrir(); lista(), menu() and pulsar() need it, so every test calls abrir() before
	 * them.
	 */
	private NavigationActivityDrawer a;

	@Before
	public void enElMismoHilo() {
		// Runnable::run executes each AsyncTask's background part immediately on the submitting
		// thread, which makes loads synchronous.
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void listaRecientesPrimeroRefrescaYAbre() throws Exception {
		// s2 is 3,600,000 ms (one hour) newer than s1, so it must be the first row.
		sesion("s1", "Regata", "Barco 1", 1000000000000L, 3);
		sesion("s2", "Paseo", "Barco 2", 1000003600000L, 0);
		abrir();
		Menu m = menu();
		assertNotNull(m.findItem(R.id.itemActualizar));
		// With the drawer open the menu offers refresh and not connect; after the drawer closes
		// below, the two swap.
		assertNull(m.findItem(R.id.main_conectar));
		View fila = lista().getChildAt(0);
		assertEquals("Paseo", texto(fila, R.id.textViewGPSTitulo));
		assertEquals("Barco 2", texto(fila, R.id.textViewGPSComentario));
		assertEquals(fecha(1000003600000L), texto(fila, R.id.textViewGPSFecha));
		// The size shown is the header file plus the .ruta file in whole kilobytes, using integer
		// division; the .polar file is not counted.
		long kb = (Sailtracker.getDataFile(ctx, "s1").length() + Sailtracker.getDataFile(ctx, "s1.ruta").length()) / 1024;
		assertEquals(kb + " KB", texto(lista().getChildAt(1), R.id.textViewSize));
		// the dark drawer: unselected rows' titles and grey comments, and the header, read on it
		int fondo = ((ColorDrawable) a.findViewById(R.id.drawer_pane).getBackground()).getColor();
		for (int id : new int[] {R.id.textViewGPSTitulo, R.id.textViewGPSComentario})
			assertTrue(legible(((TextView) fila.findViewById(id)).getCurrentTextColor(), fondo));
		assertTrue(legible(((TextView) a.findViewById(R.id.textViewNumSesiones)).getCurrentTextColor(), fondo));
		// s3 is written after the first load, so it only appears once the refresh item reloads the
		// list.
		sesion("s3", "Nueva", "Barco 3", 1000007200000L, 0);
		pulsar(m, R.id.itemActualizar);
		assertEquals("3", texto(a.findViewById(android.R.id.content), R.id.textViewNumSesiones));
		assertEquals("Nueva", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		// After the refresh the order is s3, s2, s1, so row 1 opens s2; its file name travels in a
		// bundle stored under EXTRA_INTENT.
		lista().performItemClick(lista().getChildAt(1), 1, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SesionDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("s2", i.getBundleExtra(Intent.EXTRA_INTENT).getString(SesionDetailActivity.FICHERO));
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		m = menu();
		assertNull(m.findItem(R.id.itemActualizar));
		assertNotNull(m.findItem(R.id.main_conectar));
	}

	@Test
	public void sinSesionesYSinAlmacenamiento() throws Exception {
		abrir();
		// An empty store still shows one row, whose comment is the no-recordings message.
		assertEquals(ctx.getString(R.string.nograbaciones_), texto(lista().getChildAt(0), R.id.textViewGPSComentario));
		assertEquals("0", texto(a.findViewById(android.R.id.content), R.id.textViewNumSesiones));
		// The external files directory is replaced by a plain file, so the next refresh cannot use
		// the storage and shows the SD card alert.
		java.io.File datos = ctx.getExternalFilesDir(null);
		assertTrue(datos.delete() && datos.createNewFile());
		pulsar(menu(), R.id.itemActualizar);
		assertEquals(ctx.getString(R.string.sd_card_requerida), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
	}

	@Test
	public void versionGratuitaNoAbreConMasDeCinco() throws Exception {
		// Six sessions, one minute (60,000 ms) apart.
		for (int n = 0; n < 6; n++) sesion("s" + n, "T" + n, "B", 1000000000000L + n * 60000L, 0);
		abrir();
		// With six sessions, a row click shows the five-item message and starts no activity.
		lista().performItemClick(lista().getChildAt(0), 0, 0);
		assertEquals(ctx.getString(R.string.solo_5_items), shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
		assertNull(shadowOf(a).getNextStartedActivity());
	}

	@Test
	public void pulsacionLargaCambiaTituloYComentario() throws Exception {
		sesion("s1", "Regata", "Barco 1", 1000000000000L, 1);
		abrir();
		// Long-press option 1 edits the title and option 2 edits the comment, as the rewritten
		// header shows.
		editar(1, "Travesia");
		editar(2, "Otro barco");
		assertEquals("V1.0\nOtro barco\nTravesia\n" + fecha(1000000000000L) + "\n",
				new String(Files.readAllBytes(Sailtracker.getDataFile(ctx, "s1").toPath())));
		assertEquals("Travesia", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		assertEquals("Otro barco", texto(lista().getChildAt(0), R.id.textViewGPSComentario));
	}

	@Test
	public void borraConPulsacionLargaYLasSeleccionadas() throws Exception {
		sesion("s1", "Regata", "B", 1000000000000L, 1);
		sesion("s2", "Paseo", "B", 1000003600000L, 1);
		abrir();
		// Row 1 is s1, the older session; option 0 deletes it, and the confirmation removes all
		// three of its files.
		largo(0, 1);
		si();
		for (String f : new String[] {"s1", "s1.ruta", "s1.polar"}) assertFalse(Sailtracker.getDataFile(ctx, f).exists());
		assertEquals("Paseo", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		// Checking a row switches the menu to selection mode: refresh disappears and delete
		// becomes available.
		marcar(0);
		Menu m = menu();
		assertNull(m.findItem(R.id.itemActualizar));
		pulsar(m, R.id.itemDelete);
		si();
		assertFalse(Sailtracker.getDataFile(ctx, "s2").exists());
		assertEquals(ctx.getString(R.string.nograbaciones_), texto(lista().getChildAt(0), R.id.textViewGPSComentario));
	}

	@Test
	public void unirLasSeleccionadasAnadeUnaSesion() throws Exception {
		sesion("s1", "Regata", "B", 1000000000000L, 1);
		sesion("s2", "Paseo", "B", 1000003600000L, 2);
		abrir();
		marcar(0);
		marcar(1);
		assertEquals("2 " + ctx.getString(R.string.elementos_seleccionados), texto(a.findViewById(android.R.id.content), R.id.textViewSesiones));
		// Joining keeps both originals and adds a third session titled newest first ("Paseo +
		// Regata"), placed at the top.
		pulsar(menu(), R.id.itemUnir);
		si();
		assertEquals("3", texto(a.findViewById(android.R.id.content), R.id.textViewNumSesiones));
		assertEquals("Paseo + Regata", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		// The joined session gets its own base name, with .ruta and .polar files of its own.
		String nueva = ((SesionGPS) lista().getAdapter().getItem(0)).getFichero();
		assertTrue(Sailtracker.getDataFile(ctx, nueva + ".ruta").exists() && Sailtracker.getDataFile(ctx, nueva + ".polar").exists());
	}

	@Test
	public void menuAntesDeLaPrimeraCargaYRecargaConLaListaALaVista() throws Exception {
		sesion("s1", "Regata", "B", 1000000000000L, 1);
		ArrayList<Runnable> lecturas = new ArrayList<Runnable>();
		// Background reads are queued instead of run, so abrir() returns before the list is
		// loaded.
		ShadowPausedAsyncTask.overrideExecutor(lecturas::add);
		abrir();
		// the first read has not run yet: refresh and master polar from the menu
		Menu m = menu();
		// Refresh and the master polar must both work from the menu while the first read is still
		// pending.
		pulsar(m, R.id.itemActualizar);
		pulsar(m, R.id.itemPolar);
		assertNotNull(a.getFragmentManager().findFragmentByTag("PolarCombinada"));
		// A copy is iterated because running the queued tasks may queue more.
		for (Runnable r : new ArrayList<Runnable>(lecturas)) r.run();
		assertEquals("Regata", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		// a refresh reads the files on another thread while the list is shown
		sesion("s2", "Paseo", "B", 1000003600000L, 1);
		ListView l = lista();
		// Only the reads queued by this refresh are kept, and the first one runs on a separate
		// thread joined before the checks.
		lecturas.clear();
		pulsar(menu(), R.id.itemActualizar);
		Thread hilo = new Thread(lecturas.get(0));
		hilo.start();
		hilo.join();
		// The ListView's count must equal its adapter's, which shows that the data change made on
		// the other thread reached the list.
		assertEquals(l.getCount(), l.getAdapter().getCount());
		assertEquals("Paseo", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		assertEquals(2, lista().getCount());
	}

	@Test
	public void agenteDeCopiaGuardaLasPreferenciasDeLaApp() throws Exception {
		// create() runs the agent's onCreate, where its backup helpers are registered.
		SailBackupAgent agente = BackupAgentController.of(new SailBackupAgent()).create().get();
		Object ayudantes = campo(agente.getDispatcher(), "mHelpers");
		// The "prefs" helper must back up exactly one group, "<package>_preferences", the file
		// used by the default shared preferences.
		String[] grupos = (String[]) campo(((java.util.Map) ayudantes).get("prefs"), "mPrefGroups");
		assertEquals(Arrays.asList(ctx.getPackageName() + "_preferences"), Arrays.asList(grupos));
	}

	/**
	 * Writes a session in the format the list reads: the header "V1.0", comment, title and date.
	 * The .ruta file holds puntos × 10 serialized samples, one second apart from t (3 gives 30
	 * samples), and the .polar file holds an all-zero speedSteps × angleSteps table.
	 */
	private void sesion(String f, String titulo, String comentario, long t, int puntos) throws Exception {
		FileWriter w = new FileWriter(Sailtracker.getDataFile(ctx, f));
		w.write("V1.0\n" + comentario + "\n" + titulo + "\n" + fecha(t) + "\n");
		w.close();
		ObjectOutputStream out = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(ctx, f + ".ruta")));
		for (int n = 0; n < puntos * 10; n++) {
			SailData d = new SailData(5, 90, 45, 12, 18, 10, 43.5, -3.2);
			d.setDate(new Date(t + n * 1000));
			out.writeObject(d);
		}
		out.close();
		out = new ObjectOutputStream(new FileOutputStream(Sailtracker.getDataFile(ctx, f + ".polar")));
		out.writeObject(new double[Sailtracker.speedSteps.length][Sailtracker.angleSteps.length]);
		out.close();
	}

	/**
	 * Calls the long-click listener directly on the given row, then picks an item from the dialog
	 * it opens.
	 */
	private void largo(int opcion, int fila) {
		ListView l = lista();
		l.getOnItemLongClickListener().onItemLongClick(l, l.getChildAt(fila), fila, 0);
		shadowOf(ShadowAlertDialog.getLatestAlertDialog()).clickOnItem(opcion);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Opens option opcion on row 0, types the text into the dialog's field and confirms it.
	 */
	private void editar(int opcion, String texto) {
		largo(opcion, 0);
		AlertDialog d = ShadowAlertDialog.getLatestAlertDialog();
		((EditText) d.findViewById(R.id.editTextDialogo)).setText(texto);
		si();
	}

	/**
	 * Presses the positive button of the newest dialog, then idles the looper so the posted work
	 * runs.
	 */
	private void si() {
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		ShadowLooper.idleMainLooper();
	}

	private void marcar(int fila) {
		lista().getChildAt(fila).findViewById(R.id.checkBoxLista).performClick();
		ShadowLooper.idleMainLooper();
	}

	/**
	 * getDeclaredField searches only the object's own class, so the field must be declared there
	 * and not in a superclass.
	 */
	private static Object campo(Object o, String nombre) throws Exception {
		java.lang.reflect.Field f = o.getClass().getDeclaredField(nombre);
		f.setAccessible(true);
		return f.get(o);
	}

	/**
	 * MEDIUM date and time in the default locale and time zone, which is the format the header
	 * lines carry.
	 */
	private static String fecha(long t) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(t));
	}

	/**
	 * Opens the drawer without animation and idles the looper so the list fragment can start
	 * loading.
	 */
	private void abrir() {
		a = new Anfitrion().arrancar();
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
	}

	/**
	 * Measures and lays out the list at 600×1200 on each call; without a layout pass the ListView
	 * has no child rows for getChildAt to return.
	 */
	private ListView lista() {
		ListView l = ((SesionListFragment) a.getFragmentManager().findFragmentById(R.id.fragment_sesiones)).getListView();
		ShadowLooper.idleMainLooper();
		l.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 600, 1200);
		return l;
	}

	/**
	 * Builds a fresh menu and runs the create and prepare callbacks, so the items reflect the
	 * current drawer and selection state.
	 */
	private Menu menu() {
		com.android.internal.view.menu.MenuBuilder m = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	/**
	 * Sends the selection as the framework would for an options item; findItem returns null if the
	 * item is hidden in m.
	 */
	private void pulsar(Menu m, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	/** A contrast ratio of at least 4.5 to 1. */
	private static boolean legible(int color, int fondo) {
		float a = Color.luminance(color) + 0.05f, b = Color.luminance(fondo) + 0.05f;
		return Math.max(a, b) / Math.min(a, b) >= 4.5f;
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
