/*
 * Shows waypoints, each held as a TreeMap row, as list items with a name and coordinates in
 * degrees and decimal minutes. A row holding LongB is treated as a two-point line read from LatA,
 * LongA, LatB and LongB, and gets one text line per end. Any other row is read as a single point
 * from Lat and Long. Every coordinate goes through the same split: whole degrees by truncation,
 * and minutes from the remainder times 60.
 */
package telleria.sailtracker;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import java.util.ArrayList;
import java.util.TreeMap;

public class AdapterWaypoint  extends ArrayAdapter<TreeMap> {

    private Context context;

    public AdapterWaypoint(Context context, ArrayList objects) {
        super(context, R.layout.rowlist_waypoint, objects);
        this.context = context;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.rowlist_waypoint, parent, false);

        TextView Titulo, LatLong, LatLong2;
        ImageView imagen;

        Titulo = (TextView) rowView.findViewById(R.id.textViewWaypointTitulo);
        LatLong = (TextView) rowView.findViewById(R.id.textViewWaypointLat);
        LatLong2 = (TextView) rowView.findViewById(R.id.textViewWaypointLong);

        imagen = (ImageView) rowView.findViewById(R.id.imageViewWaypointIcono);


        TreeMap row = getItem(position);
        // The Name value is cast to CharSequence, so it must be text.
        Titulo.setText((CharSequence)row.get("Name"));

        //obtener waypoints con Lat A y B One2One
        if (row.containsKey("LongB")) {
            // Only the presence of LongB picks this format; the other three keys are then read
            // without a check.
            double latA, longA, latB, longB;
            latA = (double)row.get("LatA");
            // Truncation toward zero keeps the sign in the degrees: 43.25 gives 43 and 15.000
            // minutes, and -43.25 gives -43 and 15.000 minutes, because the minutes are taken as
            // an absolute value.
            double latA_g = (int)latA;
            // Between -1 and 0 the degrees part is 0 and carries no sign, so these values are
            // flagged here and the format below writes the minus by hand; e.g. -0.5 prints as -0º
            // 30.000'. Values from -0.0000001 up count as non-negative.
            if (latA <= -0.0000001 && latA > -1)latA_g = -latA_g;
            double latA_min = Math.abs((latA - latA_g) * 60.0);

            longA = (double) row.get("LongA");
            double longA_g = (int) longA;
            if (longA <= -0.0000001 && longA > -1)longA_g = -longA_g;
            double longA_min = Math.abs((longA - longA_g) * 60.0);

            latB = (double) row.get("LatB");
            double latB_g = (int) latB;
            if (latB <= -0.0000001 && latB > -1)latB_g = -latB_g;
            double latB_min = Math.abs((latB - latB_g) * 60.0);

            longB = (double) row.get("LongB");
            double longB_g = (int) longB;
            if (longB <= -0.0000001 && longB > -1)longB_g = -longB_g;
            double longB_min = Math.abs((longB - longB_g) * 60.0);

            //Primera fila
            String print = "";
            // Builds the first line as latitude then longitude; e.g. A at 43.25, -3.5 gives A Lat:
            // 43º 15.000' Long: -3º 30.000'.
            if (latA <= -0.0000001 && latA > -1)
                print = String.format("A Lat: -%01.0f\u00ba %02.03f'", Math.abs(latA_g), latA_min);
            else print = String.format("A Lat: %01.0f\u00ba %02.03f'", latA_g, latA_min);
            if (longA <= -0.0000001 && longA > -1)
                print += String.format(" Long: -%01.0f\u00ba %02.03f'", Math.abs(longA_g), longA_min);
            else print += String.format(" Long: %01.0f\u00ba %02.03f'", longA_g, longA_min);
            LatLong.setText(print);
            //Segunda fila
            print = "";
            // The second line follows the same rules for point B.
            if (latB <= -0.0000001 && latB > -1)
                print = String.format("B Lat: -%01.0f\u00ba %02.03f'", Math.abs(latB_g), latB_min);
            else print = String.format("B Lat: %01.0f\u00ba %02.03f'", latB_g, latB_min);
            if (longB <= -0.0000001 && longB > -1)
                print += String.format(" Long: -%01.0f\u00ba %02.03f'", Math.abs(longB_g), longB_min);
            else print += String.format(" Long: %01.0f\u00ba %02.03f'", longB_g, longB_min);
            LatLong2.setText(print);
            imagen.setImageDrawable(context.getResources().getDrawable(R.drawable.line));
            imagen.setImageDrawable(context.getResources().getDrawable(R.drawable.lineasalida));
        } else {

            //Obtener Waypoinst tipo
            try {
                // Casting the map value to double unboxes it; a missing Lat or Long throws
                // NullPointerException, which is caught below, and the coordinate views keep their
                // inflated text.
                double lat = (double) row.get("Lat");
                double lat_g = (int)lat;
                if(lat<=-0.0000001 && lat>-1)lat_g = -lat_g;
                double lat_min=Math.abs((lat-lat_g)*60.0);
                double lon = (double)row.get("Long");
                double long_g = (int)lon;
                if(lon<=-0.0000001 && lon>-1)long_g = -long_g;
                double long_min=Math.abs((lon-long_g)*60.0);

                // The same hand-written minus as in the two-point case applies when the degrees
                // truncate to 0.
                if (lat <= -0.0000001 && lat > -1) {
                    LatLong.setText(String.format("Lat: -%01.0f\u00ba %02.03f'", Math.abs(lat_g), lat_min));
                } else
                    LatLong.setText(String.format("Lat: %01.0f\u00ba %02.03f'", lat_g, lat_min));

                if (lon <= -0.0000001 && lon > -1){
                    LatLong2.setText(String.format("Long: -%01.0f\u00ba %02.03f'", Math.abs(long_g), long_min));
                } else
                    LatLong2.setText(String.format("Long: %01.0f\u00ba %02.03f'", long_g, long_min));
            } catch (NullPointerException exc) {
                exc.printStackTrace();
            } catch (NumberFormatException exc) {
                exc.printStackTrace();
            }
        }

        return rowView;
    }

}
