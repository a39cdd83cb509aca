/*
 * Screen that lists the analysed installed apps, lets the user start, follow and stop an analysis
 * run, and opens details for one app. A CursorLoader queries ScannerContract.MyApps in the order
 * stored in AppPrefs, and onLoadFinished feeds the rows to the card adapter and recounts threats.
 * startAnalysis switches the card into its running look and starts AnalysisService. A local
 * broadcast receiver then moves the progress bar and, when no apps are left, restores the idle
 * look. MyApplication's running flag is shared by the analysis button, the rescan menu entry and
 * the receiver, so only one run starts at a time. Every view field is set in onCreateView, which
 * must run before startAnalysis or the receiver touch them.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.app.AlertDialog;
import android.support.v7.view.menu.MenuBuilder;
import android.support.v7.view.menu.MenuPopupHelper;
import android.support.v7.widget.PopupMenu;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.ContextMenu;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.getkeepsafe.taptargetview.TapTarget;
import com.getkeepsafe.taptargetview.TapTargetSequence;

import it.soldevo.rpackdroid.AppPrefs;
import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.adapters.ResultCardAdapter;
import it.soldevo.rpackdroid.activities.DetailsActivity;
import it.soldevo.rpackdroid.analysis.ApkAnalyzer;
import it.soldevo.rpackdroid.data.ScannerContract;
import it.soldevo.rpackdroid.services.AnalysisService;

import java.lang.reflect.Type;
import java.util.ArrayList;

public final class MyAppsScanFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor>, PopupMenu.OnMenuItemClickListener {

    /**
     * Backed by the loader's cursor: swapped in onLoadFinished and onLoaderReset, and read by row
     * in the click and context-menu handlers.
     */
    private ResultCardAdapter appListAdapter;
    /**
     * Assigned only when the sort button is clicked; onMenuItemClick updates its check marks, so
     * it is expected to be set by then.
     */
    private PopupMenu sortPopupMenu;
    private LinearLayout emptyView;
    private ProgressBar scanProgressBar;
    private TextView progressText;
    private TextView threatsText;
    private TextView lastAnalysisText;
    private ImageView cardBackground;
    private LoadingDots loadingDots;
    private Button analysisButton;
    private ImageButton stopButton;
    /**
     * Created in onCreateView; its analysisEditor and introEditor write the stored threat count
     * and the first-launch flag.
     */
    private AppPrefs scanPreferences;
    /**
     * Registered for "MyAppsAnalysis.BROADCAST" on every onCreateView; onDestroyView unregisters
     * it only during a configuration change.
     */
    private BroadcastReceiver mMessageReceiver;

    /**
     * The framework recreates fragments through a public no-argument constructor, so one must
     * exist.
     */
    public MyAppsScanFragment() {}

    /**
     * Counts threats by walking every row: results 0 and 3 are skipped and any other value adds
     * one. Rows with results 0, 1, 3, 2 give 2 threats. The count is stored, shown with a plural
     * string, and colored red-style when above zero, trusted-style at zero.
     */
    @Override
    public void onLoadFinished(Loader<Cursor> loader, Cursor data) {
        appListAdapter.swapCursor(data);

        int threatsFound = 0;
        int columnResult = data.getColumnIndex("result");
        // On an empty cursor moveToFirst fails and isAfterLast is already true, so the loop does
        // not run and the count stays 0.
        data.moveToFirst();

        while (!data.isAfterLast()) {
            switch (data.getInt(columnResult)) {
                // Not counted as threats
                case 0:
                case 3:
                    break;
                // Any other result is added to the threats counter
                default:
                    threatsFound++;
                    break;
            }
            data.moveToNext();
        }

        // Stored so that onCreateView can show the last count before the loader delivers new rows.
        scanPreferences.analysisEditor.putInt("ThreatsFound", threatsFound);
        scanPreferences.analysisEditor.commit();
        threatsText.setText(getResources().getQuantityString(R.plurals.numberOfThreatsFound,
                threatsFound, threatsFound));
        // The text is only made visible here, never hidden; on the first launch it stays as the
        // layout left it.
        if (!scanPreferences.isFirstAnalysisLaunch())
            threatsText.setVisibility(View.VISIBLE);
        if (threatsFound > 0)
            threatsText.setTextColor(getResources().getColor(R.color.color_malware));
        else threatsText.setTextColor(getResources().getColor(R.color.color_trusted));
    }

    @Override
    public void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the cursor the loader is about to release.
        appListAdapter.swapCursor(null);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        setHasOptionsMenu(true);

        scanPreferences = new AppPrefs(getContext());


        final View view = inflater.inflate(R.layout.fragment_myapps_scan, container, false);

        // The sort button lives in the hosting activity's layout, not in this fragment's view, so
        // it is looked up on the activity.
        ImageButton sortButton = getActivity()
                .findViewById(R.id.sort_button);
        sortButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // The popup is rebuilt on every click and kept in the field, because onMenuItemClick
                // later updates its check marks.
                sortPopupMenu = new PopupMenu(getContext(), view);
                sortPopupMenu.inflate(R.menu.sort_menu);
                sortPopupMenu.setOnMenuItemClickListener(MyAppsScanFragment.this);

                // The menu is shown through MenuPopupHelper with icons forced on, so the sort
                // direction arrow is visible; clicks still reach onMenuItemClick through the
                // listener set above.
                MenuPopupHelper sortMenuHelper = new MenuPopupHelper(getContext(),
                        (MenuBuilder) sortPopupMenu.getMenu(), view);
                sortMenuHelper.setForceShowIcon(true);
                sortMenuHelper.show();

                // The stored sort string is read twice: its prefix picks the checked item
                // (anything not starting with "name" or "time" falls to the result item), and an
                // "ASC" suffix picks the upward arrow. A value starting with "time" and ending
                // with "ASC" checks Last update with an upward arrow.
                AppPrefs prefs = new AppPrefs(getContext());
                MenuItem subject = null;
                SpannableString titleString = null;

                // Get the item to decorate
                if (prefs.getSortType().startsWith("name")) {
                    subject = sortPopupMenu.getMenu().findItem(R.id.sort_menu_alphabetical);
                    titleString = new SpannableString(getString(R.string.sort_menu_title_name));
                    subject.setChecked(true);
                    sortPopupMenu.getMenu().findItem(R.id.sort_menu_last_update).setChecked(false);
                    sortPopupMenu.getMenu().findItem(R.id.sort_menu_result).setChecked(false);
                } else if (prefs.getSortType().startsWith("time")) {
                    subject = sortPopupMenu.getMenu().findItem(R.id.sort_menu_last_update);
                    titleString = new SpannableString(getString(R.string.sort_menu_title_last_update));
                    subject.setChecked(true);
                    sortPopupMenu.getMenu().findItem(R.id.sort_menu_alphabetical).setChecked(false);
                    sortPopupMenu.getMenu().findItem(R.id.sort_menu_result).setChecked(false);
                } else {
                    subject = sortPopupMenu.getMenu().findItem(R.id.sort_menu_result);
                    titleString = new SpannableString(getString(R.string.sort_menu_title_result));
                    subject.setChecked(true);
                    sortPopupMenu.getMenu().findItem(R.id.sort_menu_alphabetical).setChecked(false);
                    sortPopupMenu.getMenu().findItem(R.id.sort_menu_last_update).setChecked(false);
                }

                // Let's decorate the subject element and set sort direction (ascending or descending)
                if (prefs.getSortType().endsWith("ASC"))
                    subject.setIcon(R.drawable.ic_sort_menu_upward);
                else subject.setIcon(R.drawable.ic_sort_menu_downward);

                // The accent color covers the whole title, so the active sort item stands out from
                // the other two.
                titleString.setSpan(new ForegroundColorSpan(getResources().getColor(R.color.colorAccent)),
                        0, titleString.length(), 0);
                subject.setTitle(titleString);
            }
        });

        // Load and initialize UI elements
        cardBackground = view.findViewById(R.id.myapps_scan_card_background);
        lastAnalysisText = view.findViewById(R.id.myapps_scan_card_last_analysis);
        loadingDots = view.findViewById(R.id.myapps_scan_dots);
        stopButton = view.findViewById(R.id.myapps_scan_stop_button);
        // The last-analysis date is only shown once a run has completed; otherwise the layout's
        // default text stays.
        if (scanPreferences.isMyAppsAnalysisCompleted()) {
            lastAnalysisText.setText(getString(R.string.myapps_scan_card_last_analysis, scanPreferences.getLastMyAppsAnalysis()));
        }
        progressText = view.findViewById(R.id.myapps_scan_progress_text);
        analysisButton = view.findViewById(R.id.myapps_scan_analysis_button);
        // Set text of analysis button based on scanner state
        if (!(scanPreferences.isFirstAnalysisLaunch() || scanPreferences.isMyAppsAnalysisCompleted() || MyApplication.isRunning()))
            analysisButton.setText(R.string.my_apps_card_first_analysis_resume_button);
        // Set up a ClickListener on analysisButton
        analysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Three cases: a running analysis shows a busy snackbar; a completed run with the
                // current app completed asks for confirmation before a forced run (see
                // ConfirmDialogListener); anything else starts a non-forced run at once.
                if (!MyApplication.isRunning()) {
                    AppPrefs prefs = new AppPrefs(getContext());
                    if (prefs.isMyAppsAnalysisCompleted() && prefs.isCurrentMyAppCompleted()) {
                        // Ask for confirmation before forcing a new analysis
                        AlertDialog.Builder dBuilder;
                        // The custom dialog style is applied only from Lollipop on; older versions
                        // get the default theme.
                        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP)
                            dBuilder = new AlertDialog.Builder(view.getContext(), R.style.dialog);
                        else dBuilder = new AlertDialog.Builder(view.getContext());
                        dBuilder.setTitle(R.string.myapps_scan_analysis_button_dialog_title)
                                .setMessage(R.string.myapps_scan_analysis_button_dialog_message)
                                .setPositiveButton(android.R.string.yes, new ConfirmDialogListener(MyAppsScanFragment.this))
                                .setNegativeButton(android.R.string.no, new CancelDialogListener(MyAppsScanFragment.this))
                                .show();
                    } else startAnalysis(false, null);
                } else Snackbar.make(getView(), getString(R.string.cloud_busy),
                            Snackbar.LENGTH_LONG).show();
            }
        });
        scanProgressBar = view.findViewById(R.id.myapps_scan_progress_bar);
        scanProgressBar.setProgress(0);
        threatsText = view.findViewById(R.id.myapps_scan_middle_text_threats);
        // Set threats count if a scan was previously completed
        if (!scanPreferences.isFirstAnalysisLaunch()) {
            threatsText.setVisibility(View.VISIBLE);
            threatsText.setText(getResources().getQuantityString(R.plurals.numberOfThreatsFound,
                    scanPreferences.getThreatsFound(), scanPreferences.getThreatsFound()));
            if (scanPreferences.getThreatsFound() > 0)
                threatsText.setTextColor(getResources().getColor(R.color.color_malware));
        }

        // Nested scrolling lets the list scroll inside the screen's scrolling parent.
        ListView cardListView = view.findViewById(R.id.myapps_scan_list_view);
        cardListView.setNestedScrollingEnabled(true);
        appListAdapter = new ResultCardAdapter(getActivity(), 1);
        cardListView.setAdapter(appListAdapter);

        // Set up empty view
        emptyView = view.findViewById(R.id.my_app_empty_view);
        // The empty view is displayed instead of the list while the adapter has no rows, for
        // example before the loader delivers.
        cardListView.setEmptyView(emptyView);

        // Long presses on list rows build the menu in onCreateContextMenu and are handled in
        // onContextItemSelected.
        cardListView.setOnCreateContextMenuListener(this);
        cardListView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Reads every column of the clicked row and forwards them as extras to
                // DetailsActivity; "probabilities" is parsed by ApkAnalyzer and "api" is a JSON
                // array of strings.
                Cursor cursor = ((Cursor) appListAdapter.getItem(position));
                int colName = cursor.getColumnIndex("name");
                int colPackage = cursor.getColumnIndex("package_name");
                int colSize = cursor.getColumnIndex("size");
                int colResult = cursor.getColumnIndex("result");
                int colProbabilities = cursor.getColumnIndex("probabilities");
                int colApi = cursor.getColumnIndex("api");
                int colTime = cursor.getColumnIndex("time");
                String appName = cursor.getString(colName);
                String appPkg = cursor.getString(colPackage);
                long appSize = cursor.getLong(colSize);
                int appRes = cursor.getInt(colResult);
                float[] appProb = ApkAnalyzer.parseProbabilities(cursor.getString(colProbabilities));
                String appApiJson = cursor.getString(colApi);
                // Gson needs a TypeToken to know the list's element type, which generics erase at
                // run time.
                Type arrayListType = new TypeToken<ArrayList<String>>(){}.getType();
                ArrayList<String> appApi = new Gson().fromJson(appApiJson, arrayListType);
                long appTime = cursor.getLong(colTime);

                // The clicked card is shared with the details screen under two transition names,
                // so both the background and the app name animate across.
                Bundle animBundle = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                        Pair.create(view, "cardAppBackground"),
                        Pair.create(view, "cardAppName"))
                        .toBundle();
                Intent detailsIntent = new Intent(getActivity(), DetailsActivity.class);
                detailsIntent.putExtra("MODE", 1); // My Apps item
                detailsIntent.putExtra("NAME", appName);
                detailsIntent.putExtra("PACKAGE", appPkg);
                detailsIntent.putExtra("SIZE", appSize);
                detailsIntent.putExtra("RESULT", appRes);
                detailsIntent.putExtra("PROBABILITIES", appProb);
                detailsIntent.putExtra("API", appApi);
                detailsIntent.putExtra("TIME", appTime);

                startActivity(detailsIntent, animBundle);
            }
        });
        // Loader id 0 is reused across configuration changes; restartLoader uses the same id to
        // re-query with a new sort order.
        getLoaderManager().initLoader(0, null, this);

        // Show the guided tour on first launch
        if (scanPreferences.isFirstTimeLaunch()) {
            // Steps, in order: the analysis button, the empty list area with a sample result icon,
            // and a fixed screen rectangle for navigation.
            TapTarget[] targets = new TapTarget[3];

            targets[0] = TapTarget.forView(
                    view.findViewById(R.id.myapps_scan_analysis_button),
                    getString(R.string.myapps_scan_guide_analysis_button_title),
                    getString(R.string.myapps_scan_guide_analysis_button_descr));
            targets[0].outerCircleColor(R.color.colorAccent);
            targets[0].outerCircleAlpha(0.96f);
            targets[0].targetCircleColor(android.R.color.white);
            targets[0].titleTextSize(20);
            targets[0].titleTextColor(android.R.color.black);
            targets[0].descriptionTextSize(15);
            targets[0].descriptionTextColor(android.R.color.black);
            targets[0] = targets[0].textColor(android.R.color.black).textTypeface(Typeface.SANS_SERIF);
            targets[0].dimColor(android.R.color.black);
            targets[0].drawShadow(true);
            targets[0].cancelable(false);
            targets[0].tintTarget(true);
            targets[0].transparentTarget(false);
            targets[0].targetRadius(60);

            targets[1] = TapTarget.forView(
                    view.findViewById(R.id.my_app_empty_view),
                    getString(R.string.myapps_scan_guide_result_title),
                    getString(R.string.myapps_scan_guide_result_descr));
            targets[1].outerCircleColor(R.color.colorAccent);
            targets[1].outerCircleAlpha(0.96f);
            targets[1].targetCircleColor(android.R.color.white);
            targets[1].titleTextSize(20);
            targets[1].titleTextColor(android.R.color.black);
            targets[1].descriptionTextSize(15);
            targets[1].descriptionTextColor(android.R.color.black);
            targets[1] = targets[1].textColor(android.R.color.black).textTypeface(Typeface.SANS_SERIF);
            targets[1].dimColor(android.R.color.black);
            targets[1].drawShadow(true);
            targets[1].cancelable(false);
            targets[1].tintTarget(false);
            targets[1].transparentTarget(false);
            targets[1].icon(getResources().getDrawable(R.drawable.ic_sample_result));
            targets[1].targetRadius(60);

            // forBounds takes a fixed 100 by 100 pixel rectangle at the top-left of the screen
            // instead of a view, so this step does not follow any layout.
            targets[2] = TapTarget.forBounds(new Rect(0, 0, 100, 100),
                    getString(R.string.myapps_scan_guide_nav_title),
                    getString(R.string.myapps_scan_guide_nav_descr));
            targets[2].outerCircleColor(R.color.colorAccent);
            targets[2].outerCircleAlpha(0.96f);
            targets[2].targetCircleColor(android.R.color.white);
            targets[2].titleTextSize(20);
            targets[2].titleTextColor(android.R.color.black);
            targets[2].descriptionTextSize(15);
            targets[2].descriptionTextColor(android.R.color.black);
            targets[2] = targets[2].textColor(android.R.color.black).textTypeface(Typeface.SANS_SERIF);
            targets[2].dimColor(android.R.color.black);
            targets[2].drawShadow(true);
            targets[2].cancelable(false);
            targets[2].tintTarget(false);
            // A transparent target leaves whatever is under the top-left rectangle visible through
            // the circle.
            targets[2].transparentTarget(true);
            targets[2].targetRadius(60);

            TapTargetSequence sequence =
                    new TapTargetSequence(getActivity());
            sequence.targets(targets);
            sequence.start();

            // commit writes synchronously, so the flag is saved before the view is returned.
            scanPreferences.introEditor.putBoolean("IsFirstTimeLaunch", false);
            scanPreferences.introEditor.commit();
        }

        // Each broadcast carries TOTAL and LEFT; a missing TOTAL reads as 1 and a missing LEFT as
        // 0, so an extras-less message counts as the end of a run.
        mMessageReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                // Get extra data included in the Intent
                final int total = intent.getIntExtra("TOTAL", 1);
                final int left  = intent.getIntExtra("LEFT", 0);
                Log.i("My Apps Receiver", "Got message: " + left + " left of " + total);

                // Views are only touched while the fragment is attached, because the receiver can
                // outlive the view.
                if (getActivity() != null && isAdded()) {
                    // Update progress bar and text
                    scanProgressBar.setMax(total * 10000);
                    ApkAnalyzer.animateProgress(scanProgressBar, total - left);
                    // Integer percent of apps done, rounded down: TOTAL 20 with LEFT 5 gives 100 *
                    // 15 / 20 = 75, TOTAL 3 with LEFT 2 gives 33. A zero total shows 0 instead of
                    // dividing by zero.
                    int percent = (total == 0) ? 0 : ((100 * (total - left)) / total);
                    progressText.setText(getResources().getString(R.string.scan_text_progress_percent,
                            percent));
                }
                // Analysis completed
                if (left == 0) {
                    // The running flag and the not-analysed count are reset even when no UI is
                    // present, so the next run is not blocked.
                    MyApplication.setRunning(false);

                    // Update UI
                    if (getActivity() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.analysis_finished),
                                Snackbar.LENGTH_SHORT).show();
                        // Restores the card image cleared in startAnalysis and slides the button
                        // back to where startAnalysis moved it from.
                        cardBackground.setImageDrawable(context.getDrawable(R.drawable.ic_myapps_card));
                        analysisButton.animate().translationX(0).setDuration(300);
                        loadingDots.stopAnimation();
                        loadingDots.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                        scanProgressBar.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);
                        analysisButton.setText(getString(R.string.card_first_analysis_button));
                        // A fresh AppPrefs reads the last-analysis date as stored when the run
                        // ended.
                        lastAnalysisText.setText(getString(R.string.myapps_scan_card_last_analysis, new AppPrefs(context).getLastMyAppsAnalysis()));

                        // Tell the user how many apps were not analysed, if any
                        if (MyApplication.getNotAnalysedCount() > 0) {
                            Snackbar.make(getView(), getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed,
                                    MyApplication.getNotAnalysedCount(), MyApplication.getNotAnalysedCount()),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }

                    // Reset the not-analysed count
                    MyApplication.setNotAnalysedCount(0);
                }
            }
        };
        // Local broadcasts stay inside this app's process, which is where the analysis progress
        // messages come from.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(mMessageReceiver,
                new IntentFilter("MyAppsAnalysis.BROADCAST"));

        return view;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // On a configuration change the new view registers its own receiver. Otherwise this one
        // stays, so that a run ending later still clears the running flag.
        if (getActivity().isChangingConfigurations()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(mMessageReceiver);
        }
    }

    /**
     * Switches the card to its running look, then starts AnalysisService in My Apps mode. isRescan
     * goes in as FORCE; a non-null appInfo limits the run to that one app. The running flag is set
     * before anything else so the button and rescan menu entry refuse a second start. Needs the
     * views from onCreateView and an attached view for the snackbar.
     */
    void startAnalysis(boolean isRescan, ApplicationInfo appInfo) {
        Intent analysisIntent = new Intent(getContext(), AnalysisService.class);
        analysisIntent.putExtra("MODE", 1); // My Apps Analysis
        analysisIntent.putExtra("FORCE", isRescan);
        if (appInfo != null)
            analysisIntent.putExtra("APPINFO", appInfo); // Rescan a single application

        MyApplication.setRunning(true);
        Snackbar.make(getView(), getString(R.string.analysis_start_long),
                Snackbar.LENGTH_LONG).show();
        analysisButton.setText(getString(R.string.card_first_text_analysing));
        loadingDots.setVisibility(View.VISIBLE);
        stopButton.setVisibility(View.VISIBLE);
        // Make it look fluid
        DisplayMetrics metrics = new DisplayMetrics();
        getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
        // The gap is 0.2 inch in pixels; with xdpi 400 it is 80. The button slides left by the
        // dots' size plus their start padding plus this gap, making room for the dots.
        float spaceBetween = metrics.xdpi * 0.2f;
        float translation = loadingDots.getDotsSize() + loadingDots.getPaddingStart()
                + spaceBetween;
        analysisButton.animate().translationX(-translation).setDuration(300);
        // Set up the stop button
        stopButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Only AnalysisService's flag is cleared here; MyApplication's running flag stays
                // set until the receiver sees LEFT reach 0.
                AnalysisService.setRunning(false);
                Snackbar.make(getView(), R.string.snack_text_analysis_stopped,
                        Snackbar.LENGTH_LONG).show();
            }
        });
        // The reveal starts at the card's center and grows to the distance to a corner: a 600 by
        // 400 card gives center (300, 200) and a radius of about 360.6.
        int cx = cardBackground.getWidth() / 2;
        int cy = cardBackground.getHeight() / 2;
        float finalRadius = (float) Math.hypot(cx, cy);
        Animator revealAnimation = ViewAnimationUtils.createCircularReveal(scanProgressBar,
                cx, cy, 0, finalRadius);
        // The card image is removed so the revealed progress bar stands alone; the receiver puts
        // it back when the run ends.
        cardBackground.setImageDrawable(null);
        scanProgressBar.setVisibility(View.VISIBLE);
        progressText.setVisibility(View.VISIBLE);
        revealAnimation.setDuration(500);
        revealAnimation.start();
        // The service is started last, after the UI is already in its running state.
        getContext().startService(analysisIntent);
    }

    @Override
    public Loader<Cursor> onCreateLoader(int id, Bundle args) {
        String sortOrder = new AppPrefs(getContext()).getSortType();
        return new CursorLoader(getContext(), ScannerContract.MyApps.myAppsUri,
                null, null, null, sortOrder);
    }

    /**
     * Discards the current loader so onCreateLoader runs again and reads the newly stored sort
     * order.
     */
    private void restartLoader() {
        getLoaderManager().restartLoader(0, null, this);
    }

    /**
     * Handles sort popup clicks. The arrow icon follows the string read back after setSortType,
     * not the argument that was passed. The fragment tagged MYAPPS_TAG must exist, or
     * restartLoader throws.
     */
    @Override
    public boolean onMenuItemClick(MenuItem item) {
        // Each case stores the new sort type, sets the arrow from the value read back, re-queries
        // the list and moves the check mark to the chosen item.
        AppPrefs prefs = new AppPrefs(getContext());
        MyAppsScanFragment myAppsFragment = (MyAppsScanFragment)
                getActivity().getSupportFragmentManager().findFragmentByTag("MYAPPS_TAG");

        switch (item.getItemId()) {
            case R.id.sort_menu_alphabetical:
                prefs.setSortType("name");
                // Decide whether to show upward or downward arrow icon
                if (prefs.getSortType().endsWith("ASC"))
                    item.setIcon(R.drawable.ic_sort_menu_upward);
                else item.setIcon(R.drawable.ic_sort_menu_downward);
                myAppsFragment.restartLoader();
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_alphabetical).setChecked(true);
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_last_update).setChecked(false);
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_result).setChecked(false);
                break;
            case R.id.sort_menu_last_update:
                prefs.setSortType("time");
                if (prefs.getSortType().endsWith("ASC"))
                    item.setIcon(R.drawable.ic_sort_menu_upward);
                else item.setIcon(R.drawable.ic_sort_menu_downward);
                myAppsFragment.restartLoader();
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_alphabetical).setChecked(false);
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_last_update).setChecked(true);
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_result).setChecked(false);
                break;
            case R.id.sort_menu_result:
                prefs.setSortType("result");
                if (prefs.getSortType().endsWith("ASC"))
                    item.setIcon(R.drawable.ic_sort_menu_upward);
                else item.setIcon(R.drawable.ic_sort_menu_downward);
                myAppsFragment.restartLoader();
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_alphabetical).setChecked(false);
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_last_update).setChecked(false);
                sortPopupMenu.getMenu().findItem(R.id.sort_menu_result).setChecked(true);
                break;
            default:
                // Unknown items return false so the click is not treated as handled.
                return false;
        }
        return true;
    }

    @Override
    public void onCreateContextMenu(ContextMenu menu, View v, ContextMenu.ContextMenuInfo menuInfo) {
        super.onCreateContextMenu(menu, v, menuInfo);

        // Only the app list gets the context menu; other views keep just what the superclass
        // added.
        if (v.getId() == R.id.myapps_scan_list_view) {
            getActivity().getMenuInflater().inflate(R.menu.myapps_context_menu, menu);
        }
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        // Get the current list item as a Cursor
        AdapterView.AdapterContextMenuInfo info =
                (AdapterView.AdapterContextMenuInfo) item.getMenuInfo();
        // The menu position indexes the adapter's cursor, so the cursor is moved to that row
        // before reading its package name.
        int listPosition = info.position;
        Cursor cursor = appListAdapter.getCursor();
        cursor.moveToPosition(listPosition);

        String pkgName = cursor.getString(cursor.getColumnIndex("package_name"));

        switch (item.getItemId()) {
            case R.id.menu_myapps_delete:
                // Deletes every stored row for the package; the number removed is only logged.
                int rows = getContext().getContentResolver().delete(
                        ScannerContract.MyApps.myAppsUri,
                        "package_name=?",
                        new String[]{pkgName});
                Log.d("MyApps", "rows deleted: " + rows);
                Snackbar.make(getView(), R.string.analysis_finished,
                        Snackbar.LENGTH_SHORT).show();
                return true;
            case R.id.menu_myapps_rescan:
                // A single-app forced rescan starts only when nothing else is running; otherwise
                // the busy snackbar is shown.
                if (!MyApplication.isRunning()) {
                    PackageManager pm = getContext().getPackageManager();
                    ApplicationInfo appInfo = null;
                    try {
                        // An uninstalled package is not rescanned.
                        appInfo = pm.getApplicationInfo(pkgName, 0);
                        Log.d("PACKAGE NAME", "Intent " + appInfo);
                        startAnalysis(true, appInfo);
                    } catch (PackageManager.NameNotFoundException e) {}
                } else Snackbar.make(getView(), getString(R.string.cloud_busy),
                        Snackbar.LENGTH_LONG).show();
                // The item counts as handled even when the rescan was refused or the package was
                // not found.
                return true;
            default:
                return false;
        }
    }
}
