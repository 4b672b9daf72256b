/*
 * Supplies the three pages shown for one session: page 0 is the info fragment, 1 the map fragment
 * and 2 the polar fragment, each built new when the pager asks for it. Page titles come from the
 * given activity's string resources, upper-cased. Any other position gets a null fragment and the
 * title "Page".
 */
package telleria.sailtracker;

import android.app.Activity;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

public class SesionPagerAdapter extends FragmentPagerAdapter {
	/**
	 * Used only to read the page titles.
	 */
	Activity activity=null;
	
    public SesionPagerAdapter(Activity activity, FragmentManager fm) {
        super(fm);
        this.activity = activity;
    }

    @Override
    public Fragment getItem(int position) {
        // getItem is called to instantiate the fragment for the given page.
        Fragment fragment = null;
        switch(position){
        	case 0:
        		fragment = new InfoFicheroFragment();        		
        		break;
        	case 1:
        		fragment = new SailMapFicheroFragment();        		
        		break;
        	case 2:
        		fragment = new PolarFicheroFragment();        		
        		break;
        }
        return fragment;
    }

    /**
     * Must match the three cases handled in getItem and getPageTitle.
     */
    @Override
    public int getCount() {
        // Show 3 total pages.
        return 3;
    }

        @Override
        public CharSequence getPageTitle(int position) {
        String titulo = "Page";
        switch(position){
    	case 0:
    		titulo=activity.getString(R.string.tab_datos).toUpperCase();        		
    		break;
    	case 1:
    		titulo=activity.getString(R.string.tab_maps).toUpperCase();        		
    		break;
    	case 2:
    		titulo=activity.getString(R.string.tab_polar).toUpperCase();        		
    		break;
    }
        return titulo;
    }
 

}
