// Stand-in for Google Play services' com.google.android.gms.maps.MapView (not served): an
// inflatable view that draws a flat sea-blue background and owns one GoogleMap stand-in, which
// getMapAsync hands to the callback on the main looper. The lifecycle calls have nothing to do.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.util.AttributeSet;
import android.widget.FrameLayout;

public class MapView extends FrameLayout {

	private static final int BACKGROUND = 0xffaad3df;

	private final GoogleMap map;
	private final Handler handler = new Handler(Looper.getMainLooper());

	public MapView(Context context) {
		this(context, null);
	}

	public MapView(Context context, AttributeSet attrs) {
		super(context, attrs);
		setWillNotDraw(false);
		map = new GoogleMap(this);
	}

	public void getMapAsync(final OnMapReadyCallback callback) {
		handler.post(new Runnable() {
			@Override
			public void run() {
				callback.onMapReady(map);
			}
		});
	}

	/**
	 * Empty here; the real MapView needs this and the other lifecycle calls forwarded to it.
	 */
	public void onCreate(Bundle savedInstanceState) {
	}

	public void onResume() {
	}

	public void onPause() {
	}

	/** Drops callbacks not yet delivered. */
	public void onDestroy() {
		handler.removeCallbacksAndMessages(null);
	}

	public void onLowMemory() {
	}

	public void onSaveInstanceState(Bundle outState) {
	}

	@Override
	protected void onDraw(Canvas canvas) {
		canvas.drawColor(BACKGROUND);
		super.onDraw(canvas);
	}
}
