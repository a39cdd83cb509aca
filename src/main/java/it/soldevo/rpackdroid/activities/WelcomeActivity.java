package it.soldevo.rpackdroid.activities;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.text.Html;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewTreeObserver;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import it.soldevo.rpackdroid.R;

/**
 * Initial welcome activity
 */
public class WelcomeActivity extends AppCompatActivity {

    // View pager for the scanning screen(s)
    private ViewPager viewPager;
    // Layout with the dots
    private LinearLayout dotsLayout;
    // Arrays of the layouts to show
    private int[] slideLayouts;
    // Bottom controllers
    private Button skipButton;
    private Button nextButton;

    // View pager change listener
    private ViewPager.OnPageChangeListener pageChangeListener = new ViewPager.SimpleOnPageChangeListener() {

        // On the last slide the next button reads "start" and skip is hidden. Moving back restores
        // both.
        @Override
        public final void onPageSelected(int position) {
            // Change the dots
            updateDots(position);
            // With three slides, the last index is 2.
            if (position == slideLayouts.length - 1) {
                nextButton.setText(getString(R.string.start));
                skipButton.setVisibility(View.GONE);
            } else {
                nextButton.setText(getString(R.string.next));
                skipButton.setVisibility(View.VISIBLE);
            }
        }
    };

    @Override
    public void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);

        // For the fullscreen mode for the API >= 21
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            getWindow().getDecorView().setSystemUiVisibility(
                    View.SYSTEM_UI_FLAG_LAYOUT_STABLE | View.SYSTEM_UI_FLAG_LAYOUT_FULLSCREEN);
        }

        // Set the entire layout to the view
        setContentView(R.layout.activity_welcome);

        // Layout components
        viewPager = (ViewPager) findViewById(R.id.viewpager_welcome);
        dotsLayout = (LinearLayout) findViewById(R.id.layoutDots);
        skipButton = (Button) findViewById(R.id.btn_skip);
        nextButton = (Button) findViewById(R.id.btn_next);

        // Slides layout array
        slideLayouts = new int[]{
                R.layout.slide_screen1,
                R.layout.slide_screen2,
                R.layout.slide_screen3};

        // Set the dots if the view
        updateDots(0);

        // For the full screen mode
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            Window window = getWindow();
            window.addFlags(WindowManager.LayoutParams.FLAG_DRAWS_SYSTEM_BAR_BACKGROUNDS);
            window.setStatusBarColor(Color.TRANSPARENT);
        }

        // View pager adapter
        SlideAdapter myViewPagerAdapter = new SlideAdapter();
        // The adapter's page count comes from slideLayouts, so the array must be assigned before
        // this.
        viewPager.setAdapter(myViewPagerAdapter);
        // Register the page change listener
        viewPager.addOnPageChangeListener(pageChangeListener);

        // Button listeners
        skipButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Call the main activity
                Intent mainintent = new Intent(WelcomeActivity.this, MainActivity.class);
                startActivity(mainintent);
                // finish() keeps Back in MainActivity from returning to the welcome slides.
                finish();
            }
        });
        nextButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public final void onClick(View v) {
                // Checking for last page
                // If last page then going to MainActivity
                // Call next screen
                int current = viewPager.getCurrentItem() + 1;
                // On slide index 2, current is 3, which equals the length, so the button opens
                // MainActivity instead.
                if (current < slideLayouts.length) {
                    // Move to next screen
                    viewPager.setCurrentItem(current);
                } else {
                    Intent mainintent = new Intent(WelcomeActivity.this, MainActivity.class);
                    startActivity(mainintent);
                    finish();
                }
            }
        });

        // Privacy Policy dialog
        showPrivacyDialog();

    }

    /**
     * Show the dot indicators.
     *
     * @param currentPage the current page
     *
     */
    private void updateDots(int currentPage) {

        // Both color arrays are indexed by currentPage, so each needs at least slideLayouts.length
        // entries. The whole row of dots is rebuilt on every call.
        TextView[] dots;
        // Color shown for the current page
        int numActiveColor = getResources().getIntArray(R.array.array_dot_active)[currentPage];
        // Color shown are not the current one
        int numInactiveColor = getResources().getIntArray(R.array.array_dot_inactive)[currentPage];

        dots = new TextView[slideLayouts.length];
        dotsLayout.removeAllViews();

        for (int i = 0; i < dots.length; i++) {
            dots[i] = new TextView(this);
            dots[i].setText(Html.fromHtml("&#8226;"));
            dots[i].setTextSize(35);
            dots[i].setTextColor(numInactiveColor);
            dotsLayout.addView(dots[i]);
        }

        // Changing the active dot color
        if (dots.length > 0) {
            dots[currentPage].setTextColor(numActiveColor);
        }
    }

    /**
     * Privacy dialog Box.
     */
    private void showPrivacyDialog() {
        ViewGroup viewGroup = (ViewGroup) findViewById(R.id.container);
        // Create the AlterDialog
        AlertDialog.Builder builder = new AlertDialog.Builder(WelcomeActivity.this);
        // Initializing the dialog view
        View dialogView = getLayoutInflater().inflate(R.layout.dialog_privacy_policy, viewGroup);
        // Set the layout
        builder.setView(dialogView);

        // Taking just the scrollview
        final ScrollView scrollView =
                (ScrollView) dialogView.findViewById(R.id.dialog_privacy_policy_scrollview);

        // Set the title and the button
        builder.setTitle(getString(R.string.privacy_policy_dialog_title, getString(R.string.app_name)))
                .setPositiveButton(R.string.dialog_gotit, new DialogInterface.OnClickListener() {

                    @Override
                    public final void onClick(DialogInterface dialog, int which) {
                        // The opt-in choices are saved in onCheckboxClicked
                    }
                });
        // When the dialog is dismissed open the malware disclaimer
        builder.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public final void onDismiss(DialogInterface dialog) {

                // Create the AlterDialog
                AlertDialog.Builder builderDisclaimer = new AlertDialog.Builder(WelcomeActivity.this);
                // To use the same look as the previous dialog
                // we use a WebView and load the disclaimer as HTML
                WebView disclaimerWV = new WebView(WelcomeActivity.this);
                // The charset is given in the MIME type so non-ASCII text in the disclaimer
                // renders correctly.
                disclaimerWV.loadData(getString(R.string.malware_disclaimer_content),
                        "text/html; charset=utf-8", "utf-8");
                // Set the HTML layout
                builderDisclaimer.setView(disclaimerWV);

                // Make the disclaimer not cancelable
                builderDisclaimer.setCancelable(false);

                // Set the buttons
                builderDisclaimer.setTitle
                        (getString(R.string.malware_disclaimer_dialog_title,
                                getString(R.string.app_name)))
                        .setPositiveButton(R.string.dialog_gotit, new DialogInterface.OnClickListener() {

                            @Override
                            public final void onClick(DialogInterface dialog, int which) {
                                // Dismiss the dialog!
                                dialog.dismiss();
                            }
                        }).show();

            }
        });

        // Set the dialog as not cancellable
        final AlertDialog dialog = builder.create();
        // Disallow users from cancelling the dialog
        dialog.setCancelable(false);
        // With cancelling blocked, the privacy dialog closes only through its button. Its
        // dismissal then opens the malware disclaimer.
        dialog.setCanceledOnTouchOutside(false);
        // Show the dialog
        dialog.show();
        // Disable the ok button
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);

        // Enable the ok button only once the policy is scrolled to the bottom
        scrollView.getViewTreeObserver().addOnScrollChangedListener(
                new ViewTreeObserver.OnScrollChangedListener() {
                    @Override
                    public final void onScrollChanged() {
                        // Grab the child of the ScrollView,
                        // we need it to determine the bottom position.
                        View view = scrollView.getChildAt(0);
                        // The button is enabled once the bottom of the content is visible.
                        // Example: child bottom 2000 and height 800 need scrollY of at least 1200.
                        // Scrolling back up disables it again.
                        if (view.getBottom() <= scrollView.getHeight() + scrollView.getScrollY()) {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(true);
                        } else {
                            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setEnabled(false);
                        }
                    }
                }
        );

    }

    /**
     * When a checkbox menu item is selected.
     *
     * @param view View
     */
    public void onCheckboxClicked(View view) {
        // Preferences access
        SharedPreferences defaultSP = PreferenceManager.getDefaultSharedPreferences(this);
        // Is the view now checked?
        boolean checked = ((CheckBox) view).isChecked();
        // Each click overwrites the stored value. A box never touched leaves the key unset, which
        // MainActivity reads as false. pref_crash_key is the same key MainActivity checks in
        // onCreate.
        SharedPreferences.Editor defaultEditor;
        // Check which checkbox was clicked
        switch (view.getId()) {
            case R.id.dialog_privacy_policy_checkbox_crash:
                if (checked) {
                    // Save the value into the preference
                    defaultEditor = defaultSP.edit();
                    defaultEditor.putBoolean(getString(R.string.pref_crash_key), true);
                    // apply() updates the in-memory preferences at once and writes to disk in the
                    // background.
                    defaultEditor.apply();
                } else {
                    // Store the disabled value in the preferences
                    defaultEditor = defaultSP.edit();
                    defaultEditor.putBoolean(getString(R.string.pref_crash_key), false);
                    defaultEditor.apply();
                }
                break;
            case R.id.dialog_privacy_policy_checkbox_analytics:
                if (checked) {
                    // Save the value into the preference
                    defaultEditor = defaultSP.edit();
                    defaultEditor.putBoolean(getString(R.string.pref_analytics_key), true);
                    defaultEditor.apply();
                } else {
                    // Store the disabled value in the preferences
                    defaultEditor = defaultSP.edit();
                    defaultEditor.putBoolean(getString(R.string.pref_analytics_key), false);
                    defaultEditor.apply();
                }
                break;
            default:
                break;
        }
    }

    /**
     * View pager adapter.
     */
    public final class SlideAdapter extends PagerAdapter {

        private LayoutInflater inflater;

        SlideAdapter() {
        }

        @Override
        public final Object instantiateItem(ViewGroup container, int position) {
            // The view is inflated without attaching and then added by hand. The view itself is
            // returned as the page key, which isViewFromObject matches by identity.
            inflater = (LayoutInflater) getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            View view = null;
            if (inflater != null) {
                view = inflater.inflate(slideLayouts[position], container, false);
            }
            container.addView(view);
            return view;
        }

        @Override
        public final int getCount() {
            return slideLayouts.length;
        }

        @Override
        public final boolean isViewFromObject(View view, Object obj) {
            return view == obj;
        }

        // Remove the page view from the container
        @Override
        public final void destroyItem(ViewGroup container, int position, Object object) {
            // object is the view returned by instantiateItem for this page.
            View view = (View) object;
            container.removeView(view);
        }
    }

}
