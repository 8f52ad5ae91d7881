/*
 * Shows the notes or questions at a tapped mark in a panel at the bottom of the reader's
 * FrameLayout. attachTo must be called once to add the view. The showFaqs and showNotes calls then
 * fill the list and make the panel visible. Note rows can be tapped to open the note editor
 * through the ReadView listener.
 */
package com.obdera.chinaacc.ebook.read.view;

import android.app.Activity;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.FrameLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.faq.entity.Faq;
import com.obdera.chinaacc.ebook.read.data.NoteData;

import java.util.ArrayList;
import java.util.List;

/**
 * 点中页面上的标记后列出该处的笔记或提问，点笔记可编辑
 */
public class FaqPopup {

    private final Activity activity;

    private final ReadView.ReadViewActionListener listener;

    private View view;

    private TextView title;

    private ListView list;

    public FaqPopup(Activity activity, ReadView.ReadViewActionListener listener) {
        this.activity = activity;
        this.listener = listener;
        view = LayoutInflater.from(activity).inflate(R.layout.view_read_faq_popup, null);
        title = (TextView) view.findViewById(R.id.faq_popup_title);
        list = (ListView) view.findViewById(R.id.faq_popup_list);
        view.findViewById(R.id.faq_popup_close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                dismiss();
            }
        });
        // The panel starts hidden until showFaqs or showNotes is called.
        view.setVisibility(View.GONE);
    }

    public void attachTo(FrameLayout root) {
        FrameLayout.LayoutParams lp = new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
                ViewGroup.LayoutParams.WRAP_CONTENT);
        lp.gravity = Gravity.BOTTOM;
        root.addView(view, lp);
    }

    public void showFaqs(ArrayList<Faq> items) {
        List<String> rows = new ArrayList<String>();
        for (Faq f : items) {
            // A missing question text becomes an empty line, so "null" is never shown.
            rows.add("“" + f.getQuoteContent() + "”\n" + (f.getFaqContent() == null ? "" : f.getFaqContent()));
        }
        show("提问", rows, null);
    }

    public void showNotes(final ArrayList<NoteData> items) {
        List<String> rows = new ArrayList<String>();
        for (NoteData n : items) {
            // Rows are built in the same order as items, so a row position maps straight to its
            // NoteData.
            rows.add("“" + n.noteQuoteContent + "”\n" + n.getNote().content);
        }
        show("笔记", rows, new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, int position, long id) {
                dismiss();
                // The panel closes before the editor opens. The 2 is passed as the state value for
                // the edit.
                listener.onEditNote(2, items.get(position));
            }
        });
    }

    private void show(String name, List<String> rows, AdapterView.OnItemClickListener click) {
        title.setText(name);
        list.setAdapter(new ArrayAdapter<String>(activity, android.R.layout.simple_list_item_1, rows));
        // Passing null here clears a note click handler left from an earlier showNotes. Question
        // rows do nothing when tapped.
        list.setOnItemClickListener(click);
        view.setVisibility(View.VISIBLE);
    }

    public boolean isShowing() {
        return view.getVisibility() == View.VISIBLE;
    }

    public void dismiss() {
        view.setVisibility(View.GONE);
    }
}
