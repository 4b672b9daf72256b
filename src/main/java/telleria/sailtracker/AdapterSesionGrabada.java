/*
 * Backs a list of recorded GPS sessions with one row per session, showing title, comment, date and
 * size, plus a checkbox for multi-selection. Selection is held in two places that getView keeps in
 * step: the row positions in selectedItems and each session's own checked flag. A checkbox click
 * updates both, restyles the row and reports to the owning fragment, which shows either the
 * selection count or, once nothing is selected, the session count. The selected positions are
 * later turned into file names or titles by indexing the session list, so they must match the
 * current list.
 */
package telleria.sailtracker;

import android.annotation.SuppressLint;
import android.content.Context;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.CheckBox;
import android.widget.TextView;

import java.util.ArrayList;

@SuppressLint("UseValueOf")
public class AdapterSesionGrabada extends ArrayAdapter<SesionGPS> {

    private final Context context;
    /**
     * Own copy of the list given to the constructor; getCount, getItem and getView read this copy,
     * not the list handed to the superclass.
     */
    private ArrayList<SesionGPS> sessions;
    /**
     * Positions (indexes into sessions) of the checked rows; this may be a list object shared with
     * the caller, see the constructor and setSelectedItems.
     */
    private ArrayList<Integer> selectedItems=new ArrayList<Integer>();

    //fragment al que se notifican los cambios en la seleccion
    private SesionListFragment fragment =  null;

    public AdapterSesionGrabada(Context context, SesionListFragment fragment, ArrayList<SesionGPS> sessions, ArrayList<Integer> selectedItems) {
        super(context, R.layout.rowlist, sessions);
        this.context = context;
        this.fragment=fragment;
        this.sessions=new ArrayList<>(sessions);
        // A null selection keeps the empty list created at the field; otherwise the caller's list
        // object itself is kept, not copied, so both sides see later changes.
        if(selectedItems!=null) this.selectedItems=selectedItems;
    }

    /**
     * Returns the live list, not a copy.
     */
    public ArrayList<Integer> getSelectedItems(){ return selectedItems; }

    /**
     * A lone session counts only if it is the active recording; otherwise the count is zero,
     * though getCount still shows the "no recordings" row. Two or more sessions are all counted.
     */
    public int size(){
        if(sessions.size()==1){
            //si el unico elemento de la lista no es el de la grabacion activa se devuelve 0
            if(sessions.get(0).isActivo())
                return 1;
            else
                return 0;
        }else
            return sessions.size();
    }

    public void setSelectedItems(ArrayList<Integer> selectedItems){
        if(selectedItems!=null)this.selectedItems = selectedItems;
    }

    /**
     * @return Lista de ficheros de las sesiones seleccionadas, o null si no hay ninguna
     */
    public ArrayList<String> getFilesSelected(){
        ArrayList<String> f=null;
        if (selectedItems.size()>0) {
            f = new ArrayList<String>(selectedItems.size());
            // Each stored position indexes the session list; e.g. the selection [0, 2] yields the
            // files of sessions 0 and 2, in selection order.
            for (Integer i : selectedItems) f.add(sessions.get(i).getFichero());
        }
        return f;
    }

    /**
     * @return Lista de titulo de sesionesgrabadas seleccionadas, o null si no hay ninguna
     */
    public ArrayList<String> getTitulosSelected(){
        ArrayList<String> t=null;
        if (selectedItems.size()>0) {
            t = new ArrayList<String>(selectedItems.size());
            for (Integer i : selectedItems) t.add(sessions.get(i).getTitulo());
        }
        return t;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        // A fresh row is inflated on every call; convertView is not used.
        LayoutInflater inflater = (LayoutInflater) context.getSystemService(
                Context.LAYOUT_INFLATER_SERVICE);
        View rowView = inflater.inflate(R.layout.rowlist, parent, false);
        TextView title = (TextView) rowView.findViewById(R.id.textViewGPSTitulo);
        TextView comment = (TextView) rowView.findViewById(R.id.textViewGPSComentario);
        TextView fecha = (TextView) rowView.findViewById(R.id.textViewGPSFecha);
        TextView size = (TextView) rowView.findViewById(R.id.textViewSize);
        CheckBox checkBox = (CheckBox) rowView.findViewById(R.id.checkBoxLista);
        SesionGPS sesion=null;

        // With an empty list, get(-1) throws, the exception is caught below, sesion stays null and
        // the method returns null for the row.
        try {
            if (position>=sessions.size()) {
                //si la posicion queda fuera de la lista se usa el ultimo elemento
                sesion = sessions.get(sessions.size() - 1);
                // The position is clamped as well, so the checkbox tag set below names a real
                // index.
                position = sessions.size() - 1;
            } else {
                sesion = sessions.get(position);
            }
        } catch (IndexOutOfBoundsException exce) {
            exce.printStackTrace();
        }

        if(sesion!=null) {
            title.setText(sesion.getTitulo());
            comment.setText(sesion.getComentario());
            fecha.setText(sesion.getFecha());
            size.setText(sesion.getSize());

            // Rows of the session being recorded are left as inflated and are not made clickable
            // here.
            if (!sesion.isActivo()){
                //las sesiones que no se estan grabando se pueden pulsar
                rowView.setClickable(true);
                rowView.setFocusable(true);
            }

            //Colores de texto por defecto en niveles de gris
            int grisClaro = Color.rgb(229,229,229);
            title.setTextColor(grisClaro);
            comment.setTextColor(Color.GRAY);
            fecha.setTextColor(Color.GRAY);
            size.setTextColor(Color.GRAY);

            // The click listener reads the row position back from this tag.
            checkBox.setTag(position);
            if (sesion.isChecked()) {
                checkBox.setChecked(true);
            }
            // Either the session's own flag or its position in selectedItems checks the box; a
            // position match also sets the flag, so the styling below and later redraws agree.
            if (selectedItems.contains(position)) {
                checkBox.setChecked(true);
                sesion.setChecked(true);
            }
            if(sesion.isChecked()) {
                rowView.setBackgroundColor(0xFFD4D4D4);
                title.setTextColor(Color.BLACK);
                comment.setTextColor(Color.DKGRAY);
                fecha.setTextColor(Color.DKGRAY);
                size.setTextColor(Color.DKGRAY);

            }

            final SesionGPS finalSesion = sesion;
            final View finalRowView = rowView;
            checkBox.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    // Boxing to an Integer object makes the remove call below remove that value
                    // rather than the element at that index; e.g. with [3, 5], unchecking row 5
                    // removes the value 5, not index 5.
                    Integer selecteElement = new Integer((Integer) v.getTag());

                    if (((CheckBox) v).isChecked()) {
                        selectedItems.add(selecteElement);
                        finalSesion.setChecked(true);
                        finalRowView.setBackgroundColor(0xFFD4D4D4);
                        title.setTextColor(Color.BLACK);
                        comment.setTextColor(Color.DKGRAY);
                        fecha.setTextColor(Color.DKGRAY);
                        size.setTextColor(Color.DKGRAY);

                        fragment.showSelectionCount(selectedItems.size());
                    } else {

                        selectedItems.remove(selecteElement);
                        finalSesion.setChecked(false);
                        finalRowView.setBackgroundColor(0);
                        title.setTextColor(grisClaro);
                        comment.setTextColor(Color.GRAY);
                        fecha.setTextColor(Color.GRAY);
                        size.setTextColor(Color.GRAY);

                        // When the last selection is cleared, the fragment goes back to the
                        // session count, taken from size() rather than getCount().
                        if (selectedItems.size() > 0) {
                            fragment.showSelectionCount(selectedItems.size());
                        } else {
                            fragment.showSessionCount(size());
                        }

                    }
                }
            });
        }else{
            rowView=null;
        }


        return rowView;
    }

    public int getNumSelected(){
        return selectedItems.size();
    }

    @Override
    public SesionGPS getItem(int position) {
        return sessions.get(position);
    }



    @Override
    public int getCount() {
        return sessions.size();
    }

    public ArrayList<SesionGPS> getList(){
        return sessions;
    }

    public void setList(ArrayList<SesionGPS> lst){
        // Old positions are dropped because they indexed the previous list.
        sessions = lst;
        selectedItems.clear();
    }
    public void clearSelected(){
        selectedItems.clear();
        // Both selection stores are reset, then every row is redrawn unchecked.
        for(SesionGPS s:sessions)s.setChecked(false);
        notifyDataSetChanged();
    }
}
