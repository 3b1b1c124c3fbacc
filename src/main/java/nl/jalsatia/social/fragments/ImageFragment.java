/*
 * Shows one image chosen from a list of ids passed in the launching intent, with previous and next
 * buttons when the intent supplies the whole id array. selectedId is the shared cursor: the
 * buttons move it to the neighbouring entry of allIds, and fetchData updates the buttons' enabled
 * state and loads that id's bitmap into imageView. onResume triggers the first load, so the image
 * reloads each time the fragment returns to the foreground.
 */
package nl.jalsatia.social.fragments;

import android.annotation.SuppressLint;
import android.app.Fragment;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.os.Build;
import android.os.Bundle;
import android.util.TypedValue;
import android.view.GestureDetector;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import nl.jalsatia.social.R;
import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

public class ImageFragment extends Fragment {

	private GestureDetector detector;
	private ImageView imageView;
	private Button prevButton;
	private Button nextButton;
	private int[] allIds;
	private int selectedId;
	@SuppressLint("InlinedApi")
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// The layout root must be a LinearLayout, since it is cast and the toolbar is inserted as
		// its first child.
		LinearLayout view = (LinearLayout)inflater.inflate(R.layout.activity_image, container, false);
		imageView = (ImageView) view.findViewById(R.id.image);
		// Without an "id" extra the image id is 0.
		selectedId=getActivity().getIntent().getIntExtra("id", 0);
		allIds=getActivity().getIntent().getIntArrayExtra("allids");
		// Without "allids" the buttons stay null, and fetchData skips their state.
		if(allIds!=null){
			RelativeLayout toolbarView = new RelativeLayout(getActivity());
			RelativeLayout.LayoutParams layout = new RelativeLayout.LayoutParams(
			        LayoutParams.MATCH_PARENT, LayoutParams.WRAP_CONTENT);
	    	toolbarView.setBackgroundColor(Color.BLACK);
	    	toolbarView.setLayoutParams(layout);
	    	view.addView(toolbarView,0);
	    	
	    	prevButton = new Button(getActivity());
	    	prevButton.setTextColor(Color.WHITE);
			layout = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 90), LayoutParams.WRAP_CONTENT);
	    	layout.setMargins(5, 5, 5, 5);
			prevButton.setText("Vorige");
	    	prevButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
	    	prevButton.setLayoutParams(layout);
	    	prevButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					// The search starts at index 1 so there is always an entry before the match;
					// with ids {4, 9, 12} and selection 9 the match is at index 1 and the
					// selection becomes 4.
					for(int i=1; i<allIds.length;i++){
						if(allIds[i]==selectedId){
							selectedId=allIds[i-1];
							fetchData();
							break;
						}
					}
					fetchData();
				}
			});
	    	toolbarView.addView(prevButton);

	    	nextButton = new Button(getActivity());
			nextButton.setTextColor(Color.WHITE);
			layout = new RelativeLayout.LayoutParams(ViewHelper.scaleDPtoPixel(getActivity(), 90), LayoutParams.WRAP_CONTENT);
			layout.setMargins(5, 5, 5, 5);
			// Pins the next button to the right edge, while the previous button stays at the left
			// by default.
			layout.addRule(RelativeLayout.ALIGN_PARENT_RIGHT);
			nextButton.setText("Volgende");
	    	nextButton.setTextSize(TypedValue.COMPLEX_UNIT_SP,15);
			nextButton.setLayoutParams(layout);
			nextButton.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View v) {
					L.d("OnNextImage "+allIds.length);
					// The search stops one before the end, so there is always an entry after the
					// match; if the selection is last or not in the array, nothing happens.
					for(int i=0; i<allIds.length-1;i++){
						if(allIds[i]==selectedId){
							selectedId=allIds[i+1];
							fetchData();
							return;
						}
					}

				}
			});
			toolbarView.addView(nextButton);
	    	// The borderless ripple or highlight background needs a theme attribute introduced
	    	// with Honeycomb; if resolving it fails, the buttons keep their default background.
	    	if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB){
				try{
					TypedValue outValue = new TypedValue();
					getActivity().getTheme().resolveAttribute(android.R.attr.selectableItemBackground, outValue, true);
					prevButton.setBackgroundResource(outValue.resourceId);
					nextButton.setBackgroundResource(outValue.resourceId);
				}catch(Exception e){
					L.e("ImageFragment: Could not set selectableItemBackground on prev and next buttons", e);
				}
			}
		}

		return view;

	}

	@Override
	public void onResume() {
		super.onResume();
		fetchData();
	}

	private void fetchData(){
		if(prevButton!=null){
			// The previous button is disabled on the first id, and its text turns black to match
			// the toolbar background.
			boolean enabled= (allIds!=null && allIds.length>0 && allIds[0]!=selectedId);
			prevButton.setEnabled(enabled);
			prevButton.setTextColor(enabled ? Color.WHITE : Color.BLACK);
		}
		if(nextButton!=null){
			// The next button is disabled on the last id in the same way.
			boolean enabled= (allIds!=null && allIds.length>0 && allIds[allIds.length-1]!=selectedId);
			nextButton.setEnabled(enabled);
			nextButton.setTextColor(enabled ? Color.WHITE : Color.BLACK);
		}

		RequestImageAsyncTask fillImage=new RequestImageAsyncTask(new RequestDataHandler() {
			@Override
			public void update(Object data) {
				// The task's result is cast to a Bitmap and shown as it arrives.
				imageView.setImageBitmap((Bitmap)data);
			}
		}, getActivity());
		fillImage.setRequest(selectedId,1200);
		fillImage.execute();
	}

}
