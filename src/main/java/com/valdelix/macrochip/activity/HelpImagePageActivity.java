/*
 * Shows a swipeable set of help pictures with a page indicator and a back button. onCreate picks
 * four drawables based on firmware and system language and hands them to the nested adapter. The
 * adapter makes one ImageView per picture up front. The indicator is sized to the same count
 * before it is bound to the pager.
 */
package com.valdelix.macrochip.activity;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import butterknife.BindView;
import butterknife.ButterKnife;

import com.fh.lib.PlayInfo;
import com.valdelix.baselibrary.base.BaseActivity;
import com.valdelix.baselibrary.utils.LogUtils;
import com.valdelix.baselibrary.widgets.CustomButton;
import com.valdelix.baselibrary.widgets.IndicatorView;
import com.valdelix.macrochip.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

public class HelpImagePageActivity extends BaseActivity {

    @BindView(R.id.back_btn)
    CustomButton backBtn;
    @BindView(R.id.content_vp)
    ViewPager contentVp;
    @BindView(R.id.indicatorView)
    IndicatorView indicatorView;

    private int[] imageArray;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // ButterKnife.bind must follow setContentView, so the annotated fields find their views in
        // the layout that was just set.
        setFullscreen();
        setContentView(R.layout.activity_help_image_page);
        ButterKnife.bind(this);


        // Locale.getLanguage gives a code such as "zh" or "ja"; any other code, including an empty
        // one, falls through to the English set.
        String language = Locale.getDefault().getLanguage();
        LogUtils.i(language);

        // Firmware containing V8.0-XL selects the _xl picture sets; a null firmware string goes to
        // the standard sets.
        if (PlayInfo.firmwareVer != null && PlayInfo.firmwareVer.contains("V8.0-XL")) {
            if (language.contains("zh")) {
                imageArray = new int[]{
                        R.drawable.img_help1_xl,
                        R.drawable.img_help2_xl,
                        R.drawable.img_help3_xl,
                        R.drawable.img_help4_xl
                };
            } else if (language.contains("ja")) {
                imageArray = new int[]{
                        R.drawable.img_ja_help1_xl,
                        R.drawable.img_ja_help2_xl,
                        R.drawable.img_ja_help3_xl,
                        R.drawable.img_ja_help4_xl
                };
            } else {
                imageArray = new int[]{
                        R.drawable.img_en_help1_xl,
                        R.drawable.img_en_help2_xl,
                        R.drawable.img_en_help3_xl,
                        R.drawable.img_en_help4_xl
                };
            }
        }else {
            if (language.contains("zh")) {
                imageArray = new int[]{
                        R.drawable.img_help1,
                        R.drawable.img_help2,
                        R.drawable.img_help3,
                        R.drawable.img_help4
                };
            } else if (language.contains("ja")) {
                imageArray = new int[]{
                        R.drawable.img_ja_help1,
                        R.drawable.img_ja_help2,
                        R.drawable.img_ja_help3,
                        R.drawable.img_ja_help4
                };
            } else {
                imageArray = new int[]{
                        R.drawable.img_en_help1,
                        R.drawable.img_en_help2,
                        R.drawable.img_en_help3,
                        R.drawable.img_en_help4
                };
            }
        }

        // 添加界面集合

        MyViewPagerAdapter vpAdapter = new MyViewPagerAdapter(imageArray);
        contentVp.setAdapter(vpAdapter);
        // The indicator size comes from imageArray.length, the same value that gives the adapter
        // its page count, so dots and pages stay equal (4 each here).
        indicatorView.setSize(imageArray.length);
        indicatorView.bindViewPager(contentVp);

        backBtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                HelpImagePageActivity.this.finish();
            }
        });

    }

    //定义适配器
    public class MyViewPagerAdapter extends PagerAdapter { //定义适配器 //创建一个集合
        /**
         * Holds every page view for the adapter's lifetime; views are reused, not recreated, when
         * the pager adds them again.
         */
        private List<View> mListViews = new ArrayList<View>();

        //写一个构造函数，并对页卡赋值
        public MyViewPagerAdapter(int[] imageArray) {
            for (int i = 0; i < imageArray.length; i++) {
                // Uses the enclosing activity's getContext, so the adapter needs an activity
                // instance to be built.
                ImageView imageView = new ImageView(getContext());
                // The picture is set as the view's background, so it is stretched to fill the
                // view.
                imageView.setBackgroundResource(imageArray[i]);
                mListViews.add(imageView);
            }
        }

        //销毁Item，即移除对应位置的View
        @Override
        public void destroyItem(ViewGroup container, int position, Object object) {
            // Removes the same cached view that instantiateItem added for this position; the view
            // stays in the list for reuse.
            container.removeView(mListViews.get(position));
        }

        //把当前需要展示的View添加到ViewPager中，并返回该View
        @Override
        public Object instantiateItem(ViewGroup container, int position) {
            // Adds the cached view at child index 0 and returns the view itself as the page key,
            // which isViewFromObject then matches by identity.
            container.addView(mListViews.get(position), 0);
            return mListViews.get(position);
        }

        // ViewPager中布局的数量
        @Override
        public int getCount() {
            return mListViews.size();
        }

        //判断View是否就是instantiateItem返回的对象
        @Override
        public boolean isViewFromObject(View view, Object object) {
            return view == object;
        }

    }
}
