/*
 * Binder that gives callers the NavigationService passed to its constructor, through getService.
 */
package telleria.sailtracker;

import android.os.Binder;

public class NavigationServiceBinder extends Binder {
    private NavigationService mService;

    public NavigationServiceBinder(NavigationService service) {
        mService = service;
    }

    public NavigationService getService() {
        return mService;
    }

}
