/*
 * Embeds a TeacherElearningGongpingFragment into this fragment's
 * teachergongpingConfigFragmentLayout container once the activity is prepared. The child is added
 * through the activity's fragment manager rather than a child manager, so it is not tied to this
 * fragment's lifecycle. onDestroy therefore removes it explicitly, but only while the activity is
 * still present and alive and the child is not detached.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.ActivityUtils;

/**
 * Holds a TeacherElearningGongpingFragment for video mVid.
 */
public class TeacherGongPingConfigFragment extends BaseFragment {
    /**
     * Video id passed unchanged to the embedded fragment.
     */
    private long mVid;

    public TeacherGongPingConfigFragment(long vid){
        mVid=vid;
    }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View rootView=inflater.inflate(R.layout.teacher_gongping_config_layout,container,false);
        return rootView;
    }

    private TeacherElearningGongpingFragment gongPingTabFragment;
    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        gongPingTabFragment=new TeacherElearningGongpingFragment(mVid);
        // Uses the activity's manager, so the child stays attached unless onDestroy removes it.
        getActivity().getSupportFragmentManager().beginTransaction().replace(R.id.teachergongpingConfigFragmentLayout,gongPingTabFragment).commitAllowingStateLoss();
    }

    @Override
    protected boolean hasActionBar() {
        return false;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Removal is skipped when the activity is gone or ActivityUtils reports it dead.
        if (getActivity()!=null&&!ActivityUtils.getInstance().isDead(getActivity())){
            if (gongPingTabFragment!=null&&!gongPingTabFragment.isDetached()) {
                getActivity().getSupportFragmentManager().beginTransaction().remove(gongPingTabFragment).commitAllowingStateLoss();
            }
        }

    }
}
