/*
 * Turns one product JSON object into fields and into lists of images, properties, characteristics
 * and variants, then builds three Android detail layouts from them: a summary with variant rows, a
 * characteristics table and an image list. The constructor parses everything up front. The build
 * methods only read the parsed lists, except buildDetailProduct, which writes a fallback title
 * into variants whose title is empty. Click handling goes to PhotoAction objects and to the
 * CatalogActivity, with a product, image, variant or URL list carried as the payload or as a view
 * tag.
 */
package ru.prinenia.ListAdapters;

import android.app.AlertDialog;
import android.support.annotation.NonNull;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Cast;
import ru.prinenia.Tools.JSON;
import ru.prinenia.Tools.UnitType;
import ru.prinenia.Tools.Util;
import ru.prinenia.activities.CatalogActivity;
import ru.prinenia.activities.PhotoAction;

/**
 * Among the fields in this class and its nested classes, only ProductVariant.title and
 * ProductVariant.product are not final.
 */
public final class Product implements Target {

    public final String id;
    public final String title;
    public final String categoryId;
    public final boolean hidden;
    public final String permalink;
    public final String shortDescription;
    /**
     * Kept private. Callers reach images through getVisibleImages and getVisibleImageUrls, which
     * drop images still being processed, while buildDetailProductImages iterates this full list.
     */
    private final List<ProductImage> images;
    private final List<ProductProperty> properties;
    private final List<ProductCharacteristic> characteristics;
    public final String unit;
    public final List<ProductVariant> variants;

    /**
     * Each lookup passes a default instead of failing: strings get "", hidden gets false, and each
     * list parser catches errors element by element. Example: a JSON object holding only "id"
     * yields a product with that id, empty strings and no images or variants.
     */
    public Product(JSONObject json) throws Throwable {
        this.id                 = safe(json,"id");
        this.title              = safe(json,"title");
        this.categoryId         = safe(json,"category_id");
        this.hidden             = safeBoolean(json,"is_hidden");
        this.permalink          = safe(json,"permalink");
        this.shortDescription   = Util.nonull(safe(json,"short_description"));
        this.images             = parseImages(json);
        this.properties         = parseProperties(json);
        this.characteristics    = parseCharacteristics(json);
        this.unit               = safe(json,"unit");
        // Variants are parsed last because each ProductVariant built with this reads product.unit,
        // which must already be assigned. Moving this line above the unit line would hand the
        // variants an unset unit.
        this.variants           = parseVariants(json);
    }

    /**
     * Builds variants that share this product. An element that throws while parsing is logged and
     * skipped, so the list keeps only the readable entries, in array order. When the array lookup
     * yields null, the loop condition fails at once and the list is empty.
     */
    @NonNull
    private List<ProductVariant> parseVariants(final JSONObject json) {
        final List<ProductVariant> variants = new ArrayList<>();
        JSONArray jArr = JSON.getJSONArray(json,"variants");
        for (int i = 0; jArr !=null && i < jArr.length(); i++)
            try {
                variants.add(new ProductVariant(this, jArr.getJSONObject(i)));
            } catch (Throwable x) { x.printStackTrace(); }
        return variants;
    }

    /**
     * Uses the same skip-and-log parsing as parseVariants, for the characteristics that
     * buildDetailProductChars pairs with properties.
     */
    @NonNull
    private List<ProductCharacteristic> parseCharacteristics(final JSONObject json) {
        final List<ProductCharacteristic> characteristics = new ArrayList<>();
        JSONArray jArr = JSON.getJSONArray(json,"characteristics");
        for (int i = 0; jArr !=null && i < jArr.length(); i++)
            try {
                characteristics.add(new ProductCharacteristic(jArr.getJSONObject(i)));
            } catch (Throwable x) { x.printStackTrace(); }
        return characteristics;
    }

    /**
     * Uses the same skip-and-log parsing, for the property definitions that characteristics point
     * at through their propertyId.
     */
    @NonNull
    private List<ProductProperty> parseProperties(final JSONObject json) {
        final List<ProductProperty> properties = new ArrayList<>();
        JSONArray jArr = JSON.getJSONArray(json,"properties");
        for (int i = 0; jArr !=null && i < jArr.length(); i++)
            try {
                properties.add(new ProductProperty(jArr.getJSONObject(i)));
            } catch (Throwable x) { x.printStackTrace(); }
        return properties;
    }

    /**
     * Uses the same skip-and-log parsing for images and keeps the JSON array order.
     * buildDetailProductImages gives the first entry the active main-image drawable.
     */
    @NonNull
    private List<Product.ProductImage> parseImages(final JSONObject json) {
        final List<Product.ProductImage> images = new ArrayList<>();
        JSONArray jArr = JSON.getJSONArray(json,"images");
        for (int i = 0; jArr !=null && i < jArr.length(); i++)
            try {
                images.add(new Product.ProductImage(jArr.getJSONObject(i)));
            } catch (Throwable x) { x.printStackTrace(); }
        return images;
    }

    private boolean safeBoolean(final JSONObject json,final String tag) {
        return JSON.getBoolean(json,tag,false);
    }

    /**
     * Static so that the static nested ProductImage can reuse it; absent keys come back as the ""
     * default.
     */
    private static String safe(final JSONObject json,final String tag) {
        return JSON.getStringNoNull(json,tag,"");
    }

    /**
     * An id and title pair that characteristics reference; the titles become the row labels in
     * buildDetailProductChars.
     */
    public static class ProductProperty {
        public final String id;
        public final String title;

        private ProductProperty(JSONObject json) {
            this.id = JSON.getString(json, "id", "");
            this.title = JSON.getString(json, "title", "");
        }
        /**
         * Linear search that returns the first property whose id matches. It returns null when
         * either argument is null or nothing matches. Example: ids ["5","7"] with propertyId "7"
         * returns the second entry; "9" returns null.
         */
        public static ProductProperty findProductProperty(List<ProductProperty> 
                properties, String propertyId) {
            if (properties == null || propertyId == null) return null;
            for (ProductProperty property: properties)
                if (property.id.equals(propertyId))
                    return property;
            return null;
        }
    }
    
    /**
     * A property id plus a value title. propertyId links it to a ProductProperty, and its own
     * title is shown as the value.
     */
    private static final class ProductCharacteristic {
        private final String id;
        private final String propertyId;
        private final String title;
    
        private ProductCharacteristic(JSONObject json) {
            this.id = JSON.getStringNoNull(json, "id", "");
            this.propertyId = JSON.getStringNoNull(json, "property_id", "");
            this.title = JSON.getStringNoNull(json, "title", "");
        }
    
    }

    
    /**
     * One option of a product. It is built either with its owning Product, which supplies the unit
     * and the product used by smartTitle and getProductId, or with only a unit string, which
     * leaves product null.
     */
    public static final class ProductVariant {
        public final String id;
        public final boolean available;
        /**
         * Not final because buildDetailProduct replaces an empty title with the product title.
         */
        public String title;
        public final String price;
        public final String quantity;
        public final String sku;
        public final String unit;
        public Product  product;
        

        /**
         * Unchecked cast of a view tag. buildDetailProduct stores variants as row tags; a tag of
         * another type throws ClassCastException.
         */
        public static ProductVariant cast(Object tag) {
            return (ProductVariant) tag;
        }
        
        public ProductVariant(@NonNull Product product, JSONObject json) {
            this(product.unit, json);
            this.product = product;
        }
        
        public ProductVariant(final @NonNull String unit, JSONObject json) {
            this.id          = JSON.getStringNoNull(json, "id"                  , "");
            // A missing "available" key defaults to true, so a variant counts as available unless
            // the JSON says otherwise.
            this.available   = JSON.getBoolean(json, "available", true);
            this.title       = JSON.getStringNoNull(json, "title"               , "");
            this.price       = JSON.getStringNoNull(json, "price"               , "");
            this.quantity    = JSON.getStringNoNull(json, "quantity"            , "");
            this.sku         = JSON.getStringNoNull(json, "sku"                 , "");
            // The passed unit wins unless it is empty; only then is the variant's own "unit" key
            // read. Example: product unit "kg" gives "kg"; product unit "" with variant unit "pcs"
            // gives "pcs".
            this.unit        = Util.isEmpty(unit) ? JSON.getStringNoNull(json,"unit","") : unit;
            // Both constructors pass through here; the Product-taking one sets product right after
            // this call.
            product     = null;
        }

        /**
         * Serializes the id, display title, price and unit. The quantity is always "1" whatever
         * the stock, and the title comes from smartTitle.
         */
        public final String toStringJson() {
            JSONObject json = JSON.new_JSONObject();
            JSON.put(json, "id", id);
            JSON.put(json, "title", smartTitle());
            JSON.put(json, "price", price);
            JSON.put(json, "quantity", "1");
            JSON.put(json, "unit", unit);
            return json.toString();
        }

        
        /**
         * Availability is checked first, so an unavailable variant shows the out-of-stock text
         * even when quantity is set, and an available variant with an empty quantity shows "". The
         * unit comes from the argument, not from this variant's unit field.
         */
        @NonNull
        public final String getQuantityStr(String unit) {
            return !available ? "Нет в наличии" : Util.isEmpty(quantity) ? "" :
                    String.format("Остаток: %s", UnitType.quantity(quantity, unit));
        }
              
        @NonNull
        public final String getPriceWithCurrency() {
            return Util.fmtPriceWithCurrency(price);
        }
        
        /**
         * An empty sku yields "" so the row shows nothing; otherwise the label and the sku are
         * joined with one space.
         */
        private String getSkuStr() {
            return Util.isEmpty(sku) ? "" : 
                    String.format("%s %s", "Артикул", sku);
        }

        @NonNull
        public final String getTitle() {
            return Util.nonull(title);
        }

        /**
         * Returns a color resource id, not a color value; callers resolve it through
         * getResourceColor.
         */
        private int color() {
            return available ? R.color.blue_text : R.color.dark_gray_text;
        }

        /**
         * Combines the product and variant titles by reading product.title, so it needs the
         * product set by the Product-taking constructor. Example: product "Chair" with variant
         * "Red" gives "Chair (Red)"; variant "" or "Chair" gives just "Chair".
         */
        public final String smartTitle() {
            return Util.isEmpty(title)
                    || title.equals(product.title)
                    ? product.title : product.title + " (" + title + ")";
        }

        /**
         * Shows an edit dialog filled with the current price and quantity. The labels append the
         * currency name and the product's unit text, and the save button passes ACTION_UPDATE to
         * PhotoAction.
         */
        public final void invokeEditDialog(CatalogActivity c) {
            LinearLayout layout = (LinearLayout) LayoutInflater.from(c)
                    .inflate(R.layout.variant_edit_dialog, null);
            // Название поля с единицами измерения
            ((TextView) layout.findViewById(R.id.priceLabel))
                    .setText(String.format("Цена, %s", Util.getCurrencyName()));
            ((TextView) layout.findViewById(R.id.qtyLabel))
                    .setText(String.format("Остаток, %s",
                            UnitType.getUnitStr(product.unit)));
            EditText editPriceET = (EditText) layout
                    .findViewById(R.id.editPrice);
            editPriceET.setText(price);
            EditText editQuantET = (EditText) layout.findViewById(R.id.editQty);
            editQuantET.setText(quantity);
            // The payload array order matters: this variant sits at index 0, and update reads the
            // price field at index 1 and the quantity field at index 2.
            new AlertDialog.Builder(c).setTitle(title)
                    .setView(layout)
                    .setPositiveButton("Сохранить", new PhotoAction(c,
                            ACTION_UPDATE, new Object[]{this,
                            editPriceET, editQuantET})).show();
        }

        /**
         * Builds {"variant": {"price": ..., "quantity": ...}} from the two text fields and hands
         * it to updateVariant. The price text goes through Double.parseDouble, so empty or
         * non-numeric input throws out of this method and updateVariant is not called.
         */
        public final void update(CatalogActivity c, Object tag)
                throws Throwable {
            Object[] tagItems = (Object[])tag;
            JSONObject json = new JSONObject();
            json.put("price", Double.parseDouble(
                Cast.TextView(tagItems[1]).getText().toString().trim()));
            String quantityText = Cast.TextView(tagItems[2]).getText().toString().trim();
            // A blank quantity is sent as an empty string rather than a number, while "2.5"
            // becomes the number 2.5.
            json.put("quantity", quantityText.isEmpty() ? "" : Double.parseDouble(quantityText));
            c.updateVariant(this, new JSONObject().put("variant", json).toString());
        }

        public final String getId() {
            return Util.nonull(id);
        }

        /**
         * Reads product.id, so it also needs the owning product to be set.
         */
        public final String getProductId() {
            return Util.nonull(product.id);
        }

    }
    
    /**
     * Returns the large-size URLs of the visible images, in the same order as getVisibleImages.
     */
    public final List<String> getVisibleImageUrls() {
        List<String> ret = new ArrayList<>();
        for (ProductImage image : getVisibleImages())
            ret.add(image.largeUrl);
        return ret;
    }
     
    /**
     * Builds a fresh filtered list on each call, leaving out images whose imageProcessing flag is
     * set, so repeated calls repeat the scan.
     */
    public final List<Product.ProductImage> getVisibleImages() {
        List<Product.ProductImage> ret = new ArrayList<>();
        for (Product.ProductImage image : images)
            if (!image.imageProcessing)
                ret.add(image);
        return ret;
    }
    
    /**
     * Holds the URLs of one image at several sizes. The no-argument constructor gives an all-empty
     * instance that is not processing.
     */
    public static class ProductImage {
        public final String id;
        public final String url;
        public final String originalUrl;
        public final String mediumUrl;
        public final String smallUrl;
        public final String thumbUrl;
        public final String compactUrl;
        public final String largeUrl;
        public final boolean imageProcessing;

        public ProductImage() {
            this.id = "";
            this.url = "";
            this.originalUrl = "";
            this.mediumUrl = "";
            this.smallUrl = "";
            this.thumbUrl = "";
            this.compactUrl = "";
            this.largeUrl = "";
            this.imageProcessing = false;
        }

        public ProductImage(JSONObject json) {
            this.id = safe(json,"id");
            this.url = safe(json,"url");
            this.originalUrl = safe(json,"original_url");
            this.mediumUrl = safe(json,"medium_url");
            this.smallUrl = safe(json,"small_url");
            this.thumbUrl = safe(json,"thumb_url");
            this.compactUrl = safe(json,"compact_url");
            this.largeUrl = safe(json,"large_url");
            // Only the exact text "true" marks an image as processing; a missing key falls back to
            // "" and counts as ready.
            this.imageProcessing = safe(json, "image_processing").equals("true");
        }
    }
    
    /**
     * Builds the main detail view: title, visible photo count, first visible thumbnail, short
     * description block and one row per variant. With no visible images, a placeholder drawable is
     * shown and the block gets ACTION_IMAGES instead of ACTION_SELECT.
     */
    @NonNull
    public final LinearLayout buildDetailProduct(@NonNull CatalogActivity context) {
   
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout= (LinearLayout) inflater.inflate(R.layout.detail_product, null);
        
        ((TextView) layout.findViewById(R.id.prod_name))
                .setText(title);
          
        LinearLayout variantsContainer = (LinearLayout)layout.findViewById(R.id.variants_container);
        
        ((TextView) layout.findViewById(R.id.img_qty))
                .setText(String.format("Фото: %d", getVisibleImages().size()));

        layout.findViewById(R.id.imgScrollView).setHorizontalScrollBarEnabled(false);

        ImageView     iv = (ImageView ) layout.findViewById(R.id.prod_img);
        if (!getVisibleImages().isEmpty()) {
            ImageLoader.getInstance().displayImage(getVisibleImages().get(0).
                    thumbUrl, iv);
            // The same list of large URLs is set as the tag of both the image and its block.
            iv.setTag(getVisibleImageUrls());
            layout.findViewById(R.id.img_block).setTag(getVisibleImageUrls());
            layout.findViewById(R.id.img_block).setOnClickListener(
                    new PhotoAction(context, ACTION_SELECT));
        } else {
            iv.setImageDrawable(context.getResourceDrawable(R.drawable.no_image_93));
            layout.findViewById(R.id.img_block).setOnClickListener(
                    new PhotoAction(context, ACTION_IMAGES));
        }

        // An empty description hides the whole block rather than leaving an empty label.
        if (this.shortDescription.isEmpty())
            layout.findViewById(R.id.short_descr_block).setVisibility(View.GONE);
        else {
            ((TextView) layout.findViewById(R.id.short_descr))
                    .setText(this.shortDescription);
            layout.findViewById(R.id.short_descr_block)
                    .setVisibility(View.VISIBLE);
        }
        layout.findViewById(R.id.open_prod_page).setOnClickListener(
            new PhotoAction(context, ACTION_BROWSER, this, null));
        layout.findViewById(R.id.open_char).setOnClickListener(
                new PhotoAction(context, ACTION_CHARS));

        // Each variant gets its own inflated row. An empty variant title is overwritten with the
        // product title here, and that change stays on the variant after the view is built. The
        // price color depends on availability, and the row carries the variant as its tag with the
        // activity as click listener.
        for (Product.ProductVariant variant: variants) {
            LinearLayout varElement = (LinearLayout) inflater
                    .inflate(R.layout.detail_product_variant, null);
            // если у варианта нет имени
            if (variant.title.isEmpty())
                variant.title = title;  // подставляем имя товара
            ((TextView) varElement.findViewById(R.id.prod_name))
                    .setText(variant.title);
            ((TextView) varElement.findViewById(R.id.prod_price))
                    .setText(Util.fmtPriceWithCurrency(variant.price));
            ((TextView) varElement.findViewById(R.id.prod_price))
                    .setTextColor(context.getResourceColor(variant.color()));
            ((TextView) varElement.findViewById(R.id.prod_qty))
                    .setText(variant.getQuantityStr(unit));
            ((TextView) varElement.findViewById(R.id.prod_sku))
                    .setText(variant.getSkuStr());
            varElement.findViewById(R.id.detail_product_variant).
                    setOnClickListener(context);
            varElement.findViewById(R.id.detail_product_variant).
                    setTag(variant);
            variantsContainer.addView(varElement);
        }
        return layout;
    }
    
    /**
     * Builds the characteristics view: each characteristic becomes a name/value row labeled by its
     * matching property, and the quantity and price range come from the given catalog item.
     */
    public LinearLayout buildDetailProductChars(@NonNull CatalogActivity context, CatalogAdapter.ProductItem item) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.detail_product_char, null);
        
        ((TextView) layout.findViewById(R.id.prod_name))
                .setText(title);
        
        LinearLayout characteristicsContainer = (LinearLayout)layout.findViewById(R.id.characteristics_container);
        
        if (!characteristics.isEmpty()) {
            for (ProductCharacteristic characteristic: characteristics) {
                LinearLayout charElement = (LinearLayout)inflater.inflate(R.layout.detail_product_char_row, null);
                // A characteristic whose propertyId matches no property adds no row. A non-empty
                // list whose references all miss therefore leaves the container empty, without the
                // placeholder row.
                ProductProperty property = ProductProperty.findProductProperty(properties, characteristic.propertyId);
                if (property != null) {
                    ((TextView)charElement.findViewById(R.id.char_name)).setText(property.title);
                    ((TextView)charElement.findViewById(R.id.char_value)).setText(characteristic.title);
                    characteristicsContainer.addView(charElement);
                }
            }
        }
        else {
            // The placeholder row is added only when there are no characteristics at all, and its
            // value view is hidden.
            LinearLayout charElement = (LinearLayout)inflater.inflate(R.layout.detail_product_char_row, null);
            ((TextView)charElement.findViewById(R.id.char_name)).setText("Параметры не заданы");
            charElement.findViewById(R.id.char_value).setVisibility(View.GONE);
            characteristicsContainer.addView(charElement);
        }

        ((TextView)layout.findViewById(R.id.prod_qty)).setText(item.genQtyString());
        TextView priceView = ((TextView)layout.findViewById(R.id.prod_price));
        priceView.setText(item.genPriceRange());
        // Hidden items get gray price text; otherwise the layout's own color stays, since the view
        // is freshly inflated.
        if (item.hidden) priceView.setTextColor(context.getResourceColor(R.color.dark_gray_text));
        return layout;
    }
    
    /**
     * Builds the image management view over all images, including ones still processing, each with
     * delete and main-image buttons.
     */
    public final LinearLayout buildDetailProductImages(CatalogActivity context) {
        LayoutInflater inflater = LayoutInflater.from(context);
        LinearLayout layout = (LinearLayout) inflater.inflate(R.layout.detail_product_images, null);

        ((TextView) layout.findViewById(R.id.prod_name))
                .setText(title);

        boolean isFirst = true;
        LinearLayout imagesContainer = (LinearLayout)layout.findViewById(R.id.images_container);

        for (Product.ProductImage image : images) {
            LinearLayout imgElement = (LinearLayout)inflater.inflate(R.layout.detail_product_image, null);
            
            ImageView iv = (ImageView)imgElement.findViewById(R.id.prod_img);
            // The tag keeps the raw thumbUrl, before makeUrl is applied below.
            iv.setTag(image.thumbUrl);
            String imgUrl = image.thumbUrl;
            // A URL without "://" is completed by the activity's makeUrl. Example: "/img/a.jpg"
            // goes through makeUrl, while a thumbUrl that already contains "://" is used
            // unchanged.
            if (!imgUrl.contains("://")) imgUrl = context.makeUrl(imgUrl);
            ImageLoader.getInstance().displayImage(imgUrl, iv);
            imgElement.findViewById(R.id.imageBtnDel).setOnClickListener(new PhotoAction(context, ACTION_CONFIRM, this, image));
            ImageView mainBtn = (ImageView)imgElement.findViewById(R.id.imageBtnMain);
            // Only the first image gets the active main drawable and no click listener. Every
            // later image gets the inactive drawable and an ACTION_EDIT action for that image.
            if (isFirst)
                mainBtn.setImageDrawable(context.getResourceDrawable(R.drawable.white_btn_main_ac));
            else {
                mainBtn.setImageDrawable(context.getResourceDrawable(R.drawable.white_btn_main));
                mainBtn.setOnClickListener(new PhotoAction(context, ACTION_EDIT, this, image));
            }
            // The imageBtnCadr button is hidden in every row.
            imgElement.findViewById(R.id.imageBtnCadr).setVisibility(View.GONE);
            imagesContainer.addView(imgElement);
            isFirst = false;
        }

        // The new_photo_btn button uses ACTION_APPEND without a product or image payload.
        layout.findViewById(R.id.new_photo_btn).setOnClickListener(new PhotoAction(context, ACTION_APPEND));

        return layout;
    }
    
    
}
