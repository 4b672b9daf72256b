/*
 * Shows AIS targets in a dialog list, filled from the real-data service of the hosting
 * NavigationActivityDrawer. onCreateDialog builds the view, adapter and handler; onStart posts
 * refreshRunnable once after 10 ms, onStop removes it, and a swipe-to-refresh posts it again. Each
 * run loads the service's targets when it is connected and clears the list otherwise. The
 * adapter's data-set observer then stops the spinner and the swipe indicator. The host activity
 * reference is held from onAttach to onDetach.
 */
package telleria.sailtracker;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.database.DataSetObserver;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.Gravity;
import android.view.View;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ProgressBar;
import android.widget.TextView;

public class AISFragment extends DialogFragment implements
		AdapterView.OnItemClickListener {
	private static final String ARG_PARAM1 = "param1";
	private static final String ARG_PARAM2 = "param2";

	private String param1;
	private String param2;
	private AISTargetAdapter adapter;
	private AbsListView listView;
	private TextView countText;
	private ProgressBar progressBar;
	private NavigationActivityDrawer navigationActivity;
	private boolean loaded = false;
	private SwipeRefreshLayout swipeLayout;
	private Handler handler;

	/**
	 * Runs on the main thread through handler and does not repost itself, so the list changes only
	 * on start and on each swipe; it dereferences navigationActivity, so it must not run after
	 * onDetach.
	 */
	private Runnable refreshRunnable = new Runnable() {
		public void run() {
			navigationActivity.checkEstadoMenu();
			if (navigationActivity.getRealdataService() != null
					&& navigationActivity.getRealdataService().isConected()) {
				updateList();
			} else {
				resetList();
			}
		}
	};

	/**
	 * Replaces the adapter contents with the service's current targets; both branches hide the
	 * progress bar, and only the text and its alignment differ.
	 */
	private void updateList() {
		adapter.actualizaAdaptador(navigationActivity.getRealdataService()
				.getAIS_Targets());
		if (adapter.getCount() > 0) {
			countText.setText("AIS objects: " + adapter.getCount());
			countText.setGravity(Gravity.LEFT);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		} else {
			countText.setText("No AIS Data");
			countText.setGravity(Gravity.CENTER);
			progressBar.setVisibility(ProgressBar.INVISIBLE);
		}
	}

	/**
	 * Used when the service is missing or disconnected, so stale targets are not left on screen.
	 */
	private void resetList() {
		adapter.clear();
		countText.setText("No AIS Data");
		progressBar.setVisibility(ProgressBar.INVISIBLE);
	}

	@Override
	public void onStart() {
		super.onStart();
		handler.postDelayed(refreshRunnable, 10);
	}

	@Override
	public void onStop() {
		super.onStop();
		handler.removeCallbacks(refreshRunnable);
	}

	/**
	 * Arguments go into a Bundle so the framework can restore them when it re-creates the
	 * fragment.
	 */
	public static AISFragment newInstance(String param1, String param2) {
		AISFragment fragment = new AISFragment();
		Bundle args = new Bundle();
		args.putString(ARG_PARAM1, param1);
		args.putString(ARG_PARAM2, param2);
		fragment.setArguments(args);
		return fragment;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		if (getArguments() != null) {
			param1 = getArguments().getString(ARG_PARAM1);
			param2 = getArguments().getString(ARG_PARAM2);
		}

		// Assumes the host activity is a NavigationActivityDrawer; any other host throws
		// ClassCastException here.
		adapter = new AISTargetAdapter(
				(NavigationActivityDrawer) getActivity());

		View view = getActivity().getLayoutInflater().inflate(
				R.layout.fragment_ais_list, null);
		listView = (AbsListView) view.findViewById(R.id.ais_listview);
		listView.setAdapter(adapter);
		countText = (TextView) view.findViewById(R.id.aisCount);
		countText.setText("Searching");

		progressBar = (ProgressBar) view.findViewById(R.id.progressBarAIS);
		swipeLayout = (SwipeRefreshLayout) view
				.findViewById(R.id.swipe_layout_ais);
		countText.setGravity(Gravity.CENTER);
		listView.setOnItemClickListener(this);

		handler = new Handler();
		// The spinner and refreshing state set here are cleared by the data-set observer once the
		// adapter reports a change.
		swipeLayout
				.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {

					@Override
					public void onRefresh() {
						swipeLayout.setRefreshing(true);
						progressBar.setIndeterminate(true);
						handler.postDelayed(refreshRunnable, 10);
					}
				});

		// Any adapter notification, whether the list got data or was emptied, ends the refresh
		// indicators.
		adapter.registerDataSetObserver(new DataSetObserver() {

			@Override

			public void onInvalidated() {
				super.onInvalidated();

				progressBar.setIndeterminate(false);
				swipeLayout.setRefreshing(false);
			}

			@Override

			public void onChanged() {
				super.onChanged();

				progressBar.setIndeterminate(false);
				swipeLayout.setRefreshing(false);
			}

		});
		return new AlertDialog.Builder(getActivity()).setView(view)
				.setPositiveButton("OK", new DialogInterface.OnClickListener() {

					@Override
					public void onClick(DialogInterface dialog, int which) {
						dismiss();
					}
				}).create();
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);

		navigationActivity = (NavigationActivityDrawer) activity;
	}

	/**
	 * Only an Activity context is stored; a host activity that is not a NavigationActivityDrawer
	 * throws ClassCastException.
	 */
	@Override
	public void onAttach(Context context) {
		super.onAttach(context);
		if (context instanceof Activity) {
			navigationActivity = (NavigationActivityDrawer) context;
		}
	}

	@Override
	public void onDetach() {
		super.onDetach();
		// Dropping the reference means refreshRunnable would fail if it ran now; onStop, which
		// comes first, removes it from the handler.
		navigationActivity = null;
	}

	/**
	 * Needs listView, so it only works after onCreateDialog; nothing is set unless the list's
	 * empty view is a TextView.
	 */
	public void setEmptyText(CharSequence emptyText) {
		View emptyView = listView.getEmptyView();

		if (emptyView instanceof TextView) {
			((TextView) emptyView).setText(emptyText);
		}
	}


	/**
	 * Registered as the list's click listener, but a tap on a row has no effect.
	 */
	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position,
			long id) {
	}

}
