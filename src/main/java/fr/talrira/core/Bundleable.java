/*
 * Lets objects travel inside an Android Bundle. Each object writes itself with toBundle and
 * records its class name under CLASSNAME; Extractor later loads that class and calls its static
 * fromBundle(Bundle). AttachmentList applies this to a whole list by nesting one bundle per
 * element, so every element's bundle must carry CLASSNAME as well.
 */
package fr.talrira.core;

import android.os.Bundle;

import org.jetbrains.annotations.NotNull;

import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.util.ArrayList;

public interface Bundleable {
	
	@NotNull Bundle toBundle();
	
	static class Extractor	{
		/**
		 * Looks for fromBundle(Bundle) on the named class first, then on each superclass in turn;
		 * any lookup, invocation or cast failure ends up wrapped in a RuntimeException.
		 */
		@SuppressWarnings("unchecked") public static @NotNull<T extends Bundleable> T fromBundle(@NotNull Bundle bundle) {
			String classname = bundle.getString(CLASSNAME);
			assert(classname != null);
			try {
				Class<?> c = Class.forName(classname);
				Method unbundle = null;
				do {
					try {
						unbundle = c.getDeclaredMethod("fromBundle", Bundle.class);
						int mods = unbundle.getModifiers();
						if (Modifier.isStatic(mods) && Modifier.isPublic(mods)) {
							break;
						}
					} catch (Exception e) {}
				} while((c = c.getSuperclass()) != null);
				if (unbundle == null) {
					throw new NullPointerException("static fromBundle(Bundle) method is missing.");
				}
				Object result = unbundle.invoke(null, bundle);
				assert(result instanceof Bundleable);
				return (T)result;
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
		}
	}
	
	public static class AttachmentList<T extends Bundleable> extends ArrayList<T> implements Bundleable.Attachment {

		private static final String ELEMENTS = "ELEMENTS", ELEMENT = "ELEMENT";
		
		public AttachmentList() {
			super();
		}
		
		public AttachmentList(int size) {
			super(size);
		}

		@Override
		public @NotNull Bundle toBundle() {
			Bundle bundle = new Bundle();
			// Records the list class itself, so Extractor routes this bundle back to
			// AttachmentList.fromBundle.
			bundle.putString(CLASSNAME, AttachmentList.class.getName());
			bundle.putInt(ELEMENTS, size());
			int i = 0;
			for (T e : this) {
				// Keys are 1-based: a list of two writes ELEMENTS=2, ELEMENT1 and ELEMENT2.
				bundle.putBundle(ELEMENT+(++i), e.toBundle());
			}
			return bundle;
		}
		
		public static @NotNull<T extends Bundleable> AttachmentList<T> fromBundle(@NotNull Bundle bundle) {
			// Yields -1 only when ELEMENTS is absent; an empty list stored 0 and comes back as an
			// empty list.
			int nbElements = bundle.getInt(ELEMENTS, -1);		
			if (nbElements == -1) {
				throw new RuntimeException("Invalid bundle.");
			}
			AttachmentList<T> list = new AttachmentList<T>(nbElements);
			for (int i = 0; i < nbElements; ++i) {					
				Bundle b = bundle.getBundle(ELEMENT+(i+1));
				assert(b != null);
				list.add(Extractor.<T>fromBundle(b));
			}
			return list;
		}
		
	}
	
	public static interface Attachment extends Bundleable {};

	static final String CLASSNAME = "CLASSNAME";
	
}
