/*
 * Lists homework the logged-in teacher has already assigned, with pull-to-refresh and paging from
 * RequestFragment, which calls requestData with a Pagination. A header opens
 * PublishHomeworkInputFragment, and a list item opens HomeworkSubjectsForModifyListFragment for
 * that Course. Each child is an anonymous subclass that calls autoRefreshData on this fragment
 * when it finishes, so the list reflects changes made there. Each time the activity is prepared, a
 * prompt dialog is posted whose left button also opens the input fragment.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.app.AlertDialog;
import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.ListView;

import com.valdavio.littleant.modle.Course;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.HomeWorkTongJiListAdapter;
import com.valdavio.littleant.utils.ExDialogUtils;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;

import java.util.List;

/**
 * 老师-已布置作业
 */
public class PublishedHomeworkListFragment extends RequestFragment<Course> implements AdapterView.OnItemClickListener{
   private View mRootView;
   private ExSwipeRefreshLayout mPullToRefreshView;
   private ListView mListView;
   private HomeWorkTongJiListAdapter mAdapter;
   private View mPublishHeader;

   @Override
   public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
      Course course = mAdapter.getItem(position);
      // The child reloads this list both when it finishes with a result and again when it is
      // destroyed.
      HomeworkSubjectsForModifyListFragment homeworkSubjectsForModifyListFragment =
              new HomeworkSubjectsForModifyListFragment(course){
                 @Override
                 protected void finishForResult(Bundle result) {
                    super.finishForResult(result);
                    PublishedHomeworkListFragment.this.autoRefreshData();
                 }

                 @Override
                 public void onDestroy() {
                    super.onDestroy();
                    PublishedHomeworkListFragment.this.autoRefreshData();
                 }
              };

      startFragment(homeworkSubjectsForModifyListFragment);
   }

    @Override
    public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
        mRootView = inflater.inflate(com.valdavio.littleant.teacher.R.layout.ex_publish_homework_list_layout,container,false);
        mPullToRefreshView = (ExSwipeRefreshLayout)mRootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
       mListView = (ListView)mRootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
       mListView.setOnItemClickListener(this);
       mPublishHeader = mRootView.findViewById(com.valdavio.littleant.teacher.R.id.buzhi_home_work);
       // The header's clicks go to onClick below, which first passes every click to the base
       // class.
       mPublishHeader.setOnClickListener(this);
        return mRootView;
    }

   @Override
   protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
      return mPullToRefreshView;
   }

   @Override
   protected AbsListView onCreateAbsListView() {
      return mListView;
   }

    @Override
    protected boolean hasActionBar() {
        return true;
    }

   @Override
   protected void requestData(ObjectRequest<Course, QXResponse<List<Course>>> request, Pagination pagination) {
      // Fetches one page of assigned homework for the logged-in user's uid and reports it through
      // the request supplied by the base class.
      WebService.getInsance(getActivity()).getDoneHomeworkList(request,
              "" + App.getInstance(getActivity()).getLoginUsers().getColUid(), pagination);
   }

   @Override
   public String getTitle(Context context) {
      return getResources().getString(R.string.assigned_work);
   }

   @Override
   @SuppressLint("NewApi")
   public void onActivityPrepared(Bundle savedInstanceState) {
      super.onActivityPrepared(savedInstanceState);
      // The adapter is kept as a field. Only the first preparation enables refresh, attaches the
      // adapter and loads page one; later ones just redraw the data already held.
      if(mAdapter == null) {
         mPullToRefreshView.setCanRefresh(true);
         mAdapter = new HomeWorkTongJiListAdapter();
         mListView.setAdapter(mAdapter);
         requestFirstData();
      } else {
         mAdapter.notifyDataSetChanged();
      }

      // post queues the dialog to run after this method returns; it is queued on every
      // preparation, not only the first.
      post(new Runnable() {
         @Override
         public void run() {
            showPromptDialog(getResources().getString(R.string.start_work_immediately), true
                    , new ExDialogUtils.OnDiaLogClickListener() {
               @Override
               public void onLeftButtonClick(AlertDialog dialog) {
                  // Only the left button does anything: it opens the input form, and a publish
                  // that finishes with a result reloads this list. The other three callbacks are
                  // empty.
                  PublishHomeworkInputFragment inputFragment = new PublishHomeworkInputFragment(){

                     @Override
                     protected void finishForResult(Bundle result) {
                        super.finishForResult(result);
                        PublishedHomeworkListFragment.this.autoRefreshData();
                     }
                  };
                  startFragment(inputFragment);
               }

               @Override
               public void onLeftButtonClick(AlertDialog dialog, String editTextInfo) {

               }

               @Override
               public void onRightButtonClick(AlertDialog dialog) {

               }

               @Override
               public void onRightButtonClick(AlertDialog dialog, String editTextInfo) {

               }
            });
         }
      });
   }

   @Override
   public void onClick(View v) {
      super.onClick(v);
      // After the base class has handled the click, the header opens the same refreshing input
      // form as the dialog's left button.
      if(v == mPublishHeader) {
         PublishHomeworkInputFragment inputFragment = new PublishHomeworkInputFragment() {

            @Override
            protected void finishForResult(Bundle result) {
               super.finishForResult(result);
               PublishedHomeworkListFragment.this.autoRefreshData();
            }
         };
         startFragment(inputFragment);
      }
   }
}
