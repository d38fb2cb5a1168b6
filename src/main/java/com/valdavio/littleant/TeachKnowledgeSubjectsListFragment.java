/*
 * Shows a list of PushSubject items for one schedule id, loaded page by page through WebService;
 * it uses the knowledge-point request when branch equals KNOWLEDGEBRANCH and the added-subjects
 * request otherwise. Row taps and the select-all and clear popup items all write to one selection
 * map keyed by subject id. Every redraw rebuilds each row's check state from that map, and the
 * title shows the map's size. The confirm items either return the selected list through
 * finishForResult or, on the knowledge branch, open SaveSubjectsFragment and clear the selection
 * when it finishes. The floating menu opens an add screen for one subject type and refreshes the
 * list once that screen is destroyed.
 */
package com.valdavio.littleant;

import android.annotation.SuppressLint;
import android.content.Context;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;

import com.actionbarsherlock.popup.menu.PopupMenuCompat;
import com.valdavio.littleant.fragment.myspase.SaveSubjectsFragment;
import com.valdavio.littleant.modle.KnowledgePoint;
import com.valdavio.littleant.modle.PushSubject;
import com.valdavio.littleant.request.ObjectRequest;
import com.valdavio.littleant.request.QXResponse;
import com.valdavio.littleant.service.WebService;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.Pagination;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.utils.UiUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.valdavio.littleant.widget.WrapcontentWebView;
import com.flask.floatingactionmenu.FadingBackgroundView;
import com.flask.floatingactionmenu.FloatingActionButton;
import com.flask.floatingactionmenu.FloatingActionMenu;
import com.flask.floatingactionmenu.FloatingActionToggleButton;
import com.flask.floatingactionmenu.OnFloatingActionMenuSelectedListener;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

@SuppressLint({"NewApi","ValidFragment"})
public class TeachKnowledgeSubjectsListFragment extends RequestFragment<PushSubject>
implements AdapterView.OnItemClickListener,OnFloatingActionMenuSelectedListener{
    // Keyed by subject id, so a subject selected twice keeps one entry. As a LinkedHashMap,
    // values() yields subjects in the order they were first added, and that order becomes the
    // order of the returned list.
    @SuppressLint("UseSparseArrays")
	public Map<Long,PushSubject> mChechedSubjects=new LinkedHashMap<Long, PushSubject>();
    private Long teachscheduleId;
    public long mRequestUserId;
    private String teachscheduleName;
    private String branch;
    // Compared against branch in every branching decision; a null or empty branch always takes the
    // teaching-schedule path.
    public static final String KNOWLEDGEBRANCH="knowledgeBranch";

	private FadingBackgroundView fadingBackgroundView;
    private FloatingActionMenu floatingActionMenu;
    private FloatingActionToggleButton toggleButton;
 	// Stays empty unless the six-argument constructor sets it. Only the value "N" hides the menu
 	// container, and on the knowledge branch it is also sent with the request.
 	private String isOwmer="";
    private KnowledgePoint point;
	// Hook returning a constant; together with selectAble it decides whether the title shows the
	// selection count.
	protected boolean showDeleteImage() {
		return false;
	}
	
	
    public SubjectsListAdapter mAdapter;
    private View mMenuContainer;

	
	
    private ExSwipeRefreshLayout mPullToRefreshView;
    private ListView mListView;

	
	
	 // Leaves teachscheduleName and branch null, so no header row is added and requests use the
	 // teaching-schedule path.
	 public TeachKnowledgeSubjectsListFragment(long teachscheduleId,long requestUserId) {
			this.teachscheduleId=teachscheduleId;
			mRequestUserId=requestUserId;
	}
	
    public TeachKnowledgeSubjectsListFragment(String branch, long teachscheduleId,String teachscheduleName,long requestUserId) {
		this.teachscheduleId=teachscheduleId;
		this.teachscheduleName=teachscheduleName;
		mRequestUserId=requestUserId;
		this.branch=branch;
	}
    
	// The only constructor that sets the owner flag and the knowledge point, which is handed on to
	// the add screens on the knowledge branch.
	public TeachKnowledgeSubjectsListFragment(String branch, long teachscheduleId,String teachscheduleName,long requestUserId,String ownered, KnowledgePoint point) {
		this.teachscheduleId=teachscheduleId;
		this.teachscheduleName=teachscheduleName;
		mRequestUserId=requestUserId;
		this.branch=branch;
		isOwmer = ownered;
		this.point = point;
	}	
   
    // Returns the view found in onCreateContentView, so it is only set once that method has run.
    @Override
    protected ExSwipeRefreshLayout onCreatePullToRefreshView() {
        return mPullToRefreshView;
    }

    @Override
    protected AbsListView onCreateAbsListView() {
        return mListView;
    }

	@SuppressLint("WrongConstant") @Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) {
		  // container is dereferenced here, so this method needs a non-null parent.
		  ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(R.layout.ex_subjects_list_for_add_layout, container, false);
		  floatingActionMenu = (FloatingActionMenu) rootView.findViewById(R.id.fam);
		  fadingBackgroundView=(FadingBackgroundView) rootView.findViewById(R.id.fading);
		  toggleButton=(FloatingActionToggleButton)rootView.findViewById(R.id.fab_toggle);
		  floatingActionMenu.setFadingBackgroundView(fadingBackgroundView);
		  floatingActionMenu.setOnFloatingActionMenuSelectedListener(this);
		    mMenuContainer = rootView.findViewById(R.id.menu_container);
		    mPullToRefreshView=(ExSwipeRefreshLayout)rootView.findViewById(R.id.pull_to_refresh);
	    	mListView = (ListView)rootView.findViewById(R.id.list_view);
	    	mListView.setOnItemClickListener(this);
	    	// The listener calls mAdapter, which is only created in onActivityPrepared; it relies
	    	// on scroll events arriving after the adapter is attached.
	    	mListView.setOnScrollListener(new AbsListView.OnScrollListener() {
				@Override
				public void onScrollStateChanged(AbsListView view, int scrollState) {
					// Both dragging and flinging count as moving, so rows redrawn during any
					// scroll skip reloading their web content.
					if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_FLING||scrollState==AbsListView.OnScrollListener.SCROLL_STATE_TOUCH_SCROLL){
						isFlying=true;
						mAdapter.notifyDataSetChanged();
					}else if(scrollState==AbsListView.OnScrollListener.SCROLL_STATE_IDLE){
						isFlying=false;
						mAdapter.notifyDataSetChanged();
					}
				}
				
				@Override
				public void onScroll(AbsListView view, int firstVisibleItem, int visibleItemCount, int totalItemCount) {
					
				}
			});
            // Only the constructors that take a name add the header. Its label prefix depends on
            // the same branch test used for requests.
            if(teachscheduleName!=null){
            	View headView=inflater.inflate(R.layout.ex_copy_subjects_header, null);
            	TextView headText=(TextView)headView.findViewById(R.id.text);
            	if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
            		headText.setText("所属知识点:"+teachscheduleName);
				}else {
					headText.setText("所属教学进度:"+teachscheduleName);					
				}
            	// The header takes list position 0, which is why onItemClick shifts list positions
            	// down by the header count.
            	mListView.addHeaderView(headView);
            }
	    	// onActivityPrepared sets this visibility again from isOwmer, so on that path the
	    	// isOwmer result is the one that stays.
	    	mMenuContainer.setVisibility(addAble()?View.VISIBLE:View.GONE);
	    	return rootView;
	}

	// while the list is scrolling, item web content is not reloaded
	private boolean isFlying;
	
	
	@SuppressLint("NewApi") @Override
    public void onActivityPrepared(Bundle savedInstanceState) {
		super.onActivityPrepared(savedInstanceState);
    	// Attaching the adapter here needs mListView, so onCreateContentView must already have
    	// run.
    	mAdapter = new SubjectsListAdapter();
	    mListView.setAdapter(mAdapter);
	      if (isOwmer.equals("N")) {
			mMenuContainer.setVisibility(View.GONE);
		}else {
			mMenuContainer.setVisibility(View.VISIBLE);
		}
	      // The right logo opens the popup menu built in onClick.
	      if(selectAble()&&hasActionBar()){
	    	setRightLogo(R.drawable.icon_more);
	    	getRightLogo().setOnClickListener(this);
	      }
	      requestFirstData();
    }
	
	
	protected boolean selectAble(){
		return true;
	}
	
	protected boolean addAble(){
		return false;
	}
	
	@Override
	public void onClick(View v) {
		super.onClick(v);
		// Returns the selection in map order under the key "subjects".
		if(v==getRightText()){
		   Bundle bundle=new Bundle();
		   ArrayList<PushSubject> list=new ArrayList<PushSubject>();
		   list.addAll(mChechedSubjects.values());
		   bundle.putSerializable("subjects", list);
		   finishForResult(bundle);
		}else if(v==getRightLogo()){
			  // Knowledge-branch screens and schedule screens inflate different menu resources,
			  // but the same listener handles the ids of both.
			  PopupMenuCompat menu = PopupMenuCompat.newInstance(getActivity(), getRightLogo());
			  if (!TextUtils.isEmpty(branch)&&branch.equals(KNOWLEDGEBRANCH)) {
				  menu.inflate(R.menu.menu_copy_subjects);
			}else {
				menu.inflate(R.menu.menu_select_subject);
			}
	       menu.setOnMenuItemClickListener(new PopupMenuCompat.OnMenuItemClickListener() {
	          @Override
	          public boolean onMenuItemClick(MenuItem item) {
	           if(item.getItemId()==R.id.menu_select_all){
	        	   // Adds every loaded row. Ids already in the map keep their original position,
	        	   // so a full select keeps earlier picks first.
	        	   if(mAdapter!=null&&mAdapter.getDatas().size()>0){
	        		   for (PushSubject sub:mAdapter.getDatas()) {
						 mChechedSubjects.put(sub.getId(), sub);
	        		   }
	        		   mAdapter.notifyDataSetChanged();
					   setTitle("已选择("+mChechedSubjects.size()+")");
	        	   }
	           }else if(item.getItemId()==R.id.menu_unselect_all||item.getItemId()==R.id.menu_cancel_select_all){
	        	   mChechedSubjects.clear();
        		   mAdapter.notifyDataSetChanged();
				   setTitle("已选择("+mChechedSubjects.size()+")");
	           }else if(item.getItemId()==R.id.menu_ok||item.getItemId()==R.id.menu_save){
	        	   Bundle bundle=new Bundle();
	   		       ArrayList<PushSubject> list=new ArrayList<PushSubject>();
	   		       list.addAll(mChechedSubjects.values());
	   		       bundle.putSerializable("subjects", list);
	        	   // An empty selection shows a toast instead of leaving or saving.
	        	   if(list.size()>0){
	        		   if (!TextUtils.isEmpty(branch)&&branch.equals(KNOWLEDGEBRANCH)) {
	                    // Passes the live selection map, not the list copy. When the save screen
	                    // finishes, the selection is cleared, the title is reset to zero and the
	                    // rows are redrawn without checks.
	                    SaveSubjectsFragment fragment=new SaveSubjectsFragment(mRequestUserId,mChechedSubjects){
	                    	@Override
	                    	public void finish() {
	                    		super.finish();
	                    		TeachKnowledgeSubjectsListFragment.this.mChechedSubjects.clear();
	                    		setTitle("已选择(0)");
	                    		Log.d("xgw2", "----");
	                    		TeachKnowledgeSubjectsListFragment.this.mAdapter.notifyDataSetChanged();
	                    	}
	                    };
	                   startFragment(fragment);
					}else {
					   finishForResult(bundle);
					}
	        	   }else{
	        		   ToastUtils.getInstance(UiUtils.getContext()).show("请选择题目");
	        	   }
	           }
	    		return true;
	          }
	      });
	      menu.show();
		}
	}
	
	
	@Override
	protected void requestData(ObjectRequest<PushSubject, QXResponse<List<PushSubject>>> request, Pagination pagination) {
		// The ids go out as decimal strings, so a user id of 42 is sent as "42". Only the
		// knowledge-point request also receives isOwmer.
		if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
			WebService.getInsance(getActivity()).getUserSubjectsByKnowledgePoint(request, ""+mRequestUserId,""+teachscheduleId, isOwmer,pagination);
		}else {
			WebService.getInsance(getActivity()).getAddedSubjects(request, ""+mRequestUserId,""+teachscheduleId,pagination);
		}
	}

	public class SubjectsListAdapter extends EXBaseAdapter<PushSubject>{

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			// Views are inflated and looked up only for new rows; recycled rows reuse the
			// ViewHolder stored in the tag.
			if(null==convertView){
				convertView= LayoutInflater.from(parent.getContext()).inflate(R.layout.ex_subject_item_layout, parent,false);
				ViewHolder holder=new ViewHolder();
				holder.check=(CheckBox)convertView.findViewById(R.id.check);
				holder.web=(WrapcontentWebView) convertView.findViewById(R.id.web);
				holder.frame = (View) convertView.findViewById(R.id.web_top);
				holder.subjectType=(TextView)convertView.findViewById(R.id.subject_type_tv);
				// Set once per inflated row, which is enough because selectAble returns a
				// constant.
				holder.check.setVisibility(TeachKnowledgeSubjectsListFragment.this.selectAble()?View.VISIBLE:View.GONE);
				holder.type = (TextView) convertView.findViewById(R.id.tv_type);
				convertView.setTag(holder);
			}
            final  PushSubject sub=getItem(position);
            ViewHolder holder=(ViewHolder) convertView.getTag();
            // Click listeners are set again on every bind because recycled rows must act on the
            // current subject and position, not the ones captured earlier.
            holder.subjectType.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// The detail address passes the same subject id as both sid and fid, along
					// with the app's ident.
					startFragment(new WebViewFragment(App.VALDAVIO_FOR_EDUCATION_ROOT
							+ "/subjectsdo/subjectsDo!subjectDetailShow?sid="
							+ sub.getId()
							+ "&ident="
							+ App.getInstance(getActivity()).getIdent()
							+ "&type=1&fid=" + sub.getId()));
				}
			});
            holder.frame.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					// Forwards the adapter position directly; with no parent, onItemClick does not
					// count a header row.
					onItemClick(null,null,position,position);
				}
			});
            // While scrolling, a recycled row keeps its previous subject's content until the idle
            // redraw loads the right one.
            if (!isFlying) {
                holder.web.loadDataWithBaseURL(null, sub.getContent(), "text/html", "UTF-8", null);	
			}
            // The checkbox and the subject's own check flag both reflect the selection map.
            holder.check.setOnCheckedChangeListener(null);
            sub.setCheck(mChechedSubjects.containsKey(sub.getId()));
            holder.check.setChecked(sub.isCheck());
            // Toggling the checkbox updates only the subject's flag, not the map. The next redraw
            // resets the flag from the map, and only onItemClick changes the map.
            holder.check.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
				
				@Override
				public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
					sub.setCheck(isChecked);
				}
			});
            setSubjectTypeBackground(holder.subjectType,sub.getTypeName());
            holder.subjectType.setText(sub.getTypeName());
            return convertView;
		}


		private class ViewHolder{
			private CheckBox check;
			private View frame;
			private WrapcontentWebView web;
			private TextView subjectType;
			private TextView type;
		}
	}

    @Override
    protected boolean hasActionBar() {
        return true;
    }

    @Override
    public String getTitle(Context context) {
        // With the default hooks this is the count title starting at zero, which matches the empty
        // selection map.
        return selectAble()&&!showDeleteImage()?"已选择(0)":"我的题目";
    }

    @Override
    public void onItemClick(AdapterView<?> arg0, View arg1, int arg2, long arg3) {
        // List taps count the header row; row frames pass the adapter position with no parent.
        if (arg0 != null) arg2 -= mListView.getHeaderViewsCount();
        // Ignores clicks while no data is loaded, and on the header.
        if(selectAble()&&mAdapter.getDatas().size()!=0 && arg2 >= 0) {
            // Example: with one header row, a list tap at position 3 becomes index 2, and a tap on
            // that row's frame already passes 2, so both select the same subject.
            PushSubject sub = (PushSubject) mAdapter.getItem(arg2);
            if (mChechedSubjects.containsKey(sub.getId())) {
                mChechedSubjects.remove(sub.getId());
            } else {
                mChechedSubjects.put(sub.getId(), sub);
            }
            mAdapter.notifyDataSetChanged();
            // Checks the same hooks as getTitle, so the title keeps the format it started with.
            if (selectAble() && !showDeleteImage()) {
                setTitle("已选择(" + mChechedSubjects.size() + ")");
            }
        }
    }
    
    
	
    // Type names other than these four get the layout's plain background.
    private void setSubjectTypeBackground(View view,String subjectType){
    	// Resetting first matters for recycled views: without it a row would keep the previous
    	// subject's type drawable when the new type matches none of the four names.
    	view.setBackgroundResource(R.drawable.res_btn_line);
    	if (subjectType.equals("单选题")) {
    		view.setBackground(getResources().getDrawable(R.drawable.subject_type_xuanze));
		}
    	if (subjectType.equals("多选题")) {
    		view.setBackground(getResources().getDrawable(R.drawable.subject_type_duoxuan));
		}
    	
    	if (subjectType.equals("简答题")) {
    		view.setBackground(getResources().getDrawable(R.drawable.subject_type_jianda));
		}
    	if (subjectType.equals("判断题")) {
    		view.setBackground(getResources().getDrawable(R.drawable.subject_type_panduan));
		}
    }


	@Override
	public void onFloatingActionMenuSelected(FloatingActionButton fab) {
		// Taps on the toggle button itself only open or close the menu and start nothing.
		if (fab.getId()!=R.id.fab_toggle) {

			// Closes the menu before leaving, so it is collapsed when the user returns.
			toggleButton.toggleOff();
			if (fab.getId()== R.id.add_danxuanti) {
				if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
					// Each type button passes its own code (1, 2, 4 or 3). The knowledge branch
					// also passes the "_knowledgePoint" marker and the point. Every add screen
					// overrides onDestroy so that leaving it refreshes this list with any new
					// subjects.
					startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",1,teachscheduleId,point){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
     		}else {
     			startFragment(new NewAddSubjectsPagerFragment(1,teachscheduleId){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
				}
			}else if(fab.getId()== R.id.add_duoxuanti){
				if (!TextUtils.isEmpty(branch) && branch.equals(KNOWLEDGEBRANCH)) {
					startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",2,teachscheduleId,point){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
					
				}else {
					startFragment(new NewAddSubjectsPagerFragment(2,teachscheduleId){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
				}
			}else if(fab.getId()== R.id.add_jiandati){
                if (!TextUtils.isEmpty(branch)&&branch.equals(KNOWLEDGEBRANCH)) {
                	startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",4,teachscheduleId,point){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
				}else {
					startFragment(new NewAddSubjectsPagerFragment(4,teachscheduleId){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
					
				}
			}else if(fab.getId()== R.id.add_panduanti){

                if (!TextUtils.isEmpty(branch)&&branch.equals(KNOWLEDGEBRANCH)) {
                	startFragment(new NewAddSubjectsPagerFragment("_knowledgePoint",3,teachscheduleId,point){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
				}else {
					startFragment(new NewAddSubjectsPagerFragment(3,teachscheduleId){
						@Override
						public void onDestroy() {
							super.onDestroy();
							TeachKnowledgeSubjectsListFragment.this.autoRefreshData();
						}
					});
					
				}
			}
		  
		}
	}
	
	
}
