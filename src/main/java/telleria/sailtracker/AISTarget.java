/*
 * Holds the latest known state of one AIS station, keyed by its MMSI, and merges decoded AIS
 * messages into it. Each updateFrom_ method copies the fields its message type carries, turns raw
 * coordinates into degrees through setLongitudeLatitude, sets the station kind and stamps
 * lastSeen; fields a message lacks keep their earlier values. Static data and the last fix can be
 * written to and read back from an AISBD store by MMSI. Lookup methods turn numeric codes into
 * display text, and the distance field, filled in from outside, orders targets through the nested
 * comparator.
 */
package telleria.sailtracker;

import com.aisparser.Message1;
import com.aisparser.Message18;
import com.aisparser.Message19;
import com.aisparser.Message2;
import com.aisparser.Message21;
import com.aisparser.Message24;
import com.aisparser.Message3;
import com.aisparser.Message4;
import com.aisparser.Message5;
import com.aisparser.Message9;

import java.util.Calendar;
import java.util.Comparator;

import net.sf.marineapi.nmea.util.CompassPoint;
import net.sf.marineapi.nmea.util.Position;

public class AISTarget 
{
	/**
	 * Station kinds stored in tipo; each updateFrom_ method sets one according to the message type
	 * it handles.
	 */
	public static final int AISTypeVessel = 1;
	public static final int AISTypeBaseStation = 2;
	public static final int AISTypeSAR = 3;
	public static final int AISTypeAtoN = 4;
	public static final int AISTypeMobileAIS = 16;
	
	/**
	 * Values for classType; 0 means neither, which is what base station reports set.
	 */
	public static final int AISClassA=1;
	public static final int AISClassB=2;
	
	/**
	 * Fields that hold -1 have not been supplied by any message yet; the list view tests
	 * dimensions and imo against -1 before showing them.
	 */
	int tipo = AISTypeVessel;
	int classType=0;
	/**
	 * Device time in milliseconds of the last applied message, or the value loaded from AISBD; it
	 * stays -1 until one of these happens.
	 */
	long lastSeen = -1;
	long mmsi = -1;
	/**
	 * Signed decimal degrees, negative for south or west; they are written only together with
	 * position or when loading from AISBD.
	 */
	private double longitude = -1;
	private double latitude = -1;
	int navStatus = -1;
	int altitude = -1;
	int rateOfTurn = -1;
	int sog=-1;
	int posAcc=-1;
	/**
	 * Built from the same coordinates as latitude and longitude; it stays null until a first
	 * report with valid coordinates arrives.
	 */
	private Position position;
	int posType=-1;
	int cog=-1;
	int trueHeading=-1;  
	int utcSec=-1;
	int regional=-1;
	int regional1=-1;
	int regional2=-1;
	int raim=-1; 
	int syncState=-1;
	int slotTimeout=-1;
	int subMessage=-1;
	
	int version = -1;
	int commState = -1;
	
	//Static datas.
	long imo = -1L;
	String callsign = "";
	/**
	 * Default shown until a message or the database supplies a name; setName never replaces it
	 * with null or empty text.
	 */
	private String name = "Name unknown";
	private String nameExt = "";
	int shipType = -1;
	int dimBow = -1;
	int dimStern = -1;
	int dimPort = -1;
	int dimStarboard = -1;
	long eta = -1;
	int draught = -1;
	String destination = "";
	int dte = -1;
	int spare = -1;
	int atonType = -1;
	int keep = -1;
	int slotIncrement = -1;
	int numSlots = -1;
	int unitFlag = -1;
	int displayFlag = -1;
	int dscFlag = -1;
	int bandFlag = -1;
	int msg22Flag = -1;
	int modeFlag = -1;
	int assigned = -1;
	int spare2 = -1;
	int virtualFlag = -1;
	int spare1 = -1;
	int offPosition = -1;
	
	//Calculated
	double distance = 0;

	/**
	 * Only the MMSI is set here; every other field keeps its default until an update or
	 * loadDatafromAISBD fills it.
	 */
	public AISTarget(long mmsi) {
		this.mmsi = mmsi;
	}

	public Position getPosition()
	{
		return position;
	}

	public double getLongitude() {
		return longitude;
	}

	public double getLatitude() {
		return latitude;
	}
	
    /**
     * Splits signed degrees into a magnitude and a hemisphere for Position, e.g. lon -3.5 becomes
     * 3.5 WEST and lat 43.2 becomes 43.2 NORTH; zero counts as NORTH or EAST.
     */
    public void setLongitudeLatitude(double lon, double lat) {
    	CompassPoint hem_lat = (lat<0)? CompassPoint.SOUTH : CompassPoint.NORTH;
        CompassPoint hem_lon = (lon<0)? CompassPoint.WEST : CompassPoint.EAST;
        double math_lat = Math.abs(lat);
        double math_lon = Math.abs(lon);
        // An out-of-range coordinate, such as the not-available 91 and 181, is only logged;
        // latitude, longitude and position keep their previous values.
        try {
			position = new Position(math_lat,hem_lat, math_lon,hem_lon);
			latitude = lat;
			longitude = lon;
		} catch (IllegalArgumentException e) {e.printStackTrace();}
    }

	private void updateLastSeen()
	{
		// Uses the device clock at the moment the update is applied, not any time carried in the
		// message, so it marks when the data was received.
		lastSeen = Calendar.getInstance().getTimeInMillis();
	}
	
	/**
	 * Maps navStatus codes 0 to 8 to readable text for the list row.
	 */
	public String getEstadoNavegacion()
	{
		String status="-";
		// Codes not listed, including the initial -1 and the reserved 9 and 10, leave the "-"
		// placeholder.
		switch (navStatus) {
		case 0:
			status = "Under way using engine";
			break;
		case 1:
			status = "At Anchor";
			break;
		case 2:
			status = "Not under command";
			break;
		case 3:
			status = "Restricted manoeuverability";
			break;
		case 4:
			status = "Constrained by her draught";
			break;
		case 5:
			status = "Moored";
			break;
		case 6:
			status = "Aground";
			break;
		case 7:
			status = "Engaged in Fishing";
			break;
		case 8:
			status = "Under way sailing";
			break;
		default:
			break;
		}
		return status;
	}

	/**
	 * Class A position report: marks the target as a class A vessel and overwrites every motion
	 * and radio field. The raw integers count ten-thousandths of a minute, so dividing by 600000
	 * gives degrees, e.g. 1800000 becomes 3.0.
	 */
	public void updateFrom_Message1(Message1 message) {
		tipo = AISTypeVessel;
		classType=AISClassA;
		navStatus=message.nav_status();
		rateOfTurn=message.rot();
		sog=message.sog();
		posAcc=message.pos_acc();
		cog=message.cog();
		trueHeading=message.true_heading();
		utcSec=message.utc_sec();
		regional=message.regional();
		spare=message.spare();
		raim=message.raim();
		syncState=message.sync_state();
		slotTimeout=message.slot_timeout();
		subMessage = message.sub_message();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0), message.latitude()/(60.0*10000.0));
		updateLastSeen();
	}

	/**
	 * Stores the same fields with the same conversion as message 1; the position is set earlier in
	 * the sequence, but the end state is the same.
	 */
	public void updateFrom_Message2(Message2 message) {
		tipo = AISTypeVessel;
		classType=AISClassA;
		navStatus=message.nav_status();
		rateOfTurn=message.rot();
		sog=message.sog();
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0), message.latitude()/(60.0*10000.0));
		cog=message.cog();
		trueHeading=message.true_heading();
		utcSec=message.utc_sec();
		regional=message.regional();
		spare=message.spare();
		raim=message.raim();
		syncState=message.sync_state();
		slotTimeout=message.slot_timeout();
		subMessage = message.sub_message();
		updateLastSeen();
	}
	
	/**
	 * Like message 1, except that slot increment, number of slots and keep are stored in place of
	 * slot timeout and sub-message.
	 */
	public void updateFrom_Message3(Message3 message) {
		tipo = AISTypeVessel;
		classType=AISClassA;
		navStatus=message.nav_status();
		rateOfTurn=message.rot();
		sog=message.sog();
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0), message.latitude()/(60.0*10000.0));
		cog=message.cog();
		trueHeading=message.true_heading();
		utcSec=message.utc_sec();
		regional=message.regional();
		spare=message.spare();
		raim=message.raim();
		syncState=message.sync_state();
		slotIncrement=message.slot_increment();
		numSlots=message.num_slots();
		keep=message.keep();
		updateLastSeen();
	}

	/**
	 * Base station report: switches the target to a base station with classType 0 and updates its
	 * fix and radio fields; motion and name fields keep their earlier values.
	 */
	public void updateFrom_Message4(Message4 message) {
		tipo = AISTypeBaseStation;
		classType=0;
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0), message.latitude()/(60.0*10000.0));
		spare=message.spare();
		raim=message.raim();
		syncState=message.sync_state();
		slotTimeout=message.slot_timeout();
		subMessage=message.sub_message();
		posType=message.pos_type();
		syncState=message.sync_state();
		updateLastSeen();
	}
	
	/**
	 * Static and voyage data: sets identity, dimensions, type, ETA, draught and destination, but
	 * leaves the position and classType as the last position report left them.
	 */
	public void updateFrom_Message5(Message5 message) {
		tipo = AISTypeVessel;
		version=message.version();
		imo=message.imo();
		callsign=message.callsign();
		setName(message.name());
		shipType=message.ship_type();
		dimBow=message.dim_bow();
		dimStern=message.dim_stern();
		dimPort=message.dim_port();
		dimStarboard=message.dim_starboard();
		posType=message.pos_type();
		eta=message.eta();
		draught=message.draught();
		destination=message.dest();
		dte=message.dte();
		spare=message.spare();
		updateLastSeen();
	}
	
	/**
	 * Search and rescue report: stores altitude along with speed, course and position; navStatus
	 * and trueHeading are left untouched.
	 */
	public void updateFrom_Message9(Message9 message) {
		tipo = AISTypeSAR;
	
		sog=message.sog();
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0),message.latitude()/(60.0*10000.0));
		cog=message.cog();		
		utcSec=message.utc_sec();
		regional=message.regional();
		spare=message.spare();
		raim=message.raim();
		altitude = message.altitiude();
		utcSec=message.utc_sec();
		regional=message.regional();
		dte=message.dte();
		assigned=message.assigned();
		commState=message.comm_state();
		updateLastSeen();
	}
	
	/**
	 * Class B position report: marks a class B vessel and stores the unit, display, DSC, band,
	 * message 22 and mode flags along with the fix.
	 */
	public void updateFrom_Message18(Message18 message) {
		tipo = AISTypeVessel;		
		classType=AISClassB;
		
		sog=message.sog();
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0),message.latitude()/(60.0*10000.0));		
		cog=message.cog();
		trueHeading=message.true_heading();
		utcSec=message.utc_sec();
		regional1=message.regional1();
		regional2=message.regional2();
		raim=message.raim();
		commState=message.comm_state();
		
		unitFlag = message.unit_flag();
		displayFlag = message.display_flag();
		dscFlag = message.dsc_flag();
		bandFlag = message.band_flag();
		msg22Flag = message.msg22_flag();
		modeFlag = message.mode_flag();
		
		updateLastSeen();
	}
		
	/**
	 * Extended class B report that carries both a fix and static data, so one message sets
	 * position, name, type and dimensions together.
	 */
	public void updateFrom_Message19(Message19 message) {
		tipo = AISTypeVessel;					
		classType=AISClassB;
		
		sog=message.sog();
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0),message.latitude()/(60.0*10000.0));		
		cog=message.cog();
		trueHeading=message.true_heading();
		utcSec=message.utc_sec();
		regional1=message.regional1();
		regional2=message.regional2();
		spare=message.spare();
		raim=message.raim();
		setName(message.name());
		shipType=message.ship_type();
		dimBow=message.dim_bow();
		dimStern=message.dim_stern();
		dimPort=message.dim_port();
		dimStarboard=message.dim_starboard();
		posType=message.pos_type();
		dte=message.dte();
		spare=message.spare();
		updateLastSeen();
	}

	/**
	 * Aid-to-navigation report: sets the AtoN kind, the fix, the dimensions and the off-position,
	 * virtual and assigned flags. The name is split into a name and an extension, and each setter
	 * trims its part at '@'.
	 */
	public void updateFrom_Message21(Message21 message) {
		tipo = AISTypeAtoN;
		atonType = message.aton_type();
		posAcc=message.pos_acc();
		setLongitudeLatitude(message.longitude()/(60.0*10000.0),message.latitude()/(60.0*10000.0));		
		utcSec=message.utc_sec();
		spare2 = message.spare2();
		raim=message.raim();
		setName(message.name());
		dimBow=message.dim_bow();
		dimStern=message.dim_stern();
		dimPort=message.dim_port();
		dimStarboard=message.dim_starboard();
		posType=message.pos_type();
		offPosition = message.off_position();
		regional=message.regional();
		virtualFlag = message.virtual();
		assigned=message.assigned();
		spare1 = message.spare1();
		spare2 = message.spare2();
		setName_ext(message.name_ext());
		updateLastSeen();
	}

	/**
	 * Class B static data; either part of the message may be passed, and setName ignores a null or
	 * empty name. Part A carries only the name, so the call sign, type and dimensions are taken
	 * from part B alone.
	 */
	public void updateFrom_Message24(Message24 message) {
		tipo = AISTypeVessel; 		
		setName(message.name());
		if (message.part_number() == 1) {
			callsign=message.callsign();
			shipType=message.ship_type();
			dimBow=message.dim_bow();
			dimStern=message.dim_stern();
			dimPort=message.dim_port();
			dimStarboard=message.dim_starboard();
			spare=message.spare();
		}
		updateLastSeen();
	}
	
	/**
	 * Maps shipType to a category and groups ranges, e.g. 60 to 64 as Passenger and 70 to 74 as
	 * Cargo; -1 and 0 read as Unknown type, and codes not listed, e.g. 25 or 99, return "-".
	 */
	public String getTipoBarco()
	{
		String type="-";
		switch (shipType) {
		case -1:
		case 0:
			type = "Unknown type";
			break;
		case 20:case 21:case 22:case 23:case 24:
			type = "Wing in ground (WIG)";
			break;
		case 30:
			type = "Fishing";
			break;
		case 31:
		case 32:
			type = "Towing"; 
			break;
		case 33:
			type = "Dredging or underwater ops";			
			break;
		case 34:
			type = "Diving ops";
			break;
		case 35:
			type = "Military ops";
			break;					
		case 36:
			type = "Sailing";
			break;
		case 37:
			type = "Pleasure Craft";
			break;
		case 40:case 41:case 42:case 43:case 44:
			type = "High speed craft (HSC)";			
			break;
		case 50:
			type = "Pilot Vessel";
			break;
		case 51:
			type = "Search and Rescue vessel";
			break;
		case 52:
			type = "Tug";
			break;
		case 53:
			type = "Port Tender";
			break;
		case 54:
			type = "Anti-pollution equipment";
			break;
		case 55:
			type = "Law Enforcement";
			break;
		case 56:case 57:
			type = "Local Vessel";
			break;
		case 58:
			type = "Medical transport";
			break;
		case 59:
			type = "Noncombatant ship according to RR Resolution No. 18";
			break;
		case 60:case 61:case 62:case 63:case 64:
			type = "Passenger";			
			break;
		case 70:case 71:case 72:case 73:case 74:
			type = "Cargo";
			break;
		case 80:case 81:case 82:case 83:case 84:
			type = "Tanker";
			break;
		case 90:
			type = "Others";
		default:
			break;
		}		
		return type;
	}

	/**
	 * Writes to the store by MMSI, inserting on first sight and updating afterwards, so repeated
	 * saves keep one row per target. Only the static data, the last coordinates, lastSeen and tipo
	 * are persisted.
	 */
	void saveTo(AISBD db) {
		if (!db.contains(mmsi))
			db.addRow(mmsi, name, latitude, longitude, draught, dimBow,
					dimStern, dimPort, dimStarboard, shipType, imo, callsign, lastSeen,tipo);
		else
			db.updateRow(mmsi, name, latitude, longitude, draught, dimBow,
					dimStern, dimPort, dimStarboard, shipType, imo, callsign, lastSeen,tipo);
	}
	
	/**
	 * Copies the stored row into this target when its MMSI is known and otherwise leaves the
	 * target unchanged. Latitude and longitude are assigned directly, so the position object is
	 * left as it was until a later position report.
	 */
	public void loadDatafromAISBD(AISBD db)
	{
		if (db.contains(mmsi)) //Load data from database.
		{						
			AISTarget row = db.getRow(mmsi);
			imo = row.imo;
			name = row.name;
			callsign = row.callsign;
			shipType = row.shipType;
			dimStarboard = row.dimStarboard;
			dimPort = row.dimPort;
			dimBow = row.dimBow;
			dimStern = row.dimStern;
			draught = row.draught;
			latitude = row.latitude;
			longitude = row.longitude;
			lastSeen = row.lastSeen;
			tipo = row.tipo;
		}
	}	
	
	/**
	 * Sorts targets by ascending distance, the nautical-mile value that AISTargetAdapter writes
	 * into the distance field, so the nearest target comes first; equal distances compare as 0.
	 */
	public static class AISDistanciaComparator implements Comparator<AISTarget>
	{
	    @Override
	    public int compare(AISTarget o1, AISTarget o2) {
	        return o1.distance < o2.distance ? -1 : o1.distance > o2.distance ? 1:0 ;
	    }
	}

	/**
	 * Maps AtoN codes 0 to 31 to text; the initial -1 and any other value return "-".
	 */
	public String getStringAton_type() {
		String description;
		switch (atonType) {
		case 0: description= "Default"; break;
		case 1: description= "Reference Point"; break;
		case 2: description= "Racon"; break;
		case 3: description= "Fixed structure off shore, such as oil platforms, wind farms,rigs"; break;
		case 4: description= "Spare, Reserved for future use."; break;
		case 5: description= "Light, without sectors"; break;
		case 6: description= "Light, with sectors"; break;
		case 7: description= "Leading Light Front"; break;
		case 8: description= "Leading Light Rear"; break;
		case 9: description= "Beacon, Cardinal N"; break;
		case 10: description= "Beacon, Cardinal E"; break;
		case 11: description= "Beacon, Cardinal S"; break;
		case 12: description= "Beacon, Cardinal W"; break;
		case 13: description= "Beacon, Port hand"; break;
		case 14: description= "Beacon, Starboard hand"; break;
		case 15: description= "Beacon, Preferred Channel port hand"; break;
		case 16: description= "Beacon, Preferred Channel starboard hand"; break;
		case 17: description= "Beacon, Isolated danger"; break;
		case 18: description= "Beacon, Safe water"; break;
		case 19: description= "Beacon, Special mark"; break;
		case 20: description= "Cardinal Mark N"; break;
		case 21: description= "Cardinal Mark E"; break;
		case 22: description= "Cardinal Mark S"; break;
		case 23: description= "Cardinal Mark W"; break;
		case 24: description= "Port hand Mark"; break;
		case 25: description= "Starboard hand Mark"; break;
		case 26: description= "Preferred Channel Port hand"; break;
		case 27: description= "Preferred Channel Starboard hand"; break;
		case 28: description= "Isolated danger"; break;
		case 29: description= "Safe Water"; break;
		case 30: description= "Special Mark"; break;
		case 31: description= "Light Vessel / LANBY / Rigs"; break;
		default: description = "-"; break;
		}
		return description;
	}
	
	/**
	 * Debug text; nameExt defaults to empty rather than null, so the name_ext entry appears even
	 * when no extension was received.
	 */
	@Override
	public String toString() {
		return "Marker ["
				+ "tipo=" + tipo + ", "
				+ "id=" + mmsi + ", "
				+ "latitude=" + latitude + ", "
				+ "longitude=" + longitude + ", " 
				+ ((name != null) ? "name=" + name	+ ", " : "") 
				+ "pos_acc=" + posAcc + ", " 
				+ "dim_bow=" + dimBow + ", "
				+ "dim_stern=" + dimStern + ", " 
				+ "dim_port=" + dimPort + ", " 
				+ "dim_starboard=" + dimStarboard + ", " 
				+ "utc_sec=" + utcSec + ", "
				+ "virtual=" + virtualFlag + ", " 
				+ "assigned=" + assigned + ", "
									
				+ ((nameExt != null) ? "name_ext=" + nameExt + ", " : "") 
				+ "]";
	}

	/**
	 * Keeps a non-empty name and cuts it at the first '@', e.g. "SEA STAR@@@@" becomes "SEA STAR".
	 * A name that starts with '@' is kept whole, and null or empty input leaves the previous name.
	 */
	public void setName(String name) {
		if ((name != null) && (!name.equals(""))) {
			this.name = name;
			try{
				int index = this.name.indexOf("@");
				if (index>0) this.name = this.name.substring(0,index);
			} catch (ArrayIndexOutOfBoundsException e){};
		}
	}
	
	/**
	 * Applies the same rule as setName to the name extension, whose default stays empty.
	 */
	public void setName_ext(String name) {
		if ((name != null) && (!name.equals(""))) {
			this.nameExt = name;
			try{
				int index = this.nameExt.indexOf("@");
				if (index>0) this.nameExt = this.nameExt.substring(0,index);
			} catch (ArrayIndexOutOfBoundsException e){};
		}
	}

	public String getName() {
		return name;
	}
	
	public String getName_ext() {
		return nameExt;
	}
}
