/*
 * Single-screen Android activity that lets the user pick a conversion direction, open a CSV,
 * convert it in the background into a cache file, and then save that file to a document the user
 * chooses. Opening uses request code 10 and saving uses 11. Both run on a worker thread and post
 * their results back to the UI thread. `ready`, `filename` and `count` describe the last
 * successful conversion; they survive recreation through the instance-state bundle and are cleared
 * whenever the direction changes.
 */
package al.gnss.pnezd;

import android.app.Activity;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Bundle;
import android.provider.OpenableColumns;
import android.view.View;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.TextView;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

public final class Main extends Activity {
    /**
     * Each pair holds (source kind, target kind) as indexes into `Convert` arrays. Radio buttons
     * are added in this order, so a button's child index is its index here.
     */
    static final int[][] PAIRS = {{0,1},{1,0},{0,2},{2,0},{1,2},{2,1}};
    RadioGroup direction;
    TextView status;
    LinearLayout body;
    Button open, save;
    /**
     * Cache file holding the last converted output, or null when nothing can be saved.
     */
    File ready;
    String filename;
    int count;
    /**
     * The screen last created. Workers post their results to it, so a job that outlives a
     * recreated screen reaches the new one instead of the destroyed one.
     */
    static Main shown;

    /**
     * Converts dp to pixels with rounding. For example, at density 2.75, dp(8) gives 22.
     */
    int dp(int v) { return Math.round(v * getResources().getDisplayMetrics().density); }

    /**
     * Appends to `body`, so it needs `body` to exist, and the order of calls sets the on-screen
     * order.
     */
    TextView label(String text, int size, int color) {
        TextView view = new TextView(this);
        view.setText(text);
        view.setTextSize(size);
        view.setTextColor(color);
        view.setPadding(0, dp(8), 0, dp(8));
        body.addView(view);
        return view;
    }

    Button button(String text) {
        Button value = new Button(this);
        value.setText(text);
        value.setAllCaps(false);
        body.addView(value);
        return value;
    }

    @Override public void onCreate(Bundle state) {
        super.onCreate(state);
        ScrollView scroll = new ScrollView(this);
        body = new LinearLayout(this);
        body.setOrientation(LinearLayout.VERTICAL);
        body.setPadding(dp(20), dp(22), dp(20), dp(22));
        scroll.addView(body);
        setContentView(scroll);

        ImageView logo = new ImageView(this);
        logo.setImageDrawable(getApplicationInfo().loadIcon(getPackageManager()));
        body.addView(logo, dp(60), dp(60));
        label("Toolset PNEZD", 28, 0xff163c50);
        label("Zgjidh drejtimin e konvertimit", 17, 0xff224657);
        direction = new RadioGroup(this);
        body.addView(direction);
        for (int[] pair : PAIRS) {
            String name = Convert.SUFFIX[pair[0]] + " → " + Convert.SUFFIX[pair[1]];
            RadioButton radio = new RadioButton(this);
            radio.setId(View.generateViewId());
            radio.setText(name);
            direction.addView(radio);
        }
        direction.check(direction.getChildAt(0).getId());

        label("CSV në metra · Pika, Veri, Lindje, Z, Përshkrimi\nKRGJSH 6870 · UTM34N 32634 · ALB86 2462",
            15, 0xff334f5e);
        open = button("Hap CSV dhe konverto");
        save = button("Ruaj CSV PNEZD…");
        save.setEnabled(false);
        status = label("Zgjidh një skedar UTF-8 nga telefoni.", 16, 0xff204452);
        label("Konvertim horizontal pa korrigjim të epokës GNSS. ALB86 kërkon Lindjen me prefiksin 4 milionë. Lartësia Z kopjohet nga origjinali.",
            14, 0xff425665);

        // Only the cache file name is stored, and it is resolved again against the cache
        // directory. If the file is gone, Save stays disabled.
        if (state != null) {
            direction.check(direction.getChildAt(state.getInt("pair", 0)).getId());
            if (state.containsKey("ready")) {
                ready = new File(getCacheDir(), state.getString("ready"));
                filename = state.getString("name");
                count = state.getInt("count");
                if (ready.isFile()) {
                    save.setEnabled(true);
                    status.setText(count + " pika të konvertuara.");
                }
            }
        }

        // A job still running from the previous screen keeps this one locked until it posts here.
        if (shown != null && !shown.open.isEnabled()) {
            busy(true);
            status.setText(shown.status.getText());
        }
        shown = this;

        // The listener is attached after the restore, so re-checking the saved direction does not
        // delete the restored file.
        direction.setOnCheckedChangeListener((group, id) -> {
            if (ready != null) ready.delete();
            ready = null;
            save.setEnabled(false);
            status.setText("Hap CSV-në për drejtimin e zgjedhur.");
        });
        open.setOnClickListener(v -> startActivityForResult(
            new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*"), 10));
        save.setOnClickListener(v -> {
            Intent intent = new Intent(Intent.ACTION_CREATE_DOCUMENT)
                .addCategory(Intent.CATEGORY_OPENABLE).setType("text/csv");
            intent.putExtra(Intent.EXTRA_TITLE, filename);
            startActivityForResult(intent, 11);
        });
    }

    /**
     * Relies on the radio order matching `PAIRS`. The result is -1 if no button is checked.
     */
    int pair() {
        return direction.indexOfChild(findViewById(direction.getCheckedRadioButtonId()));
    }

    @Override public void onSaveInstanceState(Bundle state) {
        super.onSaveInstanceState(state);
        state.putInt("pair", pair());
        if (ready != null) {
            state.putString("ready", ready.getName());
            state.putString("name", filename);
            state.putInt("count", count);
        }
    }

    /**
     * Falls back to "pika.csv" when the provider returns no cursor or no row, or when the query
     * throws.
     */
    String name(Uri uri) {
        try (Cursor cursor = getContentResolver().query(uri, new String[]{OpenableColumns.DISPLAY_NAME},
                null, null, null)) {
            if (cursor != null && cursor.moveToFirst()) return cursor.getString(0);
        } catch (RuntimeException ignored) {}
        return "pika.csv";
    }

    /**
     * Also locks the direction buttons, so a running job cannot have its output deleted by the
     * direction listener.
     */
    void busy(boolean value) {
        open.setEnabled(!value);
        save.setEnabled(!value && ready != null);
        for (int i = 0; i < PAIRS.length; i++) direction.getChildAt(i).setEnabled(!value);
    }

    @Override public void onActivityResult(int request, int result, Intent data) {
        super.onActivityResult(request, result, data);
        // A cancelled picker leaves the current state untouched.
        if (result != RESULT_OK || data == null || data.getData() == null) return;
        Uri uri = data.getData();
        // The direction is read on the UI thread before the worker starts. A later change
        // therefore does not affect this job.
        int[] pair = PAIRS[pair()];
        // The previous result is dropped before converting, so a failed conversion leaves nothing
        // to save.
        if (request == 10) {
            if (ready != null) ready.delete();
            ready = null;
        }
        busy(true);
        status.setText(request == 10 ? "Po konvertoj pikat…" : "Po ruaj skedarin…");
        new Thread(() -> {
            File temp = null;
            try {
                if (request == 10) {
                    temp = File.createTempFile("pnezd-", ".csv", getCacheDir());
                    int converted;
                    try (InputStream input = getContentResolver().openInputStream(uri);
                         FileOutputStream output = new FileOutputStream(temp)) {
                        converted = Convert.run(input, output, pair[0], pair[1]);
                    }
                    // For example, "Pikat.CSV" converted to kind 1 gives the suggested name
                    // "Pikat_UTM34N.csv".
                    String base = name(uri).replaceFirst("(?i)\\.csv$", "");
                    File finished = temp;
                    // Fields are assigned only on the UI thread, where the listeners and `busy`
                    // also read them, and on the screen shown by then.
                    runOnUiThread(() -> {
                        shown.ready = finished;
                        shown.count = converted;
                        shown.filename = base + "_" + Convert.SUFFIX[pair[1]] + ".csv";
                        shown.status.setText(converted + " pika të konvertuara. Zgjidh ku do të ruhet CSV-ja.");
                        shown.busy(false);
                    });
                } else {
                    // Mode "wt" truncates the target, so a longer existing file leaves no old
                    // bytes behind.
                    try (InputStream input = new FileInputStream(ready);
                         OutputStream output = getContentResolver().openOutputStream(uri, "wt")) {
                        byte[] buffer = new byte[65536];
                        for (int read; (read = input.read(buffer)) != -1;) output.write(buffer, 0, read);
                    }
                    runOnUiThread(() -> {
                        shown.status.setText("U ruajt CSV-ja me " + shown.count + " pika.");
                        shown.busy(false);
                    });
                }
            } catch (Exception error) {
                // Only a failed conversion deletes its temp file. A failed save keeps `ready`, so
                // the user can retry.
                if (temp != null) temp.delete();
                runOnUiThread(() -> {
                    // IOException messages, including those from `Convert.run`, are shown as they
                    // are. Any other exception gets a generic hint instead.
                    shown.status.setText("Veprimi dështoi. "
                        + (error instanceof IOException ? error.getMessage()
                        : "Kontrollo formatin CSV dhe skedarin e zgjedhur."));
                    shown.busy(false);
                });
            }
        }).start();
    }
}
