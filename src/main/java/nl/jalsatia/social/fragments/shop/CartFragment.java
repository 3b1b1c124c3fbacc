/*
 * Shows the shopping cart held by the CartManager singleton and rebuilds its rows whenever the
 * cart reports a change. The rows are a title header, one row per order item, a shipping picker, a
 * total footer, an account button and, for registered users, an order button. Row clicks either
 * place the order or open LoginFragment, and a successful login result is passed back to
 * CartManager. getView wires each item's plus and minus buttons and the shipping spinner straight
 * to CartManager, which then notifies the listener and causes a rebuild.
 */
package nl.jalsatia.social.fragments.shop;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.Spinner;

import nl.jalsatia.social.R;
import nl.jalsatia.social.data.DataViewAdapter;
import nl.jalsatia.social.data.ViewData;
import nl.jalsatia.social.fragments.ListFragmentBase;
import nl.jalsatia.social.fragments.login.LoginFragment;
import nl.jalsatia.social.helper.L;
import nl.jalsatia.social.main.FragmentHelper;
import nl.jalsatia.social.main.ThemeHelper;

public class CartFragment extends ListFragmentBase
{
	private static final int REQUEST_ACCOUNT = 1;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		setListAdapter(new JSONAdapter(this.getActivity(), R.layout.listitem_cart_item));
		return super.onCreateView(inflater, container, savedInstanceState);
	}

	@Override
	public void fetchData()
	{
		try
		{
			// The list is filled only from this listener; each cart change calls update with the
			// manager itself.
			CartManager.getInstance(getActivity()).addCartListener(new CartManager.CartListener()
			{
				@Override
				public void onCartChanged(CartManager cartManager)
				{
					jsonAdapter.update(cartManager);
				}
			});
		}
		catch (Exception e)
		{
			L.e("CartFragment.fetchData", e);
		}
	}

	@Override
	public void onItemClick(int id, ViewData viewdata)
	{
		// Boolean.TRUE.equals treats missing metadata as false, so the header, item, shipping and
		// footer rows do nothing when clicked.
		if (Boolean.TRUE.equals(viewdata.getMetaData("pay")))
			CartManager.getInstance(getActivity()).pay();
		else if (Boolean.TRUE.equals(viewdata.getMetaData("account")))
			FragmentHelper.startActivityForResult(LoginFragment.class, getActivity(), REQUEST_ACCOUNT);
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data)
	{
		super.onActivityResult(requestCode, resultCode, data);

		if (resultCode == Activity.RESULT_OK)
			switch (requestCode)
			{
			case REQUEST_ACCOUNT:
				try
				{
					// Lets the cart react to the changed login state; rows are rebuilt only if
					// that triggers a cart change.
					CartManager.getInstance(getActivity()).loginChanged();

				}
				catch (Exception e)
				{
					L.e("AccountFragment.onActivityResult", e);
				}

				break;
			}
	}

	public class JSONAdapter extends DataViewAdapter
	{
		public JSONAdapter(Activity activity, int listViewItemId)
		{
			super(activity, listViewItemId);
		}

		@Override
		public void update(Object data)
		{
			CartManager cartManager = (CartManager) data;
			items.clear();

			// A null manager leaves the list empty.
			if (cartManager != null)
			{
				try
				{
					// Header
					ViewData header = new ViewData();
					header.setLayoutId(R.layout.listitem_cart_header);
					header.getViewData().put(R.id.TextView, "Winkelmandje");
					items.add(header);

					// Items
					for (OrderItem orderItem : cartManager.getItems())
					{
						ViewData viewData = new ViewData();
						// The item id is kept on the row so the plus and minus buttons in getView
						// can tell CartManager which item to change.
						viewData.setId(orderItem.getItemId());
						viewData.getViewData().put(R.id.TextViewAmount, orderItem.getAmount() + "x");
						viewData.getViewData().put(R.id.TextViewName, orderItem.getName());

						// Formats with the default locale, so a price of 3.5 shows as "€ 3.50", or
						// "€ 3,50" under a Dutch locale.
						String priceWithCurrency = String.format("€ %.2f", orderItem.getPrice());
						viewData.getViewData().put(R.id.TextViewTotal, priceWithCurrency);

						items.add(viewData);
					}

					// This row has no data; its spinner is filled in getView.
					ViewData shipping = new ViewData();
					shipping.setLayoutId(R.layout.listitem_cart_shipping);

					items.add(shipping);

					// Footer
					ViewData footer = new ViewData();
					footer.setLayoutId(R.layout.listitem_cart_footer);
					String totalWithCurrency = String.format("€ %.2f", cartManager.getTotal());
					footer.getViewData().put(R.id.TextViewTotal, totalWithCurrency);
					items.add(footer);

					// The stored "loginRegistered" flag picks the account button label and whether
					// the order button is shown; it is false when never set.
					boolean isLoggedIn = PreferenceManager.getDefaultSharedPreferences(activity).getBoolean("loginRegistered", false);

					ViewData account = new ViewData();
					account.setLayoutId(R.layout.listitem_button);
					account.setMetaData("account", true);
					account.getViewData().put(R.id.TextView, isLoggedIn ? "Account" : "Inloggen");
					items.add(account);

					if (isLoggedIn)
					{
						ViewData pay = new ViewData();
						pay.setLayoutId(R.layout.listitem_button);
						pay.setMetaData("pay", true);
						BitmapDrawable drawable = (BitmapDrawable) activity.getResources().getDrawable(R.drawable.ic_button_upload);
						pay.getViewData().put(R.id.ImageView, drawable);
						pay.getViewData().put(R.id.TextView, "Bestellen");
						items.add(pay);
					}
				}
				catch (Exception e)
				{
					// If a row throws, rows already added stay and later ones are skipped.
					L.e("JSONAdapter.update", e);
				}
			}

			listView.onRefreshComplete();
			notifyDataSetChanged();
		}

		@Override
		public View getView(final int position, View convertView, ViewGroup parent)
		{
			View result = super.getView(position, convertView, parent);

			if (result != null)
			{
				ThemeHelper.styleListItem(result, position, items.size());

				final ViewData viewData = items.get(position);
				// Only rows whose layout contains these buttons, the order item rows, get the
				// listeners; findViewById returns null for the other rows.
				ImageButton imageButton = (ImageButton) result.findViewById(R.id.ButtonIncrease);

				if (imageButton != null)
					imageButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								// The listener captures this row's ViewData, so a recycled view
								// gets new listeners that target its current item.
								CartManager.getInstance(activity).increase(viewData.getId());
							}
						});

				imageButton = (ImageButton) result.findViewById(R.id.ButtonDecrease);

				if (imageButton != null)
					imageButton.setOnClickListener(new View.OnClickListener()
						{
							@Override
							public void onClick(View v)
							{
								CartManager.getInstance(activity).decrease(viewData.getId());
							}
						});

				Spinner spinner = (Spinner) result.findViewById(R.id.spinner);
				if (spinner != null)
				{

					Shipping[] shippings = CartManager.getInstance(activity).getShippings();
					// The spinner labels come from each Shipping's toString, as ArrayAdapter
					// renders items.
					ArrayAdapter<Shipping> adapter = new ArrayAdapter<Shipping>(getActivity(), android.R.layout.simple_spinner_item, shippings);
					adapter.setDropDownViewResource(android.R.layout.simple_spinner_dropdown_item);
					spinner.setAdapter(adapter);

					spinner.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener()
						{
							@Override
							public void onItemSelected(AdapterView<?> parent, View view, int position, long id)
							{
								Shipping shipping = (Shipping) parent.getSelectedItem();
								CartManager.getInstance(getActivity()).setSelectedShipping(shipping);
							}

							@Override
							public void onNothingSelected(AdapterView<?> parent)
							{
							}
						});

					// The spinner is given a new adapter on every getView, so the stored choice is
					// reselected by matching ids; otherwise the spinner would show the first
					// option.
					Shipping selectedShipping = CartManager.getInstance(getActivity()).getSelectedShipping();
					if (selectedShipping != null)
					{
						for (int i = 0; i < shippings.length; i++)
						{
							Shipping shipping = shippings[i];
							if (shipping.getId() == selectedShipping.getId())
							{
								spinner.setSelection(i);
								break;
							}
						}
					}
				}
			}

			return result;
		}
	}
}
