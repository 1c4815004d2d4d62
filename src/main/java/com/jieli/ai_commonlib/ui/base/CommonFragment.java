/*
 * Base fragment whose tag field holds the simple class name of each subclass.
 */
package com.jieli.ai_commonlib.ui.base;

import com.jieli.component.base.Jl_BaseFragment;

/**
 * @ClassName: CommonFragment
 * @Description: 灵智语音Fragment基类
 */

public class CommonFragment extends Jl_BaseFragment {
    protected String tag = getClass().getSimpleName();
}
