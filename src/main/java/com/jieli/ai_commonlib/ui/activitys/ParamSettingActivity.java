/*
 * Binds settings controls to the ParamSettings singleton. Each checkbox or radio group is first
 * set from the stored value, and only then is its change listener attached, so the initial setup
 * never writes back. After that, every user change is saved immediately. Two-choice groups store 0
 * or 1, and the TTS group stores the position of the checked button among its RadioButton
 * children.
 */
package com.jieli.ai_commonlib.ui.activitys;

import android.os.Bundle;
import android.support.annotation.Nullable;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.RadioButton;
import android.widget.RadioGroup;

import com.jieli.ai_commonlib.R;
import com.jieli.ai_commonlib.utils.ParamSettings;
import com.jieli.component.base.Jl_BaseActivity;

public class ParamSettingActivity extends Jl_BaseActivity {

    private CheckBox enableAppParamCB;
    private RadioGroup asrRg;
    private RadioGroup nlpRg;
    private RadioGroup ttstypeRg;

    private CheckBox playStreamSpeex;
    private CheckBox playFileSpeex;

    @Override
    protected void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_param_setting);
        enableAppParamCB = findViewById(R.id.app_enable);
        enableAppParamCB.setChecked(ParamSettings.getInstance().isEnableAppParam());
        enableAppParamCB.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamSettings.getInstance().setEnableAppParam(isChecked);
            }
        });

        asrRg = findViewById(R.id.rg_asr_tts);
        // A nonzero stored value selects the ifly button and zero selects baidu; the listener
        // writes 0 for baidu and 1 for any other id, so any nonzero value is saved back as 1 after
        // a change.
        asrRg.check((ParamSettings.getInstance().getAsrAnaTtsPlatform() != 0) ? R.id.rb_platform_ifly : R.id.rb_platform_baidu);
        asrRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int platform = (R.id.rb_platform_baidu == checkedId) ? 0 : 1;
                ParamSettings.getInstance().setAsrAnaTtsPlatform(platform);
            }
        });

        nlpRg = findViewById(R.id.rg_platform);
        // Same 0/1 mapping as above: zero means the oldtree button, and any other stored value
        // means deepbrain.
        nlpRg.check((ParamSettings.getInstance().getNlpPlatform() != 0) ? R.id.rb_platform_deepbrain : R.id.rb_platform_oldtree);
        nlpRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                int platform = (R.id.rb_platform_oldtree == checkedId) ? 0 : 1;
                ParamSettings.getInstance().setNlpPlatform(platform);
            }
        });

        ttstypeRg = findViewById(R.id.rg_tts_type);
        // Positions count only RadioButton children, skipping other views. With children
        // [RadioButton, divider, RadioButton], ttsType 1 checks the third child. An out-of-range
        // value leaves nothing checked.
        int ttsType = ParamSettings.getInstance().getTtsType();
        int index = 0;
        for (int i = 0; i < ttstypeRg.getChildCount(); i++) {
            if (ttstypeRg.getChildAt(i) instanceof RadioButton) {
                if (index == ttsType) {
                    ttstypeRg.check(ttstypeRg.getChildAt(i).getId());
                }
                index++;
            }
        }
        ttstypeRg.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(RadioGroup group, int checkedId) {
                // Reverse of the mapping above: counts the RadioButtons before the checked one, so
                // checking the third child in that example stores 1. If no child matches, the loop
                // finishes and the stored value equals the RadioButton count.
                int index = 0;
                for (int i = 0; i < ttstypeRg.getChildCount(); i++) {
                    if (ttstypeRg.getChildAt(i) instanceof RadioButton) {
                        int id = ttstypeRg.getChildAt(i).getId();
                        if (id == checkedId) {
                            break;
                        }
                        index++;
                    }
                }
                ParamSettings.getInstance().setTtsType(index);
            }
        });

        playStreamSpeex = findViewById(R.id.play_streamm_speex);
        // Stream and file playback flags below follow the same pattern: read the stored flag, then
        // save each toggle immediately.
        playStreamSpeex.setChecked(ParamSettings.getInstance().isPlayStream());
        playStreamSpeex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamSettings.getInstance().setPlayStream(isChecked);
            }
        });

        playFileSpeex = findViewById(R.id.play_file_speex);
        playFileSpeex.setChecked(ParamSettings.getInstance().isPlayFile());
        playFileSpeex.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                ParamSettings.getInstance().setPlayFile(isChecked);
            }
        });
    }
}
