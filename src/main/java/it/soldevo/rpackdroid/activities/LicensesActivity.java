/*
 * Shows the third-party license screen. It installs the toolbar as the action bar and fills seven
 * expandable text views, each with one license string.
 */
package it.soldevo.rpackdroid.activities;

import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;

import com.ms.square.android.expandabletextview.ExpandableTextView;

import it.soldevo.rpackdroid.R;

public class LicensesActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_licenses);

        // Without setSupportActionBar, the toolbar in the layout would not serve as this
        // activity's action bar.
        Toolbar toolbar = (Toolbar) findViewById(R.id.license_toolbar);
        setSupportActionBar(toolbar);

        // Each view id is paired with one string resource. Adding a license needs a new view id
        // and a matching setText call here.
        ExpandableTextView license1 = (ExpandableTextView) findViewById(R.id.license_content_1);
        license1.setText(getString(R.string.license_content_baksmali));

        ExpandableTextView license2 = (ExpandableTextView) findViewById(R.id.license_content_2);
        license2.setText(getString(R.string.license_content_filepicker));

        ExpandableTextView license3 = (ExpandableTextView) findViewById(R.id.license_content_3);
        license3.setText(getString(R.string.license_content_multidexlib));

        ExpandableTextView license4 = (ExpandableTextView) findViewById(R.id.license_content_4);
        license4.setText(getString(R.string.license_content_expantext));

        ExpandableTextView license5 = (ExpandableTextView) findViewById(R.id.license_content_5);
        license5.setText(getString(R.string.license_content_taptarget));

        ExpandableTextView license6 = (ExpandableTextView) findViewById(R.id.license_content_6);
        license6.setText(getString(R.string.license_content_loadingdots));

        ExpandableTextView license7 = (ExpandableTextView) findViewById(R.id.license_content_7);
        license7.setText(getString(R.string.license_content_streamsupport));
    }
}
