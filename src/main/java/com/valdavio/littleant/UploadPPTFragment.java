/*
 * Lists files under /mnt/ whose names end in .ppt, .doc, .mp4, .pptx or .pdf, lets the user tick
 * one row, and posts that file as a multipart body to App.UPLOAD_URL_NEW. onActivityPrepared
 * starts a background task that fills the shared datas list through the recursive getFiles, then
 * copies it into the adapter on the UI thread. onItemClick keeps at most one row selected, and the
 * action-bar right text starts the upload of the selected row. The selection flag lives on each
 * ItemData, so the adapter redraws checkboxes from the data alone.
 */
package com.valdavio.littleant;

import android.content.Context;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.valdavio.littleant.base.BaseFragment;
import com.valdavio.littleant.ui.adapter.EXBaseAdapter;
import com.valdavio.littleant.utils.ExAsyncTask;
import com.valdavio.littleant.utils.ToastUtils;
import com.valdavio.littleant.widget.ExSwipeRefreshLayout;
import com.lidroid.xutils.HttpUtils;
import com.lidroid.xutils.exception.HttpException;
import com.lidroid.xutils.http.RequestParams;
import com.lidroid.xutils.http.ResponseInfo;
import com.lidroid.xutils.http.callback.RequestCallBack;
import com.lidroid.xutils.http.client.HttpRequest;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

public class UploadPPTFragment extends BaseFragment implements AdapterView.OnItemClickListener
{
	protected ListView mListView;
	private ExSwipeRefreshLayout mPullToRefreshView;
	private UploadPPTAdapter uploadPPTAdapter;
	
	/**
	 * Written only by getFiles on the background thread and read once in onPostExecute, after the
	 * scan has finished; nothing in this class clears it.
	 */
	private List<ItemData> datas = new ArrayList<UploadPPTFragment.ItemData>();
	
	@Override
	public View onCreateContentView(LayoutInflater inflater, ViewGroup container) 
	{
		ViewGroup rootView = (ViewGroup) LayoutInflater.from(container.getContext()).inflate(com.valdavio.littleant.teacher.R.layout.ex_homowork_layout, container, false);
		mPullToRefreshView = (ExSwipeRefreshLayout) rootView.findViewById(com.valdavio.littleant.teacher.R.id.pull_to_refresh);
		mListView = (ListView) rootView.findViewById(com.valdavio.littleant.teacher.R.id.list_view);
		// Row taps go to onItemClick, which moves the single selection.
		mListView.setOnItemClickListener(this);
		return rootView;
	}

	@Override
	protected void onActivityPrepared(Bundle savedInstanceState) 
	{
		setRightText("上传");
		mPullToRefreshView.setCanRefresh(true);
		uploadPPTAdapter = new UploadPPTAdapter();
		mListView.setAdapter(uploadPPTAdapter);
		// The directory walk runs off the UI thread; the loading indicator is shown in
		// onPreExecute and dismissed only after the results reach the adapter.
		ExAsyncTask<Void> task = new ExAsyncTask<Void>() 
		{
			@Override
			public void onPreExecute() 
			{
				super.onPreExecute();
				showLoading();
			}

			@Override
			public Void doInBackground() 
			{
				getFiles(new File("/mnt/"));
				return null;
			}
			
			@Override
			public void onPostExecute(Void result) 
			{
				super.onPostExecute(result);
				// onPostExecute runs after doInBackground returns, so datas is complete when it is
				// handed to the adapter here.
				uploadPPTAdapter.addAll(datas);
				dismissLoading();
			}
		};
		task.execute();
		
		getRightText().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v)
			{
				//上传ppt
				List<ItemData> datas = uploadPPTAdapter.getDatas();
				
				// Each selected row gets its own HttpUtils request, but onItemClick leaves at most
				// one row selected, so at most one upload starts per tap.
				for(int i=0; i<datas.size(); i++)
				{
					if(datas.get(i).isSelected())
					{
						HttpUtils httpUtils = new HttpUtils();
						RequestParams requestParams = new RequestParams();
						
						File file = new File(datas.get(i).getPptPath());
						// The body carries the file itself under "file" and its bare name, without
						// directories, under "fileName".
						requestParams.addBodyParameter("file", file);
						requestParams.addBodyParameter("fileName", file.getName());
						httpUtils.send(HttpRequest.HttpMethod.POST, App.UPLOAD_URL_NEW, requestParams, new RequestCallBack<String>() 
						{
							@Override
							public void onStart() 
							{
								super.onStart();
								showLoading();
							}
							@Override
							public void onSuccess(ResponseInfo<String> responseInfo) 
							{
								dismissLoading();
								ToastUtils.getInstance(getActivity()).show("上传成功");
								// A success closes the fragment; a failure only dismisses the
								// loading indicator and shows a toast, so the screen stays open
								// and the user can tap upload again.
								finish();
							}
							@Override
							public void onFailure(HttpException error, String msg) 
							{
								dismissLoading();
								ToastUtils.getInstance(getActivity()).show("上传失败");
							}
						});
					}
				}
				
			}
		});
		
		// The logo area of the action bar acts as a back button.
		getLogoContainer().setOnClickListener(new View.OnClickListener()
		{
			@Override
			public void onClick(View v) 
			{
				back();
			}
		});
	}

	@Override
	protected boolean hasActionBar() 
	{
		return true;
	}
	
	@Override
	public String getTitle(Context context) 
	{
		return "上传教案";
	}
	
	/**
	 * Depth-first walk: matching files are appended in listFiles order and each directory is
	 * descended at once. A null result from listFiles (unreadable path or not a directory) or an
	 * empty one ends that branch without error. Example: /mnt/a/b.pdf and /mnt/c.txt add one
	 * entry, named "b.pdf", with path "/mnt/a/b.pdf".
	 */
	public void getFiles(File file)
	{
	    File[] fs = file.listFiles();  
	    if(fs != null && fs.length > 0)
	    {  
	    	for(int i=0; i<fs.length; i++) 
	        {  
	            File f = fs[i]; 
	            if(!f.isDirectory())  
	            {  
	            	if(isJiaoAn(f))
	        		{
	            		datas.add(new ItemData(f.getName(),f.getAbsolutePath()));
					}
	            }
	            else
	            {
	            	getFiles(f);  
	            }  
	        }	    	
	    }  
	}  

	@Override
	public void onItemClick(AdapterView<?> parent, View view, int position, long id) 
	{
		// Clearing every flag before setting the tapped one keeps the selection single;
		// notifyDataSetChanged then makes getView redraw every checkbox image.
		ItemData itemData = uploadPPTAdapter.getItem(position);
		
		for(int i=0; i<uploadPPTAdapter.getDatas().size(); i++)
		{
			uploadPPTAdapter.getDatas().get(i).setIsSelected(false);
		}
		itemData.setIsSelected(true);
		uploadPPTAdapter.notifyDataSetChanged();
		
	}
	
	/**
	 * The test is on the lower-cased file name, so case does not matter: "Lesson.PPTX" becomes
	 * "lesson.pptx" and matches, while "notes.docx" does not, because ".doc" is not its suffix.
	 */
	public static boolean isJiaoAn(File item)
	{
		String path = item.getName().toLowerCase();
		if(path.endsWith(".ppt")
				|| path.endsWith(".doc")
				|| path.endsWith(".mp4")
				|| path.endsWith(".pptx")
				|| path.endsWith(".pdf"))
		{
			return true;
		}
		else
		{
			return false;
		}
	}
	
	/**
	 * One list row: display name, absolute path used for upload, and the selection flag that
	 * getView reads on every bind.
	 */
	public static class ItemData
	{
		public String pptName;
		private String pptPath;
		public boolean isSelected;
		
		public boolean isSelected()
		{
			return isSelected;
		}

		public void setIsSelected(boolean isSelected)
		{
			this.isSelected = isSelected;
		}

		public String getPptPath() 
		{
			return pptPath;
		}

		public String getPptName() 
		{
			return pptName;
		}

		public ItemData(String pptName,String pptPath)
		{
			this.pptPath = pptPath;
			this.pptName = pptName;
		}
	}

	private class UploadPPTAdapter extends EXBaseAdapter<ItemData>
	{
		@Override
		public View getView(int position, View convertView, ViewGroup parent) 
		{
			// A holder is built only for a newly inflated row; recycled rows reuse the one stored
			// in their tag.
			if (convertView == null) {
				ViewHolder viewHolder = new ViewHolder();
				convertView = LayoutInflater.from(getActivity()).inflate(com.valdavio.littleant.teacher.R.layout.ex_upload_ppt, parent, false);
				viewHolder.check = (ImageView) convertView.findViewById(com.valdavio.littleant.teacher.R.id.check_upload);
				viewHolder.pptName = (TextView)convertView.findViewById(com.valdavio.littleant.teacher.R.id.pptName);
				convertView.setTag(viewHolder);
			}
			ViewHolder holder = (ViewHolder)convertView.getTag();
			holder.pptName.setText(getItem(position).getPptName());
			// The checkbox image is set on every bind in both branches, since a recycled row still
			// shows the image of whatever row it held before.
			if(getItem(position).isSelected())
			{
				holder.check.setImageResource(com.keyboard.view.R.drawable.new_checkbox_checked);
			}
			else
			{
				holder.check.setImageResource(com.keyboard.view.R.drawable.new_checkbox_dischecked);
			}
			
			return convertView;
		}
		
		
		class ViewHolder
		{
			TextView pptName;
			ImageView check;
		}
		
	}
	
}
