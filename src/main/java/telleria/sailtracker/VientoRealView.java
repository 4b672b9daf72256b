/*
 * Draws a round, compass-style dial of wind, speed and VMG readings over a map or on its own. A
 * caller polls actualizarVientoReal, which reads the parent activity's realdata service. It pushes
 * each reading through setters that keep running means, refreshes three text views when the
 * readings change, calls invalidate and returns the next poll delay in milliseconds. onDraw caches
 * the ring, ticks and labels in a bitmap, rebuilt only when the bearing, diameter or needsRedraw
 * change, and then paints lines, arcs and text on top according to the show flags, isModoViento
 * and PRO. onSizeChanged must run before onDraw because it sets diameter and every RectF the
 * drawing uses.
 */
package telleria.sailtracker;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.preference.PreferenceManager;
import android.util.AttributeSet;
import android.view.View;
import android.widget.TextView;

import java.text.DecimalFormat;
import java.util.ConcurrentModificationException;

import net.sf.marineapi.nmea.util.Position;
import net.sf.marineapi.nmea.util.Waypoint;

import org.apache.commons.math3.util.FastMath;
import org.apache.commons.math3.util.Precision;

/**
 * Custom View whose state is filled in by actualizarVientoReal and the public setters, and read
 * only by onDraw. Angles on the dial use x = center + r·sin(a) and y = center + r·cos(a), with a =
 * 180 − direction. Screen y grows downward, so a direction of 0 lands at the top and positive
 * directions turn clockwise.
 */
public class VientoRealView extends View {

	/**
	 * Found lazily through the parent activity on the first actualizarVientoReal call and kept
	 * afterwards; they stay null until then.
	 */
	private TextView sogView;
	private TextView cogView;
	private TextView depthView;
	/**
	 * Overlay switches. When all three are false and isModoViento is false, onDraw paints nothing
	 * at all.
	 */
	private boolean showVientoReal = false;
	private boolean showVMGWind = false;
	private boolean showVMGWay = false;
	private Paint paintRing = new Paint();
	private Paint paintTick = new Paint();
	private Paint paintText = new Paint();
	private Paint paintWindSector = new Paint();
	private Paint paintTrackRed = new Paint();
	private Paint paintTrackGreen = new Paint();
	private Paint paintWindText = new Paint();
	private Paint paintSogLine = new Paint();
	private Paint paintVmgWind = new Paint();
	private Paint paintSogAux = new Paint();
	private Paint paintWindLine = new Paint();
	private Path pathVmgText = new Path();
	private Paint paintVmgText = new Paint();
	private Path pathSog = new Path();
	/**
	 * Full-scale speed for the SOG and VMG line lengths. It starts at 5.0 and setSOG only ever
	 * raises it. For example, after a SOG of 7.5, a SOG of 3.75 draws at half of the usable
	 * radius.
	 */
	private double maxSOG = 5.0;
	private Paint paintDegreeLabel = new Paint();
	private Paint paintNumberLabel = new Paint();
	private Path pathArc = new Path();
	/**
	 * All of these are assigned in onSizeChanged and stay null until the view is first sized.
	 */
	private RectF rectAVA;
	private RectF rectSmall;
	private RectF rectMedium;
	private RectF rectLabelInner;
	private RectF rectLabelOuter;
	private RectF rectOuter;
	private Canvas bitmapCanvas;
	/**
	 * -1.0 is the "no waypoint" value checked by onDraw. There the waypoint VMG becomes 0 and its
	 * guide line points at angle 0.
	 */
	private double rumboAWaypoint = -1.0;
	private Paint paintVmgWay = new Paint();
	private Paint paintVmgWayAux = new Paint();
	/**
	 * Read by setAVR180 to turn the signed angle into a 0–360 direction, so it has to be set
	 * first.
	 */
	private double hdt;
	// dirección del viento real (HDT + AVR)
	private double avr_360;
	/**
	 * Set to 'L' or 'R' by actualizarVientoReal when it derives the signed angle from the 360
	 * value. Otherwise it is whatever the service reports.
	 */
	private char amura;
	private double ava180;
	private double vva;
	private double avr180;
	private double vvr;
	private double sog;
	private double cog;
	/**
	 * Means recomputed by the setters on every reading; onDraw reads only these, not the raw
	 * values, for most lines.
	 */
	private double media_AVR180;
	private double media_RVR;
	private double media_AVA180;
	private double media_VVA;
	private boolean isModoViento = false;
	private Paint paintWindMode = new Paint();
	private Paint paintWayLine = new Paint();
	private Paint paintMediaText = new Paint();
	private Path pathWind = new Path();
	private Path pathKnots = new Path();
	/**
	 * Gates the SOG, VMG and wind-mode true wind text overlays in onDraw.
	 */
	private boolean PRO = false;
	/**
	 * Cache keys for the background bitmap. onDraw rebuilds it when bearing or diameter differ
	 * from these, or when needsRedraw is set.
	 */
	private double lastBearing = 0;
	private double lastDiameter;
	private float bearing;
	private boolean needsRedraw = false;
	private float diameter;
	/**
	 * Each one is fed by exactly one setter and then iterated to recompute that setter's mean.
	 */
	private ArrayTubular avr360 = new ArrayTubular(8);
	private ArrayTubular avr180s = new ArrayTubular(8);
	private ArrayTubular ava180s = new ArrayTubular(8);
	private ArrayTubular vvas = new ArrayTubular(8);
	private Bitmap bitmap = null;
	private Paint paint;
	/**
	 * Read once in the constructor from the default preferences, "VR_CALCULADO", default true. It
	 * picks whether true wind comes from the service's calculated getters or from
	 * getAVR360/getVVR.
	 */
	private final boolean calculado;
	private final String depthLabel;
	/**
	 * Means left by the previous actualizarVientoReal call. The next call compares its new raw
	 * readings against them.
	 */
	private double lastMedia_AVA;
	private double lastMedia_VVA;

	/**
	 * initPaints runs before anything is drawn, and the preference and label string are fixed for
	 * the view's life. A software layer type is set for this view.
	 */
	public VientoRealView(Context context, AttributeSet attrs) {
		super(context, attrs);
		initPaints();
		paint = new Paint();
		SharedPreferences sharedPref = PreferenceManager
				.getDefaultSharedPreferences(context);
		calculado = sharedPref.getBoolean("VR_CALCULADO", true);
		Resources resources = this.getResources();
		depthLabel = resources.getString(R.string.depth);
		setLayerType(View.LAYER_TYPE_SOFTWARE, null);
	}

	/**
	 * Pulls one set of readings and returns the delay before the next poll. It returns 1000 when
	 * the new apparent angle is within 3 of the last mean angle and the new speed is within 0.3 of
	 * the last mean speed, and 100 otherwise. For example, last means 40 and 10.0 with new
	 * readings 42 and 10.2 give 1000, and the text views keep their old values. It also returns
	 * 1000 when a NullPointerException is caught, for example when a text view was not found.
	 */
	public int actualizarVientoReal(NavigationActivityDrawer parent) {

		try {
			if (sogView == null)
				sogView = (TextView) parent
						.findViewById(R.id.textViewSOGViento);
			if (cogView == null)
				cogView = (TextView) parent
						.findViewById(R.id.textViewCOGViento);
			if (depthView == null)
				depthView = (TextView) parent
						.findViewById(R.id.textViewProfViento);

			// obtenemos las variables
			double ava_180_in = parent.getRealdataService()
					.getAnguloRelativoViento180();
			char amura_in = parent.getRealdataService()
					.getAmuraRelativoViento();
			double hdt_in = parent.getRealdataService().getHDT();
			// -1.0 means no HDT value, so HDM is used instead. The result may still be -1, which
			// setAVR180 then treats as 0.
			if (hdt_in == -1.0) {
				hdt_in = parent.getRealdataService().getHDM();
			}
			double ava_360_in = parent.getRealdataService().getAVA360();
			// Heading is stored before setAVR180 further down, because that setter combines it
			// with the angle.
			setHDT(hdt_in);
			setAmura(parent.getRealdataService().getAmuraRelativoViento());
			setCOG(parent.getRealdataService().getCOG());
			setSOG(parent.getRealdataService().getSOG());
			// A nonzero signed angle is used as is. Otherwise the 0–360 value is folded to a
			// signed one and the side is inferred: 300 becomes −60 with 'L', and 90 stays 90 with
			// 'R'. A missing 360 value (-1) is taken as 0. An exact 0.0 signed reading therefore
			// always takes the 360 path.
			if (ava_180_in != 0.0) {
				setAVARelativo180(ava_180_in);
				setAmura(amura_in);

			} else {
				if (ava_360_in == -1.0) {
					ava_360_in = 0.0;
				}
				if (ava_360_in > 180) {
					setAVARelativo180(ava_360_in - 360.0);
					setAmura('L');
					ava_180_in = ava_360_in - 360.0;
				} else {
					setAVARelativo180(ava_360_in);
					setAmura('R');
					ava_180_in = ava_360_in;
				}
			}
			// -1 from the service means no reading and is stored as 0 so it averages as calm.
			double vva_in = parent.getRealdataService().getVVA();
			if (vva_in == -1.0) {
				vva_in = 0.0;
			}
			setVVA(vva_in);
			Position pos = parent.getRealdataService().getPosicion();
			double rumboAWaypoint = 0.0;
			// A local line target aims at the line's middle. The bearing to waypoint A is shifted
			// by half of anguloAWaypoint between the bearings to A and B, then reduced with %.
			// Java's % keeps a negative sign, so a negative sum stays negative.
			if (parent.isbWaypointLocal() || parent.isbWaypointLocalLine()) {
				if (parent.isbWaypointLocalLine()) {
					LineWaypoint linea = parent.getLineWaypointActivo();
					rumboAWaypoint = Sailtracker
							.RumboAwaypoint(pos, linea.waypointA);
					rumboAWaypoint += Sailtracker.anguloAWaypoint(rumboAWaypoint,
							Sailtracker.RumboAwaypoint(pos, linea.waypointB)) / 2.0;
					rumboAWaypoint = rumboAWaypoint % 360.0;
				} else if (parent.isbWaypointLocal()) {
					rumboAWaypoint = Sailtracker.RumboAwaypoint(pos,
							parent.getWaypointActivo());
				}
			} else {
				// Without a local target, the service's own bearing is used. When that is -1, the
				// bearing is computed from the current position and the service's waypoint.
				Waypoint waypoint = parent.getRealdataService().getWaypoint();
				rumboAWaypoint = parent.getRealdataService().getRumboaAWaypoint();
				if (rumboAWaypoint == -1.0) {
					rumboAWaypoint = Sailtracker.RumboAwaypoint(pos, waypoint);
				}
			}
			setRumboAWaypoint(rumboAWaypoint);

			double avr_180 = 0;
			double vvr_in = 0;
			// Both branches end in setAVR180 with a signed angle. In the second, a 360 reading
			// above 180 is folded, for example 200 to −160. 180 itself stays 180.
			if (calculado) {
				avr_180 = parent.getRealdataService().getAVRCALCULADO180();
				vvr_in = parent.getRealdataService().getVVRCALCULADO();
				setAVR180(avr_180);
			} else {
				double avr360_in = parent.getRealdataService().getAVR360();
				vvr_in = parent.getRealdataService().getVVR();
				if (avr360_in > 180.0) {
					avr_180 = avr360_in - 360.0;
					setAVR180(avr_180);
				} else {
					avr_180 = avr360_in;
					setAVR180(avr_180);
				}
			}
			setVVR(vvr_in);

			// These locals, and cog_in below, are used only for the three text views; the fields
			// were already set above.
			double sog = parent.getRealdataService().getSOG();
			double profundidad = parent.getRealdataService().getProfundidad();

			double cog_in = parent.getRealdataService().getCOG();
			// -1 means no course and is shown as 000.
			if (cog_in == -1) {
				cog_in = 0.0;
			}
			// para remarcar cuando varia más de cierto límite
			int delay;
			// Precision.equals with a tolerance is true when the absolute difference is at most
			// that tolerance. Both branches invalidate, but only a changed reading rewrites the
			// text views and asks for the faster 100 ms poll.
			if (Precision.equals(lastMedia_AVA, ava_180_in, 3.0)
					&& Precision.equals(lastMedia_VVA, vva_in, 0.3)) {
				delay = 1000;
				invalidate();
			} else {
				cogView.setText(String.format("COG: %03.0f\u00ba", cog_in));
				sogView.setText(String.format("SOG: %01.01f", sog));
				depthView.setText(String.format("%s: %01.01f", depthLabel,
						profundidad));
				delay = 100;
				invalidate();
			}
			// Saved after the comparison, so the next call compares against means that already
			// include this reading.
			lastMedia_VVA = this.getMediaVVA();
			lastMedia_AVA = this.getMediaAVA180();
			return delay;
		} catch (NullPointerException e) {
			e.printStackTrace();
		}
		return 1000;
	}

	public double getRumboAWaypoint() {
		return rumboAWaypoint;
	}

	public void setRumboAWaypoint(double rumboAWaypoint) {
		this.rumboAWaypoint = rumboAWaypoint;
	}

	/**
	 * @return the ava180
	 */
	public double getAVA180() {
		return ava180;
	}

	/**
	 * @return the media_AVR180
	 */
	public double getMediaAVR180() {
		return media_AVR180;
	}

	/**
	 * @return the media_RVR
	 */
	public double getMediaRVR() {
		return media_RVR;
	}

	/**
	 * @return the media_AVA180
	 */
	public double getMediaAVA180() {
		return media_AVA180;
	}

	/**
	 * @return the media_VVA
	 */
	public double getMediaVVA() {
		return media_VVA;
	}

	/**
	 * Stores the signed apparent wind angle and recomputes media_AVA180 as the mean direction of
	 * the buffer, from the sums of sines and cosines, so angles on opposite sides of ±180 average
	 * toward 180. For example, 170 and -170 give ±180.
	 */
	public void setAVARelativo180(double ava_in) {
		this.ava180 = ava_in;
		ava180s.add(ava180);
		double sum = 0;
		double sumCos = 0;
		for (Double value : (Iterable<Double>) ava180s) {
			sum += FastMath.sin(FastMath.toRadians(value));
			sumCos += FastMath.cos(FastMath.toRadians(value));
		}
		// atan2 gives a result in −180..180. Opposite readings cancel: 90 and −90 give sine and
		// cosine sums of about 0, and the mean comes out as 0.
		media_AVA180 = FastMath.toDegrees(FastMath.atan2(sum, sumCos));
	}

	/**
	 * @return the vva
	 */
	public double getVVA() {
		return vva;
	}

	/**
	 * @param vva_in
	 *            the vva to set
	 */
	public void setVVA(double vva_in) {
		this.vva = vva_in;
		vvas.add(vva);
		double sum = 0.0;
		for (Double value : (Iterable<Double>) vvas) {
			sum += value;
		}
		// Plain arithmetic mean over the ArrayTubular's current contents. It is never empty here
		// because of the add just above.
		media_VVA = sum / vvas.size();
	}

	/**
	 * @return the sOG
	 */
	public double getSOG() {
		return sog;
	}

	/**
	 * @param sog_in
	 *            the sOG to set
	 */
	public void setSOG(double sog_in) {
		this.sog = sog_in;

		// maxSOG never decreases, so a single high reading shortens all later SOG and VMG lines.
		if (sog > maxSOG)
			maxSOG = sog;

	}

	/**
	 * @return the cOG
	 */
	public double getCOG() {
		return cog;
	}

	/**
	 * @param cog_in
	 *            the cOG to set
	 */
	public void setCOG(double cog_in) {
		this.cog = cog_in;
	}

	public void setPRO(boolean pro) {
		PRO = pro;
	}

	/**
	 * Sets every Paint's color, stroke, style and text size from dp values converted for this
	 * context. setColorModoViento(false) calls it again to undo the wind-mode recoloring.
	 */
	private void initPaints() {
		paintRing.setColor(Color.DKGRAY);
		paintRing.setAntiAlias(true);
		paintRing.setStrokeWidth(Sailtracker.convertDpToPixel(2, this.getContext()));
		paintRing.setStyle(Paint.Style.STROKE);
		paintRing.setTextSize(Sailtracker.convertDpToPixel(50, this.getContext()));
		paintRing.setTextAlign(Paint.Align.CENTER);

		paintTick.setColor(Color.GRAY);
		paintTick.setAntiAlias(true);
		paintTick.setStrokeWidth(Sailtracker.convertDpToPixel(1, this.getContext()));
		paintTick.setStyle(Paint.Style.STROKE);
		paintTick.setTextSize(Sailtracker.convertDpToPixel(50, this.getContext()));
		paintTick.setTextAlign(Paint.Align.CENTER);

		paintDegreeLabel.setColor(Color.DKGRAY);
		paintDegreeLabel.setAntiAlias(true);
		paintDegreeLabel
				.setStrokeWidth(Sailtracker.convertDpToPixel(0.2f, this.getContext()));
		paintDegreeLabel.setStyle(Paint.Style.FILL_AND_STROKE);
		paintDegreeLabel.setTextSize(Sailtracker.convertDpToPixel(12, this.getContext()));
		paintDegreeLabel.setTextAlign(Paint.Align.CENTER);

		paintNumberLabel.setColor(Color.DKGRAY);
		paintNumberLabel.setAntiAlias(true);
		paintNumberLabel.setStrokeWidth(Sailtracker.convertDpToPixel(0.5f, this.getContext()));
		paintNumberLabel.setStyle(Paint.Style.FILL_AND_STROKE);
		paintNumberLabel.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));
		paintNumberLabel.setTextAlign(Paint.Align.CENTER);

		if (Sailtracker.isLarge(this.getContext())) {
			paintDegreeLabel.setTextSize(Sailtracker.convertDpToPixel(18, this.getContext()));
			paintNumberLabel.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));
		}

		paintText.setColor(Color.DKGRAY);
		paintText.setAntiAlias(true);
		paintText.setStrokeWidth(Sailtracker.convertDpToPixel(0.5f, this.getContext()));
		paintText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintText.setTextSize(Sailtracker.convertDpToPixel(15, this.getContext()));
		paintText.setTextAlign(Paint.Align.CENTER);

		paintWindSector.setColor(0xffCC0000);
		paintWindSector.setAntiAlias(true);
		paintWindSector.setStrokeWidth(Sailtracker.convertDpToPixel(2, this.getContext()));
		paintWindSector.setStyle(Paint.Style.FILL);
		// Runs after setColor because setColor also sets alpha from the color's top byte. Here the
		// opaque red becomes translucent for the filled sector.
		paintWindSector.setAlpha(40);
		paintWindSector.setTextAlign(Paint.Align.CENTER);

		paintWindText.setStrokeWidth(Sailtracker.convertDpToPixel(0.5f, this.getContext()));
		paintWindText.setColor(0xffCC0000);
		paintWindText.setAntiAlias(true);
		paintWindText.setTextAlign(Paint.Align.CENTER);
		paintWindText.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));
		paintWindText.setStyle(Paint.Style.FILL_AND_STROKE);

		paintMediaText.setStrokeWidth(Sailtracker.convertDpToPixel(0.5f, this.getContext()));
		paintMediaText.setColor(0xff0099cc);
		paintMediaText.setAntiAlias(true);
		paintMediaText.setTextAlign(Paint.Align.CENTER);
		paintMediaText.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));
		paintMediaText.setStyle(Paint.Style.FILL_AND_STROKE);

		if (Sailtracker.isLarge(this.getContext())) {
			paintMediaText.setTextSize(Sailtracker.convertDpToPixel(28, this.getContext()));
			paintWindText.setTextSize(Sailtracker.convertDpToPixel(28, this.getContext()));
		}

		paintSogLine.setStyle(Paint.Style.STROKE);
		paintSogLine.setStrokeWidth(Sailtracker.convertDpToPixel(3, this.getContext()));
		paintSogLine.setColor(0xffffbb33);
		paintSogLine.setAntiAlias(true);
		paintSogLine.setTextAlign(Paint.Align.CENTER);

		paintSogAux.setStyle(Paint.Style.STROKE);
		paintSogAux.setStrokeWidth(Sailtracker.convertDpToPixel(1.5f, this.getContext()));
		paintSogAux.setColor(0xffffbb33);
		paintSogAux.setAntiAlias(true);
		paintSogAux.setTextAlign(Paint.Align.CENTER);

		paintVmgText.setStyle(Paint.Style.FILL_AND_STROKE);
		paintVmgText.setStrokeWidth(Sailtracker.convertDpToPixel(0.5f, this.getContext()));
		paintVmgText.setColor(Color.DKGRAY);
		paintVmgText.setAntiAlias(true);
		paintVmgText.setTextAlign(Paint.Align.CENTER);
		paintVmgText.setTextSize(Sailtracker.convertDpToPixel(20, this.getContext()));

		paintVmgWind.setStyle(Paint.Style.STROKE);
		paintVmgWind.setStrokeWidth(Sailtracker.convertDpToPixel(7, this.getContext()));
		paintVmgWind.setColor(0xffCC0000);
		paintVmgWind.setAntiAlias(true);
		paintVmgWind.setTextAlign(Paint.Align.CENTER);

		paintWindLine.setStyle(Paint.Style.STROKE);
		paintWindLine.setStrokeWidth(Sailtracker.convertDpToPixel(1.5f, this.getContext()));
		paintWindLine.setColor(0xffCC0000);
		paintWindLine.setAntiAlias(true);
		paintWindLine.setTextAlign(Paint.Align.CENTER);

		paintVmgWay.setStyle(Paint.Style.STROKE);
		paintVmgWay.setStrokeWidth(Sailtracker.convertDpToPixel(7, this.getContext()));
		paintVmgWay.setColor(0xff669900);
		paintVmgWay.setAntiAlias(true);
		paintVmgWay.setTextAlign(Paint.Align.CENTER);

		paintVmgWayAux.setStyle(Paint.Style.STROKE);
		paintVmgWayAux.setStrokeWidth(Sailtracker.convertDpToPixel(1.5f, this.getContext()));
		paintVmgWayAux.setColor(0xff669900);
		paintVmgWayAux.setAntiAlias(true);
		paintVmgWayAux.setTextAlign(Paint.Align.CENTER);

		paintWayLine.setStyle(Paint.Style.STROKE);
		paintWayLine.setStrokeWidth(Sailtracker.convertDpToPixel(3, this.getContext()));
		paintWayLine.setColor(0xffff0000);
		paintWayLine.setAntiAlias(true);
		paintWayLine.setTextAlign(Paint.Align.CENTER);

		paintWindMode.setColor(0xff0099cc);
		paintWindMode.setAntiAlias(true);
		paintWindMode.setStrokeWidth(Sailtracker.convertDpToPixel(3, this.getContext()));
		paintWindMode.setStyle(Paint.Style.FILL);

		paintTrackRed.setColor(Color.RED);
		paintTrackRed.setStyle(Paint.Style.STROKE);
		paintTrackRed.setStrokeWidth(Sailtracker.convertDpToPixel(5, this.getContext()));
		paintTrackRed.setAntiAlias(true);

		paintTrackGreen.setColor(Color.GREEN);
		paintTrackGreen.setStyle(Paint.Style.STROKE);
		paintTrackGreen.setStrokeWidth(Sailtracker.convertDpToPixel(5, this.getContext()));
		paintTrackGreen.setAntiAlias(true);
	}

	@Override
	protected void onSizeChanged(int w, int h, int oldw, int oldh) {
		// Padding is removed before sizing, and the dial is a circle as wide as the smaller side.
		// For example, w 400 and h 600 with no padding give diameter 400, rectOuter
		// (0,100,400,500), rectSmall radius 100 and rectMedium radius about 133. rectAVA matches
		// rectMedium. w / 2 and h / 2 are integer divisions.
		super.onSizeChanged(w, h, oldw, oldh);

		int xpad = (this.getPaddingLeft() + this.getPaddingRight());
		int ypad = (this.getPaddingTop() + this.getPaddingBottom());

		w = w - xpad;
		h = h - ypad;
		diameter = FastMath.min(w, h);
		rectOuter = new RectF(w / 2 - diameter / 2,
				h / 2 - diameter / 2, w / 2 + diameter / 2,
				h / 2 + diameter / 2);
		rectSmall = new RectF(w / 2 - diameter / 4,
				h / 2 - diameter / 4, w / 2 + diameter / 4,
				h / 2 + diameter / 4);
		rectMedium = new RectF(w / 2 - diameter / 3,
				h / 2 - diameter / 3, w / 2 + diameter / 3,
				h / 2 + diameter / 3);
		rectLabelInner = new RectF(w / 2 - diameter / 2 + diameter / 6,
				h / 2 - diameter / 2 + diameter / 6, w / 2 + diameter / 2
						- diameter / 7, h / 2 + diameter / 2 - diameter / 7);
		rectLabelOuter = new RectF(w / 2 - diameter / 2 + diameter / 7,
				h / 2 - diameter / 2 + diameter / 7, w / 2 + diameter / 2
						- diameter / 7, h / 2 + diameter / 2 - diameter / 7);
		rectAVA = new RectF(w / 2 - diameter / 3, h / 2 - diameter / 3, w / 2
				+ diameter / 3, h / 2 + diameter / 3);
	}

	@Override
	protected void onDraw(Canvas canvas) {
		super.onDraw(canvas);

		float labelX, labelY;
		int height = this.getHeight();
		int width = this.getWidth();
		float center_x = width / 2;
		float center_y = height / 2;

		try {
			if (showVientoReal || showVMGWind || showVMGWay || isModoViento) {

				// Rebuilds the static background only when needed. The bearing is compared as an
				// exact float, so any change in map rotation triggers a new full-size ARGB_8888
				// bitmap.
				if (bitmap == null || lastBearing != bearing || lastDiameter != diameter || needsRedraw) {
					lastBearing = bearing;
					lastDiameter = diameter;
					needsRedraw = false;

					bitmap = null;
					bitmap = Bitmap.createBitmap(this.getWidth(),
							this.getHeight(), Bitmap.Config.ARGB_8888);
					bitmapCanvas = new Canvas(bitmap);
					bitmapCanvas.drawCircle(width / 2, height / 2, diameter / 2,
							paintRing);
					bitmapCanvas.drawCircle(width / 2, height / 2, diameter / 2
							- 10, paintTick);

					if (isModoViento) {
						// Canvas arcs count degrees clockwise from 3 o'clock. −150 and −90
						// therefore put red from 10 to 12 o'clock and green from 12 to 2 o'clock,
						// 60° each.
						bitmapCanvas.drawArc(rectOuter, -150, 60, false, paintTrackRed);
						bitmapCanvas.drawArc(rectOuter, -90, 60, false, paintTrackGreen);
					}

					// 36 ticks, one every 10°. With bearing 0, i = 0 gives alpha −180°: sin 0 and
					// cos −1, so the top of the ring. i = 9 gives −90°, the left side. A negative
					// % result is harmless because sin and cos are periodic.
					for (int i = 0; i < 36; i++) {
						double alpha = ((180 - (360 - bearing - i * 10)) % 360 * Math.PI) / 180;
						double sinAlpha = FastMath.sin(alpha);
						double cosAlpha = FastMath.cos(alpha);

						float startX = (float) (center_x + ((diameter - 12) / 2F)
								* sinAlpha);
						float startY = (float) (center_y + ((diameter - 12) / 2F)
								* cosAlpha);
						float stopX = (float) (center_x + (diameter / 2F - (diameter / 20F))
								* sinAlpha);
						float stopY = (float) (center_y + (diameter / 2F - (diameter / 20F))
								* cosAlpha);
						bitmapCanvas.drawLine(stopX, stopY, startX, startY, paintTick);
						if (isModoViento) {
							labelX = (float) (center_x + ((diameter / 2F) - (diameter / 14F))
									* sinAlpha);
							labelY = (float) (center_y + ((diameter / 2F) - (diameter / 14F))
									* cosAlpha);
							// In wind mode the labels count 0..180 on both sides (i·10 up to 17,
							// then 360 − i·10). i = 13..17 on the lower left are right-aligned,
							// and i = 19..23 on the lower right are left-aligned.
							if (i >= 13 && i < 18) {
								paintDegreeLabel.setTextAlign(Paint.Align.RIGHT);
							} else if (i > 18 && i <= 23) {
								paintDegreeLabel.setTextAlign(Paint.Align.LEFT);
							} else {
								paintDegreeLabel.setTextAlign(Paint.Align.CENTER);
							}
							// Large labels for i = 0, 3, 6, 9, 12, 18, 24, 27, 30 and 33. Every
							// other i gets the small degree label with a smaller downward offset.
							if (i % 3 == 0 && i != 15 && i != 21) {
								if (i < 18)
									bitmapCanvas.drawText(
										String.format("%01d", i * 10),
										labelX, labelY + 15, paintNumberLabel);
								else
									bitmapCanvas.drawText(
											String.format("%01d", (360 - i * 10)),
											labelX, labelY + 15, paintNumberLabel);
							} else {
								if (i < 18)
									bitmapCanvas.drawText(
											String.format("%01d", i * 10),
											labelX, labelY + 5, paintDegreeLabel);
								else
									bitmapCanvas.drawText(
											String.format("%01d", (360 - i * 10)),
											labelX, labelY + 5, paintDegreeLabel);
							}
						} else {

							// Compass mode: letters at the four quarter ticks, placed a little
							// further in (diameter/11). The other ticks show 360 − i·10, so with
							// bearing 0, i = 1 reads "350" just left of N.
							switch (i) {
							case 0: {
								labelX = (float) (center_x + ((diameter / 2F) - (diameter / 11F))
										* sinAlpha);
								labelY = (float) (center_y + ((diameter / 2F) - (diameter / 11F))
										* cosAlpha);
								bitmapCanvas.drawText("N", labelX, labelY + 15,
										paintNumberLabel);
								break;
							}
							case 9: {
								labelX = (float) (center_x + ((diameter / 2F) - (diameter / 11F))
										* sinAlpha);
								labelY = (float) (center_y + ((diameter / 2F) - (diameter / 11F))
										* cosAlpha);
								bitmapCanvas.drawText("W", labelX, labelY + 15,
										paintNumberLabel);
								break;
							}
							case 18: {
								labelX = (float) (center_x + ((diameter / 2F) - (diameter / 11F))
										* sinAlpha);
								labelY = (float) (center_y + ((diameter / 2F) - (diameter / 11F))
										* cosAlpha);
								bitmapCanvas.drawText("S", labelX, labelY + 15,
										paintNumberLabel);
								break;
							}
							case 27: {
								labelX = (float) (center_x + ((diameter / 2F) - (diameter / 11F))
										* sinAlpha);
								labelY = (float) (center_y + ((diameter / 2F) - (diameter / 11F))
										* cosAlpha);
								bitmapCanvas.drawText("E", labelX, labelY + 15,
										paintNumberLabel);
								break;
							}
							default: {
								labelX = (float) (center_x + ((diameter / 2F) - (diameter / 14F))
										* sinAlpha);
								labelY = (float) (center_y + ((diameter / 2F) - (diameter / 14F))
										* cosAlpha);
								bitmapCanvas.drawText(
										String.format("%03d", (360 - i * 10)),
										labelX, labelY + 5, paintDegreeLabel);
								break;
							}
							}
						}
					}
				}

				if (showVientoReal || showVMGWind || showVMGWay || isModoViento)
					canvas.drawBitmap(bitmap, 0, 0, paint);

				if (showVientoReal || showVMGWind
						|| (showVMGWay && PRO)) {
					double alphaR;
					// With bearing 0 and media_RVR 90, alphaR is (180 − 450) % 360 = −270°, giving
					// sin 1, so the line points right. stAngle is 90; the −90 shift from compass 0
					// (top) to canvas 0 (3 o'clock), plus −30 to center the 60° sweep, gives −120.
					// The sector then spans −30..30, around the line.
					if ((!isModoViento) && (showVientoReal || showVMGWind)) {

						alphaR = ((180 - (360 - bearing + media_RVR)) % 360 * Math.PI) / 180;

						// recalculamos según el bearing
						float stAngle = (float) (((360 - bearing + media_RVR)) % 360);

						// ponemos el sector de viento verdadero
						if (showVientoReal)
							canvas.drawArc(rectOuter, stAngle - 120, 60,
								true, paintWindSector);
						double sinAlphaR = FastMath.sin(alphaR);
						double cosAlphaR = FastMath.cos(alphaR);
						float stopWindX = (float) (center_x + sinAlphaR * (diameter / 2F));
						float stopWindY = (float) (center_y + cosAlphaR * (diameter / 2F));

						canvas.drawLine(center_x, center_y, stopWindX,
								stopWindY, paintWindLine);

					} else if ((showVientoReal)) {

						// Wind mode is relative to the bow, which sits at the top: media_AVR180 0
						// gives 180°, so cos −1, pointing up. Negative angles turn left. The
						// sector uses the same −120 offset as above.
						alphaR = ((180 - media_AVR180) % 360 * Math.PI) / 180;

						float stAngle = (float) (360 + media_AVR180) % 360;

						// ponemos el sector de viento verdadero
						canvas.drawArc(rectOuter, stAngle - 120, 60,
								true, paintWindSector);

						double sinAlphaR = FastMath.sin(alphaR);
						double cosAlphaR = FastMath.cos(alphaR);
						float stopWindX = (float) (center_x + sinAlphaR * (diameter / 2F));
						float stopWindY = (float) (center_y + cosAlphaR * (diameter / 2F));
						canvas.drawLine(center_x, center_y, stopWindX,
								stopWindY, paintWayLine);
					}
				}

				if (isModoViento) {
					float alphaAVA;
					// The apparent wind line uses the same 180 − angle mapping, so 90 points right
					// and −90 left.
					switch (amura) {
					case 'L':
						alphaAVA = (float) (((180 - media_AVA180) * Math.PI) / 180);
						break;
					default:
						alphaAVA = (float) (((180 - media_AVA180) * Math.PI) / 180);
						break;
					}
					double sinAlphaAVA = FastMath.sin(alphaAVA);
					double cosAlphaAVA = FastMath.cos(alphaAVA);

					float stopAppWindX = (float) (center_x + (diameter / 2F)
							* sinAlphaAVA);
					float stopAppWindY = (float) (center_y + (diameter / 2F)
							* cosAlphaAVA);

					canvas.drawLine(center_x, center_y, stopAppWindX,
							stopAppWindY, paintWindMode);
				}

				if ((showVMGWind || showVMGWay) && PRO && !isModoViento) {
					double alphaSOG = ((180 - (360 - bearing + cog)) % 360 * Math.PI) / 180;
					double sinAlphaSOG = FastMath.sin(alphaSOG);
					double cosAlphaSOG = FastMath.cos(alphaSOG);

					// The length scales with sog/maxSOG over the radius minus 10. The thinner line
					// always reaches the full radius as a reference.
					float stopSOG = (float) (center_x + ((sog / maxSOG) * (diameter / 2F - 10))
							* sinAlphaSOG);
					float stopSOGY = (float) (center_y + ((sog / maxSOG) * (diameter / 2F - 10))
							* cosAlphaSOG);

					canvas.drawLine(center_x, center_y, stopSOG,
							stopSOGY, paintSogLine);

					// auxiliar
					float stSOGAux = (float) (center_x + ((diameter / 2F - 10) * sinAlphaSOG));
					float stSOGAuxY = (float) (center_y + ((diameter / 2F - 10) * cosAlphaSOG));

					canvas.drawLine(center_x, center_y, stSOGAux,
							stSOGAuxY, paintSogAux);

					pathSog.reset();

					// The text path runs outward for cog in [0,180) and inward otherwise. This
					// reverses the direction in which the text is laid along the line.
					if (cog >= 0 && cog < 180) {
						pathSog.moveTo(center_x, center_y);
						pathSog.lineTo(stSOGAux, stSOGAuxY);
					} else {
						pathSog.moveTo(stSOGAux, stSOGAuxY);
						pathSog.lineTo(center_x, center_y);
					}

					canvas.drawTextOnPath(String.format("SOG:%01.1f Kn", sog),
							pathSog, 0, -10, paintVmgText);
				}

				if (showVMGWind && PRO) {
					if (!isModoViento) {
						double alpha = (float) (((180 - (360 - bearing + media_RVR)) % 360 * Math.PI) / 180);
						// The VMG line lies along the mean true wind direction, scaled like SOG.
						// When vmg is negative, the full-length guide line is mirrored through the
						// center, but the bar itself is drawn with the signed length. The label
						// shows the absolute value.
						double vmg = Sailtracker.vmg(sog, cog,
								media_RVR);
						double sinAlpha = FastMath.sin(alpha);
						double cosAlpha = FastMath.cos(alpha);

						float stopAngleRW = (float) (center_x + ((vmg / maxSOG) * (diameter / 2F - 10))
								* sinAlpha);
						float stopAngleRWY = (float) (center_y + ((vmg / maxSOG) * (diameter / 2F - 10))
								* cosAlpha);

						canvas.drawLine(center_x, center_y, stopAngleRW,
								stopAngleRWY, paintVmgWind);

						float stRWY1;
						float stRWX1;
						if (vmg > 0.0D) {
							stRWY1 = (float) (center_y + (diameter / 2F - 10)
									* cosAlpha);
							stRWX1 = (float) (center_x + (diameter / 2F - 10)
									* sinAlpha);
						} else {
							stRWY1 = (float) (center_y - (diameter / 2F - 10)
									* cosAlpha);
							stRWX1 = (float) (center_x - (diameter / 2F - 10)
									* sinAlpha);
						}
						canvas.drawLine(center_x, center_y, stRWX1, stRWY1,
								paintWindLine);

						pathVmgText.reset();
						pathVmgText.moveTo(stRWX1, stRWY1);
						pathVmgText.lineTo(center_x, center_y);

						canvas.drawTextOnPath(
								String.format("VMG: %02.1f", FastMath.abs(vmg)),
								pathVmgText, -10, -10, paintVmgText);

						// beta is the canvas angle of COG. With bearing 0 and cog 90, 270 − (360 −
						// 90) = 0, which is 3 o'clock. The arc sweeps gamma degrees from there and
						// is skipped when gamma is 0.
						float beta = (270 - (360 + bearing - (float) cog)) % 360;
						float gamma = (float) Sailtracker.anguloAWaypoint(cog,
								media_RVR);
						if (gamma != 0) {
							canvas.drawArc(rectSmall, beta,
									gamma, false, paintRing);
							pathArc.reset();
							pathArc.addArc(rectSmall, beta, gamma);
							canvas.drawTextOnPath(
									String.format("%01.0f\u00ba",
											FastMath.abs(gamma)), pathArc,
									0, 0, paintText);
						}

					} else {
						float stRWY1, stRWX1;
						// Same mapping as 180 − angle, kept positive by the +360: media_AVR180 0
						// gives 540 % 360 = 180, pointing up; 90 gives 90, pointing right.
						float alphaR = (float) (((180 + (360 - media_AVR180)) % 360 * Math.PI) / 180);
						double sinAlphaR = FastMath.sin(alphaR);
						double cosAlphaR = FastMath.cos(alphaR);

						double vmg = Sailtracker.vmg(
								sog, cog, media_RVR);

						float stopAngleRW = (float) (center_x + ((vmg / maxSOG) * (diameter / 2F - 10)) * sinAlphaR);
						float stopAngleRWY = (float) (center_y + ((vmg / maxSOG) * (diameter / 2F - 10)) * cosAlphaR);

						canvas.drawLine(center_x, center_y, stopAngleRW,
								stopAngleRWY, paintVmgWind);

						if (vmg > 0) {
							stRWX1 = (float) (center_x + (diameter / 2F - (diameter / 5))
									* sinAlphaR);
							stRWY1 = (float) (center_y + (diameter / 2F - (diameter / 5))
									* cosAlphaR);
						} else {
							stRWX1 = (float) (center_x - (diameter / 2F - (diameter / 5))
									* sinAlphaR);
							stRWY1 = (float) (center_y - (diameter / 2F - (diameter / 5))
									* cosAlphaR);
						}

						pathVmgText.reset();
						// Direction is chosen from the last raw avr_360, not the mean, or from a
						// negative vmg.
						if ((avr_360 >= 0 && avr_360 < 180)
								|| (vmg < 0)) {
							pathVmgText.moveTo(center_x, center_y);
							pathVmgText.lineTo(stRWX1, stRWY1);
						} else {
							pathVmgText.moveTo(stRWX1, stRWY1);
							pathVmgText.lineTo(center_x, center_y);
						}

						canvas.drawTextOnPath(
								String.format("VMG: %02.1f", FastMath.abs(vmg)),
								pathVmgText, 20, -10, paintVmgText);
					}

				}

				if (showVMGWay && PRO) {
					double vmg;
					double alphaR;

					// No waypoint: vmg 0 gives a zero-length bar, and alpha 0 (sin 0, cos 1) sends
					// the guide line straight down.
					if (rumboAWaypoint == -1.0) {
						vmg = 0.0;
						alphaR = 0.0;
					} else {
						vmg = Sailtracker.vmg(sog, cog, rumboAWaypoint);
						if (!isModoViento) {
							alphaR = ((180 - (360 - bearing + rumboAWaypoint)) % 360 * Math.PI) / 180;
						} else {
							// In wind mode the waypoint is placed relative to COG through
							// anguloAWaypoint instead of through the map bearing.
							alphaR = ((180 - Sailtracker.anguloAWaypoint(cog, rumboAWaypoint)) % 360 * Math.PI) / 180;
						}
					}
					double sinAlphaR = FastMath.sin(alphaR);
					double cosAlphaR = FastMath.cos(alphaR);

					float stopAngleRW = (float) (center_x + ((vmg / maxSOG) * (diameter / 2F - 10)) * sinAlphaR);
					float stopAngleRWY = (float) (center_y + ((vmg / maxSOG) * (diameter / 2F - 10)) * cosAlphaR);

					canvas.drawLine(center_x, center_y, stopAngleRW,
							stopAngleRWY, paintVmgWay);

					float stopWay = (float) (center_x + (diameter / 2F - 10)
							* sinAlphaR);
					float stopWayY = (float) (center_y + (diameter / 2F - 10)
							* cosAlphaR);

					canvas.drawLine(center_x, center_y, stopWay, stopWayY,
							paintVmgWayAux);

					float stRWX1 = (float) (center_x + (diameter / 2F - (diameter / 5))
							* sinAlphaR);
					float stRWY1 = (float) (center_y + (diameter / 2F - (diameter / 5))
							* cosAlphaR);

					pathVmgText.reset();
					pathVmgText.moveTo(stRWX1, stRWY1);
					pathVmgText.lineTo(center_x, center_y);
					// Unlike the wind VMG label, this one keeps the sign of vmg.
					canvas.drawTextOnPath(
							String.format("VMG: %02.1f", vmg), pathVmgText,
							-15, -10, paintVmgText);

					if (!isModoViento) {
						// Same COG-based start angle as the wind VMG arc, on the larger rectMedium
						// so the two arcs do not overlap.
						float beta = (270 - (360 + bearing - (float) cog)) % 360;
						float gamma = (float) Sailtracker.anguloAWaypoint(cog,
								rumboAWaypoint);
						if (gamma != 0) {
							canvas.drawArc(rectMedium, beta, gamma, false,
									paintRing);
							pathArc.reset();
							pathArc.addArc(rectMedium, beta, gamma);
							canvas.drawTextOnPath(
									String.format("%01.0f\u00ba",
											FastMath.abs(gamma)), pathArc,
									0, 0, paintText);
						}
					}
				}
				if (showVientoReal) {
					double alphaR;
					if (isModoViento && PRO) {
						pathWind.reset();
						// Start −180 with sweep 180 runs from 9 o'clock over the top to 3 o'clock,
						// so the text follows the upper rim. DecimalFormat "000" and "00.0" turn
						// 45 into "045" and 7.26 into "07.3"; a negative angle keeps its minus
						// sign, as in "-045".
						pathWind.addArc(rectLabelInner, 180 - 360, 180);
						DecimalFormat dfAVR = new DecimalFormat("000");
						DecimalFormat df = new DecimalFormat("00.0");
						double vvr = getVVR();
						String strVVR = df.format(vvr);
						if (media_AVR180 > 180) {
							canvas.drawTextOnPath(
									dfAVR.format(((360.0 - this.media_AVR180)))
											+ "\u00ba " + strVVR, pathWind,
									Sailtracker.convertDpToPixel(-6, this.getContext()), Sailtracker.convertDpToPixel(-8,
											this.getContext()), paintWindText);
						} else {
							canvas.drawTextOnPath(dfAVR.format((this.media_AVR180))
									+ "\u00ba " + strVVR, pathWind,
									Sailtracker.convertDpToPixel(-6, this.getContext()), Sailtracker.convertDpToPixel(-8,
											this.getContext()), paintWindText);
						}

					} else {
						// This branch reads the field vvr, because the local vvr above is declared
						// only in the other branch.
						alphaR = (float) (((180 - (360 - bearing + media_RVR)) % 360 * Math.PI) / 180);

						double sinAlphaR = FastMath.sin(alphaR);
						double cosAlphaR = FastMath.cos(alphaR);
						float stopWindX = (float) (center_x + sinAlphaR * (diameter / 2F));
						float stopWindY = (float) (center_y + cosAlphaR * (diameter / 2F));

						pathKnots.reset();
						pathKnots.moveTo(center_x, center_y);
						pathKnots.lineTo(stopWindX, stopWindY);
						canvas.drawTextOnPath(String.format("%03.1f Kn", vvr),
								pathKnots, Sailtracker.convertDpToPixel(2, this.getContext()), Sailtracker.convertDpToPixel(-4,
										this.getContext()), paintWindText);
					}
				}

				if (isModoViento) {
					pathWind.reset();
					// Start −180 with sweep −180 goes counterclockwise from 9 o'clock through 6
					// o'clock to 3 o'clock, so this text follows the lower rim.
					pathWind.addArc(rectLabelOuter, -180, -180);

					DecimalFormat dfAVA = new DecimalFormat("000");
					String strMAVA = dfAVA.format(this.media_AVA180);

					DecimalFormat df = new DecimalFormat("00.0");
					String strVVA = df.format(vva);

					switch (amura) {
					case 'L':
						canvas.drawTextOnPath(strMAVA + "\u00ba " + strVVA,
								pathWind, Sailtracker.convertDpToPixel(-3, this.getContext()), Sailtracker.convertDpToPixel(12,
										this.getContext()), paintMediaText);
						break;
					default:
						canvas.drawTextOnPath(strMAVA + "\u00ba " + strVVA,
								pathWind, Sailtracker.convertDpToPixel(-3, this.getContext()), Sailtracker.convertDpToPixel(12,
										this.getContext()), paintMediaText);
						break;
					}

					// pintamos flecha del sector de AVA
					if (showVientoReal) {
						// 270 + angle puts true wind 0 at canvas 270, which is 12 o'clock,
						// matching the bow-up wind mode. Differences of 2° or less are not drawn.
						double beta_R = (270 + media_AVR180) % 360;
						// The arc sweeps from the true wind towards the apparent wind.
						float increment = (float) Sailtracker.anguloAWaypoint(media_AVR180, media_AVA180);

						if (increment > 2.0F || increment < -2.0F) {
							canvas.drawArc(rectAVA, (float) beta_R,
									increment, false, paintRing);
							pathArc.reset();
							pathArc.addArc(rectAVA, (float) beta_R,
									increment);
							canvas.drawTextOnPath(
									String.format("%01.0f\u00ba",
											FastMath.abs(increment)),
									pathArc, 0, Sailtracker.convertDpToPixel(2,
											this.getContext()), paintText);
						}
					}
				}

			}

		} catch (ConcurrentModificationException e) {
			e.printStackTrace();
		} catch (NullPointerException e) {
			e.printStackTrace();
		} catch (OutOfMemoryError oe) {
			oe.printStackTrace();
		}

	}

	/**
	 * true recolors some paints for wind mode; false restores every paint through initPaints.
	 * needsRedraw is set either way because the cached bitmap was drawn with the old colors.
	 */
	public void setColorModoViento(boolean isModoViento) {
		if (isModoViento == true) {
			this.paintRing.setColor(Color.WHITE);
			this.paintDegreeLabel.setColor(0xffd9d9d9);
			this.paintNumberLabel.setColor(Color.WHITE);
			this.paintText.setColor(Color.WHITE);
			this.paintWindText.setColor(0xffCC0000);
			this.paintVmgText.setColor(Color.WHITE);
			this.paintText.setColor(Color.WHITE);
		} else {
			initPaints();
		}
		needsRedraw = true;
	}

	public double getAVR180() {
		return this.avr180;
	}

	/**
	 * Stores the signed true wind angle and derives the compass true wind direction avr_360 = (hdt
	 * + angle) mod 360, then updates both running means. For example, hdt 350 and angle -30 give
	 * (350 + 360 - 30) % 360 = 320. A heading of -1 is treated as 0. Both means are mean
	 * directions, from the sums of sines and cosines, so readings either side of north average
	 * toward north. For example, 350 and 10 give media_RVR 0.
	 */
	public void setAVR180(double avr180) {
		this.avr180 = avr180;

		if (avr_360 == -1)
			avr_360 = 0.0;
		if (hdt == -1)
			hdt = 0.0;

		if (this.avr180 < 0) {
			avr_360 = (hdt + 360d + this.avr180) % 360d;
		} else {
			avr_360 = (hdt + this.avr180) % 360d;
		}
		avr360.add(avr_360);
		avr180s.add(this.avr180);
		double sum = 0d;
		double sumCos = 0d;
		for (Double a : (Iterable<Double>) avr180s) {
			sum += FastMath.sin(FastMath.toRadians(a));
			sumCos += FastMath.cos(FastMath.toRadians(a));
		}
		media_AVR180 = FastMath.toDegrees(FastMath.atan2(sum, sumCos));

		sum = 0d;
		sumCos = 0d;
		for (Double a : (Iterable<Double>) avr360) {
			sum += FastMath.sin(FastMath.toRadians(a));
			sumCos += FastMath.cos(FastMath.toRadians(a));
		}
		// +360 then % 360 moves the atan2 result into 0..360, so −90 becomes 270.
		media_RVR = (FastMath.toDegrees(FastMath.atan2(sum, sumCos)) + 360d) % 360d;
	}

	public double getVVR() {
		return this.vvr;
	}

	public void setVVR(double vvr) {
		this.vvr = vvr;
		// -1 means no reading and is stored as 0.
		if (this.vvr == -1)
			this.vvr = 0.0;
	}

	public boolean isBshowVientoReal() {
		return showVientoReal;
	}

	public void setBshowVientoReal(boolean showVientoReal) {
		this.showVientoReal = showVientoReal;
	}

	public boolean isBshowVMGWind() {
		return showVMGWind;
	}

	public void setBshowVMGWind(boolean showVMGWind) {
		this.showVMGWind = showVMGWind;
	}

	public boolean isBshowVMGWay() {
		return showVMGWay;
	}

	public void setBshowVMGWay(boolean showVMGWay) {
		this.showVMGWay = showVMGWay;
	}

	/**
	 * @param bearing
	 *            the bearing to set
	 */
	public void setBearingMap(double bearing) {
		// Any change makes the next onDraw rebuild the background bitmap, since lastBearing is
		// compared exactly.
		this.bearing = (float) bearing;
	}

	/**
	 * @param amura_in
	 *            the amura to set
	 */
	public void setAmura(char amura_in) {
		this.amura = amura_in;
	}

	/**
	 * @param hdt_in
	 *            the hDT to set
	 */
	public void setHDT(double hdt_in) {
		this.hdt = hdt_in;
	}

	/**
	 * Besides the flag, the paint colors change and the background is rebuilt on the next draw.
	 */
	public void setModoViento(boolean isWindMode) {
		this.isModoViento = isWindMode;
		setColorModoViento(isWindMode);
	}
}
