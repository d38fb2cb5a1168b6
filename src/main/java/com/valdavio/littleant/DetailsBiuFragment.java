/*
 * Shows one Biu, found by id among the Bius returned by BiuListPagerFragment.loadBius. It shows
 * the sender line, the content rendered through TextBrowUtils.setBrowText, and each attachment as
 * a full-width image. Everything is built synchronously in onCreateContentView. If the id is not
 * found, only a not-found message is shown.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ScrollView;
import android.widget.TextView;

import com.keyboard.utils.TextBrowUtils;
import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.modle.Biu;

/**
 * 一条 Biu 的详情：发送人、内容和图片（取自本地库里收到的 Biu）。
 */
@SuppressLint("ValidFragment")
public class DetailsBiuFragment extends BaseFragment {

    private final long mBiuId;

    public DetailsBiuFragment(long biuId) {
        mBiuId = biuId;
    }

    @Override
    public String getTitle(Context context) {
        return "Biu详情";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        int pad = (int) (16 * ctx.getResources().getDisplayMetrics().density);
        ScrollView scroll = new ScrollView(ctx);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        column.setPadding(pad, pad, pad, pad);
        scroll.addView(column);
        Biu biu = null;
        // The loop does not stop at the first match, so if ids repeat, the last matching Biu wins.
        for (Biu b : BiuListPagerFragment.loadBius(ctx)) {
            if (b.getId() == mBiuId) {
                biu = b;
            }
        }
        TextView from = new TextView(ctx);
        column.addView(from);
        if (biu == null) {
            from.setText("没有找到这条Biu");
            return scroll;
        }
        // A Biu without a user gets an empty sender line.
        from.setText(biu.getUser() == null ? "" : "来自" + biu.getUser().getName());
        TextView content = new TextView(ctx);
        content.setTextSize(18);
        content.setPadding(0, pad, 0, pad);
        TextBrowUtils.getInstance(ctx).setBrowText(content, biu.getContent());
        column.addView(content);
        // A null attachment list means the Biu is shown as text only.
        if (biu.getAttachments() != null) {
            for (String url : biu.getAttachments()) {
                ImageView image = new ImageView(ctx);
                image.setAdjustViewBounds(true);
                image.setPadding(0, 0, 0, pad / 2);
                column.addView(image, new LinearLayout.LayoutParams(-1, -2));
                // The app's BitmapUtils loads each address into its image view after the view is
                // built.
                App.getInstance(ctx).getBitmapUtils().display(image, url);
            }
        }
        return scroll;
    }
}
