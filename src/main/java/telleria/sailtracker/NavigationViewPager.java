/*
 * ViewPager whose swipe paging can be switched off. While pagingEnabled is false, both touch
 * handlers return false without calling super, so touches neither change the page nor are
 * intercepted from child views.
 */
package telleria.sailtracker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class NavigationViewPager extends ViewPager {

    private boolean pagingEnabled;

    public NavigationViewPager(Context context, AttributeSet attrs) {
        super(context, attrs);
        this.pagingEnabled = true;
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        if (this.pagingEnabled) {
            try{
                return super.onTouchEvent(event);
            }catch (IllegalArgumentException ex){
                ex.printStackTrace();
            }
        }

        return false;
    }

    @Override
    public boolean onInterceptTouchEvent(MotionEvent event) {

        if (this.pagingEnabled) {
            return super.onInterceptTouchEvent(event);
        }

        return false;
    }

    public void setPagingEnabled(boolean b) {
        this.pagingEnabled = b;
    }

    public void tooglePagingEnabled(){
        this.pagingEnabled = !(pagingEnabled);
    }

    public boolean isEnabledPaging(){
        return this.pagingEnabled;
    }
}
