/*
 * Shows a modal terms-and-conditions dialog. The stored text is rendered as HTML with tappable
 * links, and clicks on the accept and reject buttons go to listeners supplied by the caller.
 */
package pe.com.zalmerix.certisat;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.text.Html;
import android.text.SpannableString;
import android.text.method.LinkMovementMethod;
import android.text.util.Linkify;
import android.widget.TextView;

public class ApplicationUserAgreement {
    private String text;
    private Activity callerActivity;

    public ApplicationUserAgreement(Activity activity) {
        this.callerActivity = activity;
        text = "";
    }

    public ApplicationUserAgreement(Activity activity, String text) {
        this.callerActivity = activity;
        this.text = text;
    }

    public void show(DialogInterface.OnClickListener onPositiveClickListener, DialogInterface.OnClickListener onNegativeClickListener) {
        TextView linkTextView = new TextView(callerActivity);
        SpannableString spannableString = new SpannableString(text);
        Linkify.addLinks(spannableString, Linkify.ALL);
        // The text is parsed as HTML, so markup such as anchor tags becomes formatted, clickable
        // spans.
        linkTextView.setText(Html.fromHtml(text));
        // Without LinkMovementMethod the link spans would render but would not respond to taps.
        linkTextView.setMovementMethod(LinkMovementMethod.getInstance());
        linkTextView.setPadding(30, 5, 30, 0);

        AlertDialog.Builder builder = new AlertDialog.Builder(callerActivity);
        builder.setTitle("TÉRMINOS Y CONDICIONES")
        .setView(linkTextView)
        .setPositiveButton("He leído y acepto los\n términos y condiciones de uso.", onPositiveClickListener)
        .setNegativeButton("Rechazar", onNegativeClickListener);

        // Back presses and touches outside the dialog are ignored, so the user has to press accept
        // or reject to close it.
        builder.setCancelable(false);

        AlertDialog alert = builder.create();
        alert.show();
    }
}
