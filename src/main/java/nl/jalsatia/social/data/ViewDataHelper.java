/*
 * Turns JSON objects into ViewData items for list rows. Most factories create a fresh ViewData,
 * copy JSON fields into getViewData() under the R.id of the view that shows them, and set flags or
 * raw objects with setMetaData. The header and detail factories also choose a row layout. The
 * methods are independent static builders with no shared state. On a JSONException the exception
 * is passed to L.e and the ViewData is returned as filled so far, so a row can lack its id or any
 * field read after the failing one.
 */
package nl.jalsatia.social.data;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

import nl.jalsatia.social.R;
import nl.jalsatia.social.helper.L;

import org.json.JSONException;
import org.json.JSONObject;

public class ViewDataHelper {

    /**
     * Builds a row with only the header layout and a header flag set to true, with no id and no
     * view values.
     */
    public static ViewData createHeader(){
        ViewData vd = new ViewData();
        vd.setLayoutId(R.layout.listitem_header);
        vd.setMetaData("header", true);
        return vd;
    }

    /**
     * Unlike the header and detail builders, this sets no layout id. The image is optional:
     * without imageId there is no imageViewInfo entry. A missing id or description throws and
     * leaves the row partly filled.
     */
    public static ViewData createForNews(JSONObject news){
        ViewData vd = new ViewData();
        try {
            vd.setId(news.getInt("id"));

            vd.getViewData().put(R.id.TextViewName, news.getString("description"));
            if (news.has("imageId")){
                vd.getViewData().put(R.id.imageViewInfo, news.getInt("imageId"));
            }
        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForCategory(JSONObject jsonCategory){
        ViewData vd = new ViewData();
        try {
            vd.setId(jsonCategory.getInt("id"));

            vd.getViewData().put(R.id.TextViewName, jsonCategory.getString("name"));
            vd.setMetaData("category", true);
            // optBoolean returns false when the key is missing or can't be read as a boolean, so
            // this line never throws.
            vd.setMetaData("showMap", jsonCategory.optBoolean("showMap", false));
            if (jsonCategory.has("imageId")){
                vd.getViewData().put(R.id.imageViewInfo, jsonCategory.getInt("imageId"));
            }
        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForCatalogItem(JSONObject jsonItem){
        ViewData vd = new ViewData();
        try {
            vd.setId(jsonItem.getInt("id"));

            vd.getViewData().put(R.id.TextViewName, jsonItem.getString("name"));
            if (jsonItem.has("imageId")){
                vd.getViewData().put(R.id.imageViewInfo, jsonItem.getInt("imageId"));
            }

        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForCatalogItemDetailHeader(JSONObject jsonItem) {
        ViewData vd = new ViewData();
        vd.setLayoutId(R.layout.listitem_catalog_item_detail_header);
        try {
            vd.setId(jsonItem.getInt("id"));

            vd.getViewData().put(R.id.textViewTitle, jsonItem.getString("name"));
            // A missing description becomes an empty string, so textViewDescription always gets a
            // value once the name has been read.
            String description = "";
            if (jsonItem.has("description"))
                description = jsonItem.getString("description");
            vd.getViewData().put(R.id.textViewDescription, description);

            if (jsonItem.has("imageId")){
                vd.getViewData().put(R.id.imageView, jsonItem.getInt("imageId"));
            }

            // The media array is stored whole as metadata; without the key no media metadata is
            // set.
            if (jsonItem.has("media")){
                vd.setMetaData("media", jsonItem.getJSONArray("media"));
            }

        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    /**
     * Chapters get no id, unlike the other JSON builders; title is required and text defaults to
     * empty.
     */
    public static ViewData createForCatalogItemDetailChapter(JSONObject jsonChapter) {
        ViewData vd = new ViewData();
        vd.setLayoutId(R.layout.listitem_catalog_item_detail_chapter);
        try {
            vd.getViewData().put(R.id.textViewTitle, jsonChapter.getString("title"));
            String text = "";
            if (jsonChapter.has("text"))
                text = jsonChapter.getString("text");
            vd.getViewData().put(R.id.textViewDescription, text);

            if (jsonChapter.has("imageId")){
                vd.getViewData().put(R.id.imageView, jsonChapter.getInt("imageId"));
                // The size hint is set only together with an image, so imagePixel is present
                // exactly when imageView is.
                vd.setMetaData("imagePixel", Constants.INFO_ARTICLE_PART_IMAGE_SIZE);
            }

        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForCatalogItemDetailFooter(JSONObject jsonItem) {
        ViewData vd = new ViewData();
        vd.setLayoutId(R.layout.listitem_catalog_item_detail_footer);
        try {

            // Price text is added only for a positive price, so a missing, zero or negative price
            // leaves the footer without textViewPrice. String.format uses the default locale, so
            // 12.5 gives "Prijs: € 12.50" with a decimal point, or "12,50" in a comma locale.
            if (jsonItem.has("price") && jsonItem.getDouble("price") > 0)
                vd.getViewData().put(R.id.textViewPrice, "Prijs: \u20AC " + String.format("%.2f", jsonItem.getDouble("price")));

        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForArticleHeader(JSONObject jsonArticleHeader){
        ViewData vd = new ViewData();
        vd.setLayoutId(R.layout.listitem_article_header);
        try {
            vd.setId(jsonArticleHeader.getInt("id"));

            vd.getViewData().put(R.id.textViewNewsHeader, jsonArticleHeader.getString("description"));

            String text = jsonArticleHeader.getString("text");

            String url;
            int pos1, pos2;
            String youtubeId = null, text2=null;

            if (text != null){
                // short
                url = "http://youtu.be/";
                // Three prefixes are tried in order: the http short link, the http full watch URL,
                // then the https short link. The first one found wins, and pos2 marks the index
                // just after it.
                pos1 = text.indexOf(url);
                pos2 = pos1 + url.length();

                // full
                if (pos1 == -1){
                    url = "http://www.youtube.com/watch?v=";
                    pos1 = text.indexOf(url);
                    pos2 = pos1 + url.length();

                    // short https
                    if (pos1 == -1){
                        url = "https://youtu.be/";
                        pos1 = text.indexOf(url);
                        pos2 = pos1 + url.length();
                    }
                }

                // The id runs from just after the prefix to the first newline or space, whichever
                // comes first, and the rest after that separator becomes text2. If neither
                // follows, the id takes the rest of the text and text2 stays null, so no
                // textViewNewsBody2 entry is made.
                if (pos1 > -1){
                    pos1 = pos2;
                    int pos1Space = text.indexOf(' ', pos1);
                    int pos1New = text.indexOf('\n', pos1);
                    if (pos1New > -1 && (pos1Space == -1 || pos1New < pos1Space)){
                        youtubeId = text.substring(pos1, pos1New);
                        text2 = text.substring(pos1New+1);
                    }
                    else if (pos1Space > -1){
                        youtubeId = text.substring(pos1, pos1Space);
                        text2 = text.substring(pos1Space+1);
                    }
                    else{
                        youtubeId = text.substring(pos1);
                    }

                    text = text.substring(0, pos2-url.length());
                }
            }

            vd.getViewData().put(R.id.textViewNewsBody, text);
            // youtubeId is always set as metadata, and it is null when no link was found.
            vd.setMetaData("youtubeId", youtubeId);
            if (text2 != null)
                vd.getViewData().put(R.id.textViewNewsBody2, text2);

            if (jsonArticleHeader.has("imageId")){
                vd.getViewData().put(R.id.imageView, jsonArticleHeader.getInt("imageId"));
                vd.setMetaData("imagePixel", Constants.INFO_ARTICLE_HEADER_IMAGE_SIZE);
            }
        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    /**
     * Same shape as createForNews, but with article view ids, the full text and the part image
     * size hint.
     */
    public static ViewData createForArticle(JSONObject jsonArticle){
        ViewData vd = new ViewData();
        try {
            vd.setId(jsonArticle.getInt("id"));

            vd.getViewData().put(R.id.ArticleTextViewName, jsonArticle.getString("description"));

            String text = jsonArticle.getString("text");
            vd.getViewData().put(R.id.ArticleTextViewDetail, text);

            if (jsonArticle.has("imageId")){
                vd.getViewData().put(R.id.ArticleImageViewArticle, jsonArticle.getInt("imageId"));
                vd.setMetaData("imagePixel", Constants.INFO_ARTICLE_PART_IMAGE_SIZE);
            }
        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForQuestion(JSONObject jsonQuestion){
        ViewData vd = new ViewData();
        try {

            // The whole question object is stored before the id is read, so it is kept even when
            // getInt("id") throws.
            vd.setMetaData("question", jsonQuestion);
            vd.setId(jsonQuestion.getInt("id"));

            vd.getViewData().put(R.id.TextViewQuestionName, jsonQuestion.getString("name"));
            vd.getViewData().put(R.id.TextViewQuestionDescription, jsonQuestion.getString("description"));

            if (jsonQuestion.has("imageId")){
                vd.getViewData().put(R.id.imageViewInfo, jsonQuestion.getInt("imageId"));
            }
        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForMessage(JSONObject jsonMessage){
        ViewData vd = new ViewData();
        try {
            Calendar calendar = Calendar.getInstance();

            // datetime is a string of epoch milliseconds. If it isn't a whole number,
            // Long.parseLong throws NumberFormatException, which the JSONException catch does not
            // take, so it reaches the caller. Zero or a negative value skips the date view.
            Long datetime = Long.parseLong(jsonMessage.getString("datetime"));
            if (datetime > 0) {
                calendar.setTimeInMillis(datetime);
                // The pattern gives an unpadded day, the full month name in the device locale and
                // 24-hour time.
                SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
                vd.getViewData().put(R.id.textViewMessageDate, format.format(calendar.getTime()));
            }

            // The subject may be missing or JSON null; either way the title becomes an empty
            // string.
            vd.getViewData().put(R.id.textViewMessageTitle, jsonMessage.has("subject") && !jsonMessage.isNull("subject") ? jsonMessage.getString("subject") : "");
            vd.getViewData().put(R.id.textViewMessageBody, jsonMessage.getString("message"));
        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

    public static ViewData createForReceipt(JSONObject jsonReceipt){
        ViewData vd = new ViewData();
        try {
            Calendar calendar = Calendar.getInstance();

            // Same date handling as createForMessage but read from the date key. Because this runs
            // before the id is read, a failure here leaves the receipt without an id.
            Long datetime = Long.parseLong(jsonReceipt.getString("date"));
            if (datetime > 0) {
                calendar.setTimeInMillis(datetime);
                SimpleDateFormat format = new SimpleDateFormat("d MMMM yyyy HH:mm", Locale.getDefault());
                vd.getViewData().put(R.id.TextViewDate, format.format(calendar.getTime()));
            }

            vd.setId(jsonReceipt.getInt("id"));
            // isNull is true for a missing key as well as for JSON null, and then the text is
            // "0.00" without the euro sign. Otherwise a total of 7.5 gives "€ 7.50".
            vd.getViewData().put(R.id.TextViewTotal, !jsonReceipt.isNull("total") ? String.format("\u20AC %.2f", jsonReceipt.getDouble("total")) : "0.00");
            // The whole receipt is stored as its JSON string alongside the display values.
            vd.setMetaData("receiptJson", jsonReceipt.toString());

        } catch (JSONException e) {
            L.e("", e);
        }
        return vd;
    }

}
