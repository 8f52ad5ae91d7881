/*
 * A screen for writing or editing a note. It receives a NoteData and a state key through the
 * intent. New notes are created from the current selection through NoteManager. Edited or deleted
 * notes go straight to ReadDb. The activity returns result 2001 with the NoteData and a flag so
 * the reader knows whether to reload notes or update one.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Intent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.read.data.NoteData;
import com.obdera.chinaacc.ebook.read.data.NoteEntry;
import com.obdera.chinaacc.ebook.read.data.NoteManager;
import com.obdera.chinaacc.ebook.read.data.ReadDb;
import com.obdera.chinaacc.ebook.read.data.ReadStateManager;
import com.obdera.frame.widget.ToastUtil;

/**
 * 写笔记：新笔记来自划选的文字；已有笔记可修改、删除。返回 2001，flag 101 重新加载笔记，102 修改了一条
 */
public class NoteActivity extends AppBaseActivity {

    /**
     * This value selects which ReadStateManager instance receives a new note. It defaults to 2
     * when the intent has no "state_key".
     */
    private int state;

    private NoteData noteData;

    private EditText contentEdit;

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_read_note);
    }

    @Override
    protected void initData() {
        state = getIntent().getIntExtra("state_key", 2);
        noteData = (NoteData) getIntent().getSerializableExtra("note");
        // Without a passed note, an empty NoteData is used, which leads to the new-note path.
        if (noteData == null) {
            noteData = new NoteData();
        }
    }

    @Override
    protected void initViews() {
        ((TextView) findViewById(R.id.note_quote)).setText(noteData.noteQuoteContent);
        contentEdit = (EditText) findViewById(R.id.note_content);
        View delete = findViewById(R.id.note_delete);
        if (noteData.getNote() != null) {
            contentEdit.setText(noteData.getNote().content);
        } else {
            // The delete button is hidden when there is no existing note. Because of that, the
            // delete branch in onClick never gets a null note.
            delete.setVisibility(View.GONE);
        }
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.note_save).setOnClickListener(this);
        findViewById(R.id.note_delete).setOnClickListener(this);
        findViewById(R.id.note_cancel).setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        int id = v.getId();
        if (id == R.id.note_save) {
            save();
        } else if (id == R.id.note_delete) {
            new ReadDb().deleteAction(noteData.getNote());
            back(101);
        } else {
            finish();
        }
    }

    private void save() {
        // Content is trimmed but not checked for emptiness, so an empty note can be saved.
        String content = contentEdit.getText().toString().trim();
        NoteEntry note = noteData.getNote();
        if (note == null) {
            note = NoteManager.getInstance().createAction(PageExtra.getAccountId(), NoteEntry.TYPE_NOTE);
            // createAction returns null when nothing is selected. The user sees a toast and the
            // activity closes without setting a result.
            if (note == null) {
                ToastUtil.show(this, R.string.read_action_is_empty);
                finish();
                return;
            }
            note.content = content;
            NoteManager.getInstance().saveActions();
            // The new note is also added to the in-memory state list, so it is visible before any
            // reload from the database.
            ReadStateManager.getInstance(state).actions.add(note);
            noteData.setNote(note);
            back(101);
        } else {
            note.content = content;
            // 改过的笔记下次同步时上传；保留同步状态，之后删除时服务器也会删除
            note.updateTime = null;
            new ReadDb().insertAction(note);
            back(102);
        }
    }

    /**
     * Every save or delete path ends here with result code 2001. Cancel only calls finish, so the
     * caller gets the default result.
     */
    private void back(int flag) {
        noteData.flag = flag;
        Intent data = new Intent();
        data.putExtra("note", noteData);
        setResult(2001, data);
        finish();
    }
}
