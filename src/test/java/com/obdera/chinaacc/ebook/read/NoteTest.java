/*
 * Drives the reader's note feature end to end under Robolectric: a long press selects a sentence,
 * a tap just below it opens NoteActivity, and that screen's result is handed back to ReadActivity
 * so the page gains a mark. Marks are found by drawing the page to an offscreen bitmap and reading
 * ReadView's private markRects list. Tapping a mark opens the popup list, and its items reopen the
 * note for editing or deletion. Syncing is checked against the "read.actions" map from
 * StubServer.start(), keyed first by "UID|BOOK" and then by action id; the tests both seed and
 * inspect it. The helpers must run in order (select, touch below the line, then note), because
 * note consumes the activity the reader last started for a result.
 */
package com.obdera.chinaacc.ebook.read;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.RectF;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.widget.EditText;
import android.widget.ListView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.read.data.NoteEntry;
import com.obdera.chinaacc.ebook.read.data.ReadConfig;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.chinaacc.ebook.read.data.ReadPageCache;
import com.obdera.chinaacc.ebook.read.data.ReadStateManager;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.service.SyncActionService;
import com.obdera.chinaacc.ebook.read.ui.NoteActivity;
import com.obdera.chinaacc.ebook.read.ui.ReadActivity;
import com.obdera.chinaacc.ebook.read.view.ReadView;
import com.obdera.stub.StubServer;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;
import org.robolectric.shadows.ShadowLooper;

import java.util.List;
import java.util.Map;
import java.util.concurrent.TimeUnit;

/** 笔记：划选写笔记，页上出现标记，点标记列出笔记、修改、删除；离开时笔记与服务器同步，同步过的笔记改过再删，服务器上也删去。 */
@RunWith(RobolectricTestRunner.class)
public class NoteTest {

    /**
     * One note goes through its whole life, beside a second note seeded on the server, across two
     * syncs triggered by leaving and reopening the book.
     */
    @Test
    public void writeShowEditSyncAndDeleteNote() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        // a note written on another device waits on the server
        @SuppressWarnings("unchecked")
        Map<String, Map<String, JSONObject>> server = (Map<String, Map<String, JSONObject>>) StubServer.start().state.get("read.actions");
        // computeIfAbsent creates the per-book map when no earlier test has made it; the "srv-1"
        // entry is what the first sync must pull into ReadDb.
        server.computeIfAbsent(ReadTests.UID + "|" + ReadTests.BOOK, k -> new java.util.LinkedHashMap<>()).put("srv-1",
                new JSONObject().put("oid", "srv-1").put("type", 1).put("sectionId", "s102").put("htmlIndex", 1)
                        .put("startPtag", "2").put("endPtag", "2").put("endPosition", 4).put("content", "别处的笔记"));
        ReadActivity a = ReadTests.open(true);
        ReadView view = (ReadView) a.findViewById(R.id.read);

        // The selection is made first; the touch that follows is only meaningful while the
        // sentence is selected.
        PageInfo.Line line = select(view);
        float d = ReadConfig.density, size = ReadConfig.getTextPaint().getTextSize();
        // The tap point is 40 dp right of the line start and 0.6 text sizes plus 18 dp below the
        // line's y, where this test expects the note button; for example, density 2 and a 36 px
        // text size give (x + 80, y + 57.6). ReaderFaqTest taps the same row at 128 dp for asking.
        touch(view, line.x + 40 * d, line.y + size * 0.6f + 18 * d, false);
        note(a, "细胞膜控制物质进出", R.id.note_save);
        ListView popup = tapMark(a, view);
        // Only the end of the item text is compared, so whatever the item shows before the content
        // does not matter.
        assertTrue(popup.getAdapter().getItem(0).toString().endsWith("细胞膜控制物质进出"));

        // Clicking the first item reopens the note screen for that note, and the next note call
        // saves over it.
        popup.performItemClick(null, 0, 0);
        note(a, "改过的笔记", R.id.note_save);
        // The note is read before any sync, so actions holds only the note written here; the
        // server note arrives later.
        NoteEntry n = ReadStateManager.getInstance(2).actions.get(0);
        assertEquals("改过的笔记", n.content);

        // leaving syncs: the note reaches the server, the other device's note comes back
        a = leaveAndReopen(a);
        // The sync runs on its own thread; the test waits until the server note is stored locally
        // before checking the upload.
        ReadTests.await(() -> new ReadDb().queryAction(ReadTests.UID, "srv-1") != null);
        // The local actionId is also the key under which the server stores the uploaded note.
        assertEquals("改过的笔记", server.get(ReadTests.UID + "|" + ReadTests.BOOK).get(n.actionId).getString("content"));
        assertEquals(1, new ReadDb().queryAction(ReadTests.UID, n.actionId).state);

        // the synced note (read before the sync ran) is edited, then deleted from the mark before the next sync
        view = (ReadView) a.findViewById(R.id.read);
        // Each tap on the mark starts a fresh note screen, so every edit or delete needs its own
        // tapMark and note pair.
        tapMark(a, view).performItemClick(null, 0, 0);
        note(a, "再改一次", R.id.note_save);
        tapMark(a, view).performItemClick(null, 0, 0);
        note(a, null, R.id.note_delete);
        assertTrue(ReadStateManager.getInstance(2).actions.isEmpty());
        // marks redraws the page first, so an empty list means the deleted note's mark is gone
        // from a fresh draw.
        assertFalse(marks(view).size() > 0);
        // the next sync deletes it on the server too; the note the other device has deleted meanwhile goes here
        server.get(ReadTests.UID + "|" + ReadTests.BOOK).remove("srv-1");
        leaveAndReopen(a);
        ReadTests.await(() -> !server.get(ReadTests.UID + "|" + ReadTests.BOOK).containsKey(n.actionId));
        assertFalse(server.get(ReadTests.UID + "|" + ReadTests.BOOK).containsKey("srv-1"));
        assertEquals(null, new ReadDb().queryAction(ReadTests.UID, "srv-1"));
    }

    /**
     * Back pressed while the mark popup is shown must close the popup and leave the reader open,
     * even on the book's first opening with its overlays.
     */
    @Test
    public void backClosesTheNotePopupOnTheBooksFirstOpening() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        ReadActivity a = ReadTests.open(true);
        // the first-open ad and then the reading guide, tapped away
        ((android.view.View) a.findViewById(R.id.redwebview).getParent()).performClick();
        android.view.ViewGroup root = (android.view.ViewGroup) a.findViewById(R.id.root_view);
        root.getChildAt(root.getChildCount() - 1).performClick();
        ReadView view = (ReadView) a.findViewById(R.id.read);
        PageInfo.Line line = select(view);
        float d = ReadConfig.density, size = ReadConfig.getTextPaint().getTextSize();
        touch(view, line.x + 40 * d, line.y + size * 0.6f + 18 * d, false);
        note(a, "细胞膜", R.id.note_save);
        tapMark(a, view);
        // The mark popup reuses the faq_popup_list view that questions also use.
        assertTrue(a.findViewById(R.id.faq_popup_list).isShown());
        a.onKeyDown(android.view.KeyEvent.KEYCODE_BACK,
                new android.view.KeyEvent(android.view.KeyEvent.ACTION_DOWN, android.view.KeyEvent.KEYCODE_BACK));
        assertFalse(a.findViewById(R.id.faq_popup_list).isShown());
        assertFalse(a.isFinishing());
    }

    /**
     * A note saved while a sync request is still waiting for its reply must not be lost; it is
     * counted locally and uploaded by the following sync.
     */
    @Test
    public void noteSavedWhileASyncIsOnItsWayGoesWithTheNextSync() throws Exception {
        ReadTests.loginOwner();
        ReadTests.download();
        @SuppressWarnings("unchecked")
        Map<String, JSONObject> server = ((Map<String, Map<String, JSONObject>>) StubServer.start().state.get("read.actions"))
                .computeIfAbsent(ReadTests.UID + "|" + ReadTests.BOOK, k -> new java.util.LinkedHashMap<>());
        ReadActivity a = ReadTests.open(true);
        ReadView view = (ReadView) a.findViewById(R.id.read);
        writeNote(a, view, "先写的笔记");
        // the opening's sync has sent its records; the server holds its reply back while a second note is saved
        SyncActionService s;
        // While this thread holds the server map's monitor, the stub-server thread blocks on it,
        // so the running sync stays parked mid-request until the block ends.
        synchronized (server) {
            s = startedSync();
            // All live threads are polled for one named "stub-server" in BLOCKED state, which
            // shows the request is really held before the second note is written.
            ReadTests.await(() -> Thread.getAllStackTraces().keySet().stream()
                    .anyMatch(t -> t.getName().equals("stub-server") && t.getState() == Thread.State.BLOCKED));
            writeNote(a, view, "同步中写的笔记");
        }
        // Leaving the synchronized block releases the server, and the first sync then runs to its
        // end.
        ReadTests.await(() -> Shadows.shadowOf(s).isStoppedBySelf());
        // Both notes exist locally regardless of the sync in flight.
        assertEquals(2, new ReadDb().queryBookActions(ReadTests.UID, ReadTests.BOOK).size());
        leaveAndReopen(a);
        // Only the sync after reopening carries the second note, bringing the server to two
        // entries.
        assertEquals(2, server.size());
        // The server map is shared by every test through StubServer, so it is emptied here.
        server.clear(); // the other tests of this class start with no notes on the server
    }

    /** Leaves the book and opens it again; the sync service the reader starts runs to its end. */
    private static ReadActivity leaveAndReopen(ReadActivity a) throws Exception {
        // read_back finishes the reader; ReadTests.open then destroys it before building a new
        // one.
        a.findViewById(R.id.read_back).performClick();
        a = ReadTests.open(true);
        // The reopened reader queues a SyncActionService start, which is run here and awaited
        // until the service stops itself.
        SyncActionService s = startedSync();
        ReadTests.await(() -> Shadows.shadowOf(s).isStoppedBySelf());
        return a;
    }

    /** Runs the first sync service the reader started and that has not run yet. */
    private static SyncActionService startedSync() {
        // Started-service intents are taken from the application's queue in order, and those of
        // other services are consumed and dropped.
        Intent sync;
        do {
            sync = Shadows.shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        } while (!sync.getComponent().getClassName().equals(SyncActionService.class.getName()));
        // The service is created with the found intent, and onStartCommand runs with flags 0 and
        // start id 1; the instance is returned so callers can wait on isStoppedBySelf.
        return Robolectric.buildService(SyncActionService.class, sync).create().startCommand(0, 1).get();
    }

    /** Selects the page's first sentence and saves a note on it. */
    private static void writeNote(ReadActivity a, ReadView view, String text) {
        PageInfo.Line line = select(view);
        float d = ReadConfig.density, size = ReadConfig.getTextPaint().getTextSize();
        touch(view, line.x + 40 * d, line.y + size * 0.6f + 18 * d, false);
        note(a, text, R.id.note_save);
    }

    /** Long-presses the first text line of the page: its sentence is selected. */
    static PageInfo.Line select(ReadView view) {
        // A line counts as body text when its height is 0 and its label is not a title; the first
        // such line on the current page is used.
        PageInfo unit = ReadPageCache.getInstance(2).getUnit();
        for (PageInfo.Line l : ReadPageCache.getInstance(2).getPage(view.getContext()).lines) {
            if (l.height == 0 && !unit.getLabels(view.getContext()).get(l.label).isTitle) {
                // The long press lands 5 px into the line and a third of a text size above its y,
                // inside the glyphs.
                touch(view, l.x + 5, l.y - ReadConfig.getTextPaint().getTextSize() / 3, true);
                // A non-empty selectText confirms that the long press selected the sentence.
                assertFalse(view.selectText.isEmpty());
                return l;
            }
        }
        // A page without any body line fails the test here.
        throw new AssertionError("no text line");
    }

    static void touch(ReadView view, float x, float y, boolean longPress) {
        // The same down time is used for both events, so the view sees one gesture.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // The main looper is advanced 1000 ms for a long press so the view's long-press timeout
        // fires, and 50 ms for a tap so it does not.
        ShadowLooper.idleMainLooper(longPress ? 1000 : 50, TimeUnit.MILLISECONDS);
        view.dispatchTouchEvent(MotionEvent.obtain(t, SystemClock.uptimeMillis(), MotionEvent.ACTION_UP, x, y, 0));
        // One more second of looper time lets work posted by the up event, such as starting a
        // screen, run before the caller looks.
        ShadowLooper.idleMainLooper(1, TimeUnit.SECONDS);
    }

    /** Draws the page as the screen does and taps its first mark: the popup's list. */
    static ListView tapMark(ReadActivity a, ReadView view) throws Exception {
        List<RectF> marks = marks(view);
        // An empty list fails with a message rather than an index error.
        assertFalse("no mark on the page", marks.isEmpty());
        // The centre of the first mark rectangle is tapped, which opens the popup.
        touch(view, marks.get(0).centerX(), marks.get(0).centerY(), false);
        return (ListView) a.findViewById(R.id.faq_popup_list);
    }

    @SuppressWarnings("unchecked")
    private static List<RectF> marks(ReadView view) throws Exception {
        // markRects is filled while drawing, so the page is drawn into a bitmap of the view's size
        // first; without that the list could be empty or out of date.
        view.draw(new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888)));
        // The field is private to ReadView and is read through reflection.
        java.lang.reflect.Field f = ReadView.class.getDeclaredField("markRects");
        f.setAccessible(true);
        return (List<RectF>) f.get(view);
    }

    /** The note screen the reader started: write (or not), press a button, the reader gets the result. */
    private static void note(ReadActivity a, String text, int button) {
        // The reader's last started-for-result intent is popped here, so each note screen can be
        // handled only once.
        Intent i = Shadows.shadowOf(a).getNextStartedActivityForResult().intent;
        NoteActivity n = Robolectric.buildActivity(NoteActivity.class, i).setup().get();
        // A null text keeps whatever the screen loaded, as the delete button needs.
        if (text != null) {
            ((EditText) n.findViewById(R.id.note_content)).setText(text);
        }
        n.findViewById(button).performClick();
        // The result is delivered to the reader with the same intent, so its onActivityResult
        // matches it to the request.
        Shadows.shadowOf(a).receiveResult(i, Shadows.shadowOf(n).getResultCode(), Shadows.shadowOf(n).getResultIntent());
        ShadowLooper.idleMainLooper();
    }
}
