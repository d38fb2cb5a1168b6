/*
 * Full-screen image pager on BaseActivity. It reads a list of image addresses and an optional
 * current address from the intent, creates one ImageView per page, and loads each through the
 * app's bitmap utilities. A label stays in step with the selected page. Tapping any image finishes
 * the activity.
 */
package com.valdavio.littleant.base;

import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.valdavio.littleant.App;
import com.valdavio.littleant.teacher.R;

import java.util.ArrayList;
import java.util.List;

/**
 * 图片浏览：extra "datas" 为图片地址列表，"currentData" 为先显示的一张；点击图片关闭。
 */
public class ExImageSlideActivity extends BaseActivity {
    private List<String> mDatas;
    private TextView mIndex;

    @Override
    @SuppressWarnings("unchecked")
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ex_image_slide_layout);
        mDatas = (List<String>) getIntent().getSerializableExtra("datas");
        // A missing list becomes empty, and a lone currentData then becomes the only page.
        if (mDatas == null) {
            mDatas = new ArrayList<String>();
        }
        String current = getIntent().getStringExtra("currentData");
        if (mDatas.isEmpty() && current != null) {
            mDatas.add(current);
        }
        mIndex = (TextView) findViewById(R.id.image_slide_index);
        ViewPager pager = (ViewPager) findViewById(R.id.image_slide_pager);
        pager.setAdapter(new PagerAdapter() {
            @Override
            public int getCount() {
                return mDatas.size();
            }

            @Override
            public boolean isViewFromObject(View view, Object object) {
                return view == object;
            }

            @Override
            public Object instantiateItem(ViewGroup container, int position) {
                // ViewPager creates pages as they are needed and destroyItem removes them. The
                // ImageView itself serves as the page key, matching isViewFromObject.
                ImageView image = new ImageView(container.getContext());
                image.setScaleType(ImageView.ScaleType.FIT_CENTER);
                image.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        finish();
                    }
                });
                container.addView(image, new ViewGroup.LayoutParams(-1, -1));
                App.getInstance(ExImageSlideActivity.this).getBitmapUtils().display(image, mDatas.get(position));
                return image;
            }

            @Override
            public void destroyItem(ViewGroup container, int position, Object object) {
                container.removeView((View) object);
            }
        });
        pager.addOnPageChangeListener(new ViewPager.SimpleOnPageChangeListener() {
            @Override
            public void onPageSelected(int position) {
                showIndex(position);
            }
        });
        // Starts at currentData's index, or at 0 when it is absent or not in the list, since
        // indexOf then returns -1. Example: datas [a, b, c] with currentData c gives start 2 and
        // label 3/3.
        int start = current == null ? 0 : Math.max(0, mDatas.indexOf(current));
        pager.setCurrentItem(start);
        // The label is set directly, because selecting the page the pager is already on does not
        // reach onPageSelected.
        showIndex(start);
    }

    @Override
    public boolean isFinishTwo() {
        return false;
    }

    private void showIndex(int position) {
        // Blank when there are no images; otherwise 1-based, so position 0 of 3 shows 1/3.
        mIndex.setText(mDatas.isEmpty() ? "" : (position + 1) + "/" + mDatas.size());
    }
}
