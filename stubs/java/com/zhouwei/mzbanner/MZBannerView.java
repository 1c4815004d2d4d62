// Stand-in for MZBannerView of MZBannerView (com.zhouwei.mzbanner), which is only on JitPack.
// A FrameLayout around a ViewPager that shows one page per item, moves to the next page every
// few seconds while started, and reports page clicks.
package com.zhouwei.mzbanner;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.util.AttributeSet;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import com.zhouwei.mzbanner.holder.MZHolderCreator;
import com.zhouwei.mzbanner.holder.MZViewHolder;

import java.util.ArrayList;
import java.util.List;

public class MZBannerView extends FrameLayout {
    /**
     * The delay is fixed at three seconds in this stub, while the library lets setDelayedTime
     * change it.
     */
    private static final long DELAY_MS = 3000;
    private final ViewPager mViewPager;
    private final Handler mHandler = new Handler(Looper.getMainLooper());
    private BannerPageClickListener mBannerPageClickListener;

    public interface BannerPageClickListener {
        void onPageClick(View view, int position);
    }

    private final Runnable mNextPage = new Runnable() {
        @Override
        public void run() {
            PagerAdapter adapter = mViewPager.getAdapter();
            if (adapter != null && adapter.getCount() > 1) {
                // This stub jumps from the last page back to the first, while the library, with
                // looping on, keeps moving forward without end.
                mViewPager.setCurrentItem((mViewPager.getCurrentItem() + 1) % adapter.getCount());
            }
            mHandler.postDelayed(this, DELAY_MS);
        }
    };

    public MZBannerView(Context context, AttributeSet attrs) {
        super(context, attrs);
        mViewPager = new ViewPager(context);
        addView(mViewPager, new LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
    }

    public void setBannerPageClickListener(BannerPageClickListener listener) {
        mBannerPageClickListener = listener;
    }

    public <T> void setPages(List<T> datas, MZHolderCreator mzHolderCreator) {
        mViewPager.setAdapter(new BannerAdapter<>(new ArrayList<>(datas), mzHolderCreator));
    }

    public void start() {
        pause();
        mHandler.postDelayed(mNextPage, DELAY_MS);
    }

    public void pause() {
        mHandler.removeCallbacks(mNextPage);
    }

    private class BannerAdapter<T> extends PagerAdapter {
        private final List<T> mDatas;
        private final MZHolderCreator mCreator;

        BannerAdapter(List<T> datas, MZHolderCreator creator) {
            mDatas = datas;
            mCreator = creator;
        }

        @Override
        public int getCount() {
            return mDatas.size();
        }

        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

        @SuppressWarnings("unchecked")
        @Override
        public Object instantiateItem(ViewGroup container, final int position) {
            MZViewHolder<T> holder = mCreator.createViewHolder();
            View view = holder.createView(container.getContext());
            holder.onBind(container.getContext(), position, mDatas.get(position));
            view.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (mBannerPageClickListener != null) mBannerPageClickListener.onPageClick(v, position);
                }
            });
            container.addView(view);
            return view;
        }

        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            container.removeView((View) object);
        }
    }
}
