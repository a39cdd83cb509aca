/*
 * Shows the about screen and serves its click handlers: a privacy-policy dialog, a credits dialog,
 * the licenses screen and external links. Each handler receives the clicked View, and openBrowser
 * takes its URL from that view's tag.
 */
package it.soldevo.rpackdroid.activities;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;

import it.soldevo.rpackdroid.R;

public class AboutActivity extends AppCompatActivity {
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_about);

        Toolbar toolbar = (Toolbar) findViewById(R.id.about_toolbar);
        setSupportActionBar(toolbar);

        TextView textView = (TextView) findViewById(R.id.about_author);
        // Makes links inside the author text respond to taps; without a movement method they are
        // drawn but not clickable.
        textView.setMovementMethod(LinkMovementMethod.getInstance());
    }

    public void showPrivacyDialog(View view) {
        AlertDialog.Builder builder;
        ViewGroup container = (ViewGroup) findViewById(R.id.container);
        builder = new AlertDialog.Builder(this);
        LayoutInflater inflater = this.getLayoutInflater();
        // Inflates the shared privacy-policy layout as the body of the dialog.
        View dialogView = inflater.inflate(R.layout.dialog_privacy_policy, container);
        builder.setView(dialogView);

        builder.setTitle(getString(R.string.privacy_policy_dialog_title, getString(R.string.app_name)))
                .setPositiveButton(R.string.dialog_gotit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .create();
        LinearLayout privacyPolicyBottomRoot = (LinearLayout) dialogView.findViewById(R.id.dialog_privacy_policy_bottom_root);
        // Hides the layout's bottom section in the copy of the dialog shown from this screen.
        privacyPolicyBottomRoot.setVisibility(View.GONE);
        // show() builds and displays the dialog. The empty listener only gives the button a label,
        // and pressing it dismisses the dialog.
        builder.show();
    }

    @Deprecated
    public void showCreditsDialog(View view) {
        AlertDialog.Builder builder;
        // The custom dialog style is applied on Lollipop and later; older devices get the default
        // dialog theme.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            builder = new AlertDialog.Builder(this, R.style.dialog);
        } else {
            builder = new AlertDialog.Builder(this);
        }
        final SpannableString icons = new SpannableString(getString(R.string.license_content_icons));
        // Turns URLs and other recognisable patterns in the icon-credits text into clickable
        // spans.
        Linkify.addLinks(icons, Linkify.ALL);
        builder.setTitle(R.string.about_dialog_credits)
                .setMessage(icons)
                .setPositiveButton(R.string.dialog_gotit, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {

                    }
                })
                .show();
    }

    public void showLicensesAndCredits(View view) {
        Intent i = new Intent(this, LicensesActivity.class);
        startActivity(i);
    }

    /**
     * The clicked view's tag must hold a URL string; without one, the parse fails. The BROWSABLE
     * category limits the target to activities that can be opened from a link.
     */
    public void openBrowser(View view) {
        String url = (String) view.getTag();
        Intent i = new Intent();
        i.setAction(Intent.ACTION_VIEW);
        i.addCategory(Intent.CATEGORY_BROWSABLE);
        i.setData(Uri.parse(url));
        startActivity(i);
    }
}
