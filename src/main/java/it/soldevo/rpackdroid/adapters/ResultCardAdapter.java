/*
 * Binds rows from a scan-results Cursor to card views, showing name, result text, icon and colour,
 * plus an uninstall button. The adapter starts without a cursor, so rows appear only after one is
 * supplied. Mode picks the name column: 1 and 2 read app rows, and any other value reads APK rows.
 * Mode 3 never shows the button. The result column indexes two parallel arrays ordered trusted,
 * malware, ransomware, unknown, which are the same 0 to 3 codes DetailsActivity uses.
 */
package it.soldevo.rpackdroid.adapters;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.support.v4.content.ContextCompat;
import android.support.v7.app.AlertDialog;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.CursorAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import it.soldevo.rpackdroid.R;

public final class ResultCardAdapter extends CursorAdapter {
    private final int mode;
    /**
     * Used for resource lookups in bindView and for the uninstall dialog's message.
     */
    private Context context;

    private final int ransomwareIcon = R.drawable.my_android_ransomware_grey_48px,
            malwareIcon = R.drawable.my_android_malware_grey_48px,
            trustedIcon = R.drawable.ic_result_trusted,
            unknownIcon = R.drawable.ic_result_unknown;

    private final int ransomwareText = R.string.result_ransomware,
            malwareText = R.string.result_malware,
            trustedText = R.string.result_trusted,
            unknownText = R.string.result_unknown;

    /**
     * Both arrays are indexed directly by the result value, so it must be 0 to 3; for example, 2
     * gives the ransomware text and icon.
     */
    private final int[] resultTexts = new int[]{trustedText, malwareText, ransomwareText, unknownText};
    private final int[] resultIcons = new int[]{trustedIcon, malwareIcon, ransomwareIcon, unknownIcon};

    public ResultCardAdapter(Context context, int mode) {
        // Starts with a null cursor and flags set to 0, so the base class neither requeries
        // automatically nor registers a content observer.
        super(context, null, 0);
        this.context = context;
        this.mode = mode;
    }

    @Override
    public View newView(final Context context, Cursor cursor, ViewGroup parent) {
        // Inflated without attaching, because the list attaches the returned view itself.
        return LayoutInflater.from(parent.getContext()).inflate(R.layout.card_item, parent, false);
    }

    @Override
    public void bindView(View view, Context context, final Cursor cursor) {
        TextView cardTextName = (TextView) view.findViewById(R.id.card_text_name);
        TextView cardTextResult = (TextView) view.findViewById(R.id.card_text_result);
        ImageView cardImage = (ImageView) view.findViewById(R.id.card_image);
        Button cardButtonUninstall = (Button) view.findViewById(R.id.card_button_uninstall);

        int columnFileName, columnPackageName, columnResult;

        // App rows keep their label in "name" and APK rows in "file_name"; package_name and result
        // have the same names in both.
        if (mode == 1 || mode == 2) { //Mode APP
            columnFileName = cursor.getColumnIndex("name");
            columnPackageName = cursor.getColumnIndex("package_name");
            columnResult = cursor.getColumnIndex("result");
        } else {                //Mode APK
            columnFileName = cursor.getColumnIndex("file_name");
            columnPackageName = cursor.getColumnIndex("package_name");
            columnResult = cursor.getColumnIndex("result");
        }

        // These are final so that the click listeners below capture this row's values.
        final String name = cursor.getString(columnFileName);
        final String packageName = cursor.getString(columnPackageName);
        final int result = cursor.getInt(columnResult);

        cardTextName.setText(name);
        cardTextResult.setText(resultTexts[result]);
        cardImage.setImageResource(resultIcons[result]);

        if (mode == 3) {
            cardButtonUninstall.setText(" ");
            cardButtonUninstall.setVisibility(View.GONE);
        } else {
            // A new listener is set on every bind because recycled views would otherwise keep the
            // previous row's name and package.
            cardButtonUninstall.setOnClickListener(new View.OnClickListener() {
                @SuppressWarnings("deprecation")
                @Override
                public void onClick(final View v) {
                    AlertDialog.Builder builder;
                    if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
                        builder = new AlertDialog.Builder(v.getContext(), R.style.dialog);
                    } else {
                        builder = new AlertDialog.Builder(v.getContext());
                    }
                    builder.setTitle(R.string.myapps_card_button_dialog_uninstall_title)
                            .setMessage(ResultCardAdapter.this.context.getString(R.string.list_card_button_uninstall_text, name))
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                    // ACTION_DELETE with a package: URI asks the system to
                                    // uninstall that package, and the system shows its own
                                    // confirmation; nothing here checks whether the removal
                                    // happened.
                                    Intent intent = new Intent(Intent.ACTION_DELETE);
                                    intent.setData(Uri.parse("package:" + packageName));
                                    v.getContext().startActivity(intent);
                                }
                            })
                            .setNegativeButton(android.R.string.no, new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }
            });
        }


        // Sets the button's visibility by result: shown for malware and ransomware except in mode 3,
        // which has no uninstall button; hidden for trusted and unknown.
        switch (result) {
            case 0:
                // Each case sets both the image background and the result text colour from the
                // same colour resource.
                cardImage.setBackground(this.context.getDrawable(R.color.color_trusted));
                cardTextResult.setTextColor(ContextCompat.getColor(this.context, R.color.color_trusted));
                cardButtonUninstall.setVisibility(View.GONE);
                break;
            case 1:
                cardImage.setBackground(this.context.getDrawable(R.color.color_malware));
                cardTextResult.setTextColor(ContextCompat.getColor(this.context, R.color.color_malware));
                cardButtonUninstall.setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
                break;
            case 2:
                cardImage.setBackground(this.context.getDrawable(R.color.color_ransomware));
                cardTextResult.setTextColor(ContextCompat.getColor(this.context, R.color.color_ransomware));
                cardButtonUninstall.setVisibility(mode == 3 ? View.GONE : View.VISIBLE);
                break;
            case 3:
                cardImage.setBackground(this.context.getDrawable(R.color.color_unknown));
                cardTextResult.setTextColor(ContextCompat.getColor(this.context, R.color.color_unknown));
                cardButtonUninstall.setVisibility(View.GONE);
                break;
        }
    }
}
