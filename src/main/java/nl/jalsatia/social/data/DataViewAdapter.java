/*
 * Renders a list of ViewData items for a ListView. getView inflates a layout for each row, then
 * walks the item's table of view ids to values and binds each value by its type and by the kind of
 * view found under that id. Images are fetched asynchronously and kept in one shared cache keyed
 * by URL or by image id as text. Each finished fetch calls notifyDataSetChanged so that rows are
 * rebuilt from the cache. Subclasses supply the RequestDataHandler update method and may override
 * onImageClick.
 */
package nl.jalsatia.social.data;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.preference.PreferenceManager;
import android.text.Spanned;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.ToggleButton;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import nl.jalsatia.social.ViewHelper;
import nl.jalsatia.social.network.RequestDataHandler;
import nl.jalsatia.social.network.RequestImageAsyncTask;

/**
 * Can hold a list of objects (contact, product, faq, etc.)
 * that has to be displayed in listview.
 * 
 */
public abstract class DataViewAdapter extends BaseAdapter implements ListAdapter, RequestDataHandler {
	/**
	 * Must match the literal key that ViewData.getLayoutId and setLayoutId use, so that both read
	 * the same per-item layout override.
	 */
	public static final String METADATA_LAYOUT_ID = "MetaDataLayoutId";
	
	protected ArrayList<ViewData> items = new ArrayList<ViewData>();
	/**
	 * Holds fetched bitmaps. An integer id maps to null while its fetch is pending, which blocks
	 * repeat requests for it.
	 */
	private HashMap<String, Bitmap> images = new HashMap<String, Bitmap>();
	
	/**
	 * Default row layout, used when an item has no layout override.
	 */
	private int listViewItemId;
	protected Activity activity;

	public DataViewAdapter(Activity activity, int listViewItemId) {
		super();
		this.activity = activity;
		this.listViewItemId = listViewItemId;
	}
	
	/**
	 * Returns null both for an unknown id and for an id whose fetch is still pending.
	 */
	public Bitmap getImageFromCache(int imageId) {
		Bitmap image = null;
		// images are cached under the string form of their id
		String key = imageId + "";
		if (images.containsKey(key)) {
			image = images.get(key);
		}
		return image;
	}
	
	/**
	 * Returns the live list, so changes made through it show after notifyDataSetChanged.
	 */
	public List<ViewData> getViewData() {
		return items;
	}
	
	@Override
	public int getCount() {
		return items.size();
	}

	@Override
	public Object getItem(int position) {
		return items.get(position);
	}

	@Override
	public long getItemId(int position) {
		return items.get(position).getId();
	}
	
	/**
	 * Linear scan that returns the first item with this id, or null when none matches.
	 */
	public ViewData getItemById(int id) {
		ViewData returnValue = null;
		for(int i = 0; i < items.size(); i++) {
			if (items.get(i).getId() == id) {
				returnValue = items.get(i);
				break;
			}
		}
		return returnValue;
	}
	
	/**
	 * The recycled view argument is ignored, and a fresh row is inflated on every call.
	 */
	@Override
	public View getView(int position, View viewNotUsed, ViewGroup parent) {
		ViewData viewData = items.get(position);
		int viewId = listViewItemId;
		
		if (viewData.getMetaDataInteger(METADATA_LAYOUT_ID) != null) {
			viewId = viewData.getMetaDataInteger(METADATA_LAYOUT_ID);
		}
		
		View newView = activity.getLayoutInflater().inflate(viewId, parent, false);
		
		// A value is left unbound when no branch below matches it, or when its view is missing or
		// of another kind.
		for (Map.Entry<Integer, Object> e : viewData.getViewData().entrySet()) {
			Object value = e.getValue();
			if (value instanceof String || value instanceof Spanned) {
				View dataView = newView.findViewById(e.getKey());
				
				if (dataView instanceof TextView) {
					
					TextView textView = (TextView) dataView;
					// The font preference holds an asset path; when it is unset the layout's own
					// typeface is kept. Without a bold font, bold text keeps the regular one.
					SharedPreferences settings = PreferenceManager.getDefaultSharedPreferences(activity);
					String typeFacePath = settings.getString(Constants.SETTING_TEXT_FONT, null);
					if (typeFacePath != null) {
						Typeface currentTypeFace = textView.getTypeface();
						Typeface typeFace = null;
						if (currentTypeFace != null && currentTypeFace.getStyle() == Typeface.BOLD) {
							typeFacePath = settings.getString(Constants.SETTING_TEXT_FONT_BOLD, typeFacePath);
							typeFace =  Typeface.createFromAsset(activity.getAssets(), typeFacePath);
						} else {
							typeFace =  Typeface.createFromAsset(activity.getAssets(), typeFacePath);
						}
						textView.setTypeface(typeFace);
					}
					if (textView != null && value != null) {
						if (value instanceof Spanned) {
							textView.setText((Spanned)value);
						} else {
							textView.setText(value.toString());
						}
					}
				} else if (dataView instanceof ImageView) {
					final ImageView imageView = (ImageView) dataView;
					String imageUrl = (String) value;
					// URL images get no placeholder in the cache, so each redraw before the
					// download finishes starts another request for the same URL.
					if (images.containsKey(imageUrl)) {
						imageView.setImageBitmap(images.get(imageUrl));
					} else {
						final String url = imageUrl;
						RequestImageAsyncTask task = 
								new RequestImageAsyncTask(new RequestDataHandler() {
									
									@Override
									public void update(Object data) {
										imageView.setImageBitmap((Bitmap)data);
										// Caching the bitmap before notifyDataSetChanged lets the
										// rebuilt row find it instead of starting a new request.
										images.put(url, (Bitmap)data);
										notifyDataSetChanged();
									}
								}, activity);
						task.setRequest(imageUrl);
						task.execute();
					}
				}
			} else {
				if (value instanceof Boolean) {
					View dataView = newView.findViewById(e.getKey());
					if (dataView instanceof ToggleButton) {
						ToggleButton button = (ToggleButton) dataView;
						button.setChecked((Boolean)value);
					} else if (dataView instanceof CheckBox) {
						CheckBox checkBox = (CheckBox) dataView;
						checkBox.setChecked((Boolean)value);
					}
				} else if (value instanceof File) {
					View dataView = newView.findViewById(e.getKey());
					if (dataView instanceof ImageView) {
						ImageView view = (ImageView) dataView;
						// The file is decoded from disk on every getView call, because file images
						// are not cached.
						Bitmap bm = BitmapFactory.decodeFile(((File)value).getAbsolutePath());
						view.setImageBitmap(bm);
					}
				} else if (value instanceof Drawable) {
					View dataView = newView.findViewById(e.getKey());
					if (dataView instanceof ImageView) {
						ImageView imageView = (ImageView) dataView;
						imageView.setImageDrawable((Drawable)value);
					}
				} else if (value instanceof Integer) {
					View dataView = newView.findViewById(e.getKey());
					if (dataView instanceof SeekBar) {
						SeekBar seekBar = (SeekBar) dataView;
						seekBar.setProgress((Integer)value);
					} else if (dataView instanceof ImageView) {
						final ImageView view = (ImageView) dataView;
						final Integer imageId = (Integer) value;
						// Optional per-item size passed to fetchImage; null means the default of
						// 70.
						Integer imagePixel = viewData.getMetaDataInteger("imagePixel");
						
						if (images.containsKey(imageId+"")) {
							view.setImageBitmap(images.get(imageId+""));
							// A cached image gets a click handler only when the layout marks its
							// view clickable, while the fetch callback below adds one regardless.
							if (view.isClickable()) {
								final int imageClickId = imageId;
								view.setOnClickListener(new View.OnClickListener() {
												
									@Override
									public void onClick(View v) {
										onImageClick(imageClickId);
									}
								});
							}
						} else {
							// Reserving the key with null first makes later getView calls for the
							// same id, such as during scrolling, take the cache branch instead of
							// fetching again. Those rows show no image until the bitmap arrives.
							images.put(imageId+"", null);
							fetchImage(new RequestDataHandler() {
								
								@Override
								public void update(Object data) {
									if (view != null) {
										view.setImageBitmap((Bitmap)data);
										final int imageClickId = imageId;
										view.setOnClickListener(new View.OnClickListener() {
														
											@Override
											public void onClick(View v) {
												onImageClick(imageClickId);
											}
										});
										
										images.put(imageId+"", (Bitmap)data);
										// Rebuilds the rows, so every other view showing this id,
										// which was drawn with the null placeholder, now gets the
										// bitmap.
										DataViewAdapter.this.notifyDataSetChanged();
									}
								}
								
							}, activity, imageId, imagePixel);
						}
					}
				}
			}
		}
		
		return newView;
	}
	
	/**
	 * Starts an asynchronous request for the image with this id, at a size found by passing
	 * imagePixel, or 70 when it is null, through ViewHelper.scaleDPtoPixel. The result is
	 * delivered to dataHandler.update.
	 */
	public static void fetchImage(RequestDataHandler dataHandler, Context context, Integer imageId, Integer imagePixel) {
		RequestImageAsyncTask task = new RequestImageAsyncTask(dataHandler, context);
		if (imagePixel != null) {
			task.setRequest(imageId, ViewHelper.scaleDPtoPixel(context, imagePixel));
		} else {
			task.setRequest(imageId, ViewHelper.scaleDPtoPixel(context, 70));
		}
		task.execute();
	}

	/**
	 * Empty hook called with the image id when a bound image view is clicked. Subclasses override
	 * it.
	 */
	protected void onImageClick(int imageId) {
		
	}
}
