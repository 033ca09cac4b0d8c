/*
 * Renders order rows for the orders screen, including a special "load more" entry marked by
 * isMoreItem. Its list operations act directly on the list passed in, which ArrayAdapter also
 * holds. Each row goes through one holder that switches between the more block and the order
 * block. The holder colors the row by fulfillment status, formats the total and wires the star
 * toggle to the activity. Drawing a "more" row whose label still starts with "Следующие" calls
 * doMoreOrder on the activity unless a load is already running.
 */
package ru.prinenia.ListAdapters;

import android.content.Context;
import android.support.annotation.NonNull;
import android.util.TypedValue;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.BasicViewHolder;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.OrdersActivity;

@SuppressWarnings("WeakerAccess")
public final class OrderAdapter extends ArrayAdapter<OrderItem> implements Target
{
	@NonNull
	private final OrdersActivity context;
	@NonNull
	private final List<OrderItem> orders;

	public OrderAdapter(@NonNull OrdersActivity context, int resource, @NonNull List<OrderItem> orders)
	{
		super(context, resource, orders);
		this.context = context;
		this.orders = orders;
	}

	@NonNull
	public OrdersActivity getContext() {
		return this.context;
	}

	@NonNull
	public OrderItem getItem(int position)	{
		return orders.get(position);
	}

	public void removeLast()
	{
		// Throws on an empty list, since the index becomes -1.
		this.orders.remove(this.orders.size()-1);
	}

	public void clear()
	{
		this.orders.clear();
	}

	public void addAll(@NonNull List<OrderItem> list)
	{
		this.orders.addAll(list);
	}

	public void set(int pos, @NonNull OrderItem item)
	{
		this.orders.set(pos, item);
	}

	public void remove(int pos)
	{
		this.orders.remove(pos);
	}

	public int getCount()	{
		return this.orders.size();
	}

	/**
	 * Returns the live backing list, so changes through it bypass the adapter's own methods.
	 */
	@NonNull
	public List<OrderItem> getList()
	{
		return this.orders;
	}

	@NonNull
	@Override
	public View getView(int position, View convertView, @NonNull ViewGroup parent) {
		if (convertView == null)
			convertView = new ViewHolder(getContext()).getView();
		return ((ViewHolder) convertView.getTag()).set(getItem(position), position, getContext());
	}

	private static final class ViewHolder extends BasicViewHolder
	{
		private final RelativeLayout orderLayout;
		private final LinearLayout stickerLayout;
		private final LinearLayout starLayout;
		private final LinearLayout moreLayout;
		private final TextView moreView;
		private final TextView moreCountView;

		private final ImageView starImageView;
		private final TextView orderNumberView;
		private final TextView orderStatusView;
		private final TextView financialStatusView;
		private final ImageView financialStatusImgView;
		private final TextView clientNameView;
		private final TextView orderDateView;
		private final TextView orderSumView;

		private ViewHolder(final Context context) {
			super(context, R.layout.order_item);
			this.orderLayout = (RelativeLayout) findViewById(R.id.order_block);
			this.stickerLayout = (LinearLayout) findViewById(R.id.left_sticker);
			this.starLayout = (LinearLayout) findViewById(R.id.star_block);
			this.moreLayout = (LinearLayout) findViewById(R.id.more_block);
			this.moreView = (TextView) findViewById(R.id.more_text);
			this.moreCountView = (TextView) findViewById(R.id.more_count);
			this.starImageView = (ImageView) findViewById(R.id.star_image);
			this.orderNumberView = (TextView) findViewById(R.id.order_number);
			this.orderStatusView = (TextView) findViewById(R.id.order_status);
			this.financialStatusView = (TextView) findViewById(R.id.financial_status);
			this.financialStatusImgView = (ImageView) findViewById(R.id.financial_status_img);
			this.clientNameView = (TextView) findViewById(R.id.client_name);
			this.orderDateView = (TextView) findViewById(R.id.order_date);
			this.orderSumView = (TextView) findViewById(R.id.order_sum);
		}

		@NonNull
		private View set(@NonNull final OrderItem item, final int position, @NonNull final OrdersActivity context) {
			// Every branch sets the visibility of both blocks and the sticker, because a recycled
			// view may last have shown the other kind of row.
			if (item.isMoreItem()) {
				this.moreLayout.setVisibility(View.VISIBLE);
				this.orderLayout.setVisibility(View.GONE);
				this.stickerLayout.setVisibility(View.GONE);

				// Swapping the label to the loading text before calling doMoreOrder means later
				// redraws of this row do not call it again, and the loadInProcess check skips it
				// while a load is running.
				if (item.number.startsWith("Следующие") && !context.loadInProcess)	{
					item.number = "Загрузка...";
					context.doMoreOrder();
				}

				this.moreView.setText(item.number);
				getView().setBackgroundColor(context.getResourceColor(R.color.main_bg));

				// On the "more" row, totalPrice holds the total order count, shown as "Всего
				// заказов: N" when present.
				if (item.totalPrice != null && !item.totalPrice.isEmpty()) {
					this.moreCountView.setText(String.format("Всего заказов: %s", item.totalPrice));
					this.moreCountView.setVisibility(View.VISIBLE);
				} else
					this.moreCountView.setVisibility(View.GONE);
			} else {
				this.moreLayout.setVisibility(View.GONE);
				this.orderLayout.setVisibility(View.VISIBLE);
				this.stickerLayout.setVisibility(View.VISIBLE);

				this.orderNumberView.setText(item.number);
				this.orderStatusView.setText(OrderItem.getStatusText(item.fulfillmentStatus).toUpperCase());
				this.orderStatusView.setBackgroundDrawable(context.getResourceDrawable(OrderItem.getStatusBGDrId(item.fulfillmentStatus)));
				this.stickerLayout.setBackgroundDrawable(context.getResourceDrawable(OrderItem.getStickerDrId(item.fulfillmentStatus)));

				getView().setBackgroundColor(context.getResourceColor(OrderItem.getOrderBGColorId(item.fulfillmentStatus)));

				if ("paid".equals(item.financialStatus))
					this.financialStatusImgView.setVisibility(View.VISIBLE);
				else
					this.financialStatusImgView.setVisibility(View.GONE);

				this.clientNameView.setText(item.getClientName());

				String totalPrice = item.totalPrice;

				// Keeps only the leading digits of the total, so "1500.00" becomes "1500"; text
				// with no leading digits stays unchanged, and an empty string becomes "0" below.
				Pattern pattern = Pattern.compile("^\\d+");
				Matcher matcher = pattern.matcher(totalPrice);
				if (matcher.find())
					totalPrice = matcher.group();

				if (totalPrice.isEmpty())
					totalPrice = "0";

				totalPrice = Util.fmtPriceWithCurrency(totalPrice);
				// Longer formatted totals get smaller text: more than 10 characters gives 12dp, 10
				// gives 14dp, 9 gives 16dp and 8 or fewer gives 18dp.
				int totalPriceFontSize = 18;
				if (totalPrice.length() > 10)
					totalPriceFontSize = 12;
				else if (totalPrice.length() > 9)
					totalPriceFontSize = 14;
				else if (totalPrice.length() > 8)
					totalPriceFontSize = 16;

				this.orderSumView.setText(totalPrice);
				this.orderSumView.setTextSize(TypedValue.COMPLEX_UNIT_DIP, totalPriceFontSize);
				this.orderDateView.setText(OrderItem.formatDate(item.createdAt));
				// Declined orders get one muted color on all four text fields; every other status
				// restores the normal colors, which recycled views need.
				if ("declined".equals(item.fulfillmentStatus))	{
					this.orderNumberView.setTextColor(context.getResourceColor(R.color.order_declined_text));
					this.clientNameView.setTextColor(context.getResourceColor(R.color.order_declined_text));
					this.orderDateView.setTextColor(context.getResourceColor(R.color.order_declined_text));
					this.orderSumView.setTextColor(context.getResourceColor(R.color.order_declined_text));
				} else {
					this.orderNumberView.setTextColor(context.getResourceColor(R.color.custom_text));
					this.clientNameView.setTextColor(context.getResourceColor(R.color.dark_gray_text));
					this.orderDateView.setTextColor(context.getResourceColor(R.color.dark_gray_text));
					this.orderSumView.setTextColor(context.getResourceColor(R.color.blue_text));
				}
				this.starImageView.setImageResource(item.favorite ? R.drawable.star_yellow : R.drawable.star_gray);
				// The position stored as the star block's tag lets the activity's click handler
				// find which order's favorite flag to toggle.
				this.starLayout.setTag(position);
				this.starLayout.setOnClickListener(context);
			}
			return getView();
		}
	}
}
