/*
 * Shows the push message history in a MsgInfoFragment and keeps it current. A MsgObserver
 * registered on the provider's URI posts MSG_CHANGED to the handler, which refreshes the fragment.
 * A long-press context menu deletes the chosen row through the provider, and the change
 * notification that follows drives the refresh, not the menu code. The observer is registered in
 * onCreate and removed in onDestroy.
 */
package com.obdera.chinaacc.ebook.jpush;

import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.ContextMenu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;
import com.obdera.chinaacc.ebook.app.entity.PageExtra;
import com.obdera.frame.jpush.ui.MsgInfoFragment;
import com.obdera.frame.jpush.ui.MsgObserver;

public class MsgActivity extends FragmentActivity {
  private MsgInfoFragment msgFragment;
  /**
   * Created while the activity is constructed, so it is bound to the main thread's looper and
   * refresh runs on the UI thread.
   */
  private Handler handler = new Handler() {

    @Override
    public void handleMessage(Message msg) {
      switch (msg.what) {
        // 消息记录发生变化，刷新列表
        case MsgObserver.MSG_CHANGED:
          // Refreshes whichever fragment onCreate left in msgFragment, which after recreation is
          // the restored one.
          msgFragment.refresh();
          break;

        default:
          break;
      }
    }
  };

  @Override
  public void onCreateContextMenu(ContextMenu menu, View v,
      ContextMenu.ContextMenuInfo menuInfo) {
    // 引入要显示的菜单
    MenuInflater inflater = getMenuInflater();
    inflater.inflate(R.menu.menu_msg, menu);
    // 设置菜单标题
    menu.setHeaderTitle("请选择操作");
    super.onCreateContextMenu(menu, v, menuInfo);
  }

  @Override
  public boolean onContextItemSelected(MenuItem item) {
    // The cast assumes the menu was opened from an AdapterView; its id is the adapter's row id,
    // used below as the table's _id.
    AdapterView.AdapterContextMenuInfo contextMenuInfo = (AdapterView.AdapterContextMenuInfo) item
        .getMenuInfo();

    // 删除选中的消息，列表由 observer 刷新
    if (item.getItemId() == R.id.msg_delete) {
      getContentResolver().delete(JPushHistoryContentProvider.CONTENT_URI,
          "_id=?", new String[] { String.valueOf(contextMenuInfo.id) });
      return true;
    }
    return super.onContextItemSelected(item);
  }

  private MsgObserver observer;

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.act_msg);

    // A new fragment is built every time but added only on first creation; after recreation the
    // reference is swapped for the restored fragment so that refreshes reach the one on screen.
    msgFragment = new MsgInfoFragment(getApplicationContext(),
        PageExtra.getAccountId());
    if (savedInstanceState == null) {
      getSupportFragmentManager().beginTransaction().add(R.id.container,
          msgFragment).commit();
    } else {
      msgFragment = (MsgInfoFragment) getSupportFragmentManager().findFragmentById(R.id.container);
    }
    initHeaderView();

    observer = new MsgObserver(handler);

    // true subscribes to descendant URIs too, so the row-specific URI notified by insert also
    // reaches the observer.
    getContentResolver().registerContentObserver(
        JPushHistoryContentProvider.CONTENT_URI, true,
        observer);

  }

  @Override
  protected void onDestroy() {
    // The observer is null only if onCreate did not get as far as creating it.
    if (observer != null) {
      getContentResolver().unregisterContentObserver(observer);
    }
    super.onDestroy();
  }

  private void initHeaderView() {
    TextView title = (TextView) findViewById(R.id.head_title);
    title.setText("消息");
    findViewById(R.id.head_left).setOnClickListener(
        new View.OnClickListener() {

          @Override
          public void onClick(View v) {
            onBackPressed();
          }
        });

  }
}
