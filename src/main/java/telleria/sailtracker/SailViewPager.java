/*
 * A ViewPager whose swiping can be switched off. While pagingEnabled is false, both touch handlers
 * return false, so the pager neither intercepts nor consumes touches and they stay with its child
 * views, such as the map.
 */
package telleria.sailtracker;

import android.content.Context;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.MotionEvent;

public class SailViewPager extends ViewPager {
	
	private boolean pagingEnabled = true;
	
	public SailViewPager(Context context, AttributeSet attrs) {
		super(context, attrs);
	}
	
	@Override
	 public boolean onTouchEvent(MotionEvent event) {
	     if(pagingEnabled){
	         return super.onTouchEvent(event);
	     }
	     return false;
	 }

	 @Override
	 public boolean onInterceptTouchEvent(MotionEvent event) {
	     if(pagingEnabled){
	         return super.onInterceptTouchEvent(event);
	     }
	     return false;
	 }

	 public void setPagingEnabled(boolean enabled) {
	     this.pagingEnabled = enabled;
	 }
	 
	 /**
	  * SailMapFicheroFragment calls this from its screen-lock menu item.
	  */
	 public void tooglePagingEnabled(){
		 this.pagingEnabled = !pagingEnabled;
	 }
	 
	 public boolean isEnabledPaging(){
		 return this.pagingEnabled;
	 }

}
