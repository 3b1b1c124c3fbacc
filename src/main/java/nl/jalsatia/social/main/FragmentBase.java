/*
 * Registers each fragment with the BranchManager singleton in onCreate and removes it in
 * onDestroy, so the singleton never keeps a destroyed fragment. onBranchSelected does nothing
 * unless a subclass overrides it.
 */
package nl.jalsatia.social.main;

import android.app.Fragment;
import android.os.Bundle;

import org.json.JSONObject;

/**
 * A fragment that hears of branch selections while it lives.
 */
public class FragmentBase extends Fragment implements BranchManager.BranchListener {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		BranchManager.getInstance().addBranchListener(this);
	}

	@Override
	public void onDestroy() {
		BranchManager.getInstance().removeBranchListener(this);
		super.onDestroy();
	}

	@Override
	public void onBranchSelected(JSONObject jsonBranch) {
	}
}
