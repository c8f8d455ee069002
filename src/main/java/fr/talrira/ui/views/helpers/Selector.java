/*
 * Builds an item's detail view by reflection. It walks the interfaces of a class depth-first, and
 * for each one that extends Item.Detailed it derives a name: the interface's simple name, or the
 * enclosing class name for an interface called Detailed. It then loads prefix + "." + name +
 * "View" and instantiates it, calling init when the view implements ViewWithInit.
 */
package fr.talrira.ui.views.helpers;

import android.content.Context;
import android.util.Log;
import android.view.View;

import fr.talrira.core.NotNull;
import fr.talrira.core.types.Item;
import fr.talrira.ui.fragments.ItemFragment;
import fr.talrira.ui.views.ViewWithInit;

import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;

public class Selector {



	/**
	 * Returns the first view that could be built, or null when none could; for Sheet.Detailed with
	 * prefix "a.b" it tries class "a.b.SheetView".
	 */
	public static View getView(@NotNull final Context context, @NotNull final Item item, @NotNull final ItemFragment target, @NotNull final String prefix, @NotNull final Class<?> clazz) {
		for (Class<?> i : clazz.getInterfaces()) {
			if(Item.Detailed.class.isAssignableFrom(i)) {
				String name = i.getSimpleName();
				if (name.equals("Detailed")) name = i.getEnclosingClass() == null ? null : i.getEnclosingClass().getSimpleName();
				if(name != null) try {
					final Class<? extends View> viewClass = (Class<? extends View>) Class.forName(prefix + "." +name + "View");
					// The view needs a public constructor taking (Context, the interface itself,
					// ItemFragment); without one the interface is skipped.
					final Constructor<? extends View> constructor = viewClass.getConstructor(Context.class, i, ItemFragment.class);
					final View view = constructor.newInstance(context, item, target);
					if(view instanceof ViewWithInit)((ViewWithInit) view).init(target);
					return view;
				} catch (ClassNotFoundException | NoSuchMethodException | InstantiationException | IllegalAccessException e) {
				} catch (InvocationTargetException e) {
					Log.e("Talrira", e.getMessage(), e);
				}
			}

			// The search continues into this interface's own superinterfaces before moving on to
			// the next interface.
			final View view = getView(context, item, target, prefix, i);
			if(view != null) return view;
		}
		return null;
	}



}
