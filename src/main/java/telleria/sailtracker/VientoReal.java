/*
 * Draws a round wind and navigation dial as an Android View. Callers push heading, apparent and
 * true wind, speed, course and waypoint values through the setters, then onDraw paints them in
 * layers over a cached dial face. The face (rings, ticks and labels) is rendered once into
 * dialBitmap and rebuilt only when bearingMap, size or the dirty flag change. modoViento selects a
 * boat-relative face with 0–180 labels and port/starboard arcs instead of a compass face rotated
 * by bearingMap. The pro flag gates the SOG and VMG layers. Among the setters shown, only setAmura
 * calls invalidate, so after the others the caller must request a redraw.
 */
package telleria.sailtracker;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.RectF;
import android.util.AttributeSet;
import android.view.View;

import java.text.DecimalFormat;
import java.util.ConcurrentModificationException;
import java.util.Iterator;

/**
 * In compass mode every direction D is drawn D − bearingMap degrees clockwise from the top of the
 * view. Points use x = centre + r·sin(a) and y = centre + r·cos(a), where a is built as 180 minus
 * that clockwise angle, which works because screen y grows downward.
 */
public class VientoReal extends View {

    /**
     * Rotation of the compass face in degrees; changing it forces the cached dial bitmap to be
     * rebuilt on the next draw.
     */
    private float bearingMap = 0;
    private float avr180 = 0;
    private float vvr = 0;
    private float trueWind = 0;
    private float hdt = 0;
    private float ava = 0;
    private float vva = 0;
    /**
     * Means over the sample histories, recomputed in setAVR180 and setAVARelativo180; size is the
     * dial diameter in pixels and lastSize the diameter the cached bitmap was built for.
     */
    private float meanAVA, meanAVR180, meanWindDirection, meanBearing, size, lastSize;
    private double sog;
    private float cog;
    private double vmgWaypoint;
    /**
     * Tack character read by onDraw; setting it through setAmura also requests a redraw.
     */
    private char amura;
    double vmgWind = 0;
    boolean showVientoReal = false;
    boolean showVMGWind = false;
    boolean showVMGWay = false;
    Paint paintDial = new Paint();
    Paint paintText = new Paint();
    Paint paintWindArc = new Paint();
    Paint paintPortArc = new Paint();
    Paint paintStarboardArc = new Paint();
    Paint paintBearingText = new Paint();
    Paint paintSogLine = new Paint();
    Paint paintVmgLine = new Paint();
    Paint paintCourseLine = new Paint();
    Paint paintWindLine = new Paint();
    Path vmgPath = new Path();
    private Paint paintLabel = new Paint();
    Path sogPath = new Path();
    /**
     * π/18 and 2π/9, that is 10° and 40° expressed in radians.
     */
    float deg10Rad = 0.17453292f;
    float deg40Rad = 0.6981317f;
    /**
     * Full-scale speed for the SOG and VMG bars; it starts at 5 and setSOG only ever raises it.
     */
    private double maxSog = 5;

    private Paint paintSmallText = new Paint();
    private Paint paintNumber = new Paint();
    private Path anglePath = new Path();

    /**
     * -1 is the "no waypoint" value: onDraw then draws a zero-length VMG bar and points the
     * waypoint line straight down.
     */
    private float waypointBearing = -1;
    private Paint paintVmgWayLine = new Paint();
    private Paint paintVmgWayArc = new Paint();
    /**
     * Chooses the boat-relative dial; change it through setModoViento so the colours and the
     * cached face follow.
     */
    private boolean modoViento = false;
    private Paint paintMeanWind = new Paint();
    private Paint paintHeadingLine = new Paint();
    private Paint paintAvaText = new Paint();

    private Path windArcPath = new Path();
    private Path bearingPath = new Path();

    /**
     * Without this flag the SOG, VMG-to-wind and waypoint layers are not drawn.
     */
    private boolean pro = false;
    /**
     * Values the cached face was built with; onDraw compares them on every frame to decide whether
     * to re-render.
     */
    private double lastBearingMap = 0;
    /**
     * Set when paint colours change, because those colours are baked into dialBitmap and a stale
     * face would otherwise stay on screen.
     */
    private boolean dirty = false;

    /**
     * Sample histories feeding the means; all four are created with a capacity argument of 8.
     */
    private ArrayTubular bearingHistory = new ArrayTubular(8);
    private ArrayTubular windHistory = new ArrayTubular(8);
    private ArrayTubular avr180History = new ArrayTubular(8);
    private ArrayTubular avaHistory = new ArrayTubular(8);

    /**
     * Pre-rendered dial face at full canvas size; it is nulled before each rebuild so a failed
     * allocation is retried on the next frame.
     */
    private Bitmap dialBitmap = null;
    private Paint bitmapPaint;

    /**
     * initPaints needs the Context for dp-to-pixel conversion, so it runs only after super has
     * attached it.
     */
    public VientoReal(Context context, AttributeSet attrs) {
        super(context, attrs);
        initPaints();
        bitmapPaint = new Paint();
    }

    public float getRumboAWaypoint() {
        return waypointBearing;
    }

    /**
     * Stored only; the waypoint layers read it on the next onDraw. Pass -1 to clear the waypoint.
     */
    public void setRumboAWaypoint(float rumboAWaypoint) {
        this.waypointBearing = rumboAWaypoint;

    }

    public float getAVA() {
        return ava;
    }

    /**
     * Each call adds one sample and recomputes meanAVA as the mean direction of the history, from
     * the sums of sines and cosines. Only meanAVA is drawn; ava itself is not.
     */
    public void setAVARelativo180(float avaRelativo180) {
        ava = avaRelativo180;
        avaHistory.add(this.ava);

        meanAVA = 0;
        float cosAVA = 0;
        Iterator<Float> itAwa = avaHistory.iterator();
        while (itAwa.hasNext()) {
            float aOut = itAwa.next();
            meanAVA = (float) Math.sin(Math.toRadians(aOut)) + meanAVA;
            cosAVA = (float) Math.cos(Math.toRadians(aOut)) + cosAVA;
        }
        // Example: samples 170 and -170 give a sine sum near 0 and a cosine sum near -1.97, so the
        // mean is ±180 rather than the plain average of 0. atan2 keeps the result within
        // -180..180.
        meanAVA = (float) Math.toDegrees(Math.atan2(meanAVA, cosAVA));
    }

    public float getVVA() {
        return vva;
    }

    public void setVVA(float vva) {
        this.vva = vva;
    }

    public double getSOG() {
        return sog;
    }

    /**
     * maxSog is a high-water mark: after a reading of 8 knots, a later SOG of 4 draws a bar half
     * the radius long.
     */
    public void setSOG(double sog) {
        this.sog = sog;
        if (this.sog > maxSog) {
            maxSog = this.sog;
        }
    }

    public float getCOG() {
        return cog;
    }

    public void setCOG(float cog) {
        this.cog = cog;
    }

    public void setPRO(boolean pro) {
        this.pro = pro;
    }


    /**
     * Writes fixed colours, strokes and text sizes into the existing Paint objects. Calling it
     * again restores the light-mode defaults, including paintSmallText alignment, which the dial
     * loop changes.
     */
    private void initPaints() {
        paintDial.setColor(Color.DKGRAY);
        paintDial.setAntiAlias(true);
        paintDial.setStrokeWidth(Sailtracker.convertDpToPixel(1, this.getContext()));
        paintDial.setStyle(Paint.Style.STROKE);
        paintDial.setTextSize(Sailtracker.convertDpToPixel(50, this.getContext()));
        paintDial.setTextAlign(Paint.Align.CENTER);

        paintSmallText.setColor(Color.DKGRAY);
        paintSmallText.setAntiAlias(true);
        paintSmallText.setStrokeWidth(Sailtracker.convertDpToPixel((float) 0.2, this.getContext()));
        paintSmallText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintSmallText.setTextSize(Sailtracker.convertDpToPixel(12, this.getContext()));
        paintSmallText.setTextAlign(Paint.Align.CENTER);

        paintNumber.setColor(Color.DKGRAY);
        paintNumber.setAntiAlias(true);
        paintNumber.setStrokeWidth(Sailtracker.convertDpToPixel((float) 0.5, this.getContext()));
        paintNumber.setStyle(Paint.Style.FILL_AND_STROKE);
        paintNumber.setTextSize(Sailtracker.convertDpToPixel(20, this.getContext()));
        paintNumber.setTextAlign(Paint.Align.CENTER);

        // Larger screens get bigger tick and number text; this overrides the sizes just set above.
        if (Sailtracker.isLarge(this.getContext())) {
            paintSmallText.setTextSize(Sailtracker.convertDpToPixel(18, this.getContext()));
            paintNumber.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));

        }
        paintText.setColor(Color.DKGRAY);
        paintText.setAntiAlias(true);
        paintText.setStrokeWidth(Sailtracker.convertDpToPixel((float) 0.5, this.getContext()));
        paintText.setStyle(Paint.Style.FILL_AND_STROKE);
        paintText.setTextSize(Sailtracker.convertDpToPixel(15, this.getContext()));
        paintText.setTextAlign(Paint.Align.CENTER);

        // Alpha 40 makes the filled true-wind wedge translucent, so the lines beneath it stay
        // visible.
        paintWindArc.setColor(0xFFCC0000);
        paintWindArc.setAntiAlias(true);
        paintWindArc.setStrokeWidth(Sailtracker.convertDpToPixel((float) 2, this.getContext()));
        paintWindArc.setStyle(Paint.Style.FILL);
        paintWindArc.setAlpha(40);
        paintWindArc.setTextAlign(Paint.Align.CENTER);

        paintBearingText.setStrokeWidth(Sailtracker.convertDpToPixel((float) 0.5, this.getContext()));
        paintBearingText.setColor(0xFFCC0000);
        paintBearingText.setAntiAlias(true);
        paintBearingText.setTextAlign(Paint.Align.CENTER);
        paintBearingText.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));
        paintBearingText.setStyle(Paint.Style.FILL_AND_STROKE);

        paintAvaText.setStrokeWidth(Sailtracker.convertDpToPixel((float) 0.5, this.getContext()));
        paintAvaText.setColor(0xFF0099CC);
        paintAvaText.setAntiAlias(true);
        paintAvaText.setTextAlign(Paint.Align.CENTER);
        paintAvaText.setTextSize(Sailtracker.convertDpToPixel(25, this.getContext()));
        paintAvaText.setStyle(Paint.Style.FILL_AND_STROKE);

        if (Sailtracker.isLarge(this.getContext())) {
            paintAvaText.setTextSize(Sailtracker.convertDpToPixel(28, this.getContext()));
            paintBearingText.setTextSize(Sailtracker.convertDpToPixel(28, this.getContext()));
        }

        paintSogLine.setStyle(Paint.Style.STROKE);
        paintSogLine.setStrokeWidth(Sailtracker.convertDpToPixel(3, this.getContext()));
        paintSogLine.setColor(0xFFFFBB33);
        paintSogLine.setAntiAlias(true);
        paintSogLine.setTextAlign(Paint.Align.CENTER);

        paintCourseLine.setStyle(Paint.Style.STROKE);
        paintCourseLine.setStrokeWidth(Sailtracker.convertDpToPixel((float) 1.5, this.getContext()));
        paintCourseLine.setColor(0xFFFFBB33);
        paintCourseLine.setAntiAlias(true);
        paintCourseLine.setTextAlign(Paint.Align.CENTER);

        paintLabel.setStyle(Paint.Style.FILL_AND_STROKE);
        paintLabel.setStrokeWidth(Sailtracker.convertDpToPixel((float) 0.5, this.getContext()));
        paintLabel.setColor(Color.DKGRAY);
        paintLabel.setAntiAlias(true);
        paintLabel.setTextAlign(Paint.Align.CENTER);
        paintLabel.setTextSize(Sailtracker.convertDpToPixel(20, this.getContext()));

        paintVmgLine.setStyle(Paint.Style.STROKE);
        paintVmgLine.setStrokeWidth(Sailtracker.convertDpToPixel(7, this.getContext()));
        paintVmgLine.setColor(0xFFCC0000);
        paintVmgLine.setAntiAlias(true);
        paintVmgLine.setTextAlign(Paint.Align.CENTER);

        paintWindLine.setStyle(Paint.Style.STROKE);
        paintWindLine.setStrokeWidth(Sailtracker.convertDpToPixel((float) 1.5, this.getContext()));
        paintWindLine.setColor(0xFFCC0000);
        paintWindLine.setAntiAlias(true);
        paintWindLine.setTextAlign(Paint.Align.CENTER);

        paintVmgWayLine.setStyle(Paint.Style.STROKE);
        paintVmgWayLine.setStrokeWidth(Sailtracker.convertDpToPixel(7, this.getContext()));
        paintVmgWayLine.setColor(0xFF669900);
        paintVmgWayLine.setAntiAlias(true);
        paintVmgWayLine.setTextAlign(Paint.Align.CENTER);

        paintVmgWayArc.setStyle(Paint.Style.STROKE);
        paintVmgWayArc.setStrokeWidth(Sailtracker.convertDpToPixel((float) 1.5, this.getContext()));
        paintVmgWayArc.setColor(0xFF669900);
        paintVmgWayArc.setAntiAlias(true);
        paintVmgWayArc.setTextAlign(Paint.Align.CENTER);

        paintHeadingLine.setStyle(Paint.Style.STROKE);
        paintHeadingLine.setStrokeWidth(Sailtracker.convertDpToPixel((float) 3, this.getContext()));
        paintHeadingLine.setColor(0xFFFF0000);
        paintHeadingLine.setAntiAlias(true);
        paintHeadingLine.setTextAlign(Paint.Align.CENTER);

        paintMeanWind.setColor(0xFF0099CC);
        paintMeanWind.setAntiAlias(true);
        paintMeanWind.setStrokeWidth(Sailtracker.convertDpToPixel(3, this.getContext()));
        paintMeanWind.setStyle(Paint.Style.FILL);


        paintPortArc.setColor(Color.RED);
        paintPortArc.setStyle(Paint.Style.STROKE);
        paintPortArc.setStrokeWidth(Sailtracker.convertDpToPixel((float) 3, this.getContext()));
        paintPortArc.setAntiAlias(true);

        paintStarboardArc.setColor(Color.GREEN);
        paintStarboardArc.setStyle(Paint.Style.STROKE);
        paintStarboardArc.setStrokeWidth(Sailtracker.convertDpToPixel((float) 3, this.getContext()));
        paintStarboardArc.setAntiAlias(true);

    }

    /**
     * Layers are drawn in a fixed order: cached face, mean apparent wind line, wind line or wedge,
     * SOG, VMG to wind, waypoint, true-wind text, apparent-wind text. Later layers paint over
     * earlier ones.
     */
    @Override
    protected void onDraw(Canvas canvas) {

        super.onDraw(canvas);
        int h = this.getHeight();
        int w = this.getWidth();
        float x, y;


        // Geometry is centred on the full view, not on the padded area, although size is computed
        // after padding.
        int centerX = w / 2;
        int centerY = h / 2;


        try {
            float angulo;
            float iGradosViento, iGradosPuntaFlecha;

            // The face is only needed, and only rebuilt, when at least one layer that sits on it
            // is enabled.
            if (showVientoReal || showVMGWind || showVMGWay || modoViento) {
                if (dialBitmap == null ||
                        lastBearingMap != bearingMap ||
                        lastSize != size || dirty) {


                    // The cache keys are updated before allocation; if createBitmap fails,
                    // dialBitmap stays null and the null check forces a retry.
                    lastBearingMap = bearingMap;
                    lastSize = size;
                    dirty = false;
                    dialBitmap = null;
                    // Allocated at canvas size so it can be blitted at 0,0 without offset.
                    dialBitmap = Bitmap.createBitmap(canvas.getWidth(), canvas.getHeight(), Bitmap.Config.ARGB_8888);
                    Canvas canvasBitmap = new Canvas(dialBitmap);

                    // Outer ring at the full radius and an inner ring 10 raw pixels inside it.
                    canvasBitmap.drawCircle(w / 2, h / 2, size / 2, paintDial);
                    canvasBitmap.drawCircle(w / 2, h / 2, size / 2 - 10, paintDial);

                    if (modoViento) {
                        RectF oval = new RectF(w / 2 - size / 2.0f, h / 2 - size / 2.0f, w / 2 + size / 2.0f, h / 2 + size / 2.0f);
                        // Android arc angles start at 3 o'clock and run clockwise, so -150..-90 is
                        // the 60° just left of the top (red) and -90..-30 the 60° just right of it
                        // (green).
                        canvasBitmap.drawArc(oval, -150, 60, false, paintPortArc);
                        canvasBitmap.drawArc(oval, -90, 60, false, paintStarboardArc);
                    }

                    // 36 ticks, one every 10°; tick i sits (bearingMap + 10·i) degrees
                    // anticlockwise from the top.
                    for (int i = 0; i < 36; i++) {
                        // Example: with bearingMap 0, i = 0 gives 180 − 360 = −180°, so x = centre
                        // and y = centre − r, the top. i = 9 gives −90°, which is the left edge.
                        // Java % can return negative values here, which sin and cos ignore.
                        angulo = (float) (((180 - (360 - bearingMap - i * 10)) % 360) * Math.PI / 180);

                        double sinAngulo = Math.sin(angulo);
                        double cosAngulo = Math.cos(angulo);

                        // Each tick runs from r − size/20 to r; for size 400 that is from 180 to
                        // 200 px from the centre.
                        float ejeXPx = (float) (centerX + size / 2.0f * sinAngulo);
                        float ejeYPx = (float) (centerY + size / 2.0f * cosAngulo);
                        float ejeZPx = (float) (centerX + (size / 2.0f - size / 20.0f) * sinAngulo);
                        float ejeZPy = (float) (centerY + (size / 2.0f - size / 20.0f) * cosAngulo);

                        canvasBitmap.drawLine(ejeZPx, ejeZPy, ejeXPx, ejeYPx, paintDial);


                        if (modoViento) {
                            ejeXPx = (float) (centerX + (size / 2.0f - size / 14.0f) * sinAngulo);
                            ejeYPx = (float) (centerY + (size / 2.0f - size / 14.0f) * cosAngulo);


                            // paintSmallText is shared across iterations, so its alignment must be
                            // set for every tick: right-aligned for ticks 13–17, left-aligned for
                            // 19–23, centred otherwise.
                            if (i >= 13 && i < 18) {
                                paintSmallText.setTextAlign(Paint.Align.RIGHT);
                            } else if (i > 18 && i <= 23) {
                                paintSmallText.setTextAlign(Paint.Align.LEFT);
                            } else {
                                paintSmallText.setTextAlign(Paint.Align.CENTER);
                            }

                            // Every third tick gets the larger number paint, except 150°, which
                            // appears at both i = 15 and i = 21. Labels mirror across the bottom,
                            // so i < 18 prints 10·i and i ≥ 18 prints 360 − 10·i, giving values
                            // from 0 to 180.
                            if (i % 3 == 0 && i != 15 && i != 21) {
                                if (i < 18) {
                                    canvasBitmap.drawText(String.format("%01d", i * 10), ejeXPx, ejeYPx + 15, paintNumber);
                                } else {
                                    canvasBitmap.drawText(String.format("%01d", 360 - (i * 10)), ejeXPx, ejeYPx + 15, paintNumber);
                                }
                            } else {
                                if (i < 18) {
                                    canvasBitmap.drawText(String.format("%01d", i * 10), ejeXPx, ejeYPx + 5, paintSmallText);
                                } else {
                                    canvasBitmap.drawText(String.format("%01d", 360 - (i * 10)), ejeXPx, ejeYPx + 5, paintSmallText);
                                }
                            }
                        }else{
                            // Cardinal letters sit further in, at r − size/11, because the number
                            // paint is larger than the tick text.
                            switch (i){
                                case 0:
                                    x = (float) (centerX + (size / 2.0f - size / 11.0f) * sinAngulo);
                                    y = (float) (centerY + (size / 2.0f - size / 11.0f) * cosAngulo);

                                    canvasBitmap.drawText("N", x, y+15, paintNumber);
                                    break;
                                case 9:
                                    x = (float) (centerX + (size / 2.0f - size / 11.0f) * sinAngulo);
                                    y = (float) (centerY + (size / 2.0f - size / 11.0f) * cosAngulo);

                                    canvasBitmap.drawText("W", x, y+15, paintNumber);
                                    break;
                                case 18:
                                    x = (float) (centerX + (size / 2.0f - size / 11.0f) * sinAngulo);
                                    y = (float) (centerY + (size / 2.0f - size / 11.0f) * cosAngulo);

                                    canvasBitmap.drawText("S", x, y+15, paintNumber);
                                    break;
                                case 27:
                                    x = (float) (centerX + (size / 2.0f - size / 11.0f) * sinAngulo);
                                    y = (float) (centerY + (size / 2.0f - size / 11.0f) * cosAngulo);

                                    canvasBitmap.drawText("E", x, y+15, paintNumber);
                                    break;
                                default:
                                    x = (float) (centerX + (size / 2.0f - size / 14.0f) * sinAngulo);
                                    y = (float) (centerY + (size / 2.0f - size / 14.0f) * cosAngulo);

                                    // Other ticks print the compass bearing they stand for: tick i
                                    // is 10·i degrees anticlockwise of north, so it shows 360 −
                                    // 10·i, e.g. i = 1 shows 350.
                                    canvasBitmap.drawText(String.format("%03d",360- i * 10), x, y+5, paintSmallText);
                                    break;
                            }

                        }

                    }
                }
            }

            if (showVientoReal || showVMGWind || showVMGWay || modoViento) {
                // Face and live layers share the same w/h centre, so the bitmap needs no
                // transform.
                canvas.drawBitmap(dialBitmap, 0, 0, bitmapPaint);
            }

            // indicador viento aparente medio
            if (modoViento) {
                float anguloRad;

                switch (amura) {
                    case 'L':
                        // meanAVA is drawn clockwise from the top: 0 points up, 90 points right
                        // and -90 points left.
                        anguloRad = (float) ((180 - meanAVA) * Math.PI / 180);
                        break;
                    default:
                        anguloRad = (float) ((180 - meanAVA) * Math.PI / 180);
                        break;
                }

                double sinAngulo = Math.sin(anguloRad);
                double cosAngulo = Math.cos(anguloRad);
                canvas.drawLine(centerX, centerY, (float) (centerX + sinAngulo * (size / 2.0f)),
                        (float) (centerY + cosAngulo * (size / 2.0f)), paintMeanWind);
            }


            // Waypoint mode also shows the true-wind line, but only with pro enabled.
            if (showVientoReal || showVMGWind || (showVMGWay && pro)) {
                if (!modoViento) {
                    // The true-wind line lands meanWindDirection − bearingMap degrees clockwise
                    // from the top; e.g. wind 90 with bearingMap 0 points right.
                    angulo = (float) (((180 - (360 - bearingMap + meanWindDirection)) % 360) * Math.PI / 180);
                    iGradosViento = (360 - bearingMap + meanWindDirection) % 360;
                    if (showVientoReal) {
                        RectF oval = new RectF(w / 2 - size / 2.0f, h / 2 - size / 2.0f, w / 2 + size / 2.0f, h / 2 + size / 2.0f);
                        // The start angle is (wind − bearingMap) − 120 in Android degrees, so the
                        // 60° wedge is centred on the wind line. Example: wind 90, bearingMap 0
                        // gives a start of −30 and a sweep to 30, centred at 3 o'clock.
                        canvas.drawArc(oval, iGradosViento - 120, 60, true, paintWindArc);
                    }

                    double sinAngulo = Math.sin(angulo);
                    double cosAngulo = Math.cos(angulo);
                    canvas.drawLine(centerX, centerY, (float) (centerX + sinAngulo * (size / 2.0f)),
                            (float) (centerY + cosAngulo * (size / 2.0f)), paintWindLine);
                } else {
                    if (showVientoReal) {
                        // In wind mode the true wind is shown relative to the boat, meanAVR180
                        // degrees clockwise from the top.
                        angulo = (float) (((180 - meanAVR180) % 360) * Math.PI / 180);
                        double sinAngulo = Math.sin(angulo);
                        double cosAngulo = Math.cos(angulo);
                        canvas.drawLine(centerX, centerY, (float) (centerX + sinAngulo * (size / 2.0f)),
                                (float) (centerY + cosAngulo * (size / 2.0f)), paintHeadingLine);
                    }
                }
            }


            // Velocidad sobre fondo
            if ((showVMGWind || showVMGWay) && pro) {
                if (!modoViento) {
                    // Course over ground is placed at cog − bearingMap clockwise from the top,
                    // like any compass direction.
                    angulo = (float) ((180 - (360 - bearingMap + cog)) % 360 * Math.PI / 180);
                    double sinAngulo = Math.sin(angulo);
                    double cosAngulo = Math.cos(angulo);
                    // Bar length is sog/maxSog of the inner radius (size/2 − 10), so a full-length
                    // bar means the highest SOG seen so far.
                    canvas.drawLine(centerX, centerY, (float) (centerX + (sog / maxSog) *
                                    (size / 2.0f - 10) * sinAngulo),
                            (float) (centerY + (sog / maxSog) * (size / 2.0f - 10) * cosAngulo), paintSogLine);

                    float fPuntax = (float) (centerX + (size / 2.0f - 10) * sinAngulo);
                    float fPuntay = (float) (centerY + (size / 2.0f - 10) * cosAngulo);

                    canvas.drawLine(centerX, centerY,
                            fPuntax,
                            fPuntay, paintCourseLine);


                    sogPath.reset();
                    // The text path runs centre-to-tip for cog in 0..180 and tip-to-centre
                    // otherwise, so the label is not drawn upside down. Only cog is tested, not
                    // bearingMap.
                    if (cog >= 0 && cog < 180) {
                        sogPath.moveTo(centerX, centerY);
                        sogPath.lineTo(fPuntax, fPuntay);
                    } else {
                        sogPath.moveTo(fPuntax, fPuntay);
                        sogPath.lineTo(centerX, centerY);
                    }

                    canvas.drawTextOnPath(String.format("SOG:%01.1f Kn", sog), sogPath, 0, -10, paintLabel);
                }
            }


            if (showVMGWind && pro) {
                if (!modoViento) {
                    angulo = (float) ((180 - (360 - bearingMap + meanWindDirection)) % 360 * Math.PI / 180);
                    // The VMG bar lies along the mean true-wind line; a negative value makes the
                    // scale factor negative, which flips the bar to the opposite side of the
                    // centre.
                    vmgWind = Sailtracker.vmg(sog, cog, meanWindDirection);
                    double sinAngulo = Math.sin(angulo);
                    double cosAngulo = Math.cos(angulo);
                    canvas.drawLine(centerX, centerY, (float) (centerX + (vmgWind / maxSog) * (size / 2.0f - 10) * sinAngulo),
                            (float) (centerY + (vmgWind / maxSog) * (size / 2.0f - 10) * cosAngulo), paintVmgLine);
                    float fPuntax, fPuntay;

                    // The thin reference line goes to the rim on the same side as the bar, so it
                    // always runs under the bar.
                    if(vmgWind>0){
                       fPuntax = (float) (centerX + (size / 2.0f - 10) * sinAngulo);
                       fPuntay = (float) (centerY + (size / 2.0f - 10) * cosAngulo);
                    }else{
                       fPuntax = (float) (centerX - (size / 2.0f - 10) * sinAngulo);
                       fPuntay = (float) (centerY - (size / 2.0f - 10) * cosAngulo);
                    }


                    canvas.drawLine(centerX, centerY,
                            fPuntax,
                            fPuntay, paintWindLine);

                    vmgPath.reset();
                    vmgPath.moveTo(fPuntax, fPuntay);
                    vmgPath.lineTo(centerX, centerY);

                    // The label path runs tip-to-centre; the magnitude is printed because the side
                    // of the centre already shows the sign.
                    canvas.drawTextOnPath(String.format("VMG: %02.1f", Math.abs(vmgWind)), vmgPath, -10, -10, paintLabel);

                    RectF oval = new RectF(w / 2 - size / 4.0f, h / 2 - size / 4.0f, w / 2 + size / 4.0f, h / 2 + size / 4.0f);
                    float iBearingMap = 360 + bearingMap - cog;
                    // Converts the course line into Android arc degrees: (270 − (360 + bearingMap
                    // − cog)) % 360 = cog − bearingMap − 90. Example: cog 45 and bearingMap 0 give
                    // −45, which is 45° clockwise from the top. The arc then sweeps from course
                    // toward the wind.
                    float iGrados = (270 - iBearingMap) % 360;
                    float arco = (float) Sailtracker.anguloAWaypoint(cog, meanWindDirection);
                    // A zero sweep would give an empty path for the angle label, so nothing is
                    // drawn.
                    if (arco != 0) {
                        canvas.drawArc(oval, iGrados, arco, false, paintDial);

                        anglePath.reset();
                        anglePath.addArc(oval, iGrados, arco);

                        canvas.drawTextOnPath(String.format("%01.0f\u00ba", Math.abs(arco)), anglePath, 0, 0, paintText);

                    }

                } else {
                    // (540 − meanAVR180) has the same sine and cosine as 180 − meanAVR180, so the
                    // bar lies along the relative true-wind line drawn above.
                    angulo = (float) ((180 + (360 - meanAVR180)) % 360 * Math.PI / 180);
                    double sinAngulo = Math.sin(angulo);
                    double cosAngulo = Math.cos(angulo);
                    vmgWind = Sailtracker.vmg(sog,cog,meanWindDirection);

                    canvas.drawLine(centerX, centerY, (float) (centerX + (vmgWind / maxSog) * (size / 2.0f - 10) * sinAngulo), (float) (centerY + (vmgWind / maxSog) * (size / 2.0f - 10) * cosAngulo), paintVmgLine);

                    float fPuntax, fPuntay;

                    if(vmgWind>0){
                        // The reference line stops at r − size/5, short of the rim, where the
                        // wind-mode labels sit.
                        fPuntax = (float) (centerX + (size / 2.0f -size/5) * sinAngulo);
                        fPuntay = (float) (centerY + (size / 2.0f -size/5) * cosAngulo);
                    }else{
                        fPuntax = (float) (centerX - (size / 2.0f -size/5) * sinAngulo);
                        fPuntay = (float) (centerY - (size / 2.0f -size/5) * cosAngulo);
                    }

                    // métrica en la parte mejor visible de la recta
                    vmgPath.reset();

                    // The label runs outward from the centre when trueWind is in 0..180 or VMG is
                    // negative, and inward otherwise, to pick which end of the line the text sits
                    // on.
                    if (trueWind >=0 && trueWind <180 || vmgWind < 0) {
                        vmgPath.moveTo(centerX, centerY);
                        vmgPath.lineTo(fPuntax,fPuntay);
                    }
                    else {
                        vmgPath.moveTo(fPuntax, fPuntay);
                        vmgPath.lineTo(centerX, centerY);
                    }


                    // Horizontal offset 20 moves the text away from the line's start point.
                    canvas.drawTextOnPath(String.format("VMG: %02.1f", Math.abs(vmgWind)), vmgPath, 20, -10, paintLabel);

                }
            }


            // waypoint
            if (showVMGWay && pro) {
                double sinAngulo;
                double cosAngulo;


                // With a waypoint, compass mode places it at waypointBearing − bearingMap
                // clockwise from the top, and wind mode places it at its angle from cog.
                if (waypointBearing != -1) {
                    vmgWaypoint = Sailtracker.vmg(sog, cog, waypointBearing);
                    if (!modoViento) {

                        angulo = (float) (((180 - (360 - bearingMap + waypointBearing)) % 360) * Math.PI / 180);
                    } else {
                        double anguloAWP = Sailtracker.anguloAWaypoint(cog, waypointBearing);
                        angulo = (float) ((180 - anguloAWP) % 360 * Math.PI / 180);
                    }

                } else {
                    // With no waypoint the VMG is 0, so the bar has no length, and angle 0 gives
                    // sin 0 and cos 1, which points the reference line straight down.
                    vmgWaypoint = 0;

                    angulo = 0;

                }

                sinAngulo = Math.sin(angulo);
                cosAngulo = Math.cos(angulo);


                canvas.drawLine(centerX, centerY, (float) (centerX + (vmgWaypoint / maxSog) * (size / 2.0f - 10) * sinAngulo),
                        (float) (centerY + (vmgWaypoint / maxSog) * (size / 2.0f - 10) * cosAngulo),
                        paintVmgWayLine);

                canvas.drawLine(centerX, centerY,
                        (float) (centerX + (size / 2.0f - 10) * sinAngulo),
                        (float) (centerY + (size / 2.0f - 10) * cosAngulo),
                        paintVmgWayArc);

                float fPuntax = (float) (centerX + (size / 2.0f -size/5) * sinAngulo);
                float fPuntay = (float) (centerY + (size / 2.0f -size/5) * cosAngulo);

                vmgPath.reset();
                vmgPath.moveTo(fPuntax, fPuntay);
                vmgPath.lineTo(centerX, centerY);

                // This label is printed signed, not as an absolute value, so a waypoint behind the
                // beam shows a negative VMG.
                canvas.drawTextOnPath(String.format("VMG: %02.1f", vmgWaypoint), vmgPath, -15, -10, paintLabel);
                if (!modoViento) {
                    RectF oval = new RectF(w / 2 - size / 3.0f, h / 2 - size / 3.0f, w / 2 + size / 3.0f, h / 2 + size / 3.0f);
                    // Same conversion as the course arc, but starting on the wind line:
                    // meanWindDirection − bearingMap − 90 in Android degrees, sweeping toward the
                    // waypoint at radius size/3.
                    iGradosPuntaFlecha = (270 - (360 + bearingMap - meanWindDirection)) % 360;
                    float arco = (float) Sailtracker.anguloAWaypoint(meanWindDirection, waypointBearing);
                    if (arco != 0) {
                        canvas.drawArc(oval, iGradosPuntaFlecha, arco, false, paintDial);


                        anglePath.reset();
                        anglePath.addArc(oval, iGradosPuntaFlecha, arco);

                        canvas.drawTextOnPath(String.format("%01.0f\u00ba", Math.abs(arco)), anglePath, 0, 0, paintText);

                    }
                }
            }


            // viento real
            if (showVientoReal) {
                if (modoViento && pro) {
                    windArcPath.reset();
                    // The oval is inset size/6 at left and top but size/7 at right and bottom,
                    // which shifts the text arc off-centre.
                    RectF oval = new RectF(w / 2 - size / 2.0f + size / 6.0f, h / 2 - size / 2.0f + size / 6.0f, w / 2 + size / 2.0f - size / 7.0f, h / 2 + size / 2.0f - size / 7.0f);
                    // The arc starts at 9 o'clock (−180) and sweeps +180 through 12 o'clock, so
                    // the true-wind text runs across the top.
                    windArcPath.addArc(oval, -180, 180);
                    DecimalFormat df = new DecimalFormat("000");
                    DecimalFormat ds = new DecimalFormat("00.0");


                    String velocidadViento = ds.format(vvr);
                    // Values above 180 are folded to 360 minus the value before formatting; "000"
                    // pads to three digits, e.g. 45 → "045".
                    if(meanAVR180>180) {
                        canvas.drawTextOnPath(((df.format(360 - meanAVR180)) + "\u00ba" + " " + velocidadViento), windArcPath, Sailtracker.convertDpToPixel(-6, getContext()), Sailtracker.convertDpToPixel(-8, getContext()), paintBearingText);
                    }
                    else {
                        canvas.drawTextOnPath(((df.format(meanAVR180)) + "\u00ba" + " " + velocidadViento), windArcPath, Sailtracker.convertDpToPixel(-6, getContext()), Sailtracker.convertDpToPixel(-8, getContext()), paintBearingText);
                    }

                } else {


                    double sinAngulo;
                    double cosAngulo;
                    // Same placement as the true-wind line, so the speed text runs outward along
                    // that line from the centre.
                    angulo = (float) (((180 - (360 - bearingMap + meanWindDirection)) % 360) * Math.PI / 180);

                    // Viento real
                    sinAngulo = Math.sin(angulo);
                    cosAngulo = Math.cos(angulo);

                    float fPuntax = (float) (centerX + sinAngulo * (size / 2.0f));
                    float fPuntay = (float) (centerY + cosAngulo * (size / 2.0f));
                    bearingPath.reset();
                    bearingPath.moveTo(centerX, centerY);
                    bearingPath.lineTo(fPuntax, fPuntay);

                    // Offsets are in dp and converted here, unlike the raw pixel offsets used for
                    // the dial labels.
                    canvas.drawTextOnPath(String.format("%03.1f Kn", vvr), bearingPath, Sailtracker.convertDpToPixel(2, getContext()), Sailtracker.convertDpToPixel(-4, getContext()), paintBearingText);


                }

            }

            // Viento aparente
            if (modoViento) {
                windArcPath.reset();
                RectF oval = new RectF(w / 2 - size / 2.0f + size / 7.0f, h / 2 - size / 2.0f + size / 7.0f, w / 2 + size / 2.0f - size / 7.0f, h / 2 + size / 2.0f - size / 7.0f);
                // A −180 sweep from 9 o'clock goes anticlockwise through 6 o'clock, so the
                // apparent-wind text runs along the bottom half, opposite the true-wind text.
                windArcPath.addArc(oval, -180, -180);
                DecimalFormat df = new DecimalFormat("000");
                DecimalFormat ds = new DecimalFormat("00.0");


                String bearingWind = df.format(meanAVA);
                // "00.0" pads the speed, e.g. 7.3 → "07.3"; DecimalFormat rounds half-even.
                String velocidadViento = ds.format(vva);
                switch (amura) {
                    case 'L':
                        canvas.drawTextOnPath((bearingWind + "\u00ba" + " " + velocidadViento), windArcPath, Sailtracker.convertDpToPixel(-3, getContext()), Sailtracker.convertDpToPixel(12, getContext()), paintAvaText);
                        break;
                    default:
                        canvas.drawTextOnPath((bearingWind + "\u00ba" + " " + velocidadViento), windArcPath, Sailtracker.convertDpToPixel(-3, getContext()), Sailtracker.convertDpToPixel(12, getContext()), paintAvaText);
                        break;

                }
                if (showVientoReal) {
                    oval = new RectF(w / 2 - size / 3.0f, h / 2 - size / 3.0f, w / 2 + size / 3.0f, h / 2 + size / 3.0f);
                    // The arc starts at the mean relative true wind in Android degrees: 270
                    // corresponds to straight up, so meanAVR180 0 starts at the top.
                    float iGradosStartArc = (270 + meanAVR180) % 360;
                    float anguloAwA;
                    // The arc sweeps from the true wind towards the apparent wind, whichever is
                    // larger.
                    anguloAwA = (float) Sailtracker.anguloAWaypoint(meanAVR180, meanAVA);
                    // Gaps of 2° or less are skipped, so nearly aligned winds draw no arc or
                    // label.
                    if (anguloAwA >2 || anguloAwA< -2) {
                        canvas.drawArc(oval, iGradosStartArc, anguloAwA, false, paintDial);


                        anglePath.reset();
                        anglePath.addArc(oval, iGradosStartArc, anguloAwA);
                        canvas.drawTextOnPath(String.format("%01.0f\u00ba", Math.abs(anguloAwA)), anglePath, 0, Sailtracker.convertDpToPixel(2, getContext()), paintText);

                    }
                }


            }


        } catch (ConcurrentModificationException e) {
            // Exceptions are only logged: the layers after the failure are missing for this frame,
            // and the next onDraw starts again from the top.
            e.printStackTrace();
        } catch (NullPointerException e) {
            e.printStackTrace();
        } catch (OutOfMemoryError e) {
            e.printStackTrace();
        }


    }

    /**
     * The light colours are written into the same Paint objects used for the live layers and for
     * the cached face.
     */
    public void setColorModoViento(boolean bViento) {
        if (bViento) {
            paintDial.setColor(Color.WHITE);
            paintSmallText.setColor(0xFFD9D9D9);
            paintNumber.setColor(Color.WHITE);
            paintText.setColor(Color.WHITE);
            paintBearingText.setColor(0xFFCC0000);
            paintLabel.setColor(Color.WHITE);
            paintText.setColor(Color.WHITE);
        } else {
            // Leaving wind mode re-runs initPaints, which restores every paint to its default
            // rather than undoing only the changes above.
            initPaints();
        }

        // Forces the next onDraw to rebuild dialBitmap with the new colours. No redraw is
        // requested here.
        dirty = true;
    }

    public float getAVR180() {
        return avr180;
    }

    /**
     * Uses the current hdt and bearingMap, so setHDT and setBearingMap should be called before
     * this for the same sample.
     */
    public void setAVR180(float avr180) {
        this.avr180 = avr180;
        // Normalises heading + relative angle into 0..360 for hdt in 0..360 and avr180 within
        // ±360. Example: hdt 350 and avr180 −30 give (350 + 360 − 30) % 360 = 320; hdt 350 and
        // avr180 30 give 380 % 360 = 20.
        if (this.avr180 < 0) {
            trueWind = (hdt + 360 + this.avr180) % 360;
        } else {
            trueWind = (hdt + this.avr180) % 360;
        }

        windHistory.add(trueWind);
        // Stores (240 − bearingMap + trueWind) % 360; e.g. bearingMap 0 and trueWind 20 store 260.
        bearingHistory.add((600 - (bearingMap + 360 - trueWind)) % 360);
        avr180History.add(this.avr180);

        // Each mean is recomputed on every new sample from whatever the history currently holds.
        // The angles are averaged as directions, from the sums of sines and cosines, so samples
        // either side of north or of ±180 keep their side; meanBearing is a plain average.
        meanAVR180 = 0;
        float cosAVR180 = 0;
        Iterator<Float> itAWA = avr180History.iterator();
        while (itAWA.hasNext()) {
            float aOut = itAWA.next();
            meanAVR180 = (float) Math.sin(Math.toRadians(aOut)) + meanAVR180;
            cosAVR180 = (float) Math.cos(Math.toRadians(aOut)) + cosAVR180;
        }
        meanAVR180 = (float) Math.toDegrees(Math.atan2(meanAVR180, cosAVR180));

        meanBearing = 0;
        Iterator<Float> itBearing = bearingHistory.iterator();
        while (itBearing.hasNext()) {
            float aOut = itBearing.next();
            meanBearing = aOut + meanBearing;
        }
        // Divides by the current history size, which is at least one because a sample was just
        // added.
        meanBearing = meanBearing / (float) bearingHistory.size();


        meanWindDirection = 0;
        float cosWind = 0;
        Iterator<Float> itWind = windHistory.iterator();
        while (itWind.hasNext()) {
            float aOut = itWind.next();
            meanWindDirection = (float) Math.sin(Math.toRadians(aOut)) + meanWindDirection;
            cosWind = (float) Math.cos(Math.toRadians(aOut)) + cosWind;
        }
        // Shifted into 0..360 for use as a compass direction. Example: samples 350 and 10 give a
        // sine sum of 0 and a cosine sum of about 1.97, so the mean is 0 rather than 180.
        meanWindDirection = (float) (Math.toDegrees(Math.atan2(meanWindDirection, cosWind)) + 360) % 360;

    }

    public float getVVR() {
        return vvr;
    }

    /**
     * -1 is mapped to 0, so the displayed speed never shows that value.
     */
    public void setVVR(float vvr) {
        this.vvr = vvr;
        if (this.vvr == -1) {
            this.vvr = 0;
        }
    }

    public boolean isBshowVientoReal() {
        return showVientoReal;
    }

    public void setBshowVientoReal(boolean bshowVientoReal) {
        this.showVientoReal = bshowVientoReal;
    }

    public boolean isBshowVMGWind() {
        return showVMGWind;
    }

    public void setBshowVMGWind(boolean bshowVMGWind) {
        this.showVMGWind = bshowVMGWind;
    }

    public boolean isBshowVMGWay() {
        return showVMGWay;
    }

    public void setBshowVMGWay(boolean bshowVMGWay) {
        this.showVMGWay = bshowVMGWay;
    }

    /**
     * The comparison with lastBearingMap in onDraw turns any change into a rebuild of the dial
     * face; no redraw is requested here.
     */
    public void setBearingMap(float bearing) {
        bearingMap = bearing;

    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);

        // The dial diameter is the smaller of the padded width and height, e.g. 400 for a padded
        // 400×600 view. It stays 0 until the first layout.
        size = Math.min((float) w - (getPaddingLeft() + getPaddingRight()), (float) h - (getPaddingTop() + getPaddingBottom()));

    }

    /**
     * The only setter here that calls invalidate, so a tack change repaints immediately.
     */
    public void setAmura(char amura)
    {
        this.amura = amura;
        invalidate();
    }



    /**
     * Read only by setAVR180 to turn the relative true wind into a compass direction.
     */
    public void setHDT(float hdt)
    {

        this.hdt = hdt;


    }
    /**
     * Recolours the paints and marks the face dirty, so the next onDraw rebuilds it for the chosen
     * mode.
     */
    public void setModoViento(boolean bModoViento){
        modoViento = bModoViento;
        setColorModoViento(modoViento);
    }

}
