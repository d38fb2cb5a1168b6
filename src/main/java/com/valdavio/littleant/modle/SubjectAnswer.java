/*
 * Serializable bean holding a long hrid, a double answerCorrect and a boxed Double subjectScore,
 * exposed through plain accessors.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;

public class SubjectAnswer implements Serializable {
    private long hrid;
    private double answerCorrect;
    /**
     * Boxed, unlike answerCorrect, so it stays null until set, and unboxing the getter's null
     * result throws NullPointerException.
     */
    private Double subjectScore;

    public long getHrid() {
        return hrid;
    }

    public void setHrid(long hrid) {
        this.hrid = hrid;
    }

    public double getAnswerCorrect() {
        return answerCorrect;
    }

    public void setAnswerCorrect(double answerCorrect) {
        this.answerCorrect = answerCorrect;
    }

    public Double getSubjectScore() {
        return subjectScore;
    }

    public void setSubjectScore(Double subjectScore) {
        this.subjectScore = subjectScore;
    }
}
