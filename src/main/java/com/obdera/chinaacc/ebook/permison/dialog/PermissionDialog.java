/*
 * Builds a custom alert dialog from the toast_view_alertdialog layout with chained setters. create
 * must run first, because it inflates the views and creates the Dialog that the setters write
 * into, with every optional part hidden. Each setter records a flag, and show calls
 * applyVisibility to reveal only the parts that were set, with fallbacks for a dialog given no
 * title, message or buttons. A button click runs the caller's listener and then dismisses the
 * dialog.
 */
package com.obdera.chinaacc.ebook.permison.dialog;

import android.app.Dialog;
import android.content.Context;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.obdera.chinaacc.ebook.R;

public class PermissionDialog {
    private Context context;
    private Dialog dialog;
    private LinearLayout rootLayout;
    private LinearLayout buttonGroup;
    public Button positiveButton;
    private Button negativeButton;
    private TextView titleView;
    private EditText inputView;
    private TextView messageView;
    private Display display;
    private View dividerLine;
    private View bottomMargin;
    /**
     * These flags are set by the matching setters and read only by applyVisibility when show is
     * called.
     */
    private boolean showTitle = false;
    private boolean showMsg = false;
    private boolean showInput = false;
    private boolean showButton = false;
    private boolean showPosBtn = false;
    private boolean showNegBtn = false;

    public PermissionDialog(Context context) {
        this.context = context;
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        display = windowManager.getDefaultDisplay();
    }

    public PermissionDialog create() {
        // Inflated with no parent, so the root's width is set explicitly further down.
        View view = LayoutInflater.from(context).inflate(R.layout.toast_view_alertdialog, null);

        rootLayout = (LinearLayout) view.findViewById(R.id.lLayout_bg);
        titleView = (TextView) view.findViewById(R.id.txt_title);
        titleView.setVisibility(View.GONE);
        messageView = (TextView) view.findViewById(R.id.txt_msg);
        messageView.setVisibility(View.GONE);
        inputView = (EditText) view.findViewById(R.id.edittxt_result);
        inputView.setVisibility(View.GONE);
        buttonGroup = (LinearLayout) view.findViewById(R.id.dialog_Group);
        buttonGroup.setVisibility(View.GONE);
        bottomMargin = view.findViewById(R.id.dialog_marBottom);
        negativeButton = (Button) view.findViewById(R.id.btn_neg);
        negativeButton.setVisibility(View.GONE);
        positiveButton = (Button) view.findViewById(R.id.btn_pos);
        positiveButton.setVisibility(View.GONE);
        dividerLine = view.findViewById(R.id.img_line);
        dividerLine.setVisibility(View.GONE);

        dialog = new Dialog(context, R.style.AlertDialogStyle);
        dialog.setContentView(view);
        // The width is 85% of the display: a 1080 px wide screen gives (int) 918.0 = 918 px.
        rootLayout.setLayoutParams(new FrameLayout.LayoutParams((int) (display.getWidth() * 0.85),
                FrameLayout.LayoutParams.WRAP_CONTENT));
        return this;
    }

    public PermissionDialog setTitle(String title) {
        showTitle = true;
        // Only the empty string gets the placeholder; null is not equal to "" and goes straight to
        // setText.
        if ("".equals(title)) {
            titleView.setText("标题");
        } else {
            titleView.setText(title);
        }
        return this;
    }

    public PermissionDialog setMessage(String msg) {
        showMsg = true;
        if ("".equals(msg)) {
            messageView.setText("内容");
        } else {
            messageView.setText(msg);
        }
        return this;
    }

    public PermissionDialog setCancelable(boolean cancel) {
        dialog.setCancelable(cancel);
        return this;
    }

    public PermissionDialog setPositiveButton(String text, final View.OnClickListener listener) {
        showPosBtn = true;
        if ("".equals(text)) {
            positiveButton.setText("确定");
        } else {
            positiveButton.setText(text);
        }
        // The caller's listener runs before dismiss, so it can still touch the dialog's views.
        positiveButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    public PermissionDialog setNegativeButton(String text, final View.OnClickListener listener) {
        showNegBtn = true;
        if ("".equals(text)) {
            negativeButton.setText("取消");
        } else {
            negativeButton.setText(text);
        }
        negativeButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                listener.onClick(v);
                dialog.dismiss();
            }
        });
        return this;
    }

    // 设置显示或隐藏
    private void applyVisibility() {
        // With neither title nor message set, a default title is shown so the dialog is not blank.
        if (!showTitle && !showMsg) {
            titleView.setText("提示");
            titleView.setVisibility(View.VISIBLE);
        }
        if (showTitle) {
            titleView.setVisibility(View.VISIBLE);
        }
        if (showInput) {
            inputView.setVisibility(View.VISIBLE);
        }
        if (showMsg) {
            messageView.setVisibility(View.VISIBLE);
        }
        if (showButton) {
            buttonGroup.setVisibility(View.VISIBLE);
            bottomMargin.setVisibility(View.GONE);
        }
        // With no button set, a default confirm button is shown whose only action is to dismiss.
        if (!showPosBtn && !showNegBtn) {
            positiveButton.setText("确定");
            positiveButton.setVisibility(View.VISIBLE);
            positiveButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    dialog.dismiss();
                }
            });
        }
        // The divider appears only when both buttons are shown, separating them.
        if (showPosBtn && showNegBtn) {
            positiveButton.setVisibility(View.VISIBLE);
            negativeButton.setVisibility(View.VISIBLE);
            dividerLine.setVisibility(View.VISIBLE);
        }
        if (showPosBtn && !showNegBtn) {
            positiveButton.setVisibility(View.VISIBLE);
        }
        if (!showPosBtn && showNegBtn) {
            negativeButton.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Visibility is applied just before showing, so setters can be called in any order after
     * create.
     */
    public void show() {
        applyVisibility();
        dialog.show();
    }
}
