/*
 * Drives the NoteEdit activity under Robolectric and checks its effects through its views and
 * through the notes table, read back with NotesDbAdapter. start launches the activity with an
 * optional _id extra and records it in started, so stopSchedules can shut down each activity's
 * scheduler after the test. Helpers read text, background colour and the pin icon resource, and
 * column reads one stored value or null when the row is absent. Tests of new notes rely on an
 * empty table, so the first saved note gets id 1 and a duplicate insert would show up as row 2.
 */
package info.note;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.drawable.ColorDrawable;
import android.os.Looper;
import android.support.v7.widget.Toolbar;
import android.view.Menu;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.text.SimpleDateFormat;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class NoteEditTest {

    private final NotesDbAdapter db = new NotesDbAdapter(RuntimeEnvironment.getApplication());
    /**
     * Holds every activity a test launches, including ones rebuilt by recreate, so stopSchedules
     * reaches all their schedulers.
     */
    private final List<NoteEdit> started = new ArrayList<>();

    {
        // Runs at construction, before any test method, so column and createNote can use db at
        // once.
        db.open();
    }

    /** Keeps a later test's main looper free of this test's ad ticks. */
    @After
    public void stopSchedules() {
        for (NoteEdit activity : started) {
            activity.scheduler.shutdownNow();
        }
    }

    /**
     * A null id opens a blank new note. setup takes the activity through create, start and resume
     * and makes it visible before the test touches views.
     */
    private ActivityController<NoteEdit> start(Long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class);
        if (id != null) {
            // The cast picks the long overload of putExtra.
            intent.putExtra("_id", (long) id);
        }
        ActivityController<NoteEdit> controller = Robolectric.buildActivity(NoteEdit.class, intent).setup();
        started.add(controller.get());
        return controller;
    }

    private static String text(NoteEdit activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    private static void type(NoteEdit activity, int id, String text) {
        ((EditText) activity.findViewById(id)).setText(text);
    }

    private static void tap(NoteEdit activity, int id) {
        assertTrue(activity.findViewById(id).performClick());
    }

    private static int background(NoteEdit activity) {
        // The cast assumes the root layout's background is a plain ColorDrawable.
        return ((ColorDrawable) activity.findViewById(R.id.rl_main).getBackground()).getColor();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static int pinIcon(NoteEdit activity) {
        // The Robolectric shadow reports which drawable resource the pin background came from,
        // which tells ic_pin_select apart from ic_pin_white.
        return shadowOf(activity.findViewById(R.id.txt_pin).getBackground()).getCreatedFromResId();
    }

    private String column(long id, String name) {
        Cursor note = db.fetchNote(id);
        try {
            // An unknown id gives an empty cursor, so getCount separates a missing row (null) from
            // a stored value. The cursor is closed either way.
            return note.getCount() == 0 ? null : note.getString(note.getColumnIndexOrThrow(name));
        } finally {
            note.close();
        }
    }

    private static String today() {
        // Day, month and year without padding, in the default locale and time zone, which is the
        // form the tests expect shown and stored.
        return new SimpleDateFormat("d/M/y").format(new Date());
    }

    @Test
    public void startsAsEmptyNewNoteWithTodayAndToolbar() {
        NoteEdit activity = start(null).get();

        assertEquals(today(), text(activity, R.id.notelist_date));
        assertEquals("", text(activity, R.id.title));
        assertEquals("", text(activity, R.id.body));
        assertNotNull(activity.getSupportActionBar());
        assertNotNull(((Toolbar) activity.findViewById(R.id.toolbar)).getNavigationIcon());
        assertEquals(View.GONE, activity.findViewById(R.id.ry_dialog).getVisibility());
    }

    @Test
    public void opensExistingNoteWithItsPinAndColour() {
        // Pin "1" and color "3" are expected to show as the selected pin icon and the red
        // background, the same code mapping the swatch test checks.
        long id = db.createNote("Shopping", "milk", "1/1/2026", "1", "3");

        NoteEdit activity = start(id).get();

        assertEquals("Shopping", text(activity, R.id.title));
        assertEquals("milk", text(activity, R.id.body));
        assertEquals(R.drawable.ic_pin_select, pinIcon(activity));
        assertEquals(color(R.color.txt_color_red), background(activity));
    }

    @Test
    public void toolbarSaveWritesNewRowAndFinishes() {
        NoteEdit activity = start(null).get();
        type(activity, R.id.title, "Title");
        type(activity, R.id.body, "Body");

        tap(activity, R.id.txt_menu_save);

        assertTrue(activity.isFinishing());
        // Nothing saved the note before the tap, so the one insert is row 1 with defaults pin "0"
        // and color "1". An absent row 2 shows the save did not insert twice.
        assertEquals("Title", column(1, "title"));
        assertEquals("Body", column(1, "body"));
        assertEquals(today(), column(1, "date"));
        assertEquals("0", column(1, "pin"));
        assertEquals("1", column(1, "color"));
        assertEquals(null, column(2, "title"));
    }

    @Test
    public void pauseWritesNoteAndRecreateReopensSameRow() {
        ActivityController<NoteEdit> controller = start(null);
        type(controller.get(), R.id.title, "Kept");

        // Pausing alone persists the draft, so row 1 exists before any explicit save.
        controller.pause();
        assertEquals("Kept", column(1, "title"));

        controller.resume();
        type(controller.get(), R.id.body, "Edited");
        // recreate builds a new activity with its own scheduler, hence the extra entry in started.
        // It must reopen row 1 rather than insert again, as the missing row 2 shows.
        controller.recreate();
        started.add(controller.get());
        controller.pause();

        assertEquals("Kept", text(controller.get(), R.id.title));
        assertEquals("Edited", column(1, "body"));
        assertEquals(null, column(2, "title"));
    }

    @Test
    public void optionsButtonTogglesPanel() {
        NoteEdit activity = start(null).get();
        View panel = activity.findViewById(R.id.ry_dialog);

        tap(activity, R.id.txt_menu_add);
        assertEquals(View.VISIBLE, panel.getVisibility());

        tap(activity, R.id.txt_menu_add);
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void pinFlipsStoredPinAndIconAndHidesPanel() {
        NoteEdit activity = start(null).get();
        View panel = activity.findViewById(R.id.ry_dialog);

        // Opening the panel first mirrors how the pin is reached. Pinning an unsaved note inserts
        // it as row 1 with pin "1" and closes the panel.
        tap(activity, R.id.txt_menu_add);
        tap(activity, R.id.txt_pin);
        assertEquals("1", column(1, "pin"));
        assertEquals(R.drawable.ic_pin_select, pinIcon(activity));
        assertEquals(View.GONE, panel.getVisibility());

        // A second round flips the same row back to "0" and the white icon.
        tap(activity, R.id.txt_menu_add);
        tap(activity, R.id.txt_pin);
        assertEquals("0", column(1, "pin"));
        assertEquals(R.drawable.ic_pin_white, pinIcon(activity));
        assertEquals(View.GONE, panel.getVisibility());
    }

    @Test
    public void swatchStoresCodePaintsAndReopensInSameColour() {
        NoteEdit activity = start(null).get();

        // A swatch tap also saves the new note: red stores code "3", blue "8".
        tap(activity, R.id.txt_color_red);
        assertEquals("3", column(1, "color"));
        assertEquals(color(R.color.txt_color_red), background(activity));

        tap(activity, R.id.txt_color_blue);
        assertEquals("8", column(1, "color"));
        assertEquals(color(R.color.txt_color_blue), background(activity));

        // A fresh activity on row 1 shows that the colour is read back from the stored code.
        assertEquals(color(R.color.txt_color_blue), background(start(1L).get()));
    }

    @Test
    public void deleteRemovesSavedRowAndFinishes() {
        long id = db.createNote("Old", "gone", "1/1/2026", "0", "1");
        ActivityController<NoteEdit> controller = start(id);

        tap(controller.get(), R.id.ly_delete);
        assertTrue(controller.get().isFinishing());
        // Finishing does not run the rest of the lifecycle under Robolectric, so pause, stop and
        // destroy are driven by hand. The row must still be gone after the pause that would
        // otherwise save.
        controller.pause().stop().destroy();

        assertEquals(null, column(id, "title"));
    }

    @Test
    public void deleteOnUnsavedNoteJustFinishes() {
        ActivityController<NoteEdit> controller = start(null);
        type(controller.get(), R.id.title, "Draft");

        tap(controller.get(), R.id.ly_delete);
        assertTrue(controller.get().isFinishing());
        // With the lifecycle finished and a title typed, no row 1 exists, so deleting an unsaved
        // note also keeps the pause from saving it.
        controller.pause().stop().destroy();

        assertEquals(null, column(1, "title"));
    }

    @Test
    public void sendStartsChooserWithBodyAsHtmlText() {
        NoteEdit activity = start(null).get();
        type(activity, R.id.body, "hello");

        tap(activity, R.id.ly_send);

        // The send intent is expected wrapped in a chooser and is read back from the chooser's
        // EXTRA_INTENT.
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals("text/html", send.getType());
        assertEquals("hello", send.getStringExtra(Intent.EXTRA_TEXT));
    }

    private static Menu optionsMenu(NoteEdit activity) {
        // Lets work posted to the main looper within that second run, so the toolbar menu is
        // filled before it is read.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        return ((Toolbar) activity.findViewById(R.id.toolbar)).getMenu();
    }

    @Test
    public void optionsMenuDeletesAndSaves() {
        long first = db.createNote("One", "a", "1/1/2026", "0", "1");
        long second = db.createNote("Two", "b", "1/1/2026", "0", "1");

        NoteEdit activity = start(first).get();
        Menu menu = optionsMenu(activity);
        assertEquals("Delete", menu.findItem(R.id.menu_delete).getTitle().toString());
        assertEquals("Save", menu.findItem(R.id.menu_save).getTitle().toString());
        assertEquals("About", menu.findItem(R.id.menu_about).getTitle().toString());
        assertTrue(menu.performIdentifierAction(R.id.menu_delete, 0));
        assertTrue(activity.isFinishing());
        assertEquals(null, column(first, "title"));

        activity = start(second).get();
        type(activity, R.id.title, "Two saved");
        // A new activity on the second row checks that save updates that existing row.
        optionsMenu(activity).performIdentifierAction(R.id.menu_save, 0);
        assertTrue(activity.isFinishing());
        assertEquals("Two saved", column(second, "title"));
    }

    @Test
    public void toolbarArrowGoesBackAndNoteIsKept() {
        ActivityController<NoteEdit> controller = start(null);
        NoteEdit activity = controller.get();
        type(activity, R.id.title, "Back");
        Toolbar toolbar = activity.findViewById(R.id.toolbar);

        // The navigation arrow is an unnamed ImageButton child of the toolbar, so it is found by
        // matching its drawable to the navigation icon.
        for (int i = 0; i < toolbar.getChildCount(); i++) {
            View child = toolbar.getChildAt(i);
            if (child instanceof ImageButton
                    && ((ImageButton) child).getDrawable() == toolbar.getNavigationIcon()) {
                assertTrue(child.performClick());
            }
        }
        assertTrue(activity.isFinishing());
        // The pause that follows finishing is what writes the note, as row 1 then shows.
        controller.pause();

        assertEquals("Back", column(1, "title"));
    }

    @Test
    public void startSchedulesInterstitialAndStopShutsItDown() {
        ActivityController<NoteEdit> controller = start(null);
        NoteEdit activity = controller.get();
        assertFalse(activity.scheduler.isShutdown());

        controller.pause().stop();

        // The scheduler is live after setup and shut down once stop has run.
        assertTrue(activity.scheduler.isShutdown());
    }

    @Test
    public void bodyRulesEveryLineThatFitsOrIsWritten() {
        NoteEdit.LineEditText body = start(null).get().findViewById(R.id.body);
        final int[] lines = {0};
        // Counts drawLine calls instead of drawing anything.
        Canvas canvas = new Canvas() {
            @Override
            public void drawLine(float startX, float startY, float stopX, float stopY, Paint paint) {
                lines[0]++;
            }
        };

        // A fixed 300 by 400 px size makes the expected count exact. An empty body rules every
        // line that fits, so a line height of 30 gives 400 / 30 = 13 lines.
        body.measure(View.MeasureSpec.makeMeasureSpec(300, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(400, View.MeasureSpec.EXACTLY));
        body.layout(0, 0, 300, 400);
        body.onDraw(canvas);
        assertEquals(400 / body.getLineHeight(), lines[0]);

        lines[0] = 0;
        // Thirty lines of text are more than fit in 400 px, so the expected count becomes the
        // text's line count. layout runs again so the new text gets its lines.
        body.setText("line" + "\nline".repeat(29));
        body.layout(0, 0, 300, 400);
        body.onDraw(canvas);
        assertTrue(body.getLineCount() > 400 / body.getLineHeight());
        assertEquals(body.getLineCount(), lines[0]);
    }
}
