/*
 * Lets a teacher pick a course resource in two steps: a list of teaching schedules read from the
 * intent, then the resources of the chosen schedule loaded page by page from WebService. Schedule
 * ids and titles are kept in parallel lists, so a tapped position maps straight to its id;
 * resources likewise sit in mMaterials in the same order as their names in the adapter. Picking a
 * resource sends it as an in-app broadcast and closes the screen, and the back button returns from
 * resources to schedules.
 */
package com.valdavio.littleant;

import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.volley.VolleyError;
import com.valdavio.littleant.base.BaseActivity;
import com.valdavio.littleant.modle.Material;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.teacher.R;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.ws.protocol.JsonProtocol;

import java.util.ArrayList;
import java.util.List;

/**
 * 课堂里选课件：教学进度（extra "schedules"，每项 "id#标题"）→ 该进度下的资源；选中的资源以应用内广播
 * clazz_open_material {Material} 交给课堂白板打开（白板以 FLAG_ACTIVITY_NEW_TASK 打开本界面，收不到返回结果）。
 */
public class ClassCourseWarePopActivity extends BaseActivity implements View.OnClickListener, AdapterView.OnItemClickListener {

    /**
     * 返回的内容：3 为教学资源（Material）。课堂白板关闭时把它复位为 3。
     */
    public static int type = 3;

    /**
     * Only one of the two lists is visible at a time, and the visibility of mScheduleList doubles
     * as the record of which step is showing.
     */
    private ListView mScheduleList, mMaterialList;
    private View mEmpty;
    private TextView mTitle;
    private final List<String> mSchedules = new ArrayList<String>();
    private final List<Material> mMaterials = new ArrayList<Material>();
    private ArrayAdapter<String> mMaterialAdapter;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.class_white_board_pop_layout);
        mTitle = (TextView) findViewById(R.id.title);
        mScheduleList = (ListView) findViewById(R.id.listview_teachplan);
        mMaterialList = (ListView) findViewById(R.id.listview_resource);
        mEmpty = findViewById(R.id.emptyLayout);
        findViewById(R.id.back_pop).setOnClickListener(this);
        findViewById(R.id.delete_layout).setOnClickListener(this);
        List<String> names = new ArrayList<String>();
        ArrayList<String> schedules = getIntent().getStringArrayListExtra("schedules");
        if (schedules != null) {
            for (String s : schedules) {
                // Example: "12#Unit one" gives id "12" and title "Unit one"; "12#" splits to a
                // single part and is dropped, as is any entry without "#".
                String[] parts = s.split("#");
                if (parts.length > 1) {
                    mSchedules.add(parts[0]);
                    names.add(parts[1]);
                }
            }
        }
        mScheduleList.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
        mScheduleList.setOnItemClickListener(this);
        mMaterialAdapter = new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, new ArrayList<String>());
        mMaterialList.setAdapter(mMaterialAdapter);
        mMaterialList.setOnItemClickListener(this);
        showSchedules();
    }

    private void showSchedules() {
        mTitle.setText("课件");
        mScheduleList.setVisibility(View.VISIBLE);
        mMaterialList.setVisibility(View.GONE);
        mEmpty.setVisibility(mSchedules.isEmpty() ? View.VISIBLE : View.GONE);
    }

    private void loadMaterials(String scheduleId, String title) {
        mTitle.setText(title);
        mScheduleList.setVisibility(View.GONE);
        mEmpty.setVisibility(View.GONE);
        // Both lists are cleared together so positions in the adapter keep matching mMaterials.
        mMaterials.clear();
        mMaterialAdapter.clear();
        loadPage(scheduleId, 1);
    }

    /** 一页页取完该进度下的全部资源。 */
    private void loadPage(final String scheduleId, final int pageNo) {
        WebService.getInsance(this).getMaterialsBySheduleId(new ObjectRequest<Material, QXResponse<List<Material>>>() {
            @Override
            public void onRequestStart() {
                showLoadingDialog(true);
            }

            @Override
            public void onResponse(QXResponse<List<Material>> response) {
                dismissLoadingDialog();
                // If the user went back to the schedule list while this page was loading, the
                // result is dropped and paging stops.
                if (mScheduleList.getVisibility() == View.VISIBLE) {
                    return; // 已退回进度列表
                }
                if (response.getResult() != null) {
                    for (Material m : response.getResult()) {
                        mMaterials.add(m);
                        mMaterialAdapter.add(m.getName());
                    }
                }
                mMaterialList.setVisibility(View.VISIBLE);
                mEmpty.setVisibility(mMaterials.isEmpty() ? View.VISIBLE : View.GONE);
                Pagination pager = response.getPager();
                // Example: with page 1 of 3 returned and non-empty, page 2 is requested, then page
                // 3; an empty page also ends the chain.
                if (pager != null && pager.getPageNo() < pager.getPageCount() && response.getResult() != null
                        && !response.getResult().isEmpty()) {
                    loadPage(scheduleId, pageNo + 1);
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                dismissLoadingDialog();
                ToastUtils.getInstance(ClassCourseWarePopActivity.this).show(error.getMessage());
                // The user goes back to the schedule list only when nothing has loaded yet;
                // resources from earlier pages stay visible.
                if (mMaterials.isEmpty()) {
                    showSchedules();
                }
            }
        }, scheduleId, "" + pageNo);
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        if (parent == mScheduleList) {
            // mSchedules and the title adapter were filled together, so the same position gives
            // the matching id.
            loadMaterials(mSchedules.get(position), (String) parent.getItemAtPosition(position));
        } else {
            JsonProtocol protocol = new JsonProtocol("clazz_open_material");
            protocol.put("Material", mMaterials.get(position));
            // The picked resource goes out as the clazz_open_material broadcast, then the screen
            // closes.
            sendBroadcast(protocol);
            finish();
        }
    }

    @Override
    public void onClick(View v) {
        // Back from the resource list returns to schedules; back on the schedule list, or the
        // delete_layout view, closes the screen.
        if (v.getId() == R.id.back_pop && mScheduleList.getVisibility() != View.VISIBLE) {
            showSchedules();
        } else {
            finish();
        }
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // The flag on App is cleared however the screen closes.
        App.getInstance(App.getContext()).setStartPlanActivity(false);
    }
}
