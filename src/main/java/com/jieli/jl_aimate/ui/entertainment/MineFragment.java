/*
 * Builds the mine menu list from the mine_list string array, attaching an icon and a count value
 * to each label, and opens the local music screen when that entry is tapped. The ListView and its
 * click listener are set up in onCreateView, but the adapter is filled only in onActivityCreated,
 * so items appear after the view exists. Navigation goes through GenericActivity, which receives
 * the fragment's simple class name as an extra.
 */
package com.jieli.jl_aimate.ui.entertainment;

import android.content.Intent;
import android.os.Bundle;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ListView;

import com.jieli.ai_commonlib.ui.fragments.DefaultLocalMusicFragment;
import com.jieli.component.Logcat;
import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.bean.ItemBean;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.MineAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class MineFragment extends BaseFragment {

    private ListView mListView;
    private MineAdapter mAdapter;

    public static MineFragment newInstance() {
        return new MineFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_mine, container, false);
        mListView = root.findViewById(R.id.mine_view);
        mListView.setOnItemClickListener(onItemClickListener);
        return root;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        initListView();
    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    private void initListView() {
        // Labels are matched against individual string resources, so a label whose text matches
        // none of them keeps resId 0.
        String[] labels = getResources().getStringArray(R.array.mine_list);
        List<ItemBean> list = new ArrayList<>();
        for (String label : labels) {
            ItemBean item = new ItemBean();
            item.setTitle(label);
            int resId = 0;
            // Every item starts with a random value from 0 to 199; only the local music entry
            // replaces it with a real count.
            item.setValue( new Random().nextInt(200));
            if (getString(R.string.recently_played).equals(label)) {
                resId = R.mipmap.ic_recently_played;
            } else if (getString(R.string.favorite_songs).equals(label)) {
                resId = R.mipmap.ic_favorite_music;
            } else if (getString(R.string.local_music).equals(label)) {
                resId = R.mipmap.ic_local_music;
                // The count is the size of the phone music list, or 0 when the player or its list
                // is null; for example, a list of 12 songs gives a value of 12.
                if(mApplication.getJL_MusicPlayer() != null && mApplication.getJL_MusicPlayer().getPhoneMusicList() != null) {
                    item.setValue(mApplication.getJL_MusicPlayer().getPhoneMusicList().size());
                }else{
                    item.setValue(0);
                }
                Logcat.e(TAG,"local size=" + item.getValue());
            } else if (getString(R.string.mine_radios).equals(label)) {
                resId = R.mipmap.ic_mine_radios;
            } else if (getString(R.string.collection_albums).equals(label)) {
                resId = R.mipmap.ic_collection_album;
            }
            item.setResId(resId);
            item.setType(0);
            list.add(item);
        }
        // Each call creates a new adapter, replacing any list shown before.
        mAdapter = new MineAdapter(getContext());
        mListView.setAdapter(mAdapter);
        mAdapter.addAll(list);
        mAdapter.notifyDataSetChanged();
    }

    private AdapterView.OnItemClickListener onItemClickListener = new AdapterView.OnItemClickListener() {
        @Override
        public void onItemClick(AdapterView<?> adapterView, View view, int position, long id) {
            if (mAdapter != null) {
                ItemBean item = mAdapter.getItem(position);
                if (item != null) {
                    Logcat.i(TAG, "position : " + position + ", title : " + item.getTitle() + ", value : " + item.getValue());
                    // Only the local music entry has an action; taps on other rows are just
                    // logged.
                    if (item.getTitle().equals(getString(R.string.local_music))) {
                        toLocalMusicFragment();
                    }
                }
            }
        }
    };
    private void toLocalMusicFragment() {
        Intent intent = new Intent(getActivity(), GenericActivity.class);
        // The extra carries DefaultLocalMusicFragment's simple class name under the key
        // fragment_tag, so the receiving activity must use the same key.
        intent.putExtra("fragment_tag", DefaultLocalMusicFragment.class.getSimpleName());
        getActivity().startActivity(intent);
    }
}
