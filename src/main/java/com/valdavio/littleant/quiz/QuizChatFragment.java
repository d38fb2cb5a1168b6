/*
 * ChatFragment subclass bound to the Quiz passed to its constructor. It supplies the three things
 * the base class asks for: the title text, the MessageToType that addresses sent messages, and the
 * history source, which reads only stored messages.
 */
package com.valdavio.littleant.quiz;

import android.annotation.SuppressLint;
import android.content.Context;

import com.valdavio.littleant.ChatFragment;
import com.valdavio.littleant.modle.Message;
import com.valdavio.littleant.modle.MessageToType;
import com.valdavio.littleant.modle.Quiz;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.utils.Pagination;

import java.util.List;

/**
 * 抢到（或继续解答）的一道答疑题的会话：消息发往这道题（toType 5，toId 题目 id），历史取自本地库。
 */
@SuppressLint("ValidFragment")
public class QuizChatFragment extends ChatFragment {

    /** 答疑会话的 toType。 */
    public static final int TO_TYPE_QUIZ = 5;

    /**
     * Set once in the constructor. getTitle, onCreateMessageToType and requestData all read this
     * same Quiz.
     */
    private final Quiz mQuiz;

    public QuizChatFragment(Quiz quiz) {
        mQuiz = quiz;
    }

    @Override
    public String getTitle(Context context) {
        // Example: a subject whose course is "数学" gives "答疑 - 数学". With no subject or a null
        // course, the title is just "答疑".
        Quiz.Subject subject = mQuiz.getSubject();
        return subject != null && subject.getCourse() != null ? "答疑 - " + subject.getCourse() : "答疑";
    }

    @Override
    protected MessageToType onCreateMessageToType() {
        // Builds a fresh target on every call. Its id is the quiz id, so messages go to this quiz
        // and not to a user or group.
        MessageToType type = new MessageToType();
        type.setType(TO_TYPE_QUIZ);
        type.setToId(mQuiz.getId());
        return type;
    }

    @Override
    protected void requestData(ObjectRequest<Message, QXResponse<List<Message>>> request, Pagination pager) {
        requestStoredMessages(request);
    }
}
