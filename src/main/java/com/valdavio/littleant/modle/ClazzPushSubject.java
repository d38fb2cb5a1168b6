/*
 * Serializable holder pairing a PushSubject with a correctRate and the list of Users tied to that
 * subject; nothing is computed here.
 */
package com.valdavio.littleant.modle;

import java.io.Serializable;
import java.util.List;

public class ClazzPushSubject implements Serializable {
    private PushSubject pushSubject;
    /**
     * A primitive double, so it reads 0.0 until set; the class puts no range on it.
     */
    private double correctRate;
    private List<Users> subjectUsers;

    public PushSubject getPushSubject() {
        return pushSubject;
    }

    public void setPushSubject(PushSubject pushSubject) {
        this.pushSubject = pushSubject;
    }

    public double getCorrectRate() {
        return correctRate;
    }

    public void setCorrectRate(double correctRate) {
        this.correctRate = correctRate;
    }

    public List<Users> getSubjectUsers() {
        return subjectUsers;
    }

    public void setSubjectUsers(List<Users> subjectUsers) {
        this.subjectUsers = subjectUsers;
    }
}
