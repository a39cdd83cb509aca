/*
 * Lets the user pick an APK file, hands a copy of it to AnalysisService for a cloud scan, and
 * shows the verdict when the service answers. A click on the analysis button opens a file chooser.
 * onActivityResult then checks the chosen file's MIME type, deletes the earlier temporary copy,
 * copies the new one, sets the running flags in MyApplication and starts the service with mode 4,
 * the app name and the temporary path. The reply comes back as a local broadcast, handled by the
 * receiver built in onCreateView, which clears those flags, resets the button, dots and progress
 * bar, and fills the result card. The MyApplication flags are the state shared with the rest of
 * the app, and onResume and onActivityCreated read them to show the progress bar again after the
 * view is rebuilt.
 */
package it.soldevo.rpackdroid.cloudscan;

import android.animation.Animator;
import android.app.Activity;
import android.app.ActivityOptions;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.Uri;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.app.Fragment;
import android.support.v4.content.ContextCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.support.v7.widget.CardView;
import android.util.Log;
import android.util.Pair;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.webkit.MimeTypeMap;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.eyalbira.loadingdots.LoadingDots;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import it.soldevo.rpackdroid.MyApplication;
import it.soldevo.rpackdroid.R;
import it.soldevo.rpackdroid.activities.DetailsActivity;
import it.soldevo.rpackdroid.analysis.ApkAnalyser;
import it.soldevo.rpackdroid.services.AnalysisService;

import java.io.File;
import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Objects;

/**
 * Shows the Cloud Apk Scanner
 */
public final class CloudApkScanFragment extends Fragment {

    private LinearLayout emptyView;
    private Button analysisButton;
    private LoadingDots loadingDots;
    private TextView cardNameText;
    private CardView resultCard;
    private TextView resultText;
    private ImageView resultImage;

    /**
     * Absolute path of the temporary APK copy in the app's private files directory. It is set in
     * onCreateView and passed to the service as PATH.
     */
    private String apkPath;

    /**
     * Reassigned in onActivityResult from the current view, so the receiver's later updates reach
     * the widgets of the latest layout.
     */
    private ImageView cardBackground;
    private ProgressBar progressBar;
    /**
     * Kept as a field so onDestroyView can unregister the same instance that onCreateView
     * registered.
     */
    private BroadcastReceiver cloudAnalysisReceiver;

    /**
     * Constructor
     */
    public CloudApkScanFragment() {
    }

    /**
     * {@link Fragment} implementation
     *
     * @see Fragment
     */
    @Override
    public final View onCreateView(final LayoutInflater inflater, final ViewGroup container, final Bundle savedInstanceState) {
        final View root = inflater.inflate(R.layout.fragment_cloud_apk_scan, container, false);

        // Built from the files directory and the cloud_tmp_apk name. onActivityResult deletes the
        // old copy through deleteFile using that same name, so both must refer to one file.
        apkPath = getContext().getFilesDir() + "/" + getString(R.string.cloud_tmp_apk);

        cardBackground = (ImageView) root.findViewById(R.id.cloud_scan_card_background);
        progressBar = (ProgressBar) root.findViewById(R.id.cloud_scan_progress_bar);
        loadingDots = (LoadingDots) root.findViewById(R.id.cloud_scan_dots);
        analysisButton = (Button) root.findViewById(R.id.cloud_scan_analysis_button);
        analysisButton.setText(R.string.local_scan_analysis_button);
        analysisButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // isRunning is a global busy flag. While an analysis runs, a click shows the busy
                // message instead of opening the chooser.
                if (!MyApplication.isRunning()) {
                    final Intent intent = new Intent();
                    intent.setAction(Intent.ACTION_GET_CONTENT);
                    intent.setType("application/vnd.android.package-archive");
                    try {
                        // Request code 1234 is matched in onActivityResult, and createChooser
                        // shows a picker even when a default handler exists.
                        startActivityForResult(Intent.createChooser(intent, getString(R.string.cloud_choose_file)), 1234);
                    } catch (final android.content.ActivityNotFoundException ex) {
                        // Reached when no installed app handles ACTION_GET_CONTENT for this type,
                        // and reported in a short snackbar on the coordinator layout.
                        Snackbar.make(getView().findViewById(R.id.cloudapk_scan_main_coordinator),
                                R.string.cloud_no_file_manager, Snackbar.LENGTH_SHORT).show();
                    }
                } else {
                    Snackbar.make(getView(), getString(R.string.cloud_busy), Snackbar.LENGTH_LONG).show();
                }
            }
        });

        emptyView = (LinearLayout) root.findViewById(R.id.cloud_scan_empty_view);

        cardNameText = (TextView) root.findViewById(R.id.cloud_card_text_name);
        resultCard = (CardView) root.findViewById(R.id.cloud_scan_result_card_view);
        resultText = (TextView) root.findViewById(R.id.cloud_card_text_result);
        resultImage = (ImageView) root.findViewById(R.id.cloud_card_image);

        cloudAnalysisReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(final Context context, final Intent intent) {
                // Get extras and setup the appropriate image
                Log.d("Cloud Scan Receiver", "Got message");

                // Both flags are cleared first, on error and on success, so the button accepts a
                // new pick and onResume stops showing the progress bar.
                MyApplication.setRunning(false);
                MyApplication.setCloudAnalysisRunning(false);
                progressBar.setVisibility(View.GONE);
                // Undoes the leftward shift applied in onActivityResult.
                analysisButton.animate().translationX(0.0F).setDuration(300L);
                analysisButton.setText(R.string.local_scan_analysis_button);
                loadingDots.stopAnimation();
                loadingDots.setVisibility(View.GONE);
                emptyView.setVisibility(View.GONE);
                // On error no result card is shown; the skipped-app count is reported once, while
                // the fragment is attached, and reset to zero.
                if (intent.getBooleanExtra("error", false)) {
                    // The broadcast can arrive after the fragment is detached, so getView and
                    // getResources are used only while it is still added.
                    if ((getActivity() != null) && isAdded()) {
                        if (MyApplication.getNotAnalysedCount() > 0) {
                            Snackbar.make(getView(), getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed,
                                    MyApplication.getNotAnalysedCount(), MyApplication.getNotAnalysedCount()), Snackbar.LENGTH_LONG).show();
                        }
                        cardBackground.setImageDrawable(context.getDrawable(R.drawable.ic_cloud_card));
                    }
                    MyApplication.setNotAnalysedCount(0);
                    return;
                }
                final String appName = intent.getStringExtra("NAME");
                // A missing RESULT extra defaults to 3, which the switch below shows as unknown.
                final int resultData = intent.getIntExtra("RESULT", 3);
                // API arrives as a JSON string and is parsed into a list only when the card is
                // clicked.
                final String apiJson = intent.getStringExtra("API");

                cardNameText.setText(appName);

                resultCard.setVisibility(View.VISIBLE);
                // The listener captures this broadcast's intent, and each new broadcast replaces
                // the listener, so the details screen opens with the latest result.
                resultCard.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // Starts the details activity
                        intent.putExtra("MODE", 4);
                        // TypeToken keeps the generic ArrayList<String> type that Gson needs to
                        // build a typed list; a JSON array of two strings, for example, becomes a
                        // list of two.
                        final Type type = new TypeToken<ArrayList<String>>() {
                        }.getType();
                        final ArrayList<String> apis = new Gson().fromJson(apiJson, type);
                        // Replaces the JSON string in the received intent with the parsed list, so
                        // the extras copied below carry the list under API. apiJson still holds
                        // the string, so a second click parses it again.
                        intent.putExtra("API", apis);
                        final Intent detailsActivityIntent = new Intent(getActivity(), DetailsActivity.class);
                        detailsActivityIntent.putExtras(intent.getExtras());
                        // The shared-element transition pairs the result image and app name with
                        // views carrying the transition names cardAppBackground and cardAppName in
                        // the started activity.
                        final Bundle bundle = ActivityOptions.makeSceneTransitionAnimation(getActivity(),
                                Pair.create((View) resultImage, "cardAppBackground"), Pair.create((View) cardNameText, "cardAppName")).toBundle();
                        startActivity(detailsActivityIntent, bundle);
                    }
                });
                resultText.setVisibility(View.VISIBLE);

                // Result codes: 0 is trusted, 1 malware, 2 ransomware, 3 unknown. Any other value
                // leaves the image and text of the previous result unchanged.
                switch (resultData) {
                    case 0:
                        resultImage.setBackground(context.getDrawable(R.color.color_trusted));
                        resultImage.setImageDrawable(context.getDrawable(R.drawable.ic_result_trusted));
                        resultText.setText(context.getString(R.string.result_trusted));
                        resultText.setTextColor(ContextCompat.getColor(context, R.color.color_trusted));
                        break;
                    case 1:
                        resultImage.setBackground(context.getDrawable(R.color.color_malware));
                        resultImage.setImageDrawable(context.getDrawable(R.drawable.my_android_malware_grey_48px));
                        resultText.setText(context.getString(R.string.result_malware));
                        resultText.setTextColor(ContextCompat.getColor(context, R.color.color_malware));
                        break;
                    case 2:
                        resultImage.setBackground(context.getDrawable(R.color.color_ransomware));
                        resultImage.setImageDrawable(context.getDrawable(R.drawable.my_android_ransomware_grey_48px));
                        resultText.setText(context.getString(R.string.result_ransomware));
                        resultText.setTextColor(ContextCompat.getColor(context, R.color.color_ransomware));
                        break;
                    case 3:
                        resultImage.setBackground(context.getDrawable(R.color.color_unknown));
                        resultImage.setImageDrawable(context.getDrawable(R.drawable.ic_result_unknown));
                        resultText.setText(context.getString(R.string.result_unknown));
                        resultText.setTextColor(ContextCompat.getColor(context, R.color.color_unknown));
                        break;
                }
                // Same attachment check as the error branch, because the snackbars and the
                // restored card background need a live view.
                if ((getActivity() != null) && isAdded()) {
                    Snackbar.make(getView(), getString(R.string.analysis_finished), Snackbar.LENGTH_SHORT).show();
                    cardBackground.setImageDrawable(context.getDrawable(R.drawable.ic_cloud_card));
                    if (MyApplication.getNotAnalysedCount() > 0) {
                        Snackbar.make(getView(), getResources().getQuantityString(R.plurals.numberOfAppsNotAnalysed,
                                MyApplication.getNotAnalysedCount(), MyApplication.getNotAnalysedCount()), Snackbar.LENGTH_LONG).show();
                    }
                }
                // Reset on success as well, so the next report counts only apps skipped by the
                // following run.
                MyApplication.setNotAnalysedCount(0);
            }
        };
        // Registered on each onCreateView, so a rebuilt view gets a receiver bound to its own new
        // widgets.
        final LocalBroadcastManager broadcastManager = LocalBroadcastManager.getInstance(getContext());
        broadcastManager.registerReceiver(cloudAnalysisReceiver, new IntentFilter("CloudApkAnalysis.BROADCAST"));

        return root;
    }

    /**
     * {@link Fragment} implementation
     *
     * @see Fragment
     */
    @Override
    public final void onDestroyView() {
        super.onDestroyView();
        // On a configuration change the new view registers its own receiver. Otherwise this one
        // stays, so that a run ending later still clears the running flags.
        if (getActivity().isChangingConfigurations()) {
            LocalBroadcastManager.getInstance(getContext()).unregisterReceiver(cloudAnalysisReceiver);
        }
    }

    /**
     * {@link Fragment} implementation
     *
     * @param savedInstanceState current instance state
     * @see Fragment
     */
    @Override
    public final void onActivityCreated(final Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Only a restored fragment checks the flag here. A fresh one relies on onResume for the
        // same check.
        if (savedInstanceState == null) {
            return;
        }

        if (MyApplication.isCloudAnalysisRunning()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    /**
     * {@link Fragment} implementation
     *
     * @see Fragment
     */
    @Override
    public final void onResume() {
        super.onResume();

        // Shows the progress bar again when the user returns to this screen while a cloud run is
        // still active.
        if (MyApplication.isCloudAnalysisRunning()) {
            progressBar.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public final void onActivityResult(final int requestCode, final int resultCode,
                        final Intent data) {
        // Any other request code, or a cancelled pick, is ignored.
        if ((requestCode == 1234) && (resultCode == Activity.RESULT_OK)) {
            final Uri uri = data.getData();

            // The type comes from the content resolver, not from the file name. The check below
            // passes only when MimeTypeMap maps it to the apk extension, and Objects.equals
            // tolerates a null type or extension.
            final String mimeType = getContext().getContentResolver().getType(uri);
            //If it is NOT an Android package
            if (!Objects.equals(MimeTypeMap.getSingleton().getExtensionFromMimeType(mimeType), "apk")) {
                Snackbar.make(getView(), R.string.cloud_not_apk, Snackbar.LENGTH_LONG).show();
                return;
            }

            if (new File(apkPath).exists()) {
                //Delete the old Apk
                getContext().deleteFile(getContext().getString(R.string.cloud_tmp_apk));
            }

            // The display name is read from the uri before the copy, and both name and path go to
            // the service with mode 4, the same mode the details intent uses.
            final String name = ApkAnalyser.getApkFileName(uri);
            ApkAnalyser.copyUriToTempFile(getContext(), uri);
            final Intent intent = new Intent(getContext(), AnalysisService.class);
            intent.putExtra("MODE", 4);
            intent.putExtra("NAME", name);
            intent.putExtra("PATH", apkPath);

            // Set before the UI work and outside the attachment check, so new picks stay blocked
            // even when no view is available.
            MyApplication.setRunning(true);
            MyApplication.setCloudAnalysisRunning(true);
            if ((getActivity() != null) && isAdded()) {
                Snackbar.make(getView(), getString(R.string.analysis_start), Snackbar.LENGTH_LONG).show();
                analysisButton.setText(R.string.card_first_text_analysing);
                loadingDots.setVisibility(View.VISIBLE);

                // Shifts the button left by the dots' start padding to make room for them; the
                // receiver moves it back to 0.
                final float translationX = -loadingDots.getPaddingStart();
                analysisButton.animate().translationX(translationX).setDuration(300L);

                // Looked up again from the current view instead of reusing the stored fields.
                cardBackground = (ImageView) getView().findViewById(R.id.cloud_scan_card_background);
                progressBar = (ProgressBar) getView().findViewById(R.id.cloud_scan_progress_bar);

                if ((cardBackground != null) && (progressBar != null)) {

                    // The reveal starts at the card's centre and grows to the distance from the
                    // centre to a corner. A 400x300 card, for example, gives centre (200,150) and
                    // radius 250, so the circle just covers the view.
                    final int centerX = cardBackground.getWidth() / 2;
                    final int centerY = cardBackground.getHeight() / 2;
                    final float finalRadius = (float) Math.hypot(centerX, centerY);
                    final Animator circularReveal = ViewAnimationUtils.createCircularReveal(progressBar,
                            centerX, centerY, 0, finalRadius);

                    // The card image is cleared so the revealed progress bar takes its place; the
                    // receiver later restores ic_cloud_card.
                    cardBackground.setImageDrawable(null);
                    progressBar.setVisibility(View.VISIBLE);

                    circularReveal.setDuration(500L);
                    circularReveal.start();
                }

            }
            // Started last, after the flags are set, so the service's reply cannot arrive before
            // there is running state to clear.
            getContext().startService(intent);
        }
    }
}
