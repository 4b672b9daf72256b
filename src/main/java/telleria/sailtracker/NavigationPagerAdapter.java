/*
 * Maps the seven tab positions of the NavigationActivityDrawer pager to fragments and titles.
 * getItem creates each fragment on first request and then returns the instance cached in its
 * field. Positions 0 to 6 go to SailMapFragment, NavigationFragment, VientoFragment,
 * WaypointFragment, ProfundidadFragment, PolarFragment and TimeFragment. getPageTitle follows the
 * same order, and setPrimaryItem reports the shown position to the activity.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.Fragment;
import android.app.FragmentManager;
import android.os.Bundle;
import android.support.v13.app.FragmentPagerAdapter;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

/**
 * Supplies the tabs of the main screen of {@link NavigationActivityDrawer}.
 *
 */
public class NavigationPagerAdapter extends FragmentPagerAdapter {

    /**
     * Assigned by a cast in the constructor, so passing any activity that is not a
     * NavigationActivityDrawer throws ClassCastException.
     */
    private NavigationActivityDrawer activity = null;
    /**
     * Each cached fragment stays null until its position is first requested, and is reused after
     * that.
     */
    NavigationFragment navigationFragment = null;
    SailMapFragment sailMapFragment = null;
    WaypointFragment waypointFragment = null;
    VientoFragment vientoFragment = null;
    ProfundidadFragment profundidadFragment = null;
    PolarFragment polarFragment = null;
    TimeFragment timeFragment = null;


    public NavigationPagerAdapter(Activity parentActivity, android.app.FragmentManager fm) {
        super(fm);
        activity=(NavigationActivityDrawer) parentActivity;
    }

    @Override
    public Fragment getItem(int position) {

        Fragment fragment;
        // The case numbers here must match getPageTitle and getCount; moving or adding a tab means
        // changing all three together.
        switch(position){
            case 0:
                if(sailMapFragment==null){
                    sailMapFragment=new SailMapFragment();
                }
                fragment = sailMapFragment;
                break;
            case 1:
                if(navigationFragment==null){
                    navigationFragment=new NavigationFragment();
                }
                fragment = navigationFragment;
                break;
            case 2:
                if(vientoFragment==null){
                    vientoFragment=new VientoFragment();
                }
                fragment = vientoFragment;
                break;
            case 3:
                if(waypointFragment==null){
                    waypointFragment=new WaypointFragment();
                }
                fragment = waypointFragment;
                break;
            case 4:
                if(profundidadFragment==null){
                    profundidadFragment=new ProfundidadFragment();
                }
                fragment = profundidadFragment;
                break;
            case 5:
                if(polarFragment==null){
                    polarFragment=new PolarFragment();
                }
                fragment = polarFragment;
                break;
            case 6:
                if(timeFragment==null){
                    timeFragment=new TimeFragment();
                }
                fragment = timeFragment;
                break;
            // Creates a new placeholder for any other position; position 7 would show the text
            // "8".
            default:
                // The other sections of the app are dummy placeholders.
                fragment = new DummySectionFragment();
                Bundle args = new Bundle();
                args.putInt(DummySectionFragment.ARG_SECTION_NUMBER, position + 1);
                fragment.setArguments(args);
                break;
        }
        return fragment;

    }

    /* (non-Javadoc)
     * @see android.support.v13.app.FragmentPagerAdapter#getCount()
     */
    @Override
    public int getCount() {
        // The pager only asks for positions 0 to 6, which are exactly the cases handled in getItem
        // and getPageTitle.
        return 7;
    }

    /* (non-Javadoc)
     * @see android.support.v13.app.FragmentPagerAdapter#getPageTitle(int)
     */
    @Override
    public CharSequence getPageTitle(int position) {
        String tabLabel;
        switch(position){
            case 0:
                tabLabel = activity.getString(R.string.tab_maps);
                break;
            case 1:
                tabLabel = activity.getString(R.string.tab_navegacion);
                break;
            case 2:
                tabLabel = activity.getString(R.string.tab_viento);
                break;
            case 3:
                tabLabel = activity.getString(R.string.tab_waypoint);
                break;
            case 4:
                tabLabel = activity.getString(R.string.tab_profundidad);
                break;
            case 5:
                tabLabel = activity.getString(R.string.tab_polar);
                break;
            case 6:
                tabLabel = activity.getString(R.string.tab_tiempo);
                break;
            default:
                // Positions without a tab get no title.
                tabLabel = null;
        }
        return tabLabel;
    }

    @Override
    public void setPrimaryItem(ViewGroup container, int position, Object object) {
        // Called with the position of the page the pager currently shows, so the activity learns
        // which tab is visible.
        activity.setFragmentVisible(position);
    }

    /**
     * A dummy fragment representing a section of the app, but that simply
     * displays its section number.
     */
    public static class DummySectionFragment extends Fragment {

        /**
         * Bundle key for the number this fragment displays.
         */
        public static final String ARG_SECTION_NUMBER = "section_number";

        /**
         * Android recreates fragments through a public no-argument constructor, so the number must
         * travel in the arguments bundle, not in a constructor parameter.
         */
        public DummySectionFragment() {
        }

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container,
                                 Bundle savedInstanceState) {
            TextView textView = new TextView(getActivity());
            textView.setGravity(Gravity.CENTER);
            // Needs an arguments bundle, as getItem supplies. getInt returns 0 when only the key
            // is missing, but with no bundle at all getArguments returns null and this line fails.
            textView.setText(Integer.toString(getArguments().getInt(ARG_SECTION_NUMBER)));
            return textView;
        }
    }

}
