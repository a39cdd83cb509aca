/*
 * Runs the local APK scan screen. It gathers APK file paths in one of two ways: by walking all
 * storage under /mnt on a background task, or from files and folders the user picks. It then hands
 * the name and path lists to AnalysisService and shows the stored results. A switch decides which
 * gathering path the analysis button takes, and both paths first need the storage read permission.
 * The results list is fed by a cursor loader over the APK results table, and each load recounts
 * threats into preferences. Progress and completion arrive as local broadcasts, which drive the
 * progress bar and clear the process-wide busy flag that blocks a second scan.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.Manifest;
import android.animation.Animator;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentActivity;
import android.support.v4.app.LoaderManager;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.CursorLoader;
import android.support.v4.content.Loader;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.SwitchCompat;
import android.util.DisplayMetrics;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.CompoundButton;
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
import com.getkeepsafe.taptargetview.TapTargetView;
import com.github.angads25.filepicker.controller.DialogSelectionListener;
import com.github.angads25.filepicker.model.DialogConfigs;
import com.github.angads25.filepicker.model.DialogProperties;
import com.github.angads25.filepicker.view.FilePickerDialog;

import it.soldevo.rpackdroid.AppPrefs;
import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.activities.DetailsActivity;
import it.soldevo.rpackdroid.adapters.ResultCardAdapter;
import it.soldevo.rpackdroid.data.ScannerContract;
import it.soldevo.rpackdroid.services.AnalysisService;
import it.soldevo.rpackdroid.analysis.ApkAnalyzer;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;

/**
 * Also acts as the loader callback for loader id 0, so onCreateLoader, onLoadFinished and
 * onLoaderReset below all feed the same adapter.
 */
public final class LocalApkScanFragment extends Fragment implements LoaderManager.LoaderCallbacks<Cursor> {

    private LoadingDots dotsView;
    private ImageView cardBackground;
    private TextView progressText;
    private TextView threatsText;
    private ProgressBar scanProgress;
    private SwitchCompat cardSwitch;
    private Button analysisButton;
    private ImageButton stopButton;
    /**
     * Filled by scanDirectory and read when the service is started. The two lists are
     * index-aligned, so entry i of each is the same file. Each gathering path replaces them with
     * new empty lists before filling.
     */
    private ArrayList<String> fileNames;
    private ArrayList<String> filePaths;
    /**
     * Holds the stored threat count and the one-time tutorial flag. It is created first in
     * onCreateView because later steps there read it.
     */
    private AppPrefs prefs;
    private LinearLayout emptyView;

    private ListView resultsList;
    private ResultCardAdapter adapter;
    /**
     * Kept in a field so onDestroyView can unregister the same instance that was registered.
     */
    private BroadcastReceiver receiver;

    @Override
    public final View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        this.prefs = new AppPrefs(getContext());

        View view = inflater.inflate(R.layout.fragment_local_apk_scan,
                container, false);

        // Setup views
        cardBackground = (ImageView) view.findViewById(R.id.local_scan_card_background);

        progressText = (TextView) view.findViewById(R.id.local_scan_progress_text);
        scanProgress = (ProgressBar) view.findViewById(R.id.local_scan_progress_bar);
        // Starts empty; the receiver later sets the max and moves the bar as broadcasts arrive.
        scanProgress.setProgress(0);

        analysisButton = (Button) view.findViewById(R.id.local_scan_analysis_button);
        // Wires the default, switch-off behaviour, which opens the file picker. The switch
        // listener replaces this listener when checked and restores it when unchecked.
        setupAnalysisButton();

        dotsView = (LoadingDots) view.findViewById(R.id.local_scan_dots);
        stopButton = (ImageButton) view.findViewById(R.id.local_scan_stop_button);

        cardSwitch = (SwitchCompat) view.findViewById(R.id.local_scan_card_switch);
        cardSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public final void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {

                // Checked means a full storage walk: the listener below runs ScanTask instead of
                // the picker, with the same busy and permission checks.
                if (isChecked) {
                    analysisButton.setText(getString(R.string.card_first_analysis_button));
                    analysisButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View view) {

                            if (!MyApplication.isRunning()) {
                                if (ContextCompat.checkSelfPermission(getContext(),
                                        Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                                    // The request code 5 is matched in onRequestPermissionsResult,
                                    // which reads the switch again to choose between ScanTask and
                                    // the picker.
                                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                                } else {
                                    new ScanTask().execute();
                                }
                            } else {
                                // Any tap while the busy flag is set only shows this message. The
                                // flag is set by ScanTask and the picker path, and cleared by the
                                // receiver or by a walk that finds nothing.
                                Snackbar.make(getView(), getString(R.string.cloud_busy), Snackbar.LENGTH_LONG).show();
                            }
                        }
                    });
                } else {
                    analysisButton.setText(getString(R.string.local_scan_analysis_button));
                    setupAnalysisButton();
                }
            }
        });

        // Results list
        resultsList = (ListView) view.findViewById(R.id.local_scan_list_view);
        resultsList.setNestedScrollingEnabled(true);
        // Create an adapter
        adapter = new ResultCardAdapter(getActivity(), 3);
        resultsList.setAdapter(adapter);

        emptyView = (LinearLayout) view.findViewById(R.id.local_empty_view);
        // The ListView shows this view whenever the adapter reports no rows, including before the
        // first load finishes.
        resultsList.setEmptyView(emptyView);

        resultsList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public final void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Get members
                Cursor cursor = (Cursor) adapter.getItem(position);
                // Column indexes are looked up by name on every click, so the loader's cursor must
                // carry all seven of these columns.
                int nameColumninx = cursor.getColumnIndex("file_name");
                int pathColumninx = cursor.getColumnIndex("file_path");
                int packageColumninx = cursor.getColumnIndex("package_name");
                int sizeColumninx = cursor.getColumnIndex("size");
                int resultColumninx = cursor.getColumnIndex("result");
                int probColumninx = cursor.getColumnIndex("probabilities");
                int APIColumninx = cursor.getColumnIndex("api");

                String nameString = cursor.getString(nameColumninx);
                String pathString = cursor.getString(pathColumninx);
                String packageString = cursor.getString(packageColumninx);
                long sizeLong = cursor.getLong(sizeColumninx);
                int resultInt = cursor.getInt(resultColumninx);
                float[] probabilityArray = ApkAnalyzer.parseProbabilities(cursor.getString(probColumninx));
                String apiJson = cursor.getString(APIColumninx);
                // The api column holds a JSON array of strings. The TypeToken lets Gson build an
                // ArrayList<String>, which putExtra accepts because ArrayList is Serializable.
                Type type = new TypeToken<ArrayList<String>>() {
                }.getType();
                Gson gson = new Gson();
                ArrayList<String> apiSet = gson.fromJson(apiJson, type);

                // Both shared-element pairs use the clicked row view, under two different
                // transition names.
                ActivityOptions options = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                        Pair.create(view, "cardAppBackground"),
                        Pair.create(view, "cardAppName"));

                Bundle transBundle = options.toBundle();

                Intent detailsIntent = new Intent(getActivity(), DetailsActivity.class);
                detailsIntent.putExtra("MODE", 3);
                detailsIntent.putExtra("NAME", nameString);
                detailsIntent.putExtra("PATH", pathString);
                detailsIntent.putExtra("PACKAGE", packageString);
                detailsIntent.putExtra("SIZE", sizeLong);
                detailsIntent.putExtra("RESULT", resultInt);
                detailsIntent.putExtra("PROBABILITIES", probabilityArray);
                detailsIntent.putExtra("API", apiSet);

                startActivity(detailsIntent, transBundle);
            }
        });

        // Loader id 0 with no args and this fragment as callbacks; onLoadFinished then fills the
        // adapter and recomputes threatsText.
        getLoaderManager().initLoader(0, null, this);

        threatsText = (TextView) view.findViewById(R.id.local_scan_middle_text_threats);
        // Until a load finishes, the text uses the count saved by the last onLoadFinished. For
        // example, a stored 2 shows the plural text for 2 in the malware colour, while a stored 0
        // keeps the default colour.
        if (resultsList.getAdapter().getCount() != 0) {
            threatsText.setVisibility(View.VISIBLE);
            threatsText.setText(getResources().getQuantityString(R.plurals.numberOfThreatsFound,
                    prefs.getApkThreatsFound(), prefs.getApkThreatsFound()));
            if (prefs.getApkThreatsFound() > 0) {
                threatsText.setTextColor(getResources().getColor(R.color.color_malware));
            }
        }

        // Tutorial
        if (prefs.introPrefs.getBoolean("IsFirstLocalLaunch", true)) {
            View switchView = view.findViewById(R.id.local_scan_card_switch);

            FragmentActivity activity = getActivity();

            TapTarget target = TapTarget.forView(switchView, getString(R.string.local_scan_guide_switch_title),
                    getString(R.string.local_scan_guide_switch_descr));

            target.outerCircleColor(R.color.colorAccent);
            target.outerCircleAlpha(0.96f);
            target.targetCircleColor(android.R.color.white);
            target.titleTextSize(20);
            target.titleTextColor(android.R.color.black);
            target.descriptionTextSize(15);
            target.descriptionTextColor(android.R.color.black);
            target = target.textColor(android.R.color.black).textTypeface(Typeface.SANS_SERIF);
            target.dimColor(android.R.color.black);
            target.drawShadow(true);
            target.cancelable(false);
            target.tintTarget(true);
            target.transparentTarget(false);
            target.targetRadius(60);

            TapTargetView.showFor(activity, target);

            prefs.introEditor.putBoolean("IsFirstLocalLaunch", false);
            prefs.introEditor.commit();
        }

        receiver = new BroadcastReceiver() {
            @Override
            public final void onReceive(Context context, Intent intent) {

                Log.d("Receiver", "Got message");
                // Get data and set bars
                int numberOfScans = intent.getIntExtra("TOTAL", 1);
                // Missing extras default to TOTAL 1 and LEFT 0, so a broadcast without them reads
                // as a finished one-file run.
                int toScan = intent.getIntExtra("LEFT", 0);

                // Only the view updates depend on these two checks. The running flag and the
                // not-analysed count are reset either way, so a finish that arrives while the
                // fragment is not shown still allows the next scan.
                if (getActivity() != null && isAdded()) {
                    // Progress
                    scanProgress.setMax(numberOfScans * 10000);
                    // With the max set above to the total times 10000, 4 scans give a max of
                    // 40000. animateProgress receives the done count, which is 3 when LEFT is 1.
                    ApkAnalyzer.animateProgress(scanProgress, numberOfScans - toScan);

                    // Percent done uses integer division, so 3 of 7 done gives 300 / 7 = 42. The
                    // zero check guards a TOTAL of 0, which shows 100.
                    progressText.setText(getResources().getString(R.string.scan_text_progress_percent,
                            (numberOfScans != 0) ? ((numberOfScans - toScan) * 100) / numberOfScans :
                                    100));
                }

                // If no more file have to be scanned
                if (toScan == 0) {
                    MyApplication.setRunning(false);
                    if (getActivity() != null && isAdded()) {
                        Snackbar.make(getView(), getString(R.string.analysis_finished), Snackbar.LENGTH_SHORT).show();
                        cardBackground.setImageDrawable(context.getDrawable(R.drawable.ic_local_card));
                        scanProgress.setVisibility(View.GONE);
                        progressText.setVisibility(View.GONE);

                        // Undoes the start animation: the button slides back from its negative
                        // translation, and its label returns to the one for the current switch
                        // mode.
                        analysisButton.animate().translationX(0).setDuration(300);
                        dotsView.stopAnimation();
                        dotsView.setVisibility(View.GONE);
                        stopButton.setVisibility(View.GONE);
                        if (cardSwitch.isChecked()) {
                            analysisButton.setText(R.string.card_first_analysis_button);
                        } else {
                            analysisButton.setText(R.string.local_scan_analysis_button);
                        }

                        // Any remaining not-analysed count is reported before it is cleared
                        // below.
                        if (MyApplication.getNotAnalysedCount() > 0) {
                            Snackbar.make(getView(), getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed,
                                    MyApplication.getNotAnalysedCount(), MyApplication.getNotAnalysedCount()),
                                    Snackbar.LENGTH_LONG).show();
                        }
                    }
                    MyApplication.setNotAnalysedCount(0);
                }
            }
        };

        // LocalBroadcastManager delivers only intents sent within this process with this exact
        // action.
        LocalBroadcastManager.getInstance(getContext()).registerReceiver(receiver, new IntentFilter("LocalApkAnalysis.BROADCAST"));

        return view;
    }

    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // On a configuration change the new view registers its own receiver. Otherwise this one
        // stays, so that a run ending later still clears the running flag.
        if (getActivity().isChangingConfigurations()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(receiver);
        }
    }

    @Override
    public final Loader<Cursor> onCreateLoader(int id, Bundle args) {
        // Null projection, selection and sort order mean every column and every row of the APK
        // results table, in the provider's default order.
        return new CursorLoader(getContext(), ScannerContract.Apks.apksUri, null, null, null, null);
    }

    @Override
    public final void onLoadFinished(Loader<Cursor> loader, Cursor cursor) {
        adapter.swapCursor(cursor);

        int resultColumn = cursor.getColumnIndex("result");
        // On an empty cursor, moveToFirst leaves it after the last row, so the loop body never
        // runs and count stays 0.
        cursor.moveToFirst();
        // Every result other than 0 and 3 counts as a threat
        int count = 0;
        while (!cursor.isAfterLast()) {
            // For example, results 0, 1, 3, 2 give a count of 2.
            if (cursor.getInt(resultColumn) != 0 && cursor.getInt(resultColumn) != 3)
                count++;

            cursor.moveToNext();
        }

        // The count is stored so the next onCreateView can show it before its own load finishes.
        prefs.analysisEditor.putInt("ApkThreatsFound", count);
        prefs.analysisEditor.commit();

        threatsText.setText(getResources().getQuantityString(R.plurals.numberOfThreatsFound, count, count));
        // The text is set even for an empty table but is only made visible when rows exist. The
        // colour is chosen again on every load, so it can switch back to trusted.
        if (cursor.getCount() != 0)
            threatsText.setVisibility(View.VISIBLE);
        if (count > 0) {
            threatsText.setTextColor(getResources().getColor(R.color.color_malware));
        } else {
            threatsText.setTextColor(getResources().getColor(R.color.color_trusted));
        }
    }

    @Override
    public final void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if (requestCode == 5) {
            // An empty result array, which the platform delivers when the request is interrupted,
            // does nothing.
            if (grantResults.length > 0) {
                boolean permissionAccepted = grantResults[0] == PackageManager.PERMISSION_GRANTED;
                if (permissionAccepted) {
                    // The switch is read now, not when the request was made, so the mode showing
                    // at the answer decides the action.
                    if (cardSwitch.isChecked()) {
                        new ScanTask().execute();
                    } else {
                        showFilePicker();
                    }
                } else {
                    Snackbar.make(getView(), R.string.local_scan_snack_text_cannot_start_permission,
                            Snackbar.LENGTH_LONG).show();
                }
            }
        }
    }

    @Override
    public final void onLoaderReset(Loader<Cursor> loader) {
        // Drops the adapter's reference to the old cursor when the loader's data is reset.
        adapter.swapCursor(null);
    }

    /**
     * Walks all of /mnt off the main thread. onPreExecute resets the shared lists and the busy
     * flag on the UI thread, doInBackground fills the lists, and onPostExecute reads them back on
     * the UI thread.
     */
    final class ScanTask extends AsyncTask<Void, Void, Void> {

        @Override
        protected final Void doInBackground(Void... params) {
            // scanDirectory recurses into every readable subfolder below this root, so run time
            // grows with the whole tree.
            File root = new File("/mnt");
            scanDirectory(root);
            return null;
        }

        @Override
        protected final void onPostExecute(Void aVoid) {
            super.onPostExecute(aVoid);
            // A walk that ends after its screen is gone starts nothing, and the next tap may walk
            // again.
            if (getActivity() == null || !isAdded()) {
                MyApplication.setRunning(false);
                return;
            }

            // When no APK is found, the label goes back to the one for the current switch mode, the
            // busy state ends and the service is not started.
            if (filePaths.size() == 0) {
                MyApplication.setRunning(false);
                if (cardSwitch.isChecked()) {
                    analysisButton.setText(R.string.card_first_analysis_button);
                } else {
                    analysisButton.setText(R.string.local_scan_analysis_button);
                }
                Snackbar.make(getView(), R.string.local_scan_no_apk_found_storage, Snackbar.LENGTH_SHORT).show();
            } else {
                // The service receives the lists under NAME and PATH with MODE 3, in the order the
                // walk found the files.
                Bundle bundle = new Bundle();
                bundle.putStringArrayList("NAME", fileNames);
                bundle.putStringArrayList("PATH", filePaths);

                Intent intent = new Intent(getContext(), AnalysisService.class);
                intent.putExtra("MODE", 3);
                intent.putExtras(bundle);

                // Set before the service starts so that taps during the scan see the busy state.
                MyApplication.setRunning(true);

                Snackbar.make(getView(), getString(R.string.analysis_start), Snackbar.LENGTH_LONG).show();

                // Animations
                analysisButton.setText(getString(R.string.card_first_text_analysing));

                dotsView.setVisibility(View.VISIBLE);
                stopButton.setVisibility(View.VISIBLE);

                DisplayMetrics metrics = new DisplayMetrics();
                getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                // Shifts the button left by the dot size, its start padding and 0.2 inch in
                // pixels. Because xdpi is pixels per inch, at 400 xdpi that last part is 80 px.
                float deltaX = -(dotsView.getDotsSize() + dotsView.getPaddingStart() + metrics.xdpi * 0.2f);
                analysisButton.animate().translationX(deltaX)
                        .setDuration(300);

                stopButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public final void onClick(View v) {
                        // Clears AnalysisService's own flag, not MyApplication's. This screen
                        // leaves its busy state only in the receiver's LEFT 0 branch.
                        AnalysisService.setRunning(false);
                        Snackbar.make(getView(), R.string.snack_text_analysis_stopped, Snackbar.LENGTH_LONG).show();
                    }
                });

                // The reveal starts at the card centre and grows to the half-diagonal: a 300 by
                // 200 card gives centre (150, 100) and a radius of about 180.3.
                int cx = cardBackground.getWidth() / 2;
                int cy = cardBackground.getHeight() / 2;

                float finalRadius = (float) Math.hypot(cx, cy);

                Animator anim = ViewAnimationUtils.createCircularReveal(scanProgress, cx, cy, 0, finalRadius);

                // The card image is removed so the revealed progress bar takes its place; the
                // receiver restores the image when the run ends.
                cardBackground.setImageDrawable(null);
                scanProgress.setVisibility(View.VISIBLE);
                progressText.setVisibility(View.VISIBLE);
                anim.setDuration(500);
                anim.start();

                // Started last, after the busy flag, listeners and views are set.
                getContext().startService(intent);
            }
        }

        @Override
        protected final void onPreExecute() {
            super.onPreExecute();

            // Shows that the walk is in progress; onPostExecute replaces the label in both of its
            // outcomes while the fragment is still shown.
            analysisButton.setText(R.string.local_scan_text_analysis_button_initialising);
            // Taps during the walk see the busy state.
            MyApplication.setRunning(true);

            // New lists on each run, so results of an earlier walk or picker selection never carry
            // over.
            fileNames = new ArrayList<>();
            filePaths = new ArrayList<>();
        }
    }

    /**
     * The default click path runs a busy check, then a permission check, then opens the file
     * picker. It shares request code 5 with the permission result handler.
     */
    private void setupAnalysisButton() {
        analysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public final void onClick(View view) {

                if (!MyApplication.isRunning()) {
                    if (ContextCompat.checkSelfPermission(getContext(),
                            Manifest.permission.READ_EXTERNAL_STORAGE) != PackageManager.PERMISSION_GRANTED) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, 5);
                    } else {
                        showFilePicker();
                    }
                } else {
                    Snackbar.make(getView(), getString(R.string.cloud_busy), Snackbar.LENGTH_LONG).show();
                }
            }
        });
    }

    private void scanDirectory(File directory) {

        File[] list;
        // A plain file is wrapped in a one-element array, so a picked file goes through the same
        // extension check as a file found inside a folder.
        if (directory.isDirectory()) {
            list = directory.listFiles();
        } else {
            list = (new File[]{directory});
        }

        // listFiles returns null for a folder that cannot be read, and that folder is skipped
        // rather than failing the walk.
        if (list != null) {
            for (File file : list) {
                if (file.isDirectory()) {
                    scanDirectory(file);
                } else {
                    // The name check ignores case, so app.APK matches. Nothing removes duplicates,
                    // so a file picked both directly and through its folder is listed twice.
                    if (file.getName().toLowerCase().endsWith(".apk")) {
                        fileNames.add(file.getName());
                        filePaths.add(file.getPath());
                    }
                }
            }
        }
    }

    private void showFilePicker() {

        String[] extensions = {"apk"};
        DialogProperties properties = new DialogProperties();
        // Several files and folders may be picked at once. Each one is passed to scanDirectory,
        // which expands folders recursively.
        properties.selection_mode = DialogConfigs.MULTI_MODE;
        properties.selection_type = DialogConfigs.FILE_AND_DIR_SELECT;
        properties.root = new File("sdcard");
        properties.error_dir = new File("/mnt");
        properties.offset = new File("/mnt");
        properties.extensions = extensions;


        FilePickerDialog dialog = new FilePickerDialog(getActivity(), properties);
        dialog.setTitle(getString(R.string.local_scan_dialog_choose_title));
        dialog.setDialogSelectionListener(new DialogSelectionListener() {
            @Override
            public final void onSelectedFilePaths(String[] files) {

                // Fresh lists for each selection, filled synchronously inside this callback rather
                // than on a background task as ScanTask does.
                fileNames = new ArrayList<>();
                filePaths = new ArrayList<>();

                Bundle bundle = new Bundle();

                for (String file_to_scan : files) {

                    File file = new File(file_to_scan);
                    scanDirectory(file);
                }

                bundle.putStringArrayList("NAME", fileNames);
                bundle.putStringArrayList("PATH", filePaths);


                // An empty result only shows a message. The busy flag was never set on this path,
                // so nothing needs resetting.
                if (filePaths.size() == 0) {
                    Snackbar.make(getView(), R.string.local_scan_no_apk_found, Snackbar.LENGTH_SHORT).show();
                } else {
                    Intent intent = new Intent(getContext(), AnalysisService.class);
                    intent.putExtra("MODE", 3);
                    intent.putExtras(bundle);

                    // Set before the service starts, as in ScanTask.onPostExecute, so taps during
                    // the run see the busy state.
                    MyApplication.setRunning(true);

                    Snackbar.make(getView(), getString(R.string.analysis_start), Snackbar.LENGTH_LONG).show();

                    // Animations
                    analysisButton.setText(getString(R.string.card_first_text_analysing));

                    dotsView.setVisibility(View.VISIBLE);
                    stopButton.setVisibility(View.VISIBLE);

                    DisplayMetrics metrics = new DisplayMetrics();
                    getActivity().getWindowManager().getDefaultDisplay().getMetrics(metrics);
                    float deltaX = -(dotsView.getDotsSize() + dotsView.getPaddingStart() + metrics.xdpi * 0.2f);
                    analysisButton.animate().translationX(deltaX)
                            .setDuration(300);

                    stopButton.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public final void onClick(View v) {
                            AnalysisService.setRunning(false);
                            Snackbar.make(getView(), R.string.snack_text_analysis_stopped, Snackbar.LENGTH_LONG).show();
                        }
                    });

                    // Same circular reveal as in ScanTask.onPostExecute, centred on the card and
                    // reaching its corners.
                    int cx = cardBackground.getWidth() / 2;
                    int cy = cardBackground.getHeight() / 2;

                    float finalRadius = (float) Math.hypot(cx, cy);

                    Animator anim = ViewAnimationUtils.createCircularReveal(scanProgress, cx, cy, 0, finalRadius);

                    cardBackground.setImageDrawable(null);
                    scanProgress.setVisibility(View.VISIBLE);
                    progressText.setVisibility(View.VISIBLE);
                    anim.setDuration(500);
                    anim.start();

                    getContext().startService(intent);
                }
            }
        });

        // show returns at once; the selection arrives later through the listener above.
        dialog.show();
    }
}
