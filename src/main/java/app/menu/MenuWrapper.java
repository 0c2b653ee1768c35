/*
 * Wraps menu items of type b_2 and sub-menus of type c_2 in CoverCache and SignatureDrawView
 * objects, building each on first request and reusing it, so repeated calls with one object return
 * the same wrapper. Both caches start null and are created on first use; other items pass through
 * unchanged.
 */
package app.menu;

import android.content.Context;
import android.view.MenuItem;
import android.view.SubMenu;

import m0.h_2;

import b1.b_2;
import b1.c_2;

/** Caches one wrapper per support menu item and sub-menu. */
public abstract class MenuWrapper {
  public final Context context;
  public h_2<b_2, MenuItem> menuItemCache;
  public h_2<c_2, SubMenu> subMenuCache;

  public MenuWrapper(Context ctx) {
    this.context = ctx;
  }

  public final MenuItem wrapMenuItem(MenuItem item) {
    if (item instanceof b_2) {
      b_2 supportItem = (b_2) item;
      if (this.menuItemCache == null) {
        this.menuItemCache = new h_2<>();
      }

      // A null lookup means no wrapper yet, so one is built from the stored context and cached.
      MenuItem wrapped = this.menuItemCache.getOrDefault(supportItem, null);
      if (wrapped == null) {
        wrapped = new CoverCache(this.context, supportItem);
        this.menuItemCache.put(supportItem, wrapped);
      }
      return wrapped;
    }

    return item;
  }

  public final SubMenu wrapSubMenu(SubMenu menu) {
    if (menu instanceof c_2) {
      c_2 supportMenu = (c_2) menu;
      if (this.subMenuCache == null) {
        this.subMenuCache = new h_2<>();
      }

      SubMenu wrapped = this.subMenuCache.getOrDefault(supportMenu, null);
      if (wrapped == null) {
        wrapped = new SignatureDrawView(this.context, supportMenu);
        this.subMenuCache.put(supportMenu, wrapped);
      }
      return wrapped;
    }

    return menu;
  }
}
