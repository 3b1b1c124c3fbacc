/*
 * Runs a cross-fading photo slideshow in a home tile. The constructor requests the media list for
 * a branch, and update() fills mediaIdList from its items and starts the ticks through resume().
 * Every three seconds nextPhoto() runs on the timer thread and requests the next image, and the
 * loaded bitmap is posted to the UI thread to fade in over the previous one. pause() and resume()
 * stop and restart the ticks. stop() ends the timer and nulls the list, and later answers and
 * posted images check the list to do nothing.
 */
package nl.jalsatia.social.views.homeview;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.TransitionDrawable;
import android.widget.ImageView;
import android.widget.LinearLayout;

import java.util.ArrayList;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;
import nl.jalsatia.social.network.RequestJsonAsyncTask;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class SlideShowHomeView extends HomeViewBaseLayout implements RequestDataHandler, HomeView {

    private List<Integer> mediaIdList = new ArrayList<>();
    private ImageView imageView;
    private int photoIndex;
    private Timer timer;
    private TimerTask timerTask;

    public SlideShowHomeView(Context context, int branchId) {
        super(context);
        timer = new Timer();
        setAspectRatio(0.5);
        setPadding(0, 0, 0, 0);
        imageView = new ImageView(context);
        LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
        imageView.setLayoutParams(params);
        addView(imageView);
        RequestJsonAsyncTask task = new RequestJsonAsyncTask(this, getContext());
        task.setRequest("servlet/mediarelation?action=list&nativeType=home&nativeId=" + branchId + "&id=" + branchId);
        task.execute();
        // A transparent start image gives the first TransitionDrawable a layer to fade from.
        imageView.setImageDrawable(new ColorDrawable(Color.TRANSPARENT));
    }

    @Override
    public void resume() {
        // The null check keeps repeated calls, such as one from update() and one from a lifecycle
        // resume, from scheduling a second task on the same timer.
        if (timerTask == null) {
            timerTask = new TimerTask() {
                @Override
                public void run() {
                    nextPhoto();
                }
            };
            // The first tick runs at once, then every 3000 ms, on the Timer's background thread.
            timer.schedule(timerTask, 0, 3L * 1000L);
        }
    }

    @Override
    public void pause() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
            // purge() drops the cancelled task from the timer queue, and the timer itself stays
            // usable for the next resume().
            timer.purge();
        }
    }

    @Override
    public void stop() {
        if (timerTask != null) {
            timerTask.cancel();
            timerTask = null;
        }
        timer.cancel();
        timer.purge();
        timer = null;
        if (mediaIdList != null) {
            mediaIdList.clear();
            mediaIdList = null;
        }
        imageView.setImageDrawable(null);
    }

    @Override
    public void update(Object data) {
        JSONObject json = (JSONObject) data;
        // A stopped view has no list and takes no answers.
        if (json != null && mediaIdList != null) {
            // Each new answer replaces the list. If parsing fails partway, the ids read before the
            // error stay and the show still resumes.
            mediaIdList.clear();
            try {
                JSONArray itemJsonArray = json.getJSONArray("items");
                for (int i = 0; i < itemJsonArray.length(); i++) {
                    JSONObject jsonItem = itemJsonArray.getJSONObject(i);
                    mediaIdList.add(jsonItem.getInt("mediaId"));
                }
            } catch (JSONException e) {
                L.e(e);
            }
            resume();
        }
    }

    private void nextPhoto() {
        // photoIndex wraps: with three ids it runs 0, 1, 2, then 3 is reset to 0. It is raised
        // even when the list is empty, and the next call resets it.
        if (photoIndex >= mediaIdList.size())
            photoIndex = 0;
        if (mediaIdList.size() > 0) {
            RequestImageAsyncTask task = new RequestImageAsyncTask(new RequestDataHandler() {
                @Override
                public void update(Object data) {
                    // post() moves the drawable swap onto the view's UI thread.
                    post(new Runnable() {
                        @Override
                        public void run() {
                            // A stopped view shows no more images.
                            if (mediaIdList == null) {
                                return;
                            }
                            Drawable currentDrawable = imageView.getDrawable();
                            // Taking layer 1 of the previous transition, which is the newest
                            // image, keeps one transition from nesting inside another.
                            if (currentDrawable instanceof TransitionDrawable) {
                                currentDrawable = ((TransitionDrawable) currentDrawable).getDrawable(1);
                            }

                            TransitionDrawable td = new TransitionDrawable(
                                    new Drawable[]{currentDrawable,
                                            new BitmapDrawable(getResources(), (Bitmap) data)
                                    });
                            imageView.setImageDrawable(td);
                            // The cross-fade lasts 1000 ms, well within the 3000 ms between ticks.
                            td.startTransition(1000);
                        }
                    });
                }
            }, getContext());
            // The image is requested at 150 dp, converted to pixels for this screen.
            task.setRequest(mediaIdList.get(photoIndex), ViewHelper.scaleDPtoPixel(getContext(), 150));
            task.execute();
        }
        photoIndex++;
    }

}
