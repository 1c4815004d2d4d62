/*
 * Fills a skill sub-list chosen by the title passed in the fragment's bundle. onActivityCreated
 * reads "skills_title", puts it in the host top bar and maps it through getArrayId to a
 * string-array resource. initListView then turns each entry of that array into an ItemBean with an
 * icon and a sample phrase, and binds the beans to the ListView found in onCreateView. A missing
 * bundle, an empty title or an unknown title leaves the list empty.
 */
package com.jieli.jl_aimate.ui.skills;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ListView;

import com.jieli.iflytekdeepbrain.R;
import com.jieli.jl_aimate.bean.ItemBean;
import com.jieli.jl_aimate.ui.GenericActivity;
import com.jieli.jl_aimate.ui.adapter.SkillAdapter;
import com.jieli.jl_aimate.ui.base.BaseFragment;

import java.util.ArrayList;
import java.util.List;

/**
 * <p>技能二级页面</p>
 */
public class SkillSubFragment extends BaseFragment {

    /**
     * Set in onCreateView; initListView binds to it, so the list can only be built once the view
     * exists.
     */
    private ListView mListView;
    private SkillAdapter mListAdapter;

    public static SkillSubFragment newInstance() {
        return new SkillSubFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_skill_sub, container, false);
        mListView = view.findViewById(R.id.skill_sub_view);
        return view;
    }

    @Override
    public void onActivityCreated(@Nullable Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // getBundle comes from BaseFragment; a null bundle or an empty title stops here, leaving
        // both the top bar and the list untouched.
        Bundle bundle = getBundle();
        if (bundle != null) {
            String title = bundle.getString("skills_title");
            if (!TextUtils.isEmpty(title)) {
                ((GenericActivity) getActivity()).updateTopBar(title);
                initListView(getArrayId(title));
            }
        }

    }

    @Override
    public void onResume() {
        super.onResume();
    }

    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Compares the title with each localized category name in turn; for example, a title equal to
     * R.string.tool yields R.array.tool_list. Any other title yields 0, which initListView treats
     * as no list.
     */
    private int getArrayId(String title) {
        if (getString(R.string.life).equals(title)) {
            return R.array.life_list;
        } else if (getString(R.string.education).equals(title)) {
            return R.array.education_list;
        } else if (getString(R.string.tool).equals(title)) {
            return R.array.tool_list;
        } else if (getString(R.string.entertainment).equals(title)) {
            return R.array.entertainment_list;
        } else {
            return 0;
        }
    }

    private void initListView(int arrayId) {
        // 0 is the no-match value from getArrayId, not a real resource id, so nothing is loaded or
        // bound.
        if (arrayId == 0) return;
        String[] str_array = getResources().getStringArray(arrayId);
        List<ItemBean> list = new ArrayList<>();
        for (String str : str_array) {
            ItemBean bean = new ItemBean();
            bean.setTitle(str);
            // Every entry here gets type 1, the same type SkillsFragment gives its tip rows, as
            // opposed to 0 for its grid tiles.
            bean.setType(1);
            // Stays 0, with no sample content, for any array entry whose text matches none of the
            // known skill names below.
            int id = 0;
            if (getString(R.string.alarm).equals(str)) {
                id = R.mipmap.ic_alarm_round;
                bean.setContent("明天早上7点半叫我起床");
            } else if (getString(R.string.weather).equals(str)) {
                id = R.mipmap.ic_weather_round;
                bean.setContent("今天天气怎么样");
            } else if (getString(R.string.memorandum).equals(str)) {
                id = R.mipmap.ic_memorandum_round;
                bean.setContent("记一下，明天妈妈生日");
            } else if (getString(R.string.travel).equals(str)) {
                id = R.mipmap.ic_travel_round;
                bean.setContent("到公司的路堵吗");
            } else if (getString(R.string.time).equals(str)) {
                id = R.mipmap.ic_time_round;
                bean.setContent("现在几点了");
            } else if (getString(R.string.listen_voice).equals(str)) {
                id = R.mipmap.ic_listen_music;
                bean.setContent("下雨的声音是怎么样的");
            } else if (getString(R.string.translation).equals(str)) {
                id = R.mipmap.ic_translate_round;
                bean.setContent("苹果英语怎么说");
            } else if (getString(R.string.player_control).equals(str)) {
                id = R.mipmap.ic_player_control;
                bean.setContent("音乐声音大一点");
            } else if (getString(R.string.calculation).equals(str)) {
                id = R.mipmap.ic_calculation_round;
                bean.setContent("3加5等于几");
            } else if (getString(R.string.search).equals(str)) {
                id = R.mipmap.ic_baike_round;
                bean.setContent("比特币是什么");
            } else if (getString(R.string.music).equals(str)) {
                id = R.mipmap.ic_music_round;
                bean.setContent("播放张学友的歌");
            } else if (getString(R.string.joke).equals(str)) {
                id = R.mipmap.ic_joke_round;
                bean.setContent("讲个笑话");
            } else if (getString(R.string.radio).equals(str)) {
                id = R.mipmap.ic_radio_round;
                bean.setContent("来一段相声");
            }
            // The icon is set after the chain, so an unmatched entry still gets resource id 0 and
            // is still added to the list.
            bean.setResId(id);
            list.add(bean);
        }
        // A new adapter is made on each call and replaces any earlier one, so building the list
        // again does not append to old rows.
        mListAdapter = new SkillAdapter(getContext());
        mListView.setAdapter(mListAdapter);
        mListAdapter.addAll(list);
        mListAdapter.notifyDataSetChanged();
    }
}
