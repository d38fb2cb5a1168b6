/*
 * One page of the question editor. It builds a scrolling column holding the stem text, stem
 * images, the subclass's answer area and a 1–10 score spinner, and its getters read the current
 * values back. onCreateAnswerView is called from inside onCreateContentView, so subclass fields
 * such as option arrays only exist once the view is built; before that the text getters return
 * null and the score is -1. Image picking starts PhotoSelectorActivity with a request code, and
 * onActivityResult sends the result to onImagesPicked along with the matching path list and
 * thumbnail row.
 */
package com.valdavio.littleant;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RadioButton;
import android.widget.RadioGroup;
import android.widget.ScrollView;
import android.widget.Spinner;
import android.widget.TextView;

import com.photoselector.model.PhotoModel;
import com.photoselector.ui.PhotoSelectorActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * 出题界面（NewAddSubjectsPagerFragment）的一页：一道题的题干（文字、图片）、答案和分数。
 * 子类给出题型（C 单选、MC 多选、J 判断、S 简答）和答案区。
 */
public abstract class AddSubjectFragment extends PagerItemFragment {

    /**
     * The two request codes let onActivityResult tell stem images from answer images; the answer
     * code is protected so subclasses can match it.
     */
    private static final int REQUEST_TIGAN_IMAGE = 1;
    protected static final int REQUEST_ANSWER_IMAGE = 2;
    /**
     * Limits how many images the picker allows, through the key_max extra, and also how many paths
     * each list keeps.
     */
    private static final int MAX_IMAGES = 6;

    /**
     * Generated when the fragment is constructed, so each new instance gets a fresh id.
     */
    private final String mUUID = UUID.randomUUID().toString();
    private final ArrayList<String> mImageTigan = new ArrayList<String>();
    private EditText mTextTigan;
    private LinearLayout mTiganImages;
    private Spinner mScore;

    public abstract String getSubjectType();

    public abstract String getTextAnswer();

    /**
     * 答案区，加在“答案”标题下。
     */
    protected abstract View onCreateAnswerView(Context context);

    public List<String> getImageAnswer() {
        return null;
    }

    public String getSubjectUUID() {
        return mUUID;
    }

    /**
     * 题干文字；空白时为 null。
     */
    public String getTextTigan() {
        return textOf(mTextTigan);
    }

    public List<String> getImageTigan() {
        return mImageTigan;
    }

    /**
     * 选中的分数；未选时为 -1。
     */
    public int getSelectedScore() {
        // The spinner position doubles as the score. Position 0 is the prompt item and maps to -1;
        // position 3 is "3分" and gives 3.
        return mScore == null || mScore.getSelectedItemPosition() <= 0 ? -1 : mScore.getSelectedItemPosition();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        Context ctx = inflater.getContext();
        ScrollView scroll = new ScrollView(ctx);
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        // dp scales by display density, so 12 becomes 24 px at density 2.0.
        int pad = dp(12);
        column.setPadding(pad, pad, pad, pad);
        scroll.addView(column);

        column.addView(label(ctx, "题干"));
        mTextTigan = new EditText(ctx);
        mTextTigan.setHint("请输入题干");
        mTextTigan.setMinLines(3);
        column.addView(mTextTigan);
        mTiganImages = addImageRow(column, "添加题干图片", REQUEST_TIGAN_IMAGE);

        column.addView(label(ctx, "答案"));
        // The subclass answer view is created here, and this is when its option buttons or edit
        // field get assigned.
        column.addView(onCreateAnswerView(ctx));

        column.addView(label(ctx, "分数"));
        List<String> scores = new ArrayList<String>();
        scores.add("请选择分数");
        // Items 1 to 10 follow the prompt, so each item's index equals its score.
        for (int i = 1; i <= 10; i++) {
            scores.add(i + "分");
        }
        mScore = new Spinner(ctx);
        ArrayAdapter<String> adapter = new ArrayAdapter<String>(ctx, android.R.layout.simple_spinner_item, scores);
        adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
        mScore.setAdapter(adapter);
        column.addView(mScore);
        return scroll;
    }

    /**
     * 一行缩略图加一个选图按钮；返回放缩略图的行。
     */
    protected LinearLayout addImageRow(LinearLayout parent, String text, final int requestCode) {
        Context ctx = parent.getContext();
        HorizontalScrollView scroll = new HorizontalScrollView(ctx);
        LinearLayout row = new LinearLayout(ctx);
        scroll.addView(row);
        parent.addView(scroll);
        Button button = new Button(ctx);
        button.setText(text);
        // The listener keeps its own requestCode, so each row's button reports back to its own
        // image list.
        button.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoSelectorActivity.class);
                intent.putExtra("key_max", MAX_IMAGES);
                startActivityForResult(intent, requestCode);
            }
        });
        // -2 is WRAP_CONTENT for both width and height. The button is added after the scroll row,
        // so it sits below the thumbnails.
        parent.addView(button, new LinearLayout.LayoutParams(-2, -2));
        // Only the inner row is returned; callers add thumbnails to it.
        return row;
    }

    /**
     * 选图结果：路径加进 paths，缩略图加进 row。
     */
    protected void onImagesPicked(Intent data, List<String> paths, LinearLayout row) {
        @SuppressWarnings("unchecked")
        ArrayList<PhotoModel> photos = data == null ? null : (ArrayList<PhotoModel>) data.getSerializableExtra("photos");
        if (photos == null) {
            return;
        }
        for (PhotoModel photo : photos) {
            // The cap counts earlier picks: with 4 paths stored and 3 photos picked, only 2 are
            // added.
            if (paths.size() >= MAX_IMAGES) {
                break;
            }
            paths.add(photo.getOriginalPath());
            ImageView image = new ImageView(row.getContext());
            image.setScaleType(ImageView.ScaleType.CENTER_CROP);
            LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(dp(72), dp(72));
            lp.rightMargin = dp(6);
            row.addView(image, lp);
            // Loads the thumbnail through the app-wide BitmapUtils held by App.
            App.getInstance(getActivity()).getBitmapUtils().display(image, photo.getOriginalPath());
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        if (resultCode == Activity.RESULT_OK && requestCode == REQUEST_TIGAN_IMAGE) {
            onImagesPicked(data, mImageTigan, mTiganImages);
        }
    }

    /**
     * 选项按钮：single 为 true 时是单选组。
     */
    protected CompoundButton[] addOptions(LinearLayout parent, String[] labels, boolean single) {
        Context ctx = parent.getContext();
        // RadioGroup extends LinearLayout, so the cast on the next line holds in both cases.
        ViewGroup group = single ? new RadioGroup(ctx) : new LinearLayout(ctx);
        ((LinearLayout) group).setOrientation(LinearLayout.HORIZONTAL);
        CompoundButton[] buttons = new CompoundButton[labels.length];
        for (int i = 0; i < labels.length; i++) {
            buttons[i] = single ? new RadioButton(ctx) : new CheckBox(ctx);
            buttons[i].setId(View.generateViewId());
            buttons[i].setText(labels[i]);
            // Zero width with weight 1 splits the row evenly among the options.
            group.addView(buttons[i], new LinearLayout.LayoutParams(0, -2, 1f));
        }
        parent.addView(group, new LinearLayout.LayoutParams(-1, -2));
        return buttons;
    }

    /**
     * 选中选项的文字依次连起来（如 "AC"）；一个也没选时为 null。
     */
    protected static String checkedText(CompoundButton[] buttons) {
        // Labels are joined in array order, not in the order they were clicked. An empty result
        // becomes null, so a page with no choice looks the same as one whose view was never built.
        StringBuilder sb = new StringBuilder();
        if (buttons != null) {
            for (CompoundButton b : buttons) {
                if (b.isChecked()) {
                    sb.append(b.getText());
                }
            }
        }
        return sb.length() == 0 ? null : sb.toString();
    }

    protected static String textOf(EditText edit) {
        // The blank check uses the trimmed text, but the untrimmed text is returned, so "  x "
        // comes back as is.
        return edit == null || edit.getText().toString().trim().length() == 0 ? null : edit.getText().toString();
    }

    protected static LinearLayout column(Context ctx) {
        LinearLayout column = new LinearLayout(ctx);
        column.setOrientation(LinearLayout.VERTICAL);
        return column;
    }

    private TextView label(Context ctx, String text) {
        TextView label = new TextView(ctx);
        label.setText(text);
        label.setTextColor(Color.DKGRAY);
        label.setPadding(0, dp(12), 0, dp(4));
        return label;
    }

    protected int dp(int value) {
        // The cast truncates toward zero: 6 at density 1.5 gives 9, and 7 gives 10.
        return (int) (value * getResources().getDisplayMetrics().density);
    }
}
