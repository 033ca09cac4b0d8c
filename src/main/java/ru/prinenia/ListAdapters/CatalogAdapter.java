/*
 * Backs a catalog list with a mixed, mutable list of section headers, products and one trailing
 * "load more" row, each drawn with its own layout and view holder. Products and sections are built
 * from server JSON by the nested item classes' parsers, and the screen appends pages with addAll
 * or resetTo. Drawing a "more" row whose state is READY asks the activity for the next page, and
 * loadMore switches that row to LOADING and refreshes the list. The item list is shared by
 * reference with whoever passed it in, so changes on either side show in the adapter.
 */
package ru.prinenia.ListAdapters;

import android.annotation.SuppressLint;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.UnitType;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.CatalogActivity;

@SuppressWarnings("WeakerAccess")
public final class CatalogAdapter extends BaseAdapter implements Target
{
	/**
	 * Held by reference, not copied: the adapter's add and remove calls change the caller's list
	 * too.
	 */
	@NonNull
	private final List<CatalogItem> items;
	@NonNull
	private final LayoutInflater inflater;
	@NonNull
	private final CatalogActivity context;
	
	public CatalogAdapter(@NonNull CatalogActivity context, @NonNull List<CatalogItem> items)
	{
		this.context = context;
		this.items = items;
		this.inflater = LayoutInflater.from(context);
	}

	/**
	 * Returns null when the row at pos holds another item type; an index out of range still throws
	 * from List.get.
	 */
	public ChapterItem getChapterItemSafe(int pos) {
		return items.get(pos) instanceof ChapterItem ? (ChapterItem)items.get(pos) : null;
	}

	public ProductItem getProductItemSafe(int pos) {
		return items.get(pos) instanceof ProductItem ? (ProductItem)items.get(pos) : null;
	}

	public boolean isEmpty() {
		return getCount() == 0;
	}

	/**
	 * Expects the last row to be the "more" row: the cast throws ClassCastException otherwise, and
	 * an empty list gives index -1 and throws.
	 */
	public CatalogMoreItem getMoreItem() {
		return CatalogMoreItem.cast(items.get(getCount() - 1));
	}

	public void removeLast() {
		items.remove(getCount() - 1);
	}

	public void addAll(List<CatalogItem> list) {
		items.addAll(list);
	}

	/**
	 * Drops the current last row, normally the "more" row, then appends the new items; it adds no
	 * new "more" row itself.
	 */
	public void resetTo(List<CatalogItem> list) {
		removeLast();
		addAll(list);
	}

	public void add(CatalogItem item) {
		items.add(item);
	}

	@SuppressLint("InflateParams")
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		CatalogActivity c = context;
		// Reusing convertView by type is sound because getItemViewType and getViewTypeCount let
		// the ListView hand back only views of the same layout.
		int type = getItemViewType(position);

		if (type == CatalogItem.TYPE_CHAPTER_ITEM) {
			ChapterViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.catalog_chapter_item, null, true);

				holder = new ChapterViewHolder();
				holder.chapterNameView = (TextView) convertView.findViewById(R.id.chapter_name);

				convertView.setTag(holder);
			} else
				holder = (ChapterViewHolder) convertView.getTag();

			ChapterItem item = ChapterItem.cast(items.get(position));

			holder.chapterNameView.setText(item.getTitle());
			holder.chapterNameView.setTextColor(c.getResourceColor(item.getColor()));
		} else if (type == CatalogItem.TYPE_PRODUCT_ITEM) {
			ProductViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.catalog_product_item, null, true);

				holder = new ProductViewHolder();
				holder.productNameView = (TextView) convertView.findViewById(R.id.prod_name);
				holder.productDescrView = (TextView) convertView.findViewById(R.id.prod_descr);
				holder.productPriceView = (TextView) convertView.findViewById(R.id.prod_price);
				holder.productQtyView = (TextView) convertView.findViewById(R.id.prod_quantity);
				holder.imgView = (ImageView) convertView.findViewById(R.id.prod_img);

				convertView.setTag(holder);
			} else
				holder = (ProductViewHolder) convertView.getTag();

			ProductItem item = (ProductItem) items.get(position);

			holder.productNameView.setText(item.title);
			holder.productDescrView.setText(item.description);
			holder.productPriceView.setText(item.genPriceRange());
			holder.productQtyView.setText(item.genQtyString());

			// The no_img placeholder is set before the async load so a recycled row does not keep
			// showing the previous product's picture; rows with no thumbnail URL get no_image_93
			// instead.
			if (item.mainImage != null && item.mainImage.thumbUrl != null && !item.mainImage.thumbUrl.equals("")) {
				String imgUrl = item.mainImage.thumbUrl;
				holder.imgView.setImageDrawable(c.getResourceDrawable(R.drawable.no_img));
				ImageLoader.getInstance().displayImage(imgUrl, holder.imgView);
			} else
				holder.imgView.setImageDrawable(c.getResourceDrawable(R.drawable.no_image_93));

			// Colors are set in both branches because a recycled view may still carry the other
			// state's colors.
			if (item.hidden) {
				holder.productNameView.setTextColor(c.getResourceColor(R.color.dark_gray_text));
				holder.productPriceView.setTextColor(c.getResourceColor(R.color.dark_gray_text));
			} else {
				holder.productNameView.setTextColor(c.getResourceColor(R.color.dark_brown_bg));
				holder.productPriceView.setTextColor(c.getResourceColor(R.color.blue_text));
			}
		} else if (type == CatalogItem.TYPE_MORE_ITEM) {
			MoreViewHolder holder;
			if (convertView == null) {
				convertView = inflater.inflate(R.layout.catalog_more_item, null, true);

				holder = new MoreViewHolder();
				holder.moreTextView = (TextView)convertView.findViewById(R.id.more_text);

				convertView.setTag(holder);
			} else
				holder = (MoreViewHolder) convertView.getTag();

			CatalogMoreItem item = (CatalogMoreItem) items.get(position);
			// Merely drawing a READY "more" row starts the next page request; once loadMore moves
			// the row to LOADING, later redraws no longer call doMoreCatalog.
			if (item.getState() == CatalogMoreItem.READY)
				c.doMoreCatalog();
			holder.moreTextView.setText(item.getText());
		}
		return convertView;
	}

	@Override
	public int getItemViewType(int position) {
		return items.get(position).getItemType();
	}

	@Override
	public int getViewTypeCount() {
		// Three layouts (chapter, product, more); the value must cover every type getItemViewType
		// can return.
		return CatalogItem.TYPE_MAX_COUNT;
	}

	/**
	 * Base row type; subclasses override getItemType to pick their layout and holder in getView.
	 */
	public static class CatalogItem
	{
		public int getItemType()
		{
			return TYPE_INVALID_ITEM;
		}

		public static final int TYPE_INVALID_ITEM   = -1;
		public static final int TYPE_CHAPTER_ITEM   = 0;
		public static final int TYPE_PRODUCT_ITEM   = 1;
		public static final int TYPE_MORE_ITEM      = 2;
		/**
		 * Evaluates to 3, one past the highest valid type id.
		 */
		public static final int TYPE_MAX_COUNT = TYPE_MORE_ITEM + 1;
	}

	public static final class CatalogMoreItem extends CatalogItem
	{
		public static final int READY   = 0;
		public static final int LOADING = 1;
		public static final int ERROR   = 2;

		/**
		 * Starts READY, so a freshly added "more" row triggers a load the first time it is drawn.
		 */
		private int state = READY;

		public static CatalogMoreItem cast(CatalogItem item) {
			return (CatalogMoreItem)item;
		}
		public int getState()             { return state; }
		public void setState(int value)   { state = value; }
		@Override
		public int getItemType() { return CatalogItem.TYPE_MORE_ITEM; }

		/**
		 * Maps the state to the row label: READY gives "Следующие" plus the page size from
		 * CatalogActivity.PER_PAGE, LOADING a loading text, ERROR a connection error text; any
		 * other value throws.
		 */
		public String getText() {
			String s;

			switch (getState()) {
				case READY:   s = "Следующие " + Integer.toString(CatalogActivity.PER_PAGE); break;
				case LOADING: s = "Загрузка..."; break;
				case ERROR:   s = "Ошибка соединения"; break;
				default: throw new RuntimeException();
			}
			return s;
		}
	}

	static class ChapterViewHolder
	{
		private TextView chapterNameView;
	}

	public static final class ProductItem extends CatalogItem
	{
		public String id;
		public String title;
		public String priceMin;
		public String priceMax;
		private String unit;
		public String quantity;
		public boolean hidden;
		public String description;
		public Product.ProductImage mainImage;

		/**
		 * Starts every text field as an empty string and the image as null, so the getters and
		 * formatters never see null text.
		 */
		private ProductItem(String id, String title) {
			this.id = id;
			this.title = title;
			this.priceMin = "";
			this.priceMax = "";
			this.quantity = "";
			this.hidden = false;
			this.description = "";
			this.mainImage = null;
		}

		/**
		 * Copies only the product id and title from an order line; prices, quantity and
		 * description stay empty.
		 */
		public ProductItem(OrderItem.OrderProduct p) {
			this(p.productId, p.title);
		}

		/**
		 * Keys that are missing become empty strings, and a quantity sent as the text "null" is
		 * also treated as empty. Any exception is caught and logged, so the object can come out
		 * half filled, with later fields such as unit left null.
		 */
		public ProductItem(JSONObject json) {
			try {
				this.id = json.has("id") ? json.getString("id") : "" ;
				this.title = json.has("title") ? json.getString("title") : "" ;
				this.priceMin = json.has("price_min") ? json.getString("price_min") : "" ;
				this.priceMax = json.has("price_max") ? json.getString("price_max") : "" ;
				this.quantity = json.has("quantity") && !json.getString("quantity").equals("null") ? json.getString("quantity") : "" ;
				this.description = json.has("description") ? json.getString("description") : "" ;
				this.hidden = json.has("hidden") && json.getBoolean("hidden");

				// getString returns the text "null" for a JSON null value, which is why that
				// string is checked before reading the object.
				if (json.has("main_image") && !json.getString("main_image").equals("null")) {
					this.mainImage = new Product.ProductImage(json.getJSONObject("main_image"));
				} else {
					this.mainImage = new Product.ProductImage();
				}

				// An image still being processed is replaced by an empty ProductImage so no
				// unfinished picture is used.
				if (this.mainImage.imageProcessing) {
					this.mainImage = new Product.ProductImage();
				}

				this.unit = JSON.getStringNoNull(json, "unit", "");
			} catch(Throwable x) {
				x.printStackTrace();
			}
		}

		@NonNull
		public static List<ProductItem> parseJSONArray(JSONObject json) {
			List<ProductItem> list = new ArrayList<>();
			JSONArray jArr = JSON.getJSONArray(json, "products");
			for (int i = 0 ; jArr != null && i < jArr.length() ; i++) {
				try {
					list.add(new ProductItem(jArr.getJSONObject(i)));
				} catch(Throwable x) {
					x.printStackTrace();
				}
			}

			return list;
		}

		@NonNull
		public JSONObject toJSON() {
			JSONObject json = new JSONObject();
			try {
				json.put("id", this.id);
				json.put("title", this.title);
				json.put("price_min", this.priceMin);
				json.put("price_max", this.priceMax);
				json.put("quantity", this.quantity);
				json.put("hidden", this.hidden);
				json.put("description", this.description);
			} catch(Throwable x) {
				x.printStackTrace();
			}
			return json;
		}

		@Override
		public int getItemType() { return CatalogItem.TYPE_PRODUCT_ITEM; }

		/**
		 * Shows one price, or a range when the max is set and differs: priceMin "100" with
		 * priceMax "250" gives the formatted 100, then " - ", then the formatted 250, while
		 * priceMax "100" gives just the formatted 100.
		 */
		public String genPriceRange() {
			String price = Util.fmtPriceWithCurrency(priceMin);
			if (this.priceMax != null && !this.priceMax.isEmpty() && !this.priceMax.equals(this.priceMin))
				price += " - " + Util.fmtPriceWithCurrency(this.priceMax);
			return price;
		}

		/**
		 * An empty quantity yields an empty string, so no unit text appears alone.
		 */
		public String genQtyString() {
			return Util.isEmpty(quantity) ? "" : UnitType.quantity(this.quantity, this.unit);
		}
	}

	static class ProductViewHolder
	{
		private TextView productNameView;
		private TextView productDescrView;
		private TextView productQtyView;
		private TextView productPriceView;
		private ImageView imgView;
	}

	static class MoreViewHolder
	{
		private TextView moreTextView;
	}

	public static final class ChapterItem extends CatalogItem
	{
		@NonNull
		private final String id;
		@NonNull
		private final String title;
		private final String rel;

		@NonNull
		public String getId() {
			return this.id;
		}

		@NonNull public String getTitle() { return this.title; }

		/**
		 * Only a rel of "folder" counts as active; null or any other value is inactive.
		 */
		private boolean isActive() {
			return "folder".equals(this.rel);
		}

		/**
		 * Active sections get brown text, inactive ones dark gray; getView applies this color to
		 * the title.
		 */
		private int getColor() {
			return isActive() ? R.color.brown_text : R.color.dark_gray_text;
		}

		@Override
		public int getItemType(){
			return CatalogItem.TYPE_CHAPTER_ITEM;
		}

		public static ChapterItem cast(CatalogItem item) {
			return (ChapterItem) item;
		}

		/**
		 * Each field is read by a helper that catches its own error, so one bad key does not block
		 * the others.
		 */
		private ChapterItem(@NonNull final JSONObject json) {
			this.id = getId(json);
			this.title = getTitle(json);
			this.rel = getRel(json);
		}

		@NonNull
		private String getId(@NonNull JSONObject json) {
			String s;
			try	{
				// The "collections_" prefix is removed, so "collections_42" becomes "42"; a
				// missing key gives "".
				s = json.getJSONObject("attributes").getString("id").replace("collections_", "");
			} catch(Throwable x) {
				x.printStackTrace();
				s = "";
			}
			return s;
		}

		private String getTitle(JSONObject json) {
			String s;
			try	{
				s = json.getJSONObject("data").getString("title");
			} catch(Throwable x) {
				x.printStackTrace();
				s = "";
			}
			return s;
		}

		private String getRel(@NonNull JSONObject json) {
			String s;
			try	{
				s = json.getJSONObject("attributes").getString("rel");
			} catch(Throwable x) {
				x.printStackTrace();
				s = "";
			}
			return s;
		}

		@NonNull
		public static List<ChapterItem> parseJSONArray(JSONArray jArr) {

			List<ChapterItem> list = new ArrayList<ChapterItem>();
			// A null array yields an empty list, and rows that fail to parse are skipped.
			for(int i = 0 ; jArr != null && i < jArr.length() ; i++) {
				try {
					list.add(new ChapterItem(jArr.getJSONObject(i)));
				} catch(Throwable x) {
					x.printStackTrace();
				}
			}
			return list;
		}
	}

	/**
	 * Fails like getMoreItem when the last row is not a "more" row.
	 */
	public void loadMore() {
		getMoreItem().setState(CatalogMoreItem.LOADING);
		notifyDataSetChanged();
	}

	public void addMoreItem() {
		add(new CatalogMoreItem());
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
		// Positions serve as ids, so ids are not stable across inserts or removals.
		return position;
	}
}
