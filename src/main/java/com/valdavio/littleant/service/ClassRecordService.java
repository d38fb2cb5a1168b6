package com.valdavio.littleant.service;

/**
 * Records a recorded class (action "classRecord", extras start and mid) as RecordScreenService
 * does, without the notification: the class screen that started it stops it when it closes.
 */
public class ClassRecordService extends RecordScreenService {

    @Override
    protected void onRecordStarted(long startTime) {
    }

    @Override
    protected void onRecordStopped() {
    }
}
