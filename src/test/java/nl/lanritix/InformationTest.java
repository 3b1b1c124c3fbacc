/*
 * Robolectric tests of the information screens: a branch's news list, an article opened from a
 * notification action with its parts, image and video, and a help article with a close button.
 * Screens are started either by clicking home buttons or by intents carrying an "activity" name
 * plus id or type extras. Each step waits for the backend's answer before reading list rows.
 */
package nl.lanritix;

import static nl.lanritix.AppTestSupport.list;
import static nl.lanritix.AppTestSupport.row;
import static nl.lanritix.AppTestSupport.text;
import static nl.lanritix.AppTestSupport.waitUntil;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.ImageView;
import android.widget.ListView;

import com.google.android.youtube.player.YouTubePlayerFragment;

import java.util.ArrayList;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.FragmentFactory;
import nl.jalsatia.social.main.BasePortraitActivity;

@RunWith(RobolectricTestRunner.class)
public class InformationTest {

    @Test
    public void newsButtonListsTheBranchNewsNewestFirstAndOpensAnArticle() throws Exception {
        MainActivity home = AppTestSupport.startWithBranch().get();
        // The left button of row 1 on the home screen opens the news list.
        home.findViewById(R.id.textViewLeftRow1).performClick();
        BasePortraitActivity newsList = AppTestSupport.startNext(home);

        ListView list = list(newsList);
        // Branch 1001 has two news items, and the expected order puts "Winterbanden actie" first.
        waitUntil("the news", () -> list.getAdapter().getCount() == 2);
        assertEquals("Winterbanden actie", text(row(list, 0), R.id.TextViewName));
        assertEquals("Nieuwe openingstijden", text(row(list, 1), R.id.TextViewName));

        // Clicking the second row must start the information screen for article 201.
        list.performItemClick(row(list, 1), 1, 0);
        Intent article = shadowOf(newsList).getNextStartedActivity();
        assertEquals("information", article.getStringExtra("activity"));
        assertEquals(201, article.getIntExtra("id", 0));

        // the other branch has no news
        PreferenceManager.getDefaultSharedPreferences(newsList).edit().putInt("branchId", 1002).commit();
        // The new branch id is committed before this screen is built, so its request asks for id
        // 1002. Once that answer is in, the list must be empty.
        BasePortraitActivity otherBranch = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "informationlist").putExtra("type", "news")).setup().get();
        AppTestSupport.waitForAnswer("servlet/info?type=news&id=1002");
        assertEquals(0, list(otherBranch).getAdapter().getCount());

        // a contest list whose library is not in this build shows nothing
        BasePortraitActivity contest = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "informationlist").putExtra("type", "freshfm_contest")).setup().get();
        // For this type the factory returns null, and the screen ends up with no fragment in
        // mainContent.
        assertNull(contest.getFragmentManager().findFragmentById(R.id.mainContent));
        assertNull(FragmentFactory.createFragmentForAction("informationlist", "freshfm_contest"));
    }

    @Test
    public void notificationOpensTheArticleWithItsPartsVideoAndCloseButton() throws Exception {
        AppTestSupport.backend();
        // Only the branch id is set here. The home is started with an action and an id extra
        // naming article 202, and the article screen must be the next activity it starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit().putInt("branchId", 1001).commit();
        MainActivity home = Robolectric.buildActivity(MainActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MainActivity.class).setAction("ShowInformation202").putExtra("id", 202)).setup().get();
        BasePortraitActivity articleScreen = AppTestSupport.startNext(home);
        AppTestSupport.waitForBranch();

        ListView list = list(articleScreen);
        // The article shows as three rows: header, one part, and a detail line.
        waitUntil("the article", () -> list.getAdapter().getCount() == 3);
        assertEquals("Winterbanden actie", text(row(list, 0), R.id.textViewNewsHeader));
        // The article body is spread over two text views, and the first one keeps its trailing
        // space.
        assertEquals("Bekijk de video ", text(row(list, 0), R.id.textViewNewsBody));
        assertEquals("over het wisselen van banden.", text(row(list, 0), R.id.textViewNewsBody2));
        assertEquals("Korting", text(row(list, 1), R.id.ArticleTextViewName));
        assertEquals("Maak een afspraak via de app.", text(row(list, 2), R.id.ArticleTextViewDetail));
        waitUntil("the part image", () -> ((ImageView) row(list, 1).findViewById(R.id.ArticleImageViewArticle)).getDrawable() != null);

        // The video player is a child fragment of the article fragment, tagged with the video id,
        // and it must have cued that same id.
        waitUntil("the video", () -> {
            YouTubePlayerFragment player = (YouTubePlayerFragment) articleScreen.getFragmentManager().findFragmentById(R.id.mainContent)
                    .getChildFragmentManager().findFragmentByTag("abc123XYZ");
            return player != null && "abc123XYZ".equals(player.getCuedVideoId());
        });

        BasePortraitActivity help = Robolectric.buildActivity(BasePortraitActivity.class,
                new Intent().putExtra("activity", "information").putExtra("id", 203).putExtra("showCloseButton", true)).setup().get();
        ArrayList<View> close = new ArrayList<>();
        help.getWindow().getDecorView().findViewsWithText(close, "Sluiten", View.FIND_VIEWS_WITH_TEXT);
        close.get(0).performClick();
        assertTrue(help.isFinishing());
    }
}
