/*
 * Wraps one AIS target record and turns it into what a map shows for it: text snippets, marker
 * icons and anchor fractions. Icons are picked by the target's tipo. Vessels are picked by
 * ship-type group and by whether navStatus is 1 or 5, aids to navigation by an atonType colour
 * table, and other kinds get a fixed drawable. For vessels, the instance getIcon path scales the
 * drawable to the reported size divided by a bitmap-to-metre ratio (PRO only). It then rotates the
 * drawable by heading or course relative to the camera bearing through setOrientation, and the two
 * anchor methods use the same heading rule. The static getIcon path needs no map and returns an
 * unscaled, unrotated bitmap; every read, and the one write in setNav_status, goes to the shared
 * AISTarget.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.graphics.Bitmap;
import android.graphics.Matrix;
import android.graphics.drawable.BitmapDrawable;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptor;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.Marker;

import java.io.Serializable;

/**
 * The constructor binds the instance to one AISTarget and fixes isPRO; no method here replaces
 * either, and every accessor reads through to the target instead of copying values.
 */
public class MarkerAIS implements Serializable {
	
	private static final long serialVersionUID = 2738566878076676415L;
	/**
	 * Almost every method dereferences this without a check, so a null target makes them throw
	 * NullPointerException; only getMarker and setMarker avoid it.
	 */
	AISTarget aisTarget=null;
		
	/**
	 * Held only for callers through setMarker and getMarker; nothing else in this class reads or
	 * updates it.
	 */
	Marker marker;
	
	int tipo_barco_marker;
		
	/**
	 * Gates both the size-based choice of the larger _med vessel drawables and the pixel scaling
	 * in getVesselIcon; when false, vessel icons are the small drawables at native size, only
	 * rotated.
	 */
	private final boolean isPRO;
	
	/**
	 * The target is kept by reference, so later changes made to it elsewhere show up in the next
	 * snippet, icon or anchor computed here.
	 */
	public MarkerAIS(AISTarget aisTarget, boolean pISPRO){
		isPRO=pISPRO;
		this.aisTarget=aisTarget;	
	}
	
	/**
	 * Vessels show MMSI, IMO and the raw stored SOG and COG, with a line break before the name;
	 * here COG is not divided by 10 as the icon code does. The other four kinds show name plus
	 * extended name, and an unknown tipo gives "n/a".
	 */
	public String toSnippet(){
		switch(aisTarget.tipo){
		case AISTarget.AISTypeVessel:
			return "[Type=Vessel MMSI:"+aisTarget.mmsi +" IMO:"+aisTarget.imo+" SOG:"+aisTarget.sog+" COG:"+aisTarget.cog+"\nName:"+aisTarget.getName()+" Dest="+aisTarget.destination+" ETA:"+aisTarget.eta;		
		case AISTarget.AISTypeBaseStation:
			return "[Type=BaseStation Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";		
		case AISTarget.AISTypeSAR:
			return "[Type=SAR Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";		
		case AISTarget.AISTypeAtoN:
			return "[Type=AtoN Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";		
		case AISTarget.AISTypeMobileAIS:
			return "[Type=MobileAIS Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";
		default :
			return "n/a";
		}				
		
	}
	
	/**
	 * Only vessels and aids to navigation go through a helper, and only the vessel path uses
	 * googleMap and bmpToMetersRatio. googleMap must be non-null for vessels because
	 * setOrientation reads its camera position; the other kinds get a fixed drawable.
	 */
	public BitmapDescriptor getIcon(Activity act, GoogleMap googleMap, float bmpToMetersRatio){
		final BitmapDescriptor ret; 
		
		switch(aisTarget.tipo){
		case AISTarget.AISTypeVessel:			
			ret= this.getVesselIcon(act, googleMap, bmpToMetersRatio);
			break;
		case AISTarget.AISTypeBaseStation:
			ret= BitmapDescriptorFactory.fromResource(R.drawable.boya_amarillo);			
			break;
		case AISTarget.AISTypeSAR:
			ret= BitmapDescriptorFactory.fromResource(R.drawable.boya_roja);			
			break;
		case AISTarget.AISTypeAtoN:
			ret= this.getAtonIcon(act, googleMap, bmpToMetersRatio);
			break;
		case AISTarget.AISTypeMobileAIS:
			ret= BitmapDescriptorFactory.fromResource(R.drawable.barco_other);			
			break;
		default :
			ret= BitmapDescriptorFactory.fromResource(R.drawable.boya_azul);			
		}
	
		
		return ret;
	}
	
	
	/**
	 * Map-free variant: vessels always get the medium drawable from getVesselDrawable, whatever
	 * isPRO or the ship size, and no target kind is scaled or rotated.
	 */
	public static Bitmap getIcon(AISTarget aisTarget, Activity act){
		final BitmapDrawable bmpDraw; 
			
		switch(aisTarget.tipo){
		case AISTarget.AISTypeVessel:			
			bmpDraw= MarkerAIS.getVesselDrawable(aisTarget, act);
			break;
		case AISTarget.AISTypeBaseStation:
			bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_amarillo);			
			break;
		case AISTarget.AISTypeSAR:
			bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_roja);			
			break;
		case AISTarget.AISTypeAtoN:
			bmpDraw= MarkerAIS.getAtonDrawable(aisTarget, act);
			break;
		case AISTarget.AISTypeMobileAIS:
			bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other);			
			break;
		default :
			bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_azul);			
		}
		
		final Bitmap ret;
		
		// Returns null instead of throwing when the resource lookup produced no drawable, so
		// callers must handle a null bitmap.
		if(bmpDraw!=null){
			ret=bmpDraw.getBitmap();
		}else{
			ret=null;
		}
		return ret;
	}
	
	//Color de la boya segun el tipo de AtoN
	private BitmapDescriptor getAtonIcon(Activity act, GoogleMap googleMap, float bmpToMetersRatio){
		BitmapDescriptor ret=null; 
						
		switch(aisTarget.atonType){
		case 1:case 5 :case 0:case 29:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_azul);			
			break;
		case 18:case 6:case 4:case 7:case 8:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_azul);			
			break;
		case 24:case 13:case 15:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_roja);			
			break;
		case 25:case 14:case 16:case 27:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_verde);			
			break;
		case 11:case 3:case 2:case 10:case 9:case 30:case 19:case 12:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_amarillo);			
			break;
		case 21:case 23:case 22:case 20:case 31:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_blanco);			
			break;
		case 26:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_roja);			
			break;
		case 28:case 17:
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_amarillo);			
			break;
		default :
			ret=BitmapDescriptorFactory.fromResource(R.drawable.boya_azul);			
			break;
		}
		
		return ret;
	}
	
	//Color de la boya segun el tipo de AtoN
	private static BitmapDrawable getAtonDrawable(AISTarget aisTarget, Activity act){
		BitmapDrawable ret; 
						
		switch(aisTarget.atonType){
		case 1:case 5 :case 0:case 29:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_azul);			
			break;
		case 18:case 6:case 4:case 7:case 8:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_azul);			
			break;
		case 24:case 13:case 15:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_roja);			
			break;
		case 25:case 14:case 16:case 27:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_verde);			
			break;
		case 11:case 3:case 2:case 10:case 9:case 30:case 19:case 12:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_amarillo);			
			break;
		case 21:case 23:case 22:case 20:case 31:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_blanco);			
			break;
		case 26:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_roja);			
			break;
		case 28:case 17:
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_amarillo);			
			break;
		default :
			ret=(BitmapDrawable) act.getResources().getDrawable(R.drawable.boya_azul);			
			break;
		}
		
		return ret;
	}
	
		
	/**
	 * Chooses a drawable by ship-type group, size and stopped state, scales it (PRO only), then
	 * rotates it toward heading or course relative to the map. If memory runs out, it falls back
	 * to the raw drawable.
	 */
	private BitmapDescriptor getVesselIcon(Activity act, GoogleMap googleMap, float bmpToMetersRatio){
		BitmapDescriptor ret = null;
		
		BitmapDrawable bmpDraw; 
		
		int pxWidth, pxHeight;
		
		// Beam in pixels is port plus starboard divided by the ratio, truncated to int, and a zero
		// or negative total gives 0; for example 10 + 10 metres at ratio 0.5 gives 40 px.
		int dimWidth=this.aisTarget.dimPort+this.aisTarget.dimStarboard;
		dimWidth=(int) ((dimWidth>0)?dimWidth/bmpToMetersRatio:0);
		
		// Length in pixels is bow plus stern over the ratio; for example 100 + 20 metres at ratio
		// 0.5 gives 240 px, which reaches the 97 px threshold, so a PRO user gets the _med
		// drawables.
		int dimHeight=this.aisTarget.dimBow+this.aisTarget.dimStern;
		dimHeight=(int) ((dimHeight>0)?dimHeight/bmpToMetersRatio:0);
		
		//por debajo de 97 px usamos la version pequena.
		boolean isbigBoat=dimHeight>=97;
		//hacemos caso eso de s. es PRO o no.
		isbigBoat=isbigBoat && isPRO;
		
		// Zero sizes fall back to 9 by 26 px, and then both sides are raised to at least 9 wide
		// and 26 high; a 5 metre ship at ratio 2 gives 2 px and becomes 26. The big-boat test
		// above uses the unclamped length, so this clamp never changes which drawable is used.
		pxWidth=(dimWidth==0)?9:dimWidth;
		pxHeight=(dimHeight==0)?26:dimHeight;
		pxHeight=(pxHeight>=26)?pxHeight:26;
		pxWidth=(pxWidth>=9)?pxWidth:9;
		
		//Foto grande o peque.a
		switch(this.aisTarget.shipType){
		case 30:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_fish_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_fish);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_fish_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_fish_med);						
				} 
			}
			break;

		case 35: case 59:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_military_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_military);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_military_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_military_med);						
				} 
			}
			break;


		case 36:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_stop);						
				}else{
					// For shipType 36, only the small moving case uses barco_sail; its stopped and
					// big cases share the pleasure drawables with the next group.
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_sail);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med);						
				} 

			}
			break;
		case 37: case 60: case 61: case 62: case 63: case 64:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med);						
				} 

			}
			break;

		case 51:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_rescue_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_rescue);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_rescue_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_rescue_med);						
				} 
			}
			break;

		case 52: case 53:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tud_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tud);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tud_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tud_med);						
				} 
			}
			break;
		case 70: case 71: case 72: case 73: case 74: 
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_cargo_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_cargo);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_cargo_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_cargo_med);						
				}
			}
			break;
		case 80: case 81: case 82: case 83: case 84:			
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tanker_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tanker);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tanker_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tanker_med);						
				}
			}
			break;

		default:
			if(!isbigBoat){
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other);						
				}
			}else{
				if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other_med_stop);						
				}else{
					bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other_med);						
				}
			}
		}

		
		Bitmap bitMapScaled;
		Bitmap rotated;
		try{			
	        // createScaledBitmap with filtering off stretches the drawable to exactly pxWidth by
	        // pxHeight, ignoring its own aspect ratio.
	        if(isPRO){            
	        	bitMapScaled=Bitmap.createScaledBitmap(bmpDraw.getBitmap(), pxWidth, pxHeight, false);
	        }else{
	        	bitMapScaled=bmpDraw.getBitmap();
	        }
	       
			Matrix matrix = new Matrix();

			// The heading rule is as follows. For navStatus 1, 5 or 15, or navStatus 0 with sog
			// below 1 (an int, so 0 or less), use trueHeading unless it equals 511. Otherwise use
			// cog divided by 10 as degrees. getAnchorLenght and getAnchorWidth repeat this rule,
			// so change all three together.
			if((aisTarget.navStatus==1 || aisTarget.navStatus==5 || aisTarget.navStatus==15) && aisTarget.trueHeading!=511){
				matrix.postRotate(this.setOrientation(googleMap, aisTarget.trueHeading));
			}else if(aisTarget.navStatus==0 && aisTarget.sog < 1 && aisTarget.trueHeading!=511){
				matrix.postRotate(this.setOrientation(googleMap, aisTarget.trueHeading));
			}else{
				matrix.postRotate(this.setOrientation(googleMap, (aisTarget.cog/10f)));
			}
			
			// Rotating through a Matrix yields a bitmap sized to the rotated bounds; for example,
			// 40 by 240 px at 45 degrees becomes about 198 by 198 px. The true flag smooths the
			// result.
			rotated = Bitmap.createBitmap(
					bitMapScaled, 0, 0, bitMapScaled.getWidth(), bitMapScaled.getHeight(), 
					matrix, true);
			ret = BitmapDescriptorFactory.fromBitmap(rotated);
		}catch(OutOfMemoryError er){
			er.printStackTrace();			
			ret=null;
		}
				
		// The fallback is the unscaled, unrotated drawable, so the marker still appears but
		// without the ship's size or direction.
		if(ret==null){
			ret=BitmapDescriptorFactory.fromBitmap(bmpDraw.getBitmap());//Evitar un OutOfMemoryError
		}
		
		return ret;
	}
	
	/**
	 * Same shipType grouping and stopped test as getVesselIcon, but always the _med family, with
	 * no size, PRO, scaling or rotation step.
	 */
	private static BitmapDrawable getVesselDrawable(AISTarget aisTarget, Activity act){
		BitmapDrawable bmpDraw; 
		
		switch(aisTarget.shipType){
		case 30:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_fish_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_fish_med);						
			}
			break;

		case 35: case 59:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_military_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_military_med);						
			}
			break;


		case 36:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med);						
			}
			break;
		case 37: case 60: case 61: case 62: case 63: case 64:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_pleasure_med);						
			}
			break;

		case 51:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_rescue_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_rescue_med);						
			}
			break;

		case 52: case 53:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tud_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tud_med);						
			}
			break;
		case 70: case 71: case 72: case 73: case 74: 
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_cargo_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_cargo_med);						
			}
			break;
		case 80: case 81: case 82: case 83: case 84:			
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tanker_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_tanker_med);						
			}
			break;

		default:
			if(aisTarget.navStatus==1 || aisTarget.navStatus==5){
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other_med_stop);						
			}else{
				bmpDraw= (BitmapDrawable) act.getResources().getDrawable(R.drawable.barco_other_med);						
			}
		}
		
		return bmpDraw;
	}
	
	
	
	/**
	 * Despite its name, this sets nothing and only returns the heading relative to the camera
	 * bearing. For example, bearing 90 and heading 45 give (360 - 90 + 45) % 360 = 315, and
	 * bearing 0 leaves the heading unchanged. Java's % keeps the dividend's sign, so a negative
	 * heading can yield a negative result.
	 */
	public float setOrientation(GoogleMap mMap, float heading){
		CameraPosition cp = mMap.getCameraPosition();
		return (360 - cp.bearing + heading)%360;
	}
	

	/**
	 * Codes not listed here, including the reserved 9 and 10 and 11 to 15, give "-".
	 */
	public String getEstadoNavegacion() {
		switch (this.aisTarget.navStatus) {
		case 0:  return "Under way using engine";
		case 1:  return "At Anchor";
		case 2:  return "Not under command";
		case 3:  return "Restricted manoeuverability";
		case 4:  return "Constrained by her draught";
		case 5:  return "Moored";
		case 6:  return "Aground";
		case 7:  return "Engaged in Fishing";
		case 8:  return "Under way sailing";

		}
		return "-";
	}
	
	public String getTipoBarco(){
		return this.aisTarget.getTipoBarco();
	}
	
	/**
	 * Returns the MMSI, the same value toString labels id.
	 */
	public long getUserid(){
		return this.aisTarget.mmsi;
	}

	public int getNav_status() {
		return this.aisTarget.navStatus;
	}

	/**
	 * Writes straight into the shared AISTarget, so the next icon picks stop or moving drawables
	 * by the new value, and other holders of that target see it too.
	 */
	public void setNav_status(int nav_status) {
		this.aisTarget.navStatus=nav_status;
	}


	public int getRot() {
		return this.aisTarget.rateOfTurn;
	}

	/**
	 * The raw stored value, with no unit conversion; the heading rule compares this same value
	 * against 1.
	 */
	public int getSog() {
		return this.aisTarget.sog;
	}

	public int getPos_acc() {
		return this.aisTarget.posAcc;
	}

	public double getLatitude() {
		return this.aisTarget.getLatitude();
	}

	public double getLongitude() {		
		return this.aisTarget.getLongitude();
	}


	/**
	 * The raw stored course; the icon and anchor code divide it by 10 to get degrees.
	 */
	public int getCog() {
		return this.aisTarget.cog;
	}

	public int getTrue_heading() {
		return this.aisTarget.trueHeading;
	}


	public int getVersion() {
		return this.aisTarget.version;
	}


	/**
	 * Obtiene el IMO del barco
	 * @return IMO
	 */
	public long getImo() {
		return this.aisTarget.imo;
	}

	
	

	/**
	 * @return the callsign
	 */
	public String getCallsign() {
		return this.aisTarget.callsign;
	}

	/**
	 * Nombre del barco, con el @ recortado
	 * @return name
	 */
	public String getName() {
		// Cuts the name at the first '@'; for example, "SEA@@@@" becomes "SEA". A null name passes
		// through as null, and a name without '@' is returned whole.
		String aux= aisTarget.getName();
		if(aux!=null && aux !=""){
			int aroba=aux.indexOf("@");
			if(aroba!=-1){
				aux= aux.substring(0 , aroba);

			}
		}
		return aux;

	}

	/**
	 * @return the ship_type
	 */
	public int getShip_type() {
		return this.aisTarget.shipType;
	}


	/**
	 * @return the dim_bow
	 */
	public int getDim_bow() {
		return this.aisTarget.dimBow;
	}


	/**
	 * @return the dim_stern
	 */
	public int getDim_stern() {
		return this.aisTarget.dimStern;
	}


	/**
	 * @return the dim_port
	 */
	public int getDim_port() {
		return this.aisTarget.dimPort;
	}


	/**
	 * @return the dim_starboard
	 */
	public int getDim_starboard() {
		return this.aisTarget.dimStarboard;
	}

	/**
	 * @return the eta
	 */
	public long getEta() {
		return this.aisTarget.eta;
	}

	/**
	 * @return the draught
	 */
	public int getDraught() {
		return this.aisTarget.draught;
	}

	/**
	 * Nombre del Puerto que anuncia
	 * @return the dest
	 */
	public String getDest() {
		return this.aisTarget.destination;
	}
	
	@Override
	public String toString(){
		// The vessel branch lists every field in order and adds callsign, name and destination
		// only when they are non-null. The other kinds give the same text as toSnippet.
		switch(aisTarget.tipo){
		case AISTarget.AISTypeVessel:
			StringBuilder builder = new StringBuilder();
			builder.append("MarkerAISVessel [");
			builder.append("id=").append(this.aisTarget.mmsi).append(", ");
			builder.append("nav_status=").append(this.aisTarget.navStatus).append(", ");
			builder.append("rot=").append(this.aisTarget.rateOfTurn).append(", ");
			builder.append("sog=").append(this.aisTarget.sog).append(", ");
			builder.append("pos_acc=").append(this.aisTarget.posAcc).append(", ");
			builder.append("latitude=").append(this.aisTarget.getLatitude()).append(", ");
			builder.append("longitude=").append(this.aisTarget.getLongitude()).append(", ");
			builder.append("cog=").append(this.aisTarget.cog).append(", ");
			builder.append("true_heading=").append(this.aisTarget.trueHeading).append(", ");
			builder.append("version=").append(this.aisTarget.version).append(", ");
			builder.append("imo=").append(this.aisTarget.imo).append(", ");
			builder.append((this.aisTarget.callsign!=null)?"callsign="+this.aisTarget.callsign+", ":"");
			builder.append((this.aisTarget.getName()!=null)?"name="+this.aisTarget.getName()+", ":"");
			builder.append("ship_type=").append(this.aisTarget.shipType).append(", ");
			builder.append("dim_bow=").append(this.aisTarget.dimBow).append(", ");
			builder.append("dim_stern=").append(this.aisTarget.dimStern).append(", ");
			builder.append("dim_port=").append(this.aisTarget.dimPort).append(", ");
			builder.append("dim_starboard=").append(this.aisTarget.dimStarboard).append(", ");
			builder.append("eta=").append(this.aisTarget.eta).append(", ");
			builder.append("draught=").append(this.aisTarget.draught).append(", ");
			builder.append((this.aisTarget.destination!=null)?"dest="+this.aisTarget.destination+", ":"");
			return builder.toString();
		case AISTarget.AISTypeBaseStation:
			return "[Type=BaseStation Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";		
		case AISTarget.AISTypeSAR:
			return "[Type=SAR Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";		
		case AISTarget.AISTypeAtoN:
			return "[Type=AtoN Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";		
		case AISTarget.AISTypeMobileAIS:
			return "[Type=MobileAIS Name="+aisTarget.getName()+" "+aisTarget.getName_ext()+"]";
		default :
			return "n/a";
		}				
		
	}
	
	public Marker getMarker() {
		return marker;
	}
	
	public void setMarker(Marker marker) {
		this.marker = marker;
	}

    
    /**
     * Obtenemos un float entre 0 y 1 indicando lo grande que es la dimensi.n del
     * largo dependiendo de la orientaci.n.
     * 1 -> visi.n 100%
     * 0.6 -> visi.n 60%
     * 0.2 -> visi.n 20%
     * idem al ancho.
     * @return fraccion del largo entre 0 y 1
     */
    //para vista cenital
    public float getAnchorLenght(GoogleMap googleMap){
    	// Returns the bow or stern share of length, or the port or starboard share of beam, picked
    	// by which end faces up on screen after setOrientation; the result is a fraction from 0 to
    	// 1.
    	final float ret;
    	
    	// With no length known, the centre 0.5 is returned before any division.
    	if((this.aisTarget.dimStern+this.aisTarget.dimBow)==0){
    		ret=(float) .5;
    	}else{    	
        	int totalWidth= this.aisTarget.dimPort+this.aisTarget.dimStarboard;
        	int totalLength= this.aisTarget.dimBow+this.aisTarget.dimStern;
        	final int selected;
        	
        	final float Orientation;
        	//Giro el barco para que siquiera la misma orientaci.n que el usuario.
        	if((aisTarget.navStatus==1 || aisTarget.navStatus==5 || aisTarget.navStatus==15) && aisTarget.trueHeading!=511){
        		Orientation=this.setOrientation(googleMap, (aisTarget.trueHeading));
    		}else if(aisTarget.navStatus==0 && aisTarget.sog < 1 && aisTarget.trueHeading!=511)
    		{
    			Orientation=this.setOrientation(googleMap, (aisTarget.trueHeading));
    		}else{    			
    			Orientation=this.setOrientation(googleMap, (aisTarget.cog/10f));
    		}

        	
    		
        	// There are four sectors. Within 70 degrees of up, the bow share of length is used;
        	// above 70 up to 110, the port share of beam; above 110 up to 250, the stern share;
        	// and from 250 to 290, the starboard share. For example, bow 80, stern 20 and
        	// orientation 30 give 80 * 100 / 100 = 80, so 0.8.
        	if(Orientation<=70 || Orientation>= 290){//proa    		
        		selected=this.aisTarget.dimBow*100/totalLength;
        	}else if(Orientation> 70 && Orientation<=110){
        		// A zero beam would divide by zero in the side sectors, so 0.5 is returned early
        		// there.
        		if((this.aisTarget.dimPort+this.aisTarget.dimStarboard)==0){
            		return (float) .5;
            	}else{
            		selected=this.aisTarget.dimPort*100/totalWidth;
            	}
        	}else if(Orientation> 110 && Orientation<=250){//popa
        		selected=this.aisTarget.dimStern*100/totalLength;
        	}else if(Orientation> 250 && Orientation<290){
        		if((this.aisTarget.dimPort+this.aisTarget.dimStarboard)==0){
            		return (float) .5;
            	}else{
            		selected=this.aisTarget.dimStarboard*100/totalWidth;
            	}
        	}else{
        		// Reached only when the orientation falls in none of the ranges above, such as
        		// NaN; the result is then 0.
        		selected=0; 
        	}    
        	// The percentage is computed in integer arithmetic first, so it truncates; for
        	// example, bow 1 and stern 2 give 33, so 0.33 rather than 0.333.
        	ret=selected/(float)100D;

    	}
    	
    	return ret;
    }
	
    
    //Igual que getAnchorLenght pero para el ancho, en vista cenital
    public float getAnchorWidth(GoogleMap googleMap){
    	// Beam counterpart of getAnchorLenght with rotated sectors. It returns the port or
    	// starboard share of beam near up or down, and the stern or bow share of length when the
    	// ship lies sideways.
    	final float ret;
    	
    	// With no beam known, the centre 0.5 is returned before any division.
    	if((this.aisTarget.dimPort+this.aisTarget.dimStarboard)==0){
    		ret= (float) 0.5;
    	}else{
        	int totalWidth= this.aisTarget.dimPort+this.aisTarget.dimStarboard;
        	int totalLength= this.aisTarget.dimBow+this.aisTarget.dimStern;
        	final float Orientation;
        	final int selected;
      	
        	//Giro el barco para que siquiera la misma orientaci.n que el usuario.
        	if((aisTarget.navStatus==1 || aisTarget.navStatus==5 || aisTarget.navStatus==15) && aisTarget.trueHeading!=511){
        		Orientation=this.setOrientation(googleMap, (aisTarget.trueHeading));
    		}else if(aisTarget.navStatus==0 && aisTarget.sog < 1 && aisTarget.trueHeading!=511)
    		{
    			Orientation=this.setOrientation(googleMap, (aisTarget.trueHeading));
    		}else{    			
    			Orientation=this.setOrientation(googleMap, (aisTarget.cog/10f));
    		}

        	
    		
        	// The sectors are narrower here. Within 10 degrees of up, the port share is used;
        	// above 10 up to 170, the stern share of length; above 170 up to 190, the starboard
        	// share; and from 190 to 350, the bow share. For example, port 3, starboard 7 and
        	// orientation 5 give 30, so 0.3.
        	if(Orientation<=10 || Orientation >=350){//proa    		
        		selected=this.aisTarget.dimPort*100/totalWidth;
        	}else if(Orientation> 10 && Orientation<=170){
        		// A zero length would divide by zero in the sideways sectors, so 0.5 is returned
        		// early there.
        		if((this.aisTarget.dimStern+this.aisTarget.dimBow)==0){
            		return (float) 0.5;
            	}else{
            		selected=this.aisTarget.dimStern*100/totalLength;
            	}
        	}else if(Orientation> 170 && Orientation<=190){//popa
        		selected=this.aisTarget.dimStarboard*100/totalWidth;
        	}else if(Orientation> 190 && Orientation<350){
        		if((this.aisTarget.dimStern+this.aisTarget.dimBow)==0){
            		return (float) 0.5;
            	}else{
            		selected=this.aisTarget.dimBow*100/totalLength;
            	}
        	}else{
        		// Reached only when the orientation falls in none of the ranges above, such as
        		// NaN; the result is then 0.
        		selected=0; 
        	} 
        	// Integer truncation applies here as in getAnchorLenght; for example, port 2 and
        	// starboard 1 give 66, so 0.66.
        	ret=selected/(float)100D;
    	}
    	
    	return ret;
    }

}
