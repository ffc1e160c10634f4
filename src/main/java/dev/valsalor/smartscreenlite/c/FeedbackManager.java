/*
 * Collects app and device details into a text block at construction and uses it as the body of a
 * feedback mail, alongside helpers that open the store listing, the developer page, a share
 * chooser and a rating dialog. The constructor creates the preference store and then calls
 * buildDeviceInfo, which fills appName, versionName, versionTag and feedbackBody. In the rating
 * dialog, the positive button opens the store page and the negative button sends the feedback mail
 * with that body.
 */
package dev.valsalor.smartscreenlite.c;

import android.app.Dialog;
import android.content.ActivityNotFoundException;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Build;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.TextView;

import dev.valsalor.smartscreenlite.R;
import dev.valsalor.smartscreenlite.d.PrefStore;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;
import java.util.List;

public class FeedbackManager {
    /**
     * Filled by buildDeviceInfo from the installed package; they stay null if the package lookup
     * there throws.
     */
    public String versionName;
    public String versionTag;

    final String appPackage = "dev.valsalor.smartscreenlite";
    final String feedbackEmail = "feedback@mail.example";
    final String feedbackSubject = "Feedback on Smart Screen Lite";
    /**
     * Empty until buildDeviceInfo completes. If the package lookup fails it keeps its previous
     * value, and the mail goes out without the info block.
     */
    String feedbackBody = "";
    String appName = "Smart Screen Lite";
    int versionCode;

    Context context;
    PrefStore prefs;

    /**
     * The preference store must exist before buildDeviceInfo runs, because that method reads the
     * pro flag from it.
     */
    public FeedbackManager(Context context) {
        this.context = context;
        prefs = new PrefStore(this.context);
        buildDeviceInfo();
    }

    /**
     * Formats epoch milliseconds as six digits in the default time zone: two-digit year, then
     * month, then day.
     */
    private String formatDate(long time) {
        Date date = new Date(time);
        Calendar theCal = new GregorianCalendar();
        SimpleDateFormat dfmt = new SimpleDateFormat("yyMMdd");
        dfmt.setCalendar(theCal);
        theCal.setTime(date);
        return dfmt.format(date);
    }

    /**
     * Upper-cases only the first character and leaves the rest alone. For example "abc" gives
     * "Abc", "Abc" is returned as is, and null or empty gives "".
     */
    private String capitalize(String s) {
        if (s == null || s.length() == 0) {
            return "";
        }
        char first = s.charAt(0);
        if (Character.isUpperCase(first)) {
            return s;
        } else {
            return Character.toUpperCase(first) + s.substring(1);
        }
    }

    /**
     * Tries the market: scheme first. If no activity resolves it, the ActivityNotFoundException
     * leads to the web listing instead.
     */
    private void openPlayStoreDetails() {
        final String marketPrefixUri = "market://details?id=";
        final String googlePlayPrefixUri = "http://play.google.com/store/apps/details?id=";

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefixUri + appPackage)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayPrefixUri + appPackage)));
        }
    }

    /**
     * Avoids repeating the manufacturer when the model already begins with it: "acme" with model
     * "acme X1" gives "Acme X1", and with model "X1" also gives "Acme X1". The check is
     * case-sensitive.
     */
    private String deviceName() {
        String manufacturer = Build.MANUFACTURER;
        String model = Build.MODEL;
        if (model.startsWith(manufacturer)) {
            return capitalize(model);
        } else {
            return capitalize(manufacturer) + " " + model;
        }
    }

    /**
     * Returns the default display's pixel size as "WIDTHxHEIGHT", so 1080 by 1920 gives
     * "1080x1920". On any exception, the exception's message is returned in place of the size.
     */
    private String screenSize(){
        String screenSize = "";
        try
        {
            WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
            int width  = windowManager.getDefaultDisplay().getWidth();
            int height = windowManager.getDefaultDisplay().getHeight();
            screenSize = String.valueOf(width) + "x" + String.valueOf(height);
        }
        catch(Exception e)
        {
            screenSize = e.getMessage();
        }

        return screenSize;
    }

    /**
     * Asks the package manager which activities handle the mailto intent. It then targets the
     * first one whose package name contains the checked string explicitly. If none matches, no
     * activity is started.
     */
    private void sendFeedbackViaGmail() {
        Intent emailIntent = new Intent(Intent.ACTION_SENDTO, Uri.fromParts("mailto", feedbackEmail, null));
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, feedbackSubject);
        emailIntent.putExtra(Intent.EXTRA_TEXT, feedbackBody);

        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(emailIntent, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.contains("com.google.android.gm")) {
                final ActivityInfo activity = info.activityInfo;
                final ComponentName gmailComponent = new ComponentName(activity.applicationInfo.packageName, activity.name);
                emailIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                emailIntent.setComponent(gmailComponent);
                context.startActivity(emailIntent);
                break;
            }
        }
    }

    /**
     * Public so callers can rebuild the fields after state such as the pro flag changes; each
     * successful call recomputes all of them.
     */
    public void buildDeviceInfo() {
        try {

            if (prefs.getBoolean(prefs.proKey)) {
                appName = "Smart Screen Lite PRO";
            } else {
                appName = "Smart Screen Lite";
            }

            PackageInfo pinfo =  context.getPackageManager().getPackageInfo(context.getPackageName(), 0);

            versionCode = pinfo.versionCode;
            versionName = pinfo.versionName;
            long versionDate = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).lastUpdateTime;

            versionTag = "(" + versionCode + ")";
            // This second assignment is the one that holds, so versionTag ends as the last-update
            // time in yyMMdd form, in parentheses.
            versionTag = "(" + formatDate(versionDate) + ")";

            // The body starts with a blank line and a dashed separator. It then lists the app
            // name, version with tag, OS level, device name and screen size, one per line.
            feedbackBody = "\n ------ \n"
                    + appName +"\n"
                    + " Version " + versionName + " "+ versionTag + "\n"
                    + " " + androidVersion()
                    + "\n Device Name: " + deviceName()
                    + "\n Screen Size: " + screenSize();
        } catch (PackageManager.NameNotFoundException e) {
            // On lookup failure appName is already set, but the version fields and body keep their
            // earlier values.
            e.printStackTrace();
        }
    }

    /**
     * For example, SDK_INT 28 with release "9" gives "Android OS: 28 (9)".
     */
    public String androidVersion() {
        String androidApi = Build.VERSION.RELEASE;
        int sdk = Build.VERSION.SDK_INT;

        return "Android OS: " + sdk + " (" + androidApi + ")";
    }

    /**
     * Uses the same fallback as the store listing: the market: developer link first, then the web
     * page when no activity handles it.
     */
    public void openDeveloperPage() {
        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("market://dev?id=0000000000000000000")));
        } catch (ActivityNotFoundException e) {
            context.startActivity(new Intent(Intent.ACTION_VIEW,
                    Uri.parse("https://play.google.com/store/apps/dev?id=0000000000000000000")));
        }
    }

    public void shareApp() {
        Intent shareIntent = new Intent();
        shareIntent.setAction(Intent.ACTION_SEND);
        shareIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        shareIntent.setType("text/plain");

        shareIntent.putExtra(Intent.EXTRA_TEXT, "https://play.google.com/store/apps/details?id=" +
                appPackage);
        // The chooser lets the user pick which app receives the store link.
        context.startActivity(Intent.createChooser(shareIntent, "Share via"));

        List<ResolveInfo> matches = context.getPackageManager().queryIntentActivities(shareIntent, 0);
        for (final ResolveInfo info : matches) {
            if (info.activityInfo.packageName.contains("com.facebook.katana")) {
                final ActivityInfo activity = info.activityInfo;
                final ComponentName faceBookComponent = new ComponentName(activity.applicationInfo.packageName, activity.name);
                shareIntent.setFlags(Intent.FLAG_ACTIVITY_RESET_TASK_IF_NEEDED | Intent.FLAG_ACTIVITY_NEW_TASK);
                shareIntent.setComponent(faceBookComponent);
                break;
            }
        }
    }

    /**
     * Public twin of openPlayStoreDetails, with the same market: attempt and web fallback.
     */
    public void rateApp() {
        final String marketPrefixUri = "market://details?id=";
        final String googlePlayPrefixUri = "http://play.google.com/store/apps/details?id=";

        try {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(marketPrefixUri + appPackage)));
        } catch (ActivityNotFoundException anfe) {
            context.startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(googlePlayPrefixUri + appPackage)));
        }
    }

    public void showRatingDialog() {
        final Dialog dialog = new Dialog(context);
        // Window features must be requested before setContentView below, or the platform throws.
        dialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
        dialog.getWindow().setFormat(PixelFormat.TRANSLUCENT);
        dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_APPLICATION);
        dialog.getWindow().setLayout(android.view.ViewGroup.LayoutParams.MATCH_PARENT, android.view.ViewGroup.LayoutParams.MATCH_PARENT);
        // The fully transparent background, together with FLAG_DIM_BEHIND, leaves only the
        // layout's own views over a dimmed screen.
        dialog.getWindow().setBackgroundDrawable(new ColorDrawable(Color.parseColor("#00000000")));
        dialog.getWindow().addFlags(WindowManager.LayoutParams.FLAG_DIM_BEHIND);
        dialog.getWindow().getAttributes().windowAnimations = R.style.PauseDialogAnimation;
        dialog.setContentView(R.layout.dialog_content);
        // A touch outside the content closes the dialog with neither action taken.
        dialog.setCanceledOnTouchOutside(true);

        TextView tvOK = dialog.findViewById(R.id.tv_dialog_ok);
        TextView tvCANCEL = dialog.findViewById(R.id.tv_dialog_cancel);

        // The positive string goes on the OK view and the negative on the cancel view; the click
        // handlers below decide where each one leads.
        tvOK.setText(context.getResources().getString(R.string.good));
        tvCANCEL.setText(context.getResources().getString(R.string.bad));

        TextView tvTitle = dialog.findViewById(R.id.tv_dialog_title);
        TextView tvContent = dialog.findViewById(R.id.tv_dialog_content);

        tvTitle.setText(context.getResources().getString(R.string.tv_rating));
        tvContent.setText(context.getResources().getString(R.string.tv_ratingDetail));

        tvOK.setOnClickListener(new View.OnClickListener()
        {
            // OK button opens the store page
            @Override
            public void onClick(View v)
            {
                openPlayStoreDetails();
                dialog.dismiss();
            }
        });

        tvCANCEL.setOnClickListener(new View.OnClickListener()
        {
            // cancel button opens the feedback mail
            @Override
            public void onClick(View v)
            {
                sendFeedback();
                dialog.dismiss();
            }
        });

        dialog.show();
    }

    public void sendFeedback() {
        sendFeedbackViaGmail();
    }
}
