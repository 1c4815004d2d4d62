// Stand-in for Jl_Dialog of the Jieli dialog library (com.jieli.jl_dialog), which no registry
// serves. A DialogFragment made by a Builder: title, content text, a ProgressBar, a custom view
// and left/right buttons, each shown only when set. Its views are built in code.
package com.jieli.jl_dialog;

import android.content.Context;
import android.content.DialogInterface;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.support.v4.app.DialogFragment;
import android.support.v4.app.FragmentManager;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.jieli.jl_dialog.interfaces.OnViewClickListener;

public class Jl_Dialog extends DialogFragment {
    private String mTitle;
    private String mContent;
    private String mLeft;
    private String mRight;
    private int mLeftColor;
    private int mRightColor;
    private OnViewClickListener mLeftClickListener;
    private OnViewClickListener mRightClickListener;
    private View mContentView;
    private boolean mShowProgressBar;
    private float mWidth = 0.8f;
    private boolean mCancel = true;
    private boolean mShowing;

    public static Builder builder() {
        return new Builder();
    }

    public static class Builder {
        private final Jl_Dialog mDialog = new Jl_Dialog();

        public Builder title(String title) {
            mDialog.mTitle = title;
            return this;
        }

        public Builder content(String content) {
            mDialog.mContent = content;
            return this;
        }

        public Builder left(String left) {
            mDialog.mLeft = left;
            return this;
        }

        public Builder right(String right) {
            mDialog.mRight = right;
            return this;
        }

        public Builder leftColor(int color) {
            mDialog.mLeftColor = color;
            return this;
        }

        public Builder rightColor(int color) {
            mDialog.mRightColor = color;
            return this;
        }

        public Builder leftClickListener(OnViewClickListener listener) {
            mDialog.mLeftClickListener = listener;
            return this;
        }

        public Builder rightClickListener(OnViewClickListener listener) {
            mDialog.mRightClickListener = listener;
            return this;
        }

        /** A custom view shown under the content; it is taken out of any parent when the dialog shows. */
        public Builder contentLayoutView(View view) {
            mDialog.mContentView = view;
            return this;
        }

        public Builder showProgressBar(boolean show) {
            mDialog.mShowProgressBar = show;
            return this;
        }

        /** Dialog width as a fraction of the screen width. */
        public Builder width(float width) {
            mDialog.mWidth = width;
            return this;
        }

        /** Whether back and a touch outside close the dialog. */
        public Builder cancel(boolean cancel) {
            mDialog.mCancel = cancel;
            return this;
        }

        public Jl_Dialog build() {
            return mDialog;
        }
    }

    /** True from show until the dialog is dismissed. */
    public boolean isShow() {
        return mShowing;
    }

    @Override
    public void show(FragmentManager manager, String tag) {
        mShowing = true;
        super.show(manager, tag);
    }

    @Override
    public void dismiss() {
        mShowing = false;
        super.dismiss();
    }

    @Override
    public void onDismiss(DialogInterface dialog) {
        mShowing = false;
        super.onDismiss(dialog);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setStyle(STYLE_NO_TITLE, 0);
        setCancelable(mCancel);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Context context = inflater.getContext();
        int pad = (int) (16 * context.getResources().getDisplayMetrics().density);
        LinearLayout root = new LinearLayout(context);
        root.setOrientation(LinearLayout.VERTICAL);
        root.setBackgroundColor(Color.WHITE);
        if (mTitle != null) {
            TextView title = text(context, mTitle, 18, pad);
            title.setTypeface(Typeface.DEFAULT_BOLD);
            root.addView(title);
        }
        if (mShowProgressBar) root.addView(new ProgressBar(context));
        if (mContent != null) root.addView(text(context, mContent, 16, pad));
        if (mContentView != null) {
            if (mContentView.getParent() != null) ((ViewGroup) mContentView.getParent()).removeView(mContentView);
            root.addView(mContentView);
        }
        if (mLeft != null || mRight != null) {
            LinearLayout buttons = new LinearLayout(context);
            if (mLeft != null) buttons.addView(button(context, mLeft, mLeftColor, mLeftClickListener, pad), weighted());
            if (mRight != null) buttons.addView(button(context, mRight, mRightColor, mRightClickListener, pad), weighted());
            root.addView(buttons);
        }
        return root;
    }

    @Override
    public void onStart() {
        super.onStart();
        int screenWidth = getResources().getDisplayMetrics().widthPixels;
        getDialog().getWindow().setLayout((int) (screenWidth * mWidth), ViewGroup.LayoutParams.WRAP_CONTENT);
    }

    private static TextView text(Context context, String text, int sp, int pad) {
        TextView view = new TextView(context);
        view.setText(text);
        view.setTextSize(sp);
        view.setTextColor(Color.BLACK);
        view.setGravity(Gravity.CENTER);
        view.setPadding(pad, pad, pad, pad / 2);
        return view;
    }

    private TextView button(Context context, String text, int color, final OnViewClickListener listener, int pad) {
        TextView view = text(context, text, 16, pad);
        view.setPadding(pad, pad, pad, pad);
        if (color != 0) view.setTextColor(color);
        view.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (listener != null) listener.onClick(v, Jl_Dialog.this);
            }
        });
        return view;
    }

    private static LinearLayout.LayoutParams weighted() {
        return new LinearLayout.LayoutParams(0, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
    }
}
