/*
 * Searches the book text in the background and lists each match with surrounding context. onClick
 * starts a thread that runs search. The result comes back through the handler, which fills the
 * list. Tapping a hit reopens ReadActivity at that chapter, paragraph and offset.
 */
package com.obdera.chinaacc.ebook.read.ui;

import android.content.Intent;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.ui.AppBaseActivity;
import com.obdera.chinaacc.ebook.read.model.BookCatalogLoader;
import com.obdera.chinaacc.ebook.read.model.PageInfo;
import com.obdera.chinaacc.ebook.read.model.ReadItem;
import com.obdera.chinaacc.ebook.read.task.HtmlLoadThread;
import com.obdera.chinaacc.ebook.read.util.ReadUtils;

import java.util.ArrayList;
import java.util.List;

/**
 * 书内搜索：在可阅读的章节中找关键字，点结果回到阅读页该处（from="search"）
 */
public class SearchActivity extends AppBaseActivity {

    private EditText input;

    private ListView list;

    private TextView empty;

    /**
     * The list is cleared and refilled only on the main thread inside the handler, and the adapter
     * is built on this same list.
     */
    private final List<Hit> hits = new ArrayList<Hit>();

    /**
     * One match. htmlIndex is the chapter's position in getChapters, pid the paragraph, offset the
     * character position of the match, and text the line shown in the list.
     */
    private static class Hit {
        int htmlIndex;
        String pid;
        int offset;
        String text;

        @Override
        public String toString() {
            // ArrayAdapter shows toString, so each row shows the chapter title and snippet.
            return text;
        }
    }

    @Override
    protected void initLayout() {
        setContentView(R.layout.activity_read_search);
    }

    @Override
    protected void initViews() {
        input = (EditText) findViewById(R.id.search_input);
        list = (ListView) findViewById(R.id.search_list);
        empty = (TextView) findViewById(R.id.search_empty);
    }

    @Override
    protected void initListeners() {
        findViewById(R.id.search_btn).setOnClickListener(this);
        list.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                Hit hit = hits.get(position);
                Intent i = new Intent(SearchActivity.this, ReadActivity.class);
                i.putExtra("from", "search");
                i.putExtra("pageIndex", hit.htmlIndex);
                i.putExtra("offset", hit.offset);
                i.putExtra("pid", hit.pid);
                // CLEAR_TOP with SINGLE_TOP returns to an existing ReadActivity instead of
                // stacking a new one.
                i.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_SINGLE_TOP);
                startActivity(i);
                finish();
            }
        });
    }

    @Override
    protected void initHandler() {
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                @SuppressWarnings("unchecked")
                List<Hit> found = (List<Hit>) msg.obj;
                hits.clear();
                hits.addAll(found);
                list.setAdapter(new ArrayAdapter<Hit>(SearchActivity.this, android.R.layout.simple_list_item_1, hits));
                empty.setText(hits.isEmpty() ? "没有找到" : "共 " + hits.size() + " 处");
            }
        };
    }

    @Override
    public void onClick(View v) {
        final String key = input.getText().toString().trim();
        // Blank input does nothing, so the previous results stay on screen.
        if (key.length() == 0) {
            return;
        }
        empty.setText("正在搜索…");
        new Thread() {
            @Override
            public void run() {
                // The result list travels as msg.obj, so the background thread never touches the
                // list or the views.
                handler.sendMessage(handler.obtainMessage(0, search(key)));
            }
        }.start();
    }

    /** 逐章查找，未解析的章节先读本地文件 */
    private List<Hit> search(String key) {
        List<Hit> found = new ArrayList<Hit>();
        List<PageInfo> units = BookCatalogLoader.getInstance().getChapters();
        for (int h = 0; h < units.size(); h++) {
            PageInfo unit = units.get(h);
            // Books that are not purchased are searched only in trial chapters.
            if (!ReadActivity.isBuy && !unit.isTrial) {
                continue;
            }
            try {
                if (!unit.isParsed()) {
                    unit.parseHtml(this, ReadUtils.readHtml(HtmlLoadThread.getFile(unit).getAbsolutePath(),
                            ReadActivity.isBuy));
                }
            } catch (Exception e) {
                // A chapter that fails to read or parse is skipped, and the search goes on with
                // the next one.
                continue;
            }
            List<ReadItem> labels = unit.getLabels(this);
            for (int i = 0; labels != null && i < labels.size(); i++) {
                String text = labels.get(i).text;
                // The next search starts right after the current match, so matches do not overlap.
                // For example, "aa" in "aaa" gives one hit at 0, and every match in a paragraph
                // becomes its own hit.
                for (int at = text.indexOf(key); at >= 0; at = text.indexOf(key, at + key.length())) {
                    Hit hit = new Hit();
                    hit.htmlIndex = h;
                    hit.pid = labels.get(i).pid;
                    hit.offset = at;
                    // The snippet includes up to 12 characters on each side, clamped to the
                    // paragraph. For example, a 2-character match at index 5 in 50-character text
                    // shows characters 0 to 19.
                    int s = Math.max(0, at - 12);
                    hit.text = unit.title + "\n…" + text.substring(s, Math.min(text.length(), at + key.length() + 12)) + "…";
                    found.add(hit);
                }
            }
        }
        return found;
    }
}
