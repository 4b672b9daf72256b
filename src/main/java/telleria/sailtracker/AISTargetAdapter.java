/*
 * Shows a snapshot of tracked AIS targets as a list, sorted nearest first. actualizaAdaptador
 * copies the shared target map and measures each target's distance from the own position, which it
 * gets from the drawer's data service. It then sorts by that distance and notifies registered
 * observers. getView builds one row per target from that list, and only the row at enabledIndex
 * counts as enabled.
 */
package telleria.sailtracker;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Bitmap;
import android.text.format.DateFormat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.LinkedList;
import java.util.Locale;
import java.util.concurrent.ConcurrentHashMap;

import net.sf.marineapi.nmea.util.Position;

public class AISTargetAdapter implements ListAdapter
{
	/**
	 * Index of the only row that reports itself enabled; -1 leaves every row disabled.
	 */
	int enabledIndex = -1;
	LinkedList<DataSetObserver> observers = new LinkedList<DataSetObserver>();
	ArrayList<AISTarget> targets = new ArrayList<AISTarget>();
	private NavigationActivityDrawer drawer;
	public AISTargetAdapter(NavigationActivityDrawer drawer) {		
		super();
		this.drawer=drawer;
	}
	/**
	 * Empties the list without notifying observers, so an attached view keeps its old rows until
	 * the next update.
	 */
	public void clear() {
		targets.clear();
	}

	/**
	 * A null map is ignored. The list is rebuilt from a copy of the map's values, so later changes
	 * to the map show only after the next call.
	 */
	public void actualizaAdaptador(ConcurrentHashMap<Long, AISTarget> targetStack)
	{
		if (targetStack != null) {
			if (targets != null)
				targets.clear();
			targets = new ArrayList<AISTarget>(targetStack.values());
			try {
				Position myPosition = drawer.getRealdataService().getPosicion();
				if (myPosition != null) {
					for (AISTarget aisTarget : targets) {
						try {
							// distanceTo is in metres; dividing by 1852 gives nautical
							// miles, e.g. 3704 m becomes 2.0. A target with no position throws
							// here and keeps its old distance.
							aisTarget.distance = myPosition.distanceTo(aisTarget.getPosition()) / 1852.0;
						} catch (NullPointerException e) {e.printStackTrace();}
					}
				}
				// The sort runs inside the same try as the position lookup, so if the service call
				// throws, the list stays in the map's iteration order; observers are notified
				// either way.
				Collections.sort(targets, new AISTarget.AISDistanciaComparator());
			} catch (NullPointerException e) {
				e.printStackTrace();
			} catch (IllegalArgumentException e) {
				e.printStackTrace();
			}
			for (DataSetObserver observer : observers)
				observer.onChanged();
		}
	}
 
	@Override
	public boolean areAllItemsEnabled() { return false; }

	@Override
	public boolean isEnabled(int position) { return position == enabledIndex; }

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {		
		if (observer != null)
			observers.add(observer);
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
		if (observer != null)
			observers.remove(observer);
	}

	@Override
	public int getCount() { return targets.size(); }

	@Override
	public Object getItem(int position) { return targets.get(position); }

	@Override
	public long getItemId(int position) { return targets.get(position).mmsi;}

	@Override
	public boolean hasStableIds() { return true; }

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// A new row is inflated on every call; convertView is not reused.
		LayoutInflater inflater = (LayoutInflater)parent.getContext().getSystemService(Context.LAYOUT_INFLATER_SERVICE);
		View view = inflater.inflate(R.layout.rowlist_aistarget, parent, false);
		TextView textViewLinea1 = (TextView) view.findViewById(R.id.textViewAisLinea1);
		TextView textViewLinea2 = (TextView) view.findViewById(R.id.textViewAisLinea2);
		TextView textViewLinea3 = (TextView) view.findViewById(R.id.textViewAisLinea3);
		TextView textViewLinea4 = (TextView) view.findViewById(R.id.textViewAisLinea4);
		TextView textViewLinea5 = (TextView) view.findViewById(R.id.textViewAisLinea5);
		TextView textViewLinea6 = (TextView) view.findViewById(R.id.textViewAisMn);
		ImageView iconView = (ImageView) view.findViewById(R.id.imageViewAisIcono);
		AISTarget target = targets.get(position);
		String name = "Name unknown"; if (target.getName() != null) name = target.getName();
		name = (target.getName_ext() != null)? name + " " + target.getName_ext() : name;
		textViewLinea1.setText(name);
		
		String lineaTexto2 = "MMSI:"+target.mmsi;		
		if (target.callsign!=null) lineaTexto2 += " Call:" + target.callsign;
		// imo stays -1 until message 5 or the database sets it, so the IMO part is left out before
		// then.
		if (target.imo!=-1) lineaTexto2 += " IMO:" + target.imo;
		textViewLinea2.setText(lineaTexto2);
		
		String lineaTexto3 = (target.getTipoBarco()!= null)? target.getTipoBarco() : "";
		lineaTexto3 += " " + target.getEstadoNavegacion();
		if ((target.dimBow != -1)&&(target.dimStern != -1)&&(target.dimPort != -1)&&(target.dimStarboard != -1)) {
			// Length (bow + stern) x beam (port + starboard) x draught, e.g. 10 and 20 show as 30.
			lineaTexto3 += " " + (target.dimBow+target.dimStern)+"x"+(target.dimPort+target.dimStarboard)+"x"+target.draught;
		}
		
		textViewLinea3.setText(lineaTexto3);
		
		String lineaTexto4 = "";
		if (target.getPosition() != null)
			lineaTexto4 = target.getPosition().toStringSinAltitud();
		if (target.destination!=null) lineaTexto4 += " Dest:" + target.destination;
		textViewLinea4.setText(lineaTexto4);
		
		Calendar calendar = Calendar.getInstance(Locale.ENGLISH);
		calendar.setTimeInMillis(target.lastSeen);
		textViewLinea5.setText("Last seen: " + DateFormat.format("dd-MM-yyyy HH:mm:ss", calendar).toString());
		// At ten miles or more the distance shows as a whole number, e.g. 12.6 as 13; below that
		// it shows one decimal, e.g. 3.46 as 3.5.
		if (target.distance >= 10) {
			textViewLinea6.setText(String.format("%1.0f", target.distance));
		} else {
			textViewLinea6.setText(String.format("%1.01f", target.distance));
		}
					
		// When no icon is returned, the image set in the layout stays.
		Bitmap icono = MarkerAIS.getIcon(target, drawer);
		if (icono != null)	iconView.setImageBitmap(icono);

		return view;
	}
	/**
	 * All rows share one layout, so there is a single view type.
	 */
	@Override
	public int getItemViewType(int position) { return 0; }
	@Override
	public int getViewTypeCount() { return 1; }
	@Override
	public boolean isEmpty() { return targets.size() == 0; }
}
