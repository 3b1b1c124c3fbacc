package nl.jalsatia.social.custom.viewtopay;

import android.app.Fragment;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;

import nl.jalsatia.social.R;
import nl.jalsatia.social.main.FragmentHelper;

/**
 * Entry screen for the view-to-pay module; its button opens the "scanner" activity.
 */
public class ViewToPayFragment extends Fragment {
	/**
	 * Called to have the fragment instantiate its user interface view. This is optional, and non-graphical 
	 * fragments can return null (which is the default implementation). This will be called between
	 * onCreate(Bundle) and onActivityCreated(Bundle). If you return a View from here, you will later be called 
	 * in onDestroyView() when the view is being released.
	 */
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View mainView = inflater.inflate(R.layout.viewtopay_fragment_layout, null);
		ImageButton imageButton = (ImageButton)mainView.findViewById(R.id.startScannerButton);
		imageButton.setOnClickListener(new View.OnClickListener() {
		    @Override
		    public void onClick(View v) {
		    	// getActivity() is read at click time, so the current host is used; it returns
		    	// null once the fragment is detached.
		    	FragmentHelper.startActivity("scanner", getActivity());
		    }
		});
		return mainView;
	}
}
