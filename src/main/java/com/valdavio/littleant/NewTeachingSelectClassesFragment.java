/*
 * Shows the class-opening screen: a toggle button above a container that hosts an embedded
 * class-selection fragment. The button flips is_select and swaps its drawable. While is_select is
 * false, the embedded fragment's startClazz is diverted to initclassId instead of its inherited
 * behaviour. The embedded fragment is added in onActivityPrepared, which therefore must run after
 * the content view exists.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentOps;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;

import com.valdavio.littleant.base.BaseFragment;

//新的开课界面，包含有控制器
public class NewTeachingSelectClassesFragment extends BaseFragment implements View.OnClickListener {
    /**
     * Starts true, so class selection initially uses the inherited startClazz.
     */
    private boolean is_select=true;
    private TeachingSelectClassesFragment selectFragment;
    private FragmentManager fm;
    private UniOpenClassFragment uniOpenClassFragment;
    private Button   btn_toggle;
    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        View view=inflater.inflate(R.layout.new_teaching_select_layout,null);
        btn_toggle=(Button)view.findViewById(R.id.btn_toggle);
        btn_toggle.setOnClickListener(this);
        return view;
    }

    @Override
    protected void onActivityPrepared(Bundle savedInstanceState) {
        fm = getActivity().getSupportFragmentManager();
        // Anonymous subclass: it hides its own action bar because this host shows one, declines
        // context-menu items, and checks is_select on every startClazz call.
        selectFragment = new TeachingSelectClassesFragment(){
            @Override
            public void startClazz(String classStr) {
                if (!is_select) {
                    initclassId(classStr);
                } else{
                    super.startClazz(classStr);
                }
                }

            @Override
            protected boolean hasActionBar() {
                return false;
            }

            @Override
            public boolean onContextItemSelected(MenuItem item) {
                return false;
            }
        };
        uniOpenClassFragment = new UniOpenClassFragment(){
            @Override
            public boolean onContextItemSelected(MenuItem item) {
                return false;
            }
        };
        // Adds the embedded fragment under the tag "select" into R.id.fragment_content, using the
        // activity's support fragment manager.
        FragmentOps.add(fm.beginTransaction(), R.id.fragment_content, selectFragment, "select").commit();
    }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public boolean onContextItemSelected(MenuItem item) {
        return false;
    }

    @Override
    public String getTitle(Context context) {
        return getResources().getString(com.valdavio.littleant.teacher.R.string.open_class);
    }

    @Override
    public void onClick(View v) {
        // Each click flips the mode, so the drawable and is_select always change together.
        if(v==btn_toggle){
            if(is_select){
                btn_toggle.setBackgroundResource(R.drawable.icon_toggle_on);
                    is_select=false;
            }else{
                btn_toggle.setBackgroundResource(R.drawable.icon_toglle_off);
                    is_select=true;
            }
        }
    }
    private void initclassId(String classId) {
        App.getInstance(getActivity()).getLoginUsers().getColUid();
    }
}
