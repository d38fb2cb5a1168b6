/*
 * Keeps one shared push mode number and one mIngongping flag in a single lazily created instance;
 * PushModeChangeListener only declares a resetPushMode callback.
 */
package com.valdavio.littleant.utils;

public class PushModeUtils {
    private int mMode;
    private static PushModeUtils utils;
    private boolean mIngongping=false;
    private PushModeUtils(){

    }

    /**
     * Creates the instance on the first call and returns that same object afterwards.
     */
    public static PushModeUtils getInstance(){
        if(utils==null){
            utils=new PushModeUtils();
        }
        return utils;
    }
    public  interface PushModeChangeListener{
        void resetPushMode();
    }
    public void setPushMode(int mode){
        mMode=mode;
    }
    public int getPushMode(){
        return mMode;
    }

    public boolean isIngongping() {
        return mIngongping;
    }

    public void setIngongping(boolean ingongping) {
        mIngongping = ingongping;
    }
}
