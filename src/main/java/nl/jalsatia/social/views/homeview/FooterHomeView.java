/*
 * Footer block built from a layout resource. It colors the text from the publish JSON, names the
 * current branch when there is more than one branch, and loads a banner image in the background. A
 * tap anywhere runs the "branch" action. The banner id comes from shared preferences, and the
 * image callback puts the loaded bitmap into the ImageView.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.support.v7.app.AppCompatActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.ActionHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.BranchManager;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

import org.json.JSONObject;

public class FooterHomeView extends HomeViewBaseLayout implements View.OnClickListener {

    private TextView textView;
    private ImageView imageView;

    public FooterHomeView(Context context, JSONObject publishJson) {
        super(context);

        SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(getContext());

        String btnTextColorString = publishJson.optString("btnTextColor", "").trim();
        String btnBackgroundColorString = publishJson.optString("btnBackgroundColor", "").trim();

        // An empty setting gives color 0; an unreadable one makes Color.parseColor throw.
        int btnTextColor = btnTextColorString.length() == 0 ? 0 : Color.parseColor(btnTextColorString);
        if (btnBackgroundColorString.length() != 0) {
            Color.parseColor(btnBackgroundColorString);
        }

        LayoutInflater inflater = LayoutInflater.from(context);

        // With attachToRoot set to true, the layout's views are added to this view, so the
        // findViewById calls below search them.
        View view = inflater.inflate(R.layout.home_view_footer, this, true);

        textView = (TextView)view.findViewById(R.id.textView);
        textView.setTextColor(btnTextColor);
        // With a single branch, the text from the layout is left as it is.
        if (BranchManager.getInstance().getBranchCount() > 1) {
            textView.setText("U bent aangemeld bij " + BranchManager.getInstance().getBranchName());
        }

        imageView = (ImageView)view.findViewById(R.id.imageView);

        RequestImageAsyncTask imageTask = new RequestImageAsyncTask(new RequestDataHandler() {
            @Override
            public void update(Object data) {
                try {
                    // The task delivers a Bitmap typed as Object; any failure while wrapping or
                    // setting it is only logged.
                    Drawable image = new BitmapDrawable(getContext().getResources(), (Bitmap) data);
                    imageView.setImageDrawable(image);
                } catch (Exception ex) {
                    L.e("Update footer image", ex);
                }
            }
        }, getContext());
        // Requests the stored banner id, or id 0 when none is stored, with 96 as the size
        // argument.
        int bannerId = settings.getInt("bannerId", 0);
        imageTask.setRequest(bannerId, 96);
        imageTask.execute();

        // The whole footer is the click target, not only its child views.
        setOnClickListener(this);
    }

    @Override
    public void onClick(View v) {
        ActionHelper.performAction((AppCompatActivity)this.getContext(), "branch");
    }
}
