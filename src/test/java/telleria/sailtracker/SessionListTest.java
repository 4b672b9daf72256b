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
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.ObjectOutputStream;
import java.nio.file.Files;
import java.text.DateFormat;
import java.util.Date;

import telleria.util.SailData;

/** The sessions list in the drawer, used through its rows, long-press dialogs and menus. */
@RunWith(RobolectricTestRunner.class)
public class SessionListTest {

	private final Context ctx = RuntimeEnvironment.getApplication();
	private NavigationActivityDrawer a;

	@Before
	public void enElMismoHilo() {
		ShadowPausedAsyncTask.overrideExecutor(Runnable::run);
	}

	@Test
	public void listaRecientesPrimeroRefrescaYAbre() throws Exception {
		sesion("s1", "Regata", "Barco 1", 1000000000000L, 3);
		sesion("s2", "Paseo", "Barco 2", 1000003600000L, 0);
		abrir();
		Menu m = menu();
		assertNotNull(m.findItem(R.id.itemActualizar));
		assertNull(m.findItem(R.id.main_conectar));
		View fila = lista().getChildAt(0);
		assertEquals("Paseo", texto(fila, R.id.textViewGPSTitulo));
		assertEquals("Barco 2", texto(fila, R.id.textViewGPSComentario));
		assertEquals(fecha(1000003600000L), texto(fila, R.id.textViewGPSFecha));
		long kb = (Sailtracker.getDataFile(ctx, "s1").length() + Sailtracker.getDataFile(ctx, "s1.ruta").length()) / 1024;
		assertEquals(kb + " KB", texto(lista().getChildAt(1), R.id.textViewSize));
		sesion("s3", "Nueva", "Barco 3", 1000007200000L, 0);
		pulsar(m, R.id.itemActualizar);
		assertEquals("3", texto(a.findViewById(android.R.id.content), R.id.textViewNumSesiones));
		assertEquals("Nueva", texto(lista().getChildAt(0), R.id.textViewGPSTitulo));
		lista().performItemClick(lista().getChildAt(1), 1, 0);
		Intent i = shadowOf(a).getNextStartedActivity();
		assertEquals(SesionDetailActivity.class.getName(), i.getComponent().getClassName());
		assertEquals("s2", i.getBundleExtra(Intent.EXTRA_INTENT).getString(SesionDetailActivity.FICHERO));
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).closeDrawer(GravityCompat.START, false);
		m = menu();
		assertNull(m.findItem(R.id.itemActualizar));
		assertNotNull(m.findItem(R.id.main_conectar));
	}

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
	}

	private static String fecha(long t) {
		return DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.MEDIUM).format(new Date(t));
	}

	private void abrir() {
		a = new Anfitrion().arrancar();
		((DrawerLayout) a.findViewById(R.id.drawer_layout)).openDrawer(GravityCompat.START, false);
		ShadowLooper.idleMainLooper();
	}

	private ListView lista() {
		ListView l = ((SesionListFragment) a.getFragmentManager().findFragmentById(R.id.fragment_sesiones)).getListView();
		ShadowLooper.idleMainLooper();
		l.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(1200, View.MeasureSpec.EXACTLY));
		l.layout(0, 0, 600, 1200);
		return l;
	}

	private Menu menu() {
		com.android.internal.view.menu.MenuBuilder m = new com.android.internal.view.menu.MenuBuilder(a);
		a.onCreatePanelMenu(Window.FEATURE_OPTIONS_PANEL, m);
		a.onPreparePanel(Window.FEATURE_OPTIONS_PANEL, null, m);
		return m;
	}

	private void pulsar(Menu m, int id) {
		a.onMenuItemSelected(Window.FEATURE_OPTIONS_PANEL, m.findItem(id));
		ShadowLooper.idleMainLooper();
	}

	private static String texto(View v, int id) {
		return ((TextView) v.findViewById(id)).getText().toString();
	}
}
