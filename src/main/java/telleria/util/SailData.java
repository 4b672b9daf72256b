/*
 * Keeps a single navigation reading (ground speed and course, wind angle and speed, temperature,
 * depth, and signed latitude and longitude in decimal degrees) together with the Date it was
 * created, and formats it for display. The constructors stamp the current time, and the
 * Position-based one derives signs from the hemispheres. getDate falls back to parsing the time
 * string, and the wind getters fall back to AVA and VVA when the relative values are zero.
 */
package telleria.util;

import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

public class SailData implements Serializable {

    private double SOG; //Velocidad sobre el fondo Speed over ground
    private double COG;//Rumbo sobre el fondo Course over Ground
    private double Temperatura; //Temperatura
    private double Profundidad; //Profundidad
    private double Latitud; //Latitud en grados decimales
    private double Longitud; //Longitud  en grados decimales
    private double AVR; //Ángulo relativo del viento
    private double AVA; //Ángulo absoluto del viento, usado si AVR es 0
    private String time;//fecha o tiempo en que se ha obtenido
    private Date date; //el tiempo en que se ha obtenido, se formatea al presentarlo
    private double VVR; //Velocidad relativa del viento
    private double VVA; //Velocidad absoluta del viento, usada si VVR es 0


    public SailData(double SOG, double COG, double AVR, double VVR, double Temperatura, double Profundidad, double Latitud, double Longitud) {
        this.SOG = SOG;
        this.COG = COG;
        this.AVR = AVR;
        this.VVR = VVR;
        this.Temperatura = Temperatura;
        this.Profundidad = Profundidad;
        this.Latitud = Latitud;
        this.Longitud = Longitud;
        this.date = new Date();

    }
    /**
     * Takes its coordinates from a parsed Position and applies hemisphere signs to them.
     */
    public SailData(double SOG, double COG, double AVR, double VVR, double Temperatura, double Profundidad, Position rmc) {
        this.SOG = SOG;
        this.COG = COG;
        this.AVR = AVR;
        this.VVR = VVR;
        this.Temperatura = Temperatura;
        this.Profundidad = Profundidad;
        date = new Date();
        this.Latitud = rmc.getLatitude();
        this.Longitud = rmc.getLongitude();
        // South makes latitude negative and West makes longitude negative, so a longitude of 3.8
        // with WEST is stored as -3.8.
        if (rmc.getLatHemisphere()== CompassPoint.SOUTH)
            Latitud = -Latitud;
        if (rmc.getLonHemisphere()== CompassPoint.WEST)
            Longitud=-Longitud;

    }
    /**
     * Both constructors fill date, so the parse branch runs only after setDate(null) or when an
     * instance is restored with no date.
     */
    public Date getDate() {
        if (date!= null)
        return date;
    else {
            // The pattern holds only hours, minutes and seconds, so the resulting Date falls on 1
            // January 1970 in the default zone.
            SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
            // A successful parse is cached in date; on a ParseException the stack trace is printed
            // and null is returned.
            try { date = formatter.parse(time); } catch (ParseException e) { e.printStackTrace(); }
            return date;
        }
    }
    public void setDate(Date date) {
        this.date = date;
    }


    public double getSOG() {
        return SOG;
    }

    public void setSOG(double SOG) {
        this.SOG = SOG;
    }

    public double getCOG() {
        return COG;
    }

    public void setCOG(double COG) {
        this.COG = COG;
    }

    public double getTemperatura() {
        return Temperatura;
    }

    public void setTemperatura(double temperatura) {
        this.Temperatura = temperatura;
    }

    public double getProfundidad() {
        return Profundidad;
    }

    public void setProfundidad(double profundidad) {
        this.Profundidad = profundidad;
    }

    /**
     * Returns default-locale text with SHORT date and MEDIUM time styles, and falls back to the
     * raw time string only when no Date is held.
     */
    public String getTime() {
        if (date!=null)
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
        else return time;
    }


    public double getLatitud() {
        return Latitud;
    }

    public void setLatitud(double latitud) {
        this.Latitud = latitud;
    }

    public double getLongitud() {
        return Longitud;
    }

    public void setLongitud(double longitud) {
        this.Longitud = longitud;
    }

    /**
     * Treats 0.0 as no value: AVR 0.0 returns AVA, and AVR 40.0 returns 40.0.
     */
    public double getAVR() {
        if (AVR==0.0)
        {return AVA;}
        else return AVR;
    }

    public void setAVR(double AVR) {
        this.AVR = AVR;
    }

    /**
     * Wind speed follows the same rule, so a VVR of exactly 0.0 yields VVA.
     */
    public double getVVR() {
        if (VVR==0.0)
        {return VVA;}
        else return VVR;
    }

    public void setVVR(double VVR) {
        this.VVR = VVR;
    }
    /**
     * Kept constant so stored instances keep deserializing after compatible field changes.
     */
    private static final long serialVersionUID = 5030868461885430013L;
    private static final String newline = "\n";
    @Override
    public String toString() {
        // Prints AVR and VVR as stored, bypassing the getter fallback; coordinates get four
        // decimals and course and speed get one, while %s gives Double.toString output such as
        // 18.0 for temperature and depth.
        String resultado = getTime() +newline+ String.format("Lat=%02.04f, Long=%02.04f", Latitud, Longitud) +
                newline + String.format("COG=%02.01f, SOG=%02.01f", COG, SOG) + newline +
                String.format("TWA=%s, TWS=%s", AVR, VVR) + newline + String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
        // Logged at info level on each call.
        Log.i("SailData.toString", resultado);
        return resultado;
    }

    public String toStringSinTime() {
        // Gives the toString text minus the timestamp line, and is not logged.
        return String.format("Lat=%02.04f, Long=%02.04f", Latitud, Longitud) +newline + String.format("COG=%02.01f, SOG=%02.01f", COG, SOG)+ newline +String.format("TWA=%s, TWS=%s", AVR, VVR) + newline + String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
    }
    public String toStringCorto() {
        // Gives course, speed, wind, temperature and depth, with no timestamp or position.
        return String.format("COG=%02.01f, SOG=%02.01f", COG, SOG)+ newline +String.format("TWA=%s, TWS=%s", AVR, VVR) + newline + String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
    }
    /**
     * Gives a single-line position with a space, not a comma, between the two values.
     */
    public String toStringPosicion() {
        return String.format("Lat=%02.04f Long=%02.04f", Latitud, Longitud);
    }

}
