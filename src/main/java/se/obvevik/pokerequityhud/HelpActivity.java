/*
 * Shows a help page whose HTML arrives as an intent extra, keyed by the app name plus
 * ".help_string". onCreate renders that HTML into the layout's text view. It passes
 * FolderImageGetter so that img tags naming known image files show drawables bundled with the app.
 */
package se.obvevik.pokerequityhud;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.text.Html;
import android.widget.TextView;

public class HelpActivity extends Activity {



    private class FolderImageGetter implements Html.ImageGetter
    {
        @Override
        public Drawable getDrawable(String source) {

            // Maps each known file name to a drawable resource; any other name leaves res null.
            Integer res = null;
            if (source.equals("handtypechart.png"))
                res = R.drawable.handtypechart;
            else if (source.equals("handtypechartcumulative.png"))
                res = R.drawable.handtypechartcumulative;
            else if (source.equals("handtypecharttext.png"))
                res = R.drawable.handtypecharttext;
            else if (source.equals("currentequity.png"))
                res = R.drawable.currentequity;
            else if (source.equals("currentequitytext.png"))
                res = R.drawable.currentequitytext;
            else if (source.equals("distributionschart.png"))
                res = R.drawable.distributionschart;
            else if (source.equals("sklanskychart.png"))
                res = R.drawable.sklanskychart;
            else if (source.equals("sklanskytextchart.png"))
                res = R.drawable.sklanskytextchart;
            else if (source.equals("distributionschart_good.png"))
                res = R.drawable.distributionschart_good;
            else if (source.equals("distributionschart_hopeful.png"))
                res = R.drawable.distributionschart_hopeful;
            else if (source.equals("distributionschart_bad.png"))
                res = R.drawable.distributionschart_bad;


            // A source that is not in the list returns null.
            Drawable d = null;
            if (res != null) {
                d = getResources().getDrawable(res, null);
                // Bounds must be set before Html can use the drawable; using the intrinsic size
                // shows the image at its natural size.
                d.setBounds(0, 0, d.getIntrinsicWidth(), d.getIntrinsicHeight());
            }

            return d;

        }


    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);

        Intent intent = getIntent();
        // The key must match the one the sender used for the extra; if the extra is missing,
        // getStringExtra gives null.
        String key = getBaseContext().getString(R.string.app_name) + ".help_string";
        String text = intent.getStringExtra(key);
        TextView tv = findViewById(R.id.help_textview);

        tv.setText(Html.fromHtml(text, Html.FROM_HTML_MODE_LEGACY, new FolderImageGetter(), null));
    }
}
