/*
 * Shows the speech records held by the RecordUtil singleton in a vertical list. onCreateView
 * subscribes a change listener, onActivityCreated builds the adapter and loads the current
 * records, and onDestroyView unsubscribes and releases the adapter. Every refresh goes through
 * updateRecyclerView, which posts to the UI thread, swaps in a copy of the records when their
 * count differs from what is shown, and scrolls to the end. Refreshes are skipped while the
 * fragment is hidden, and showing it again runs one.
 */
package com.jieli.ai_commonlib.ui.fragments;

import android.graphics.Color;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.ui.adapters.DefaultSpeechRecordAdapter;
import com.jieli.ai_commonlib.ui.base.CommonFragment;
import com.jieli.ai_commonlib.utils.RecordUtil;
import com.jieli.component.utils.ValueUtil;
import com.jieli.jlAI.util.IStatus;

import java.util.ArrayList;
import java.util.List;

public class DefaultSpeechFragment extends CommonFragment implements IStatus {

    private DefaultSpeechRecordAdapter mAdapter;
    private RecyclerView mRecyclerView;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_default_speech, container, false);
        mRecyclerView = view.findViewById(R.id.speech_default_record);
        RecordUtil.getInstance().registerOnDataChangeListener(onDataChangeListener);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        // initRecyclerView must come first, because updateRecyclerView returns early while
        // mAdapter is still null.
        initRecyclerView();
        updateRecyclerView();
        super.onActivityCreated(savedInstanceState);
    }

    @Override
    public void onDestroyView() {
        // Unsubscribing here matches the subscription in onCreateView, so a recreated view holds
        // exactly one listener.
        RecordUtil.getInstance().unregisterOnDataChangeListener(onDataChangeListener);
        mAdapter.release();
        super.onDestroyView();
    }

    @Override
    public void onHiddenChanged(boolean hidden) {
        super.onHiddenChanged(hidden);
        if (!hidden) {
            updateRecyclerView();
        }
    }

    public static DefaultSpeechFragment newInstance() {
        return new DefaultSpeechFragment();
    }


    private void initRecyclerView() {
        mAdapter = new DefaultSpeechRecordAdapter(getContext(), new ArrayList<>());
        LinearLayoutManager layoutManager = new LinearLayoutManager(getContext(), RecyclerView.VERTICAL, false);
        mRecyclerView.setLayoutManager(layoutManager);
        mRecyclerView.setAdapter(mAdapter);
        mAdapter.bindToRecyclerView(mRecyclerView);
        // While the adapter's data list is empty, this layout is shown instead of rows.
        mAdapter.setEmptyView(R.layout.view_default_empty_record);
        // transparent spacer at the bottom of the list
        View view = new View(getContext());
        // The spacer is 24dp tall.
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, ValueUtil.dp2px(getContext(), 24));
        view.setBackgroundColor(Color.TRANSPARENT);
        view.setLayoutParams(params);
        mAdapter.setFooterView(view);
    }

    /**
     * Called at first load, on every RecordUtil change and each time the fragment is shown again.
     */
    private void updateRecyclerView() {
        RecordUtil instance = RecordUtil.getInstance();
        // Nothing is done without an activity to post to, before the adapter exists, with no
        // record list, or while hidden.
        if (getActivity() == null || mAdapter == null || instance.getRecordList() == null || isHidden()) {
            return;
        }
        getActivity().runOnUiThread(new Runnable() {
            public void run() {
                List messageBeans = RecordUtil.getInstance().getRecordList();
                // Only a change in count reloads the list; for example, 5 rows shown and 6 records
                // held copies all 6.
                if (mAdapter.getData().size() != messageBeans.size()) {
                    // The copy keeps the adapter from sharing the list object held by RecordUtil.
                    mAdapter.setNewData(new ArrayList<>(messageBeans));
                    // With no header, the 6 records sit at positions 0 to 5 and the one footer at
                    // 6, so 6 - 1 + 1 = 6 scrolls to the spacer below the newest record.
                    mRecyclerView.scrollToPosition(messageBeans.size() - 1 + mAdapter.getFooterLayoutCount());
                }
            }
        });
    }

    /**
     * updateRecyclerView does its own posting to the UI thread, so this listener only forwards the
     * change.
     */
    private RecordUtil.OnDataChangeListener onDataChangeListener = new RecordUtil.OnDataChangeListener() {
        @Override
        public void onChange() {
            updateRecyclerView();
        }
    };

}
