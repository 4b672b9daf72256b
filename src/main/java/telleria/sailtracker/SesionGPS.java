package telleria.sailtracker;

import java.io.Serializable;
import java.text.DateFormat;
import java.text.ParseException;
import java.text.ParsePosition;

/**
 * Natural order is newest first: compareTo compares the other session's date with this one.
 */
public class SesionGPS implements Comparable, Serializable {

	private String Fichero = null;
	private String Fecha = null;
	private boolean activo = true;
	private String Size = null;
	private String Titulo = null;
	private String Comentario = null;
	private boolean checked;

	public SesionGPS(String fichero, String titulo, String comentario, String fecha,
			String size, boolean activo) {
		super();
		this.Fichero = fichero;
		this.Fecha = fecha;
		this.Titulo = titulo;
		this.Comentario = comentario;
		this.Size = size;
		this.activo = activo;
		this.checked = false;
	}

	public boolean isActivo() {
		return activo;
	}

	public String getFecha() {
		return Fecha;
	}

	public void setFecha(String fecha) {
		this.Fecha = fecha;
	}

	public String getFichero() {
		return Fichero;
	}

	public void setFichero(String fichero) {
		this.Fichero = fichero;
	}

	public String getTitulo() {
		return Titulo;
	}			

	public void setTitulo(String titulo) {
		this.Titulo = titulo;
	}


	public String getComentario() {
		return Comentario;
	}

	public void setComentario(String comentario) {
		this.Comentario = comentario;
	}

	public String getSize() {
		return Size;
	}

	public void setSize(String size) {
		this.Size = size;
	}

	@Override
	public int compareTo(Object another) {
		int resultado = 0;
		SesionGPS sesion = (SesionGPS)another;		

		// Dates are parsed with the device's default date-time format, so they must have been
		// written in that same format. A date that does not parse sorts after every date that
		// does and equal to another such date, so the order stays consistent for sorting.
		DateFormat df = DateFormat.getDateTimeInstance();
		try {
			resultado = df.parse(sesion.getFecha()).compareTo(df.parse(this.getFecha()));
		} catch (ParseException e) {
			e.printStackTrace();
			resultado = Boolean.compare(df.parse(this.getFecha(), new ParsePosition(0))==null, df.parse(sesion.getFecha(), new ParsePosition(0))==null);
		}

		return resultado;
	}

	public boolean isChecked() {
		return checked;
	}

	public void setChecked(boolean checked) {
		this.checked = checked;
	}	

}
