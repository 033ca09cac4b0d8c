/*
 * A click listener for catalog and order actions, whose behaviour depends on the action code given
 * at construction. As a View listener it either runs an action directly or opens a dialog whose
 * buttons are new PhotoAction instances for a follow-up action, passing on the product, image or
 * tag. As a dialog listener it calls the matching method on the owning activity. Codes not handled
 * by a switch are ignored.
 */
package ru.prinenia.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.view.View;

import ru.prinenia.ListAdapters.Product;
import ru.prinenia.Target;
import ru.prinenia.Tools.Util;

public final class PhotoAction implements Target, View.OnClickListener, DialogInterface.OnClickListener
{

    /**
     * ACTION_ code from Target, fixed per instance and used by both switches.
     */
    private final int action;
    /**
     * The constructor sets exactly one of catalog and orders. The three order actions at the end
     * of the dialog switch use orders, and every other action uses catalog.
     */
    private CatalogActivity catalog;
    private OrdersActivity orders;
    /**
     * Optional payloads set only by the matching constructors: product and image for delete, edit
     * and browser actions, variant and title for variant and order forms, and tag for gallery and
     * update actions.
     */
    private Product product;
    private Product.ProductImage image;
    private Product.ProductVariant variant;
    private String title;
    private Object tag;

    public PhotoAction(OrdersActivity context, int action)
    {
        orders = context;
        this.action = action;

    }

    public PhotoAction(CatalogActivity context, int action)
    {
        catalog = context;
        this.action = action;
    }

    public PhotoAction(CatalogActivity context, int action, Product.ProductVariant variant, String title)
    {
        this(context, action);
        this.variant = variant;
        this.title = title;
    }

    public PhotoAction(CatalogActivity context, int action, Product product, Product.ProductImage image)
    {
        this(context, action);
        this.product = product;
        this.image = image;
    }

    public PhotoAction(CatalogActivity context, int action, Object tag)
    {
        this(context, action);
        this.tag = tag;
    }

    @Override
    public final void onClick(View v)
    {
        switch (action)
        {
            // Asks before deleting. The "yes" button gets a new ACTION_DELETE instance with the
            // same product and image, so this instance must hold both.
            case ACTION_CONFIRM:
            {
                new AlertDialog.Builder(catalog)
                        .setTitle("Фото")
                        .setMessage("Вы действительно хотите удалить фото?")
                        .setPositiveButton("Да", new PhotoAction(catalog, ACTION_DELETE, product, image))
                        .setNegativeButton("Нет", Util.empty())
                        .show();
                return;
            }
            case ACTION_EDIT:
                catalog.editPhoto(product.id, image.id);
                return;
            case ACTION_APPEND:
                // On a device with a camera, a dialog offers the gallery (positive button) or the
                // camera (negative button); without a camera, the image picker opens straight
                // away.
                if (catalog.hasSystemFeature(PackageManager.FEATURE_CAMERA))
                {
                    new AlertDialog.Builder(catalog)
                            .setTitle("Добавление фото")
                            .setMessage("Выберите источник")
                            .setPositiveButton("Загрузить из галереи", new PhotoAction(catalog, ACTION_GALLERY))
                            .setNegativeButton("Сделать снимок", new PhotoAction(catalog, ACTION_CAMERA))
                            .show();

                }
                else
                    catalog.openPickImageDialog();
                return;
            case ACTION_CHARS:
                catalog.showDetailProductCharacteristics();
                return;
            // Needs product to be set; the ACTION_OPEN follow-up carries it on, with no image.
            case ACTION_BROWSER:
            {
                new AlertDialog.Builder(catalog)
                        .setTitle(product.title)
                        .setMessage("Открыть страницу товара в браузере?")
                        .setPositiveButton("Да", new PhotoAction(catalog, ACTION_OPEN, product, null))
                        .setNegativeButton("Нет", Util.empty())
                        .show();
                return;
            }
            case ACTION_IMAGES:
            {
                catalog.showDetailProductImages();
                return;
            }
            // The tapped view's tag goes on to ACTION_SELECT1, where list position 0 means view
            // and 1 means manage.
            case ACTION_SELECT:
            {
                String[] items = {"Посмотреть", "Управлять"};
                new AlertDialog.Builder(catalog)
                        .setTitle("Фото")
                        .setItems(items, new PhotoAction(catalog, ACTION_SELECT1, v.getTag()))
                        .show();
                return;
            }
        }
    }

    /**
     * Dialog callback. which matters only for ACTION_SELECT1, where it is the chosen list index;
     * the other actions ignore which button was pressed.
     */
    @Override
    public final void onClick(DialogInterface dialog, int which)
    {
        switch (action)
        {
            case ACTION_DELETE:
                catalog.deletePhoto(product.id, image.id);
                return;
            case ACTION_GALLERY:
                catalog.openPickImageDialog();
                return;
            case ACTION_CAMERA:
                catalog.openCamera();
                return;
            case ACTION_OPEN:
                catalog.openProductPage(product);
                return;
            case ACTION_VARIANT:
                catalog.variantEditDialog(variant);
                return;
            case ACTION_ORDER:
                catalog.createNewOrderForm(variant,title);
                return;
            case ACTION_CREATE:
                catalog.showCreateProductForm();
                return;
            case ACTION_SELECT1:
                // Index 0 opens the gallery for the passed tag, index 1 shows the product images,
                // and any other index does nothing.
                if (which == 0)
                {
                    GalleryActivity.invoke(catalog, tag);
                    return;
                }
                if (which == 1)
                    catalog.showDetailProductImages();
                return;
            case ACTION_UPDATE:
                catalog.updateVariant(tag);
                return;

            case ACTION_CONFIRM_CANCEL:
                catalog.confirmCloseYes();
                return;
            case ACTION_CANCEL_CANCEL:
                catalog.confirmCloseNo();
                return;

            // These three actions call orders, so the instance must come from the OrdersActivity
            // constructor.
            case ACTION_ORDER_REMOVED:
                orders.onOrderDeleted();
                return;
            case ACTION_ORDER_CONFIRM:
                orders.onConfirmCancelOrder();
                return;
            case ACTION_ORDER_CANCEL:
                orders.onCancelCancelOrder();
        }
    }
}
