/*
 * Hosts the pages of one saved session. onCreate reads the session's file name, title and date
 * from a bundle nested in the intent, sets a SesionPagerAdapter on a SailViewPager and shows a
 * cancellable progress dialog. onDataLoaded, called by the map fragment, dismisses the dialog and
 * moves the pager to page 1.
 */
package telleria.sailtracker;

import android.app.ProgressDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.app.FragmentActivity;
import android.view.MenuItem;
import android.view.Window;

public class SesionDetailActivity extends FragmentActivity{
	
	private String fichero;	
	private String titulo;	
	private String fecha;
	private ProgressDialog loadingDialog;
	private boolean loading = false;
	private boolean dataLoaded = false;
	private boolean initialized = false;
	private boolean portraitOnly = true;
	private SharedPreferences preferences;	
	
	public static final String FICHERO = "FICHERO";
	public static final String TITULO = "TITULO";
	public static final String FECHA = "FECHA";
	SesionPagerAdapter pagerAdapter;
	SailViewPager viewPager;
	
    @Override
    protected void onResume() {
    	super.onResume();
    	viewPager.requestLayout();
    }	
    
	/**
	 * "Features" holds a millisecond timestamp. The result is true when that timestamp is non-zero
	 * and at most 259200000 ms (72 hours) old. A timestamp in the future gives a negative
	 * difference and so also returns true.
	 */
	public boolean isPRO(){
		boolean out = false;
		long millis = preferences.getLong("Features", 0);
		long hoy = System.currentTimeMillis();
		if (millis != 0){
			long diferencia = hoy - millis;
			if(diferencia <= 259200000){
				out = true;
			}
		}
		return out;
	}   	
	
	void onLoadFinished() {
	}
	
	void onRefresh() {
	}	
	
	/**
	 * Both this method and onDataLoaded lock on this. The dialog is dismissed and the page changed
	 * only after dataLoaded has been set.
	 */
	private synchronized void showPagerWhenLoaded(){
		if(dataLoaded){
			loadingDialog.dismiss();
			viewPager.setCurrentItem(1);
		}
	}

	void onDataLoaded() {
		synchronized(this){
			dataLoaded = true;
		}
		showPagerWhenLoaded();
	}	

	@Override
	protected void onCreate(Bundle savedInstanceState) {		
		super.onCreate(savedInstanceState);
	    requestWindowFeature(Window.FEATURE_INDETERMINATE_PROGRESS);
		setContentView(R.layout.sesion_detail_pager);			
		preferences = PreferenceManager.getDefaultSharedPreferences(this);		
		portraitOnly = preferences.getBoolean("PantallaVertical", true);
		if(portraitOnly){
			setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
		}		
		Intent intent = getIntent();
		// The values come from a Bundle stored under Intent.EXTRA_INTENT, not from the intent's
		// own extras; without that bundle the three fields stay null.
		Bundle extras = intent.getBundleExtra(Intent.EXTRA_INTENT);
		if (extras != null) {
			fichero = extras.getString(FICHERO);
			titulo = extras.getString(TITULO);
			fecha = extras.getString(FECHA);
		}	
		loading = false;
		dataLoaded = false;

		getActionBar().setDisplayHomeAsUpEnabled(true);
		getActionBar().setTitle(getTitulo());
		getActionBar().setSubtitle(fecha);

		pagerAdapter = new SesionPagerAdapter(this, getSupportFragmentManager());
		// The pager view in the layout must be a SailViewPager, because the map fragment's lock
		// item calls its toggle.
		viewPager = (SailViewPager) findViewById(R.id.pager);
		viewPager.setAdapter(pagerAdapter);
		// The dialog is indeterminate and cancelable, and stays until onDataLoaded or onDestroy
		// dismisses it.
		loadingDialog = ProgressDialog.show(this, getResources().getText(R.string.cargando_datos_sesion_), titulo + "\n" + fecha, true, true);


	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		return super.onOptionsItemSelected(item);
		
	}
	
	@Override
	protected void onDestroy() {
		loadingDialog.dismiss();
		loadingDialog = null;
		super.onDestroy();
	}	

	public String getFichero() {
		return fichero;
	}	

	public String getTitulo() {
		return titulo;
	}		


	@Override
	protected void onStart() {
		super.onStart();
		viewPager.invalidate();		
	}

}
