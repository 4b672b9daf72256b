/*
 * Shows a dialog with a polar graph that has one series per speed step, built from a 13 by 37
 * matrix indexed by speed step and angle step. onAttach stores the host activity and onCreate
 * creates the graph. onCreate then fills the matrix, either by merging the .polar files named in
 * the arguments or from master.polar. onCreateView places the graph in the layout and calls
 * refreshSeries to push each matrix row into its series. The share button sends the graph (PRO
 * only) and, when a file list was passed, can save the merged matrix as master.polar, which a
 * later dialog without a list reads back.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import telleria.polargraphview.GraphView;
import telleria.polargraphview.GraphViewData;
import telleria.polargraphview.GraphViewSeries;
import telleria.polargraphview.PolarGraphView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.ArrayList;

/**
 * Depends on the host being a NavigationActivityDrawer, because isPRO decides how many series are
 * drawn and whether sending is allowed.
 */
public class PolarCombinadaDialogFragment extends DialogFragment {
    private NavigationActivityDrawer drawerActivity;
    private PolarGraphView polarGraph;
    /**
     * Rows follow Sailtracker.speedSteps and columns follow the angle steps; every cell starts at
     * 0, so onCreate's merge keeps only values above zero.
     */
    private double[][] polarMatrix = new double[13][37];
    private ArrayList<String> fileNames = null;
    /**
     * Only its presence matters in this class: the listed files are merged only when titles were
     * passed as well.
     */
    private ArrayList<String> fileTitles = null;
    TextView masterLabel = null;
    private ImageButton legendButton;
    private ImageButton shareButton;
    /**
     * Set once an object has been read from master.polar; together with noFileList it chooses the
     * label text in onCreateView.
     */
    private boolean masterRead = false;
    private SharedPreferences preferences;
    /**
     * Stays true unless the arguments carry a file list; it decides whether the share menu offers
     * saving as master and which label is shown.
     */
    private boolean noFileList = true;

    /**
     * Both lists go into one Bundle under fixed keys, and setArguments runs only when a list is
     * non-null, so with two nulls getArguments stays null and onCreate reads master.polar.
     */
    static PolarCombinadaDialogFragment newInstance(ArrayList<String> list, ArrayList<String> titles) {

        PolarCombinadaDialogFragment f = new PolarCombinadaDialogFragment();

        Bundle args = new Bundle();
        if (list != null) {
            args.putStringArrayList("listaFicheros", list);
            f.setArguments(args);
        }

        if (titles != null) {
            args.putStringArrayList("listaTitulos", titles);
            f.setArguments(args);
        }
        return f;
    }

    /**
     * Replaces the placeholder points of each series with the matrix row of the same speed index,
     * then redraws the graph.
     */
    private void refreshSeries() {
        int i;
        GraphViewData[] aux;
        for (i = 0; i < 12; i++) {
            try {
                aux = PolarFragment.generaGraphViewData(polarMatrix, i);
                // In the free version setupGraph fills only slots 0 and 1, so the call on the null
                // slot 2 throws, and the catch ends the loop there.
                seriesArray[i].resetData(aux);
            } catch (NullPointerException ne) {
                ne.printStackTrace();
                break;
            }
        }
        polarGraph.invalidate();
    }

    /**
     * Builds a series whose two points at angles 90 and 100 use the speed step as radius;
     * refreshSeries later replaces them with matrix data. In the free version slot 1 is labelled
     * "More on Pro" instead of its knot value.
     */
    public GraphViewSeries generaGraphViewSerie(int speedIndex, Integer polarColor) {
        if (!drawerActivity.isPRO() && speedIndex == 1) {
            return (new GraphViewSeries("More on Pro",
                    new GraphViewSeries.GraphViewSeriesStyle(polarColor, 2),
                    new GraphViewData[]{
                            // TODO ojo, hay que buscar los datos correctamente aqui
                            new GraphViewData(90, Sailtracker.speedSteps[speedIndex]),
                            new GraphViewData(100, Sailtracker.speedSteps[speedIndex])
                    })
            );
        } else {

            return (new GraphViewSeries(String.format("%d Knts", Sailtracker.speedSteps[speedIndex]),
                    new GraphViewSeries.GraphViewSeriesStyle(polarColor, 2),
                    new GraphViewData[]{
                            // TODO ojo, hay que buscar los datos correctamente aqui
                            new GraphViewData(90, Sailtracker.speedSteps[speedIndex]),
                            new GraphViewData(100, Sailtracker.speedSteps[speedIndex])
                    })
            );
        }
    }
    /**
     * Twelve slots, one per speed index; setupGraph creates them and refreshSeries resets their
     * data, so setupGraph must run first.
     */
    GraphViewSeries[] seriesArray = new GraphViewSeries[12];

    @Override
    public void onAttach(Activity activity) {
        super.onAttach(activity);
        // The cast throws ClassCastException when the host is another kind of activity.
        drawerActivity = (NavigationActivityDrawer) activity;
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof Activity) {
            //	The attached activity is a target of this delegate.
            Activity activity = (Activity) context;
            // Same assignment as the Activity overload, for the Context-based attach path.
            drawerActivity = (NavigationActivityDrawer) activity;
        }
    }


    @Override
    public void onDetach() {
        super.onDetach();
        // After this, any handler that calls drawerActivity.isPRO() needs the fragment to be
        // attached again.
        drawerActivity = null;

    }

    /**
     * Runs from onCreate, after onAttach has set drawerActivity, which the isPRO check needs.
     */
    private void setupGraph() {
        polarGraph.removeAllSeries();
        for (int i = 0; i < 12; i++) {
            seriesArray[i] = generaGraphViewSerie(i, Color.parseColor(Sailtracker.polarColors[i]));
            if (seriesArray == null)
                continue;
            polarGraph.addSeries(seriesArray[i]);
            // In the free version the loop stops after adding index 1, leaving two series in the
            // graph and slots 2 to 11 null.
            if (!drawerActivity.isPRO() && i == 1) // version gratis solo 2
                break;
        }
        // Software layer plus drawing cache keep the view renderable into a bitmap.
        polarGraph.setLayerType(View.LAYER_TYPE_SOFTWARE, null);
        polarGraph.setDrawingCacheEnabled(true);

        polarGraph.setShowLegend(true);
        polarGraph.setLegendAlign(GraphView.LegendAlign.BOTTOM);
        polarGraph.setScalable(true);
        polarGraph.setScrollable(true);
    }

    /**
     * Sets the dialog style, creates the graph, then fills polarMatrix before any view exists, so
     * onCreateView can draw it at once.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        Activity activity = getActivity();
        int style = DialogFragment.STYLE_NO_TITLE;
        int theme = 0;
        // Material dialog theme from Lollipop on, Holo before it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            theme = android.R.style.Theme_Material_Dialog;
        } else {
            theme = android.R.style.Theme_Holo_Dialog;
        }
        setStyle(style, theme);
        preferences = PreferenceManager.getDefaultSharedPreferences(getActivity());


        // Created here rather than in onCreateView, so the graph object lives as long as the
        // fragment.
        polarGraph = new PolarGraphView(getActivity(), "Polar");
        setupGraph();

        // noFileList turns false whenever a name list was passed, even if the titles check below
        // then sends onCreate to the master file.
        if ((getArguments() != null)  &&(getArguments().containsKey("listaFicheros"))) {
            fileNames = getArguments().getStringArrayList("listaFicheros");
            noFileList = false;
        }

        if ((getArguments() != null) && (getArguments().containsKey("listaTitulos"))) {
            fileTitles = getArguments().getStringArrayList("listaTitulos");
        }


        // Names without titles, or no arguments at all, take the else branch and read master.polar
        // instead.
        if ((fileNames != null) && (fileTitles != null)) {
            if (fileNames.size() > 0) {

                FileInputStream fileIn = null;
                for (String s : fileNames) {

                    try {
                        ObjectInputStream in = null;
                        // Each name gets the ".polar" suffix; a missing or unreadable file is
                        // printed and skipped, and the loop goes on to the next name.
                        File file = Sailtracker.getDataFile(getActivity(), s + ".polar");
                        fileIn = new FileInputStream(file);
                        in = new ObjectInputStream(fileIn);
                        if (in != null) {
                            try {
                                double[][] mbuffer = (double[][]) in.readObject();
                                /* el formato antiguo ten√≠a otro length */
                                double[][] buffer;
                                // Rows that are 33 wide come from an older layout and are copied 4
                                // columns to the right, so old column 0 lands at 4 and column 32
                                // at 36, leaving columns 0 to 3 at zero.
                                if (mbuffer[0].length == 33) {
                                    double[][] readBuffer = mbuffer.clone();
                                    buffer = new double[Sailtracker.speedSteps.length][Sailtracker.angleSteps.length];
                                    for (int iv = 0; iv < readBuffer.length; iv++) {
                                        for (int ia = 0; ia < readBuffer[0].length; ia++) {
                                            buffer[iv][ia + 4] = readBuffer[iv][ia];

                                        }
                                    }
                                } else {
                                    buffer = mbuffer;

                                }
                                // Merges by cell-wise maximum, so with 5.2 in one file and 6.1 in
                                // another the cell ends at 6.1, whatever the file order.
                                for (int iv = 0; iv < Sailtracker.speedSteps.length; iv++) {
                                    for (int ia = 0; ia < buffer[0].length; ia++) {
                                        if (buffer[iv][ia] > polarMatrix[iv][ia]) {
                                            polarMatrix[iv][ia] = buffer[iv][ia];
                                        }
                                    }

                                }
                            } catch (ClassNotFoundException e) {
                                e.printStackTrace();
                            } catch (ArrayIndexOutOfBoundsException e) {
                                e.printStackTrace();
                            }

                            in.close();
                            if (fileIn != null)
                                fileIn.close();
                        }

                    } catch (FileNotFoundException e) {
                        e.printStackTrace();
                    } catch (IOException ioe) {
                        ioe.printStackTrace();
                    } finally {
                        // Closes the file also when reading it failed.
                        try {
                            if (fileIn != null)
                                fileIn.close();
                        } catch (IOException e) {
                            e.printStackTrace();
                        }
                    }
                }
            }
        } else {
            FileInputStream fileIn = null;
            try {
                ObjectInputStream in = null;
                // Without a file list the single master file is read and merged into the all-zero
                // matrix the same way as listed files.
                File file = Sailtracker.getDataFile(getActivity(), "master.polar");
                fileIn = new FileInputStream(file);
                in = new ObjectInputStream(fileIn);
                if (in == null)
                    return;
                try {
                    double[][] mbuffer = (double[][]) in.readObject();
                    // Set before the size conversion, so a later index error still counts as a
                    // read master.
                    masterRead = true;
                    /* el formato antiguo tenia otro length */
                    double[][] buffer;
                    if (mbuffer[0].length == 33) {
                        double[][] readBuffer = mbuffer.clone();
                        buffer = new double[Sailtracker.speedSteps.length][Sailtracker.angleSteps.length];
                        for (int iv = 0; iv < readBuffer.length; iv++) {
                            for (int ia = 0; ia < readBuffer[0].length; ia++) {
                                buffer[iv][ia + 4] = readBuffer[iv][ia];

                            }
                        }
                    } else {
                        buffer = mbuffer;

                    }
                    for (int iv = 0; iv < Sailtracker.speedSteps.length; iv++) {
                        for (int ia = 0; ia < buffer[0].length; ia++) {
                            if (buffer[iv][ia] > polarMatrix[iv][ia]) {
                                polarMatrix[iv][ia] = buffer[iv][ia];
                            }
                        }

                    }
                } catch (ClassNotFoundException e) {
                    e.printStackTrace();
                } catch (ArrayIndexOutOfBoundsException e) {
                    e.printStackTrace();
                }
                in.close();
                if (fileIn != null)
                    fileIn.close();
                // The finally block still runs after this return and closes fileIn.
                return;
            } catch (FileNotFoundException e) {
                e.printStackTrace();
            } catch (IOException ioe) {
                ioe.printStackTrace();
            } finally {
                // Closes the file also when reading it failed.
                try {
                    if (fileIn != null)
                        fileIn.close();
                } catch (IOException e) {
                    e.printStackTrace();
                }
            }


        }
    }

    /**
     * Inflates the layout, wires the share and legend buttons, adds the graph made in onCreate,
     * sets the label and loads the series.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // The fragment layout to use
        LinearLayout view = (LinearLayout) inflater.inflate(R.layout.polardata, container, false);
        LinearLayout llMaestra = (LinearLayout) view.findViewById(R.id.LinearPolarMaestra);
        masterLabel = (TextView) view.findViewById(R.id.textViewPolarMaestra);
        legendButton = (ImageButton) view.findViewById(R.id.imageButtonLegend);
        shareButton = (ImageButton) view.findViewById(R.id.imageButtonShare);

        shareButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                CharSequence[] items;

                // Without a file list only "send" is offered, so item 1 (save as master) can only
                // be picked for a merged set of files.
                if (noFileList) {
                    items =  new CharSequence[]{
                            getResources().getText(R.string.enviar_polar)
                    };
                }   else {
                    items =  new CharSequence[]{
                    getResources().getText(R.string.enviar_polar),
                            getResources().getText(R.string.establecer_polar_maestra)
                };

                }
                AlertDialog.Builder builder;
                AlertDialog dialog;
                builder = new AlertDialog.Builder(getActivity());
                builder.setTitle(getResources().getText(R.string.action_));
                builder.setItems(items, new DialogInterface.OnClickListener() {
                    public void onClick(DialogInterface dialog, int item) {
                        FileOutputStream fileOut;
                        ObjectOutputStream outObject;
                        if (item == 0) {
                            // Sending is limited to the PRO version; others get a warning and
                            // nothing is sent.
                            if (!drawerActivity.isPRO()) {
                                Sailtracker.WarningDialog(getActivity(),
                                        getActivity().getResources().getString(R.string.accion_restringida),
                                        getActivity().getResources().getString(R.string.solo_en_version_donacion));
                                return;
                            }
                            Sailtracker.enviarPolarGraph(getActivity(),polarGraph, "Master Polar");

                        }
                        // Writes the merged polarMatrix as one serialized object, replacing any
                        // earlier master.polar; it is read back when the dialog next opens without
                        // a file list.
                        if (item == 1) { /* establecer este como polar maestro */
                            File file = Sailtracker.getDataFile(getActivity(), "master.polar");
                            fileOut = null;
                            outObject = null;
                            try {
                                fileOut = new FileOutputStream(file);
                                outObject = new ObjectOutputStream(fileOut);
                                if (outObject != null) {
                                    outObject.writeObject(polarMatrix);
                                    outObject.flush();
                                    // Shown only when the write went through; a failure is only
                                    // printed by the catch blocks below.
                                    Toast.makeText(getActivity(), getResources().getText(R.string.polar_maestra_grabada), Toast.LENGTH_SHORT).show();
                                }

                            } catch (FileNotFoundException e) {
                                e.printStackTrace();
                            } catch (IOException ioe) {
                                ioe.printStackTrace();
                            } finally {
                                try {
                                    if (outObject != null)
                                        outObject.close();
                                    if (fileOut != null)
                                        fileOut.close();
                                } catch (IOException e) {
                                    e.printStackTrace();
                                }
                            }

                        }


                    }
                });

                dialog = builder.create();

                dialog.show();
            }


        });

        // Toggles legend visibility while keeping it aligned at the bottom; invalidate makes the
        // change appear at once.
        legendButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                polarGraph.setLegendAlign(GraphView.LegendAlign.BOTTOM);
                polarGraph.setShowLegend(!polarGraph.isShowLegend());
                polarGraph.invalidate();

            }
        });


        // Both names fall back to "Unknown" when the preferences hold no value.
        String nombreBarco = preferences.getString("NombreBarco", "Unknown");
        String nombreVela = preferences.getString("NVela", "Unknown");

        // Adds to the layout the same graph instance that onCreate built and setupGraph
        // configured.
        llMaestra.addView(polarGraph);
        if (masterLabel != null) {
            // The "no polar" text appears only when no file list was passed and master.polar could
            // not be read; with a file list the names are shown even if no file was read.
            if (!masterRead && noFileList)
                masterLabel.setText(getActivity().getResources().getText(R.string.no_hay_polar));
            else
                masterLabel.setText(nombreBarco + " / " + nombreVela);
        }
        // Runs after the graph is in the layout, so the matrix data is drawn when the dialog first
        // shows.
        refreshSeries();

        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
    }

}
