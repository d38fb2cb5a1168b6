/*
 * Shows the stored message history of one quiz as a ChatFragment page titled 答疑记录. It hides the
 * toolbar of the parent's content view. Its MessageToType points at the quiz id. Every page
 * request is answered from stored messages, not from a paged network call.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageToType;
import com.valdavio.littleant.quiz.QuizChatFragment;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.Pagination;

import java.util.List;

/**
 * 一道已解答题目的会话记录（只看不发）。
 */
@SuppressLint("ValidFragment")
public class QuizMessagesFragment extends ChatFragment {

    private final long mQuizId;

    public QuizMessagesFragment(long quizId) {
        mQuizId = quizId;
    }

    @Override
    public String getTitle(Context context) {
        return "答疑记录";
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view = super.onCreateContentView(inflater, container);
        // The parent layout must contain a view with id tool_bar; otherwise findViewById returns
        // null and this line throws.
        view.findViewById(R.id.tool_bar).setVisibility(View.GONE);
        return view;
    }

    @Override
    protected MessageToType onCreateMessageToType() {
        // The quiz type constant comes from QuizChatFragment, so this page and the live quiz chat
        // address the same conversation by the same quiz id.
        MessageToType type = new MessageToType();
        type.setType(QuizChatFragment.TO_TYPE_QUIZ);
        type.setToId(mQuizId);
        return type;
    }

    @Override
    protected void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pager) {
        // The pager is not passed on, so every page number asked for, including page 1 on refresh,
        // is served by the same stored-message request.
        requestStoredMessages(request);
    }
}
