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
    private final List<NoteEdit> started = new ArrayList<>();

    {
        db.open();
    }

    /** Keeps a later test's main looper free of this test's ad ticks. */
    @After
    public void stopSchedules() {
        for (NoteEdit activity : started) {
            activity.scheduler.shutdownNow();
        }
    }

    private ActivityController<NoteEdit> start(Long id) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), NoteEdit.class);
        if (id != null) {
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
        return ((ColorDrawable) activity.findViewById(R.id.rl_main).getBackground()).getColor();
    }

    private static int color(int id) {
        return RuntimeEnvironment.getApplication().getResources().getColor(id);
    }

    private static int pinIcon(NoteEdit activity) {
        return shadowOf(activity.findViewById(R.id.txt_pin).getBackground()).getCreatedFromResId();
    }

    private String column(long id, String name) {
        Cursor note = db.fetchNote(id);
        try {
            return note.getCount() == 0 ? null : note.getString(note.getColumnIndexOrThrow(name));
        } finally {
            note.close();
        }
    }

    private static String today() {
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

    private static Menu optionsMenu(NoteEdit activity) {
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
        optionsMenu(activity).performIdentifierAction(R.id.menu_save, 0);
        assertTrue(activity.isFinishing());
        assertEquals("Two saved", column(second, "title"));
    }
}
