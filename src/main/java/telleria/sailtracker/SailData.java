/*
 * One serializable record of sailing readings: speed and course over ground, wind angle and speed,
 * water temperature, depth and position, stamped with its creation time. The Position constructor
 * turns hemisphere-tagged coordinates into signed degrees, with south and west negative. The wind
 * getters fall back to the AVA and VVA fields when their main value is zero, and getDate parses
 * the time string when no date is set. The toString variants join different subsets of the fields
 * into newline-separated text.
 */
package telleria.sailtracker;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.Date;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

public class SailData implements Serializable {

	/**
	 * Identifies the serialized form; instances written with a different value fail to
	 * deserialize.
	 */
	private static final long serialVersionUID = 5030868461885430013L;
	private static final String newline = "\n";
	private Date date;
	/**
	 * Used only while date is null: getDate parses it as "HH:mm:ss" and getTime returns it
	 * unchanged.
	 */
	private String time;

	private double SOG;
	private double COG;
	private double AVA;
	private double AVR;
	private double VVA;
	private double VVR;
	private double Profundidad;
	private double Temperatura;
	private double Latitud;
	private double Longitud;

	public SailData(double SOG, double COG, double AVR, double VVR,
			double temperatura, double profundidad, double latitud,
			double longitud) {
		super();
		this.SOG = SOG;
		this.COG = COG;
		this.AVR = AVR;
		this.VVR = VVR;
		this.Temperatura = temperatura;
		this.Profundidad = profundidad;
		this.Latitud = latitud;
		this.Longitud = longitud;

		// Stamps the record with the moment it is built.
		this.date = new Date();
	}

	public SailData(double SOG, double COG, double AVR, double VVR,
			double temperatura, double profundidad, Position pos) {
		super();
		this.SOG = SOG;
		this.COG = COG;
		this.AVR = AVR;
		this.VVR = VVR;
		this.Temperatura = temperatura;
		this.Profundidad = profundidad;
		this.date = new Date();

		this.Latitud = pos.getLatitude();
		this.Longitud = pos.getLongitude();
		
		// The sign comes from the hemisphere, so a latitude of 43.3 marked SOUTH is stored as
		// -43.3.
		if (pos.getLatHemisphere() == CompassPoint.SOUTH){
			Latitud = -Latitud;
		} 
		
		if (pos.getLonHemisphere() == CompassPoint.WEST){
			Longitud = -Longitud;
		}
	}
	

	public Date getDate() {
		if (this.date != null) {
			return this.date;
		} else
			try {
				// Parsing only a time of day gives a Date on the epoch day in the default time
				// zone; on a ParseException the date stays null and null is returned.
				this.date = new SimpleDateFormat("HH:mm:ss").parse(this.time);
			} catch (ParseException e) {
				e.printStackTrace();
			}

		return this.date;
	}

	public void setDate(Date date) {
		this.date = date;
	}

	public double getSOG() {
		return SOG;
	}

	public void setSOG(double sOG) {
		SOG = sOG;
	}

	public double getCOG() {
		return COG;
	}

	public void setCOG(double cOG) {
		COG = cOG;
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
		Profundidad = profundidad;
	}

	public String getTime() {
		if (this.date != null) {
			// Short date and medium time in the default locale, so the text varies by device
			// settings.
			return DateFormat.getDateTimeInstance(DateFormat.SHORT,
					DateFormat.MEDIUM).format(this.date);
		} else {
			return time;
		}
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

	public double getAVR() {
		// Zero is treated as "no value" and AVA is returned instead, so a genuine angle of 0 also
		// falls through to AVA.
		if (AVR == 0) {
			return AVA;
		} else {
			return AVR;
		}
	}

	public void setAVR(double aVR) {
		AVR = aVR;
	}

	/**
	 * Same zero fallback as getAVR, to VVA.
	 */
	public double getVVR() {
		if (VVR == 0) {
			return VVA;
		} else {
			return VVR;
		}
	}

	public void setVVR(double vVR) {
		VVR = vVR;
	}

	@Override
	public String toString() {

		// TWA and TWS use %s on the raw AVR and VVR fields, not the getters, so no fallback
		// applies and they print full doubles such as "45.0"; the coordinates show four decimals,
		// so 43.123456 prints "43.1235".
		return getTime() + newline
				+ String.format("Lat=%02.04f, Long=%02.04f", Latitud, Longitud)
				+ newline + String.format("COG=%02.01f, SOG=%02.01f", COG, SOG)
				+ newline + String.format("TWA=%s, TWS=%s", AVR, VVR) + newline
				+ String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
	}

	/**
	 * The same text as toString without the leading time line.
	 */
	public String toStringSinTime() {
		return String.format("Lat=%02.04f, Long=%02.04f", Latitud, Longitud)
				+ newline + String.format("COG=%02.01f, SOG=%02.01f", COG, SOG)
				+ newline + String.format("TWA=%s, TWS=%s", AVR, VVR) + newline
				+ String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
	}
	
	/**
	 * Drops both the time and the position lines.
	 */
	public String toStringCorto() {
		return String.format("COG=%02.01f, SOG=%02.01f", COG, SOG) + newline
				+ String.format("TWA=%s, TWS=%s", AVR, VVR) + newline 
				+ String.format("Temp=%s, Depth=%s", Temperatura, Profundidad);
	}

	public String toStringPosicion() {
		// Coordinates only, on one line separated by a space instead of a comma.
		return String.format("Lat=%02.04f Long=%02.04f",Latitud, Longitud);
	}
}
