/*
 * Base for screens with a side navigation drawer. resetMenu builds the drawer with the shop domain
 * and title and five items, whose numeric identifiers map to text aliases. A drawer click becomes
 * a tagged View that is passed to onClick, which can route it through procMenuItem or
 * onMenuItemClick. Those methods store the requested alias in nextMenuItem and either open its
 * screen at once through processMenuItem or leave that call to the caller. The fields
 * menuSelectedItem, nextMenuItem and menuConfirm carry this state between calls.
 */
package ru.prinenia.activities;

import android.content.Context;
import android.graphics.Color;
import android.os.Bundle;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.LinearLayout;

import com.mikepenz.materialdrawer.Drawer;
import com.mikepenz.materialdrawer.DrawerBuilder;
import com.mikepenz.materialdrawer.model.PrimaryDrawerItem;
import com.mikepenz.materialdrawer.model.interfaces.IDrawerItem;

import java.util.ArrayList;

import ru.prinenia.R;
import ru.prinenia.Target;
import ru.prinenia.Tools.Cast;
import ru.prinenia.Tools.Util;

public abstract class NaviActivity extends MyActivity implements Target, Drawer.OnDrawerListener, Drawer.OnDrawerItemClickListener
{
    /**
     * Assigned only in createNavigationDrawer, so the drawer exists only after resetMenu has run.
     */
    private Drawer menu;
    /**
     * Alias of the screen this activity shows; getCurrent maps it to the drawer identifier to
     * highlight.
     */
    protected String menuSelectedItem = "";
    /**
     * Alias picked in the menu, waiting for processMenuItem to open it.
     */
    protected String nextMenuItem = "";
    /**
     * While true, onMenuItemClick only records nextMenuItem and does not navigate; procMenuItem
     * raises it and returns its final value.
     */
    protected boolean menuConfirm;

    protected final void menuToggle()
    {
        try
        {
            // Before resetMenu, menu is null, and the resulting exception is caught and printed
            // below.
            if (menu.isDrawerOpen())
                menu.closeDrawer();
            else
                menu.openDrawer();
        }
        catch (Throwable x)
        {
            x.printStackTrace();
        }
    }

    /**
     * Must run before menuToggle or any drawer click. The bundle goes to the drawer builder as
     * saved instance state.
     */
    protected final void resetMenu(String current, Bundle bundle)
    {
        menuSelectedItem = current;
        setMenu(subdomen(), shopTitle(), bundle);
    }

    protected final boolean procMenuItem(View v)
    {
        return procMenuItem(v.getTag());
    }

    /**
     * Returns true when the tag names a screen other than the current one. menuConfirm is raised
     * first, so onMenuItemClick only stores nextMenuItem and a later processMenuItem call must do
     * the navigation. Tapping the current screen clears menuConfirm and returns false.
     */
    private boolean procMenuItem(Object tag)
    {
        menuConfirm = true;
        onMenuItemClick(Cast.String(tag));
        return menuConfirm;
    }

    protected final void onMenuItemClick(View v)
    {
        onMenuItemClick(Cast.String(v.getTag()));
    }

    /**
     * Picking the screen already shown only clears menuConfirm. Otherwise the alias is stored and
     * opened at once when menuConfirm is false. If menuConfirm is still true from procMenuItem,
     * navigation waits for processMenuItem.
     */
    private void onMenuItemClick(String alias)
    {
        if (!alias.equals(menuSelectedItem))
        {
            nextMenuItem = alias;
            if (!menuConfirm)
                processMenuItem();
        }
        else
            menuConfirm = false;
    }

    private void setMenu(String domain, String title, Bundle bundle)
    {
        createNavigationDrawer(domain, title, bundle);
    }

    /**
     * Opens the activity for nextMenuItem, and an empty or unknown alias does nothing. The support
     * screen gets an extra true flag.
     */
    protected final void processMenuItem()
    {
        switch (nextMenuItem)
        {
            case "orders":
                OrdersActivity.invoke(this);
                return;
            case "clients":
                ClientsActivity.invoke(this);
                return;
            case "dashboard":
                DashboardActivity.invoke(this);
                return;
            case "catalog":
                CatalogActivity.invoke(this);
                return;
            case "support":
                HelpActivity.invoke(this, true);
        }
    }

    /**
     * Builds an unattached View with the alias as tag and the menuItem id, so onClick can
     * recognise it by id and read the alias through procMenuItem or onMenuItemClick.
     */
    private View sideMenuItem(Context c, String alias)
    {
        View v = new View(c);
        v.setTag(alias);
        v.setId(R.id.menuItem);
        return v;
    }

    @SuppressWarnings("ConstantConditions")
    @Override
    public final boolean onItemClick(View view, int position, IDrawerItem drawerItem)
    {
        View item;
        // Identifiers 1 to 5 come from createItems; for example, identifier 3 becomes alias
        // "clients". Any other identifier returns false without acting.
        switch ((int) drawerItem.getIdentifier())
        {
            case 1:
                item = sideMenuItem(this, "orders");
                break;
            case 2:
                item = sideMenuItem(this, "dashboard");
                break;
            case 3:
                item = sideMenuItem(this, "clients");
                break;
            case 4:
                item = sideMenuItem(this, "catalog");
                break;
            case 5:
                item = sideMenuItem(this, "support");
                break;
            default:
                return false;
        }

        // onClick decides whether and how to navigate.
        onClick(item);

        // Resets the highlight to the item for menuSelectedItem without firing this listener
        // again, so the drawer keeps marking the current screen. This is skipped when onClick has
        // already finished the activity.
        if (!isFinishing())
            menu.setSelection(getCurrent(), false);
        // Returning false leaves the click to the drawer's default handling, which closes it
        // because withCloseOnClick(true) is set.
        return false;
    }

    @Override
    public final void onDrawerOpened(View drawerView)
    {
    }

    @Override
    public final void onDrawerClosed(View drawerView)
    {
    }

    @Override
    public final void onDrawerSlide(View drawerView, float slideOffset)
    {
    }

    /**
     * Sticky footer holding a centred accounts button. Its clicks go to this activity's onClick,
     * which can tell it apart by the accounts_btn id.
     */
    private ViewGroup createFooter()
    {
        Button v = new Button(this);
        v.setText("Все аккаунты");
        LinearLayout ll = new LinearLayout(this);
        ll.setLayoutParams(new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.MATCH_PARENT));

        ll.setOrientation(LinearLayout.VERTICAL);
        ll.addView(v, new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT, LinearLayout.LayoutParams.WRAP_CONTENT));

        ll.setGravity(Gravity.CENTER);
        v.setGravity(Gravity.CENTER);
        v.setTextColor(Color.WHITE);
        v.setBackgroundDrawable(getResourceDrawable(R.drawable.accounts_btn));
        v.setOnClickListener(this);
        v.setId(R.id.accounts_btn);

        return ll;
    }

    private View createHeader(String domain, String title)
    {
        // The title passes through Util.noempty with a default label, while the domain is shown as
        // given.
        View header = inflateLayout(R.layout.sidemenu_header);
        setText(header, R.id.title, Util.noempty(title, "Магазин"));
        setText(header, R.id.domain, domain);
        return header;
    }

    private void createNavigationDrawer(String domain, String title, Bundle bundle)
    {
        // Stable ids plus the saved instance bundle let the drawer restore its state; items,
        // header and footer are created fresh on each call.
        menu = new DrawerBuilder(this)
                .withCloseOnClick(true)
                .withHasStableIds(true)
                .withOnDrawerListener(this)
                .withFullscreen(true)
                .withDrawerItems(createItems())
                .withOnDrawerItemClickListener(this)
                .withSavedInstance(bundle)
                .withStickyFooterShadow(false)
                .withHeader(createHeader(domain, title))
                .withStickyFooter(createFooter())
                .build();

        // Highlights the current screen with the flag set to false, so onItemClick is not invoked.
        menu.setSelection(getCurrent(), false);

        menu.getSlider().setBackgroundColor(getResourceColor(R.color.menu_item_bg));
    }

    /**
     * Maps menuSelectedItem to a drawer identifier. A null or unrecognised alias gives 0, which
     * matches none of the items from createItems.
     */
    private int getCurrent()
    {
        if (menuSelectedItem != null)
            switch (menuSelectedItem)
            {
                case "orders":
                    return 1;
                case "dashboard":
                    return 2;
                case "clients":
                    return 3;
                case "catalog":
                    return 4;
                case "support":
                    return 5;
            }
        return 0;
    }

    private ArrayList<IDrawerItem> createItems()
    {
        ArrayList<IDrawerItem> ret = new ArrayList<>();
        // Identifiers must match onItemClick and getCurrent.
        ret.add(drawerItem("Заказы", 1, R.drawable.menu1));
        ret.add(drawerItem("Показатели", 2, R.drawable.menu2));
        ret.add(drawerItem("Клиенты", 3, R.drawable.menu3));
        ret.add(drawerItem("Товары", 4, R.drawable.menu4));
        ret.add(drawerItem("Поддержка", 5, R.drawable.menu5));
        return ret;
    }

    /**
     * Every item is selectable and uses the same normal and selected colours; only the name,
     * identifier and icon differ.
     */
    private PrimaryDrawerItem drawerItem(String name, int id, int icon)
    {
        return new PrimaryDrawerItem().withName(name).withIdentifier(id).withSelectable(true).withIcon(icon)
                .withSelectedTextColor(getResourceColor(R.color.tab_btn_pressed_text_color))
                .withTextColor(getResourceColor(R.color.light_gray))
                .withSelectedColor(getResourceColor(R.color.selected_item_bg));
    }

}
