/*
 * Edits a single note stored through NotesDbAdapter. onCreate wires the toolbar, colour swatches,
 * pin, save, delete and share actions, takes the row id from saved state or the launching intent,
 * and loads the row. Edits go back through saveState, which inserts a row on the first save and
 * updates it afterwards, then reloads it through populateFields so the fields, pin icon and
 * background match the database. Lifecycle callbacks keep the two in step: onPause and
 * onSaveInstanceState write, onResume reads, and a deleted flag stops writes after removal. While
 * visible, a background scheduler periodically shows and reloads interstitial ads, and
 * LineEditText is an EditText that rules lines under its text.
 */
package info.note;

import android.content.Context;
import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Rect;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.support.v7.widget.Toolbar;
import android.util.AttributeSet;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.google.android.gms.ads.AdRequest;
import com.google.android.gms.ads.AdView;
import com.google.android.gms.ads.InterstitialAd;
import com.google.android.gms.ads.MobileAds;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

public class NoteEdit extends AppCompatActivity {

    private EditText mTitleText;
    private EditText mBodyText;
    private TextView mDateText;
    /**
     * Database row of the note; null until the first successful insert, or while no id came from
     * saved state or the intent.
     */
    private Long mRowId;
    private NotesDbAdapter mDbHelper;
    /**
     * Shared by all instances: curDate is today's date set in onCreate and written with every
     * save, curText the body last read from the database.
     */
    public static String curDate = "", curText = "";
    /**
     * Cursor over the current row, owned by this activity; each reload closes the previous one and
     * replaces it.
     */
    private Cursor note;
    /**
     * Set once the note is deleted so onPause does not write it again.
     */
    private boolean deleted;
    TextView txt_add, txt_pin, txt_save, txt_color_white, txt_color_yellow,
            txt_color_red, txt_color_silver, txt_color_orange, txt_color_lime, txt_color_cyan, txt_color_blue;
    LinearLayout ly_delete, ly_send;
    /**
     * Pin value last read from the row; the pin toggle decides its direction from this, not from
     * strpin.
     */
    String GetPin;
    /**
     * strpin holds "0" or "1"; color holds a code from "1" to "8", mapping in order to white,
     * yellow, red, silver, orange, lime, cyan and blue.
     */
    String strpin, color = "1";
    RelativeLayout rl_main, ry_dialog;
    private InterstitialAd interstitial;
    /**
     * Recreated in every onStart and shut down in onStop.
     */
    ScheduledExecutorService scheduler;
    private Toolbar toolbar;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);


        setContentView(R.layout.note_edit);
        setTitle(R.string.app_name);
        toolbar = findViewById(R.id.toolbar);
        toolbar.setNavigationIcon(getResources().getDrawable(R.drawable.ic_left_arrow));
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        toolbar.setNavigationOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                onBackPressed();
            }
        });
        // A new note starts unpinned; populateFields overwrites this once a row is loaded.
        strpin = "0";
        mDbHelper = new NotesDbAdapter(this);
        mDbHelper.open();



        txt_color_white = findViewById(R.id.txt_color_white);
        txt_color_yellow = findViewById(R.id.txt_color_yellow);
        txt_color_red = findViewById(R.id.txt_color_red);
        txt_color_silver = findViewById(R.id.txt_color_silver);
        txt_color_orange = findViewById(R.id.txt_color_orange);
        txt_color_lime = findViewById(R.id.txt_color_lime);
        txt_color_cyan = findViewById(R.id.txt_color_cyan);
        txt_color_blue = findViewById(R.id.txt_color_blue);


        // Each swatch sets its colour code and background, then saves. The save reloads the row
        // and applies the background again from the stored code. The listeners read rl_main only
        // on click, after it has been assigned below.
        txt_color_white.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "1";
                rl_main.setBackgroundColor(getResources().getColor(android.R.color.white));
                ChangeColor();
            }
        });
        txt_color_yellow.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "2";

                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_yellow));
                ChangeColor();
            }
        });
        txt_color_red.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "3";

                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_red));
                ChangeColor();
            }
        });
        txt_color_silver.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "4";

                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_silver));
                ChangeColor();
            }
        });
        txt_color_orange.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "5";
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_orange));
                ChangeColor();
            }
        });
        txt_color_lime.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "6";
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_lime));
                ChangeColor();
            }
        });
        txt_color_cyan.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "7";
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_cyan));
                ChangeColor();
            }
        });
        txt_color_blue.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                color = "8";
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_blue));
                ChangeColor();

            }
        });

        rl_main = findViewById(R.id.rl_main);
        ry_dialog = findViewById(R.id.ry_dialog);
        mTitleText = findViewById(R.id.title);
        mBodyText = findViewById(R.id.body);

        mDateText = findViewById(R.id.notelist_date);
        txt_save = findViewById(R.id.txt_menu_save);
        txt_add = findViewById(R.id.txt_menu_add);
        ly_delete = findViewById(R.id.ly_delete);
        ly_send = findViewById(R.id.ly_send);
        txt_pin = findViewById(R.id.txt_pin);

        txt_save.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                saveState();
                finish();
            }
        });

        // The add button only toggles the options panel; pin, colour, delete and send each hide it
        // again.
        txt_add.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (ry_dialog.getVisibility() == View.GONE) {
                    ry_dialog.setVisibility(View.VISIBLE);
                } else {
                    ry_dialog.setVisibility(View.GONE);
                }
            }
        });

        // Unpins when the stored value is "1" and pins otherwise, so an unsaved note gets pinned;
        // saveState stores strpin, and its reload refreshes GetPin and the pin icon.
        txt_pin.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // GetPin is still null while the note has not been saved yet
                if ("1".equalsIgnoreCase(GetPin)) {
                    strpin = "0";
                    saveState();
                } else {
                    strpin = "1";
                    saveState();
                }
                ry_dialog.setVisibility(View.GONE);
            }
        });

        // Closes the cursor before deleting so no managed cursor refers to the removed row. An
        // unsaved note has no row to delete, and the flag still keeps onPause from inserting one.
        ly_delete.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ry_dialog.setVisibility(View.GONE);
                if (note != null) {
                    note.close();
                    note = null;
                }
                if (mRowId != null)
                    mDbHelper.deleteNote(mRowId);
                deleted = true;
                finish();
            }
        });

        ly_send.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                ry_dialog.setVisibility(View.GONE);
                String strText = mBodyText.getText().toString();

                // Shares only the body text, through the system chooser titled "Note"; the title
                // is not sent.
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/html");
                sendIntent.putExtra(Intent.EXTRA_TEXT, "" + strText);
                startActivity(Intent.createChooser(sendIntent, "Note"));
            }

        });
        long millis = System.currentTimeMillis();
        Date date = new Date(millis);
        // The pattern gives day, slash, month, slash and year, with no leading zeros on day or
        // month. Every save writes this value, so editing an older note stamps it with today's
        // date.
        SimpleDateFormat sdfdate = new SimpleDateFormat("d'/'M'/'y");
        curDate = sdfdate.format(date);
        mDateText.setText("" + curDate);
        // A recreated activity takes the id written in onSaveInstanceState; a fresh one falls back
        // to the launching intent's extras, and with no extras the note stays new.
        mRowId = (savedInstanceState == null) ? null :
                (Long) savedInstanceState.getSerializable("_id");
        if (mRowId == null) {
            Bundle extras = getIntent().getExtras();
            mRowId = extras != null ? extras.getLong("_id")
                    : null;
        }
        populateFields();

    }

    @Override
    protected void onStart() {
        super.onStart();
        // Initialises the ads SDK and loads the banner; an exception while loading the banner is
        // logged, so the editor still opens.
        MobileAds.initialize(this,"ca-app-pub-0000000000000000~0000000000");
        try {
            AdView mAdView = findViewById(R.id.adView);
            AdRequest adRequest = new AdRequest.Builder().build();
            mAdView.loadAd(adRequest);
        } catch (Exception e) {
            Log.e("Exception ", "" + e.getMessage());
        }

        // Prepare the Interstitial Ad
        loadInterstitial();

        // Show the Interstitial Ad periodically and load the next one
        scheduler = Executors.newSingleThreadScheduledExecutor();
        // The first run comes 10 seconds after onStart, then one every 100 seconds, for example at
        // 10, 110 and 210 seconds. Each run switches to the UI thread, shows the interstitial if
        // it has finished loading, and starts loading a fresh one.
        scheduler.scheduleAtFixedRate
                (new Runnable() {
                    public void run() {
                        runOnUiThread(new Runnable() {
                            @Override
                            public void run() {
                                if (interstitial.isLoaded()) {
                                    interstitial.show();
                                }
                                loadInterstitial();

                            }
                        });
                    }
                }, 10, 100, TimeUnit.SECONDS);
    }

    private void loadInterstitial() {
        // Each call replaces the previous InterstitialAd with a new one. Loading is asynchronous,
        // so isLoaded stays false until the request completes.
        interstitial = new InterstitialAd(NoteEdit.this);
        interstitial.setAdUnitId(getResources().getString(R.string.admob_full_ads));
        AdRequest adRequest = new AdRequest.Builder().build();
// Asynchronously load the Interstitial Ad.
        interstitial.loadAd(adRequest);
    }

    @Override
    protected void onStop() {
        super.onStop();
        // Stops the schedule while the screen is hidden; onStart creates a new scheduler when it
        // returns.
        scheduler.shutdown();

    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        scheduler.shutdown();
    }

    /**
     * Saves the colour just picked, which reloads the row, then hides the options panel.
     */
    public void ChangeColor() {
        saveState();
        ry_dialog.setVisibility(View.GONE);
    }

    /**
     * Writes the note first so the id stored under "_id" refers to an existing row, even for a
     * note never saved before.
     */
    @Override
    protected void onSaveInstanceState(Bundle outState) {
        super.onSaveInstanceState(outState);
        saveState();
        outState.putSerializable("_id", mRowId);
    }
    @Override
    protected void onPause() {
        super.onPause();
        // Every pause writes the note unless it was deleted. Leaving the screen keeps edits, and
        // even an empty new note gets a row.
        if (!deleted)
            saveState();
    }

    @Override
    protected void onResume() {
        // Reloads the stored row each time the screen comes back, after onCreate has already
        // loaded it once.
        super.onResume();
        populateFields();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.note_edit, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // Delete works like the delete button. Save writes, finishes, then breaks to reach super
        // instead of returning true. About is consumed without any action.
        switch (item.getItemId()) {
            case R.id.menu_delete:
                if (note != null) {
                    note.close();
                    note = null;
                }
                if (mRowId != null)
                    mDbHelper.deleteNote(mRowId);
                deleted = true;
                // Close the activity
                finish();
                return true;
            case R.id.menu_save:
                saveState();
                finish();

                break;
            case R.id.menu_about:

                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    /**
     * Reads title and body from the fields and writes them with curDate, strpin and color. With no
     * row id it inserts and keeps the returned id only when it is positive; otherwise it updates
     * the existing row. Either success reloads the row, so a second save of a new note updates it
     * rather than inserting again.
     */
    private void saveState() {
        String title = mTitleText.getText().toString();
        String body = mBodyText.getText().toString();

        if (mRowId == null) {
            long id = mDbHelper.createNote(title, body, curDate, strpin, color);
            if (id > 0) {
                mRowId = id;
                Log.e("mRowId", "" + mRowId);
                populateFields();
            } else {
                Log.e("saveState", "failed to create note");
            }
        } else {
            if (!mDbHelper.updateNote(mRowId, title, body, curDate, strpin, color)) {
                Log.e("saveState", "failed to update note");
            }else {
                populateFields();
            }
        }
    }

    /**
     * Does nothing without a row id. Otherwise it reloads the row and overwrites the title, body,
     * curText, pin and colour state from it, so stored values replace anything typed since the
     * last save.
     */
    private void populateFields() {
        if (mRowId != null) {
            Log.e("mRowId", "" + mRowId);
            // Releases the previous cursor; startManagingCursor ties the new one's lifecycle to
            // the activity.
            if (note != null) {
                stopManagingCursor(note);
                note.close();
            }
            note = mDbHelper.fetchNote(mRowId);
            startManagingCursor(note);
            mTitleText.setText(note.getString(
                    note.getColumnIndexOrThrow("title")));
            mBodyText.setText(note.getString(
                    note.getColumnIndexOrThrow("body")));

            curText = note.getString(
                    note.getColumnIndexOrThrow("body"));

            GetPin = note.getString(
                    note.getColumnIndexOrThrow("pin"));
            // strpin follows the stored pin, so later saves keep it until it is toggled.
            strpin = GetPin;
            Log.e("GetPin", "" + GetPin);

            if (GetPin.equalsIgnoreCase("1")) {
                txt_pin.setBackgroundResource(R.drawable.ic_pin_select);
            } else {
                txt_pin.setBackgroundResource(R.drawable.ic_pin_white);
            }

            color =  note.getString(
                    note.getColumnIndexOrThrow("color"));
            Log.e("color", "" + color);

            // A code outside "1" to "8" leaves the current background unchanged.
            if (color.equalsIgnoreCase("1")) {
                rl_main.setBackgroundColor(getResources().getColor(android.R.color.white));
            } else if (color.equalsIgnoreCase("2")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_yellow));
            } else if (color.equalsIgnoreCase("3")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_red));
            } else if (color.equalsIgnoreCase("4")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_silver));
            } else if (color.equalsIgnoreCase("5")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_orange));
            } else if (color.equalsIgnoreCase("6")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_lime));
            } else if (color.equalsIgnoreCase("7")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_cyan));
            } else if (color.equalsIgnoreCase("8")) {
                rl_main.setBackgroundColor(getResources().getColor(R.color.txt_color_blue));
            }
        } else {
            Log.e("mRowId", "" + mRowId);
        }
    }

    /**
     * Shows the current interstitial only when loading has finished; unlike the scheduled run, it
     * does not start another load.
     */
    public void displayInterstitial() {
        // If Ads are loaded, show Interstitial else show nothing.
        if (interstitial.isLoaded()) {
            interstitial.show();
        }
    }

    /**
     * EditText that draws a ruled line under each row of text; the (Context, AttributeSet)
     * constructor lets layouts inflate it.
     */
    public static class LineEditText extends EditText {
        /**
         * Reused on every draw so onDraw allocates nothing; the paint keeps its default settings.
         */
        private Rect mRect = new Rect();
        private Paint mPaint = new Paint();

        public LineEditText(Context context, AttributeSet attrs) {
            super(context, attrs);
        }

        @Override
        protected void onDraw(Canvas canvas) {
            // number of lines that fit on the ui
            int lineCount = getHeight() / getLineHeight();

            // choose the larger number
            lineCount = lineCount > getLineCount() ? lineCount : getLineCount();
            // With a height of 480 and a line height of 40, 12 lines fit, so 5 lines of text get
            // 12 rules and 20 lines of text get 20.
            Rect r = mRect;
            Paint paint = mPaint;

            // getLineBounds fills r with the first line's bounds and returns its baseline. Each
            // rule runs from r.left to r.right one pixel below a baseline, then the baseline moves
            // down one line height.
            int baseline = getLineBounds(0, r);
            // loop to create lines from top to bottom
            for (int i = 0; i < lineCount; i++) {
                canvas.drawLine(r.left, baseline + 1, r.right, baseline + 1, paint);
                baseline += getLineHeight();
                super.onDraw(canvas);
            }
        }
    }
}
