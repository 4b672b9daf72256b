package telleria.sailtracker;

/**
 * Declaración de permisos para recepción de mensajes de GCM.
 * 
 * Permisos:
 * <p>
 * <ul>
 * <li><b>*</b> {@link permission#C2D_MESSAGE} </ul>
 */
public final class Manifest {
	public static final class permission {
		/**
		 * Permission string for receiving GCM messages; it must match the name declared in the app
		 * manifest.
		 */
		public static final String C2D_MESSAGE = "telleria.sailtracker.permission.C2D_MESSAGE";
	}
}
