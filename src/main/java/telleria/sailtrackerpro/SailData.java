/*
 * Holds one sailing sample, with speed and course over ground, wind angle and speed, water
 * temperature, depth and a decimal-degree position, stamped with the moment it was built, and
 * renders it as text. Both constructors set the stamp to the current time, and the Position
 * variant turns hemispheres into signed degrees. Readers get the stamp from getDate and getTime,
 * the wind from getAVR and getVVR with a fallback, and display text from the toString variants.
 */
package telleria.sailtrackerpro;

import android.util.Log;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

/**
 * Clase que contiene los datos básicos de la navegación como localización y velocidades
 */

public class SailData implements Serializable {
    private double SOG; //Velocidad sobre el fondo Speed over ground
    private double COG;//Rumbo sobre el fondo Course over Ground
    private double Temperatura; //Temperatura
    private double Profundidad; //Profundidad
    private double Latitud; //Latitud en grados decimales
    private double Longitud; //Longitud  en grados decimales
    private double AVR; //Ángulo relativo del viento
    /**
     * Returned by getAVR when AVR is exactly zero; VVA plays the same role for VVR.
     */
    private double AVA; //Ángulo absoluto del viento, usado si AVR es 0
    /**
     * Raw time text, used only while date is null: getDate parses it and getTime returns it
     * unchanged.
     */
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

    public SailData(double SOG, double COG, double AVR, double VVR, double Temperatura, double Profundidad, Position rmc) {
        this.SOG = SOG;
        this.COG = COG;
        this.AVR = AVR;
        this.VVR = VVR;
        this.Temperatura = Temperatura;
        this.Profundidad = Profundidad;
        date = new Date();
        Latitud = rmc.getLatitude();
        Longitud = rmc.getLongitude();
        // Latitude 43.3 with hemisphere SOUTH is stored as -43.3; NORTH and EAST leave the values
        // as read.
        if (rmc.getLatHemisphere() == CompassPoint.SOUTH)
            Latitud = -Latitud;
        if (rmc.getLonHemisphere() == CompassPoint.WEST)
            Longitud = -Longitud;

    }

    /**
     * Parses time only when no Date is held and stores the result in date, so later getTime calls
     * format that Date instead of returning the raw text.
     */
    public Date getDate() {
        if (date != null)
            return date;
        else {
            {
                // A time-only pattern yields a Date on the epoch day: "14:05:30" becomes 14:05:30
                // on 1 January 1970 in the default time zone.
                SimpleDateFormat formatter = new SimpleDateFormat("HH:mm:ss");
                try {
                    date = formatter.parse(time);
                } catch (ParseException e) {
                    // On failure date stays null and null is returned.
                    e.printStackTrace();
                }
            }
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
     * Uses the default locale with a short date and a medium time, so seconds are shown.
     */
    public String getTime() {
        if (date != null)
            return DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.MEDIUM).format(date);
        else return time;
    }

    public double getLatitud() {
        return Latitud;
    }

    public void setLatitud(double latitud) {
        Latitud = latitud;
    }

    public double getLongitud() {
        return Longitud;
    }

    public void setLongitud(double longitud) {
        Longitud = longitud;
    }

    /**
     * Exact comparison: 35.0 is returned as is, while 0.0 or -0.0 yields AVA.
     */
    public double getAVR() {
        if (AVR == 0.0) {
            return AVA;
        } else return AVR;
    }

    public void setAVR(double AVR) {
        this.AVR = AVR;
    }

    public double getVVR() {
        if (VVR == 0.0) {
            return VVA;
        } else return VVR;
    }

    public void setVVR(double VVR) {
        this.VVR = VVR;
    }

    private static final long serialVersionUID = 5030868461885430013L;
    private static final String newline = "\n";

    @Override
    public String toString() {
        // Reads AVR and VVR directly, so the getters' fallback is not applied; %02.04f prints four
        // decimals (43.36 becomes 43.3600) and %02.01f prints one (6.84 becomes 6.8), with the
        // default locale's decimal separator.
        String resultado = getTime() + newline + String.format("Lat=%02.04f, Long=%02.04f", Latitud, Longitud) +
                newline + String.format("COG=%02.01f, SOG=%02.01f", COG, SOG) + newline +
                String.format("TWA=%s, TWS=%s", AVR, VVR) + newline + String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
        // Every call writes the full text to the Android log at info level.
        Log.i("SailData.toString", resultado);
        return resultado;
    }

    public String toStringSinTime() {
        // Same lines as toString, without the timestamp and without logging.
        return String.format("Lat=%02.04f, Long=%02.04f", Latitud, Longitud)
                + newline + String.format("COG=%02.01f, SOG=%02.01f", COG, SOG)
                + newline + String.format("TWA=%s, TWS=%s", AVR, VVR)
                + newline + String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
    }

    public String toStringCorto() {
        return String.format("COG=%02.01f, SOG=%02.01f", COG, SOG) + newline +
                String.format("TWA=%s, TWS=%s", AVR, VVR) + newline + String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
    }
    /**
     * Position only, with a space rather than a comma between the two values.
     */
    public String toStringPosicion() {
        return String.format("Lat=%02.04f Long=%02.04f", Latitud, Longitud);
    }

}
