/*
 * Hosts a TeacherElearningGongpingFragment for video mVid inside this fragment's own layout, with
 * no action bar. onCreateContentView inflates the container layout. onActivityPrepared then
 * creates an anonymous subclass that turns on the send dialog, the elearning mode and the
 * layout-change receiver, and adds it to that container.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.support.v4.app.FragmentOps;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.utils.ActivityUtils;

public class TeacherElearningGongPingConfigFragment extends BaseFragment {
    private TeacherElearningGongpingFragment gongPingTabFragment;

    private long  mVid;
    public TeacherElearningGongPingConfigFragment(long vid) {
        this.mVid=vid;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {

        View rootView = inflater.inflate(com.valdavio.littleant.teacher.R.layout.teacher_gongping_config_layout, container, false);
        return rootView;
    }

    /**
     * The child goes through the activity's fragment manager into the container inflated above, so
     * that view must already be attached. commitAllowingStateLoss lets the transaction commit even
     * after state is saved, at the cost of it not being restored. Each call creates a new child
     * fragment.
     */
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {


        gongPingTabFragment = new TeacherElearningGongpingFragment(mVid) {
            @Override
            protected boolean isShowGongPingSendDialog() {
                return  true;
            }
            @Override
            public boolean isElearning() {
                return true;
            }

            @Override
            public boolean isRegisterLayoutChangeReceiver() {
                return true;
            }
        };

        FragmentOps.add(getActivity().getSupportFragmentManager().beginTransaction(), com.valdavio.littleant.teacher.R.id.teachergongpingConfigFragmentLayout, gongPingTabFragment, null).commitAllowingStateLoss();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (getActivity() != null && ActivityUtils.getInstance().isDead(getActivity())) {

        }
    }

@Override
protected boolean hasActionBar() {
    return false;
}
}
