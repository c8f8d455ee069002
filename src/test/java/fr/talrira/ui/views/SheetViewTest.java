package fr.talrira.ui.views;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import fr.talrira.AppTestBase;
import fr.talrira.ui.R;

import org.junit.Before;
import org.junit.Test;

import java.io.File;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.lang.reflect.Modifier;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;
import java.util.stream.Stream;

public class SheetViewTest extends AppTestBase {
    @Before
    public void subscribersAsOnArt() throws Exception {
        final Class<?> finderClass = Class.forName("de.greenrobot.event.SubscriberMethodFinder");
        final Constructor<?> constructor = finderClass.getDeclaredConstructor(List.class);
        constructor.setAccessible(true);
        final Object finder = constructor.newInstance((Object) null);
        final Method find = finderClass.getDeclaredMethod("findSubscriberMethods", Class.class);
        find.setAccessible(true);
        final Field method = Class.forName("de.greenrobot.event.SubscriberMethod").getDeclaredField("method");
        method.setAccessible(true);
        final ClassLoader loader = SheetView.class.getClassLoader();
        final Path root = new File(SheetView.class.getResource("/fr/talrira/ui/R.class").toURI()).toPath().getParent().getParent().getParent().getParent();
        long t = System.currentTimeMillis();
        int n = 0;
        try (Stream<Path> files = Files.walk(root.resolve("fr/talrira/ui"))) {
            for (Path p : (Iterable<Path>) files::iterator) {
                final String name = root.relativize(p).toString();
                if (!name.endsWith(".class")) continue;
                final Class<?> c;
                try {
                    c = Class.forName(name.substring(0, name.length() - 6).replace('/', '.'), false, loader);
                } catch (Throwable e) {
                    continue;
                }
                if (Modifier.isPublic(c.getModifiers())) continue;
                boolean subscriber = false;
                for (Method m : c.getDeclaredMethods()) subscriber |= m.getName().startsWith("onEvent") && Modifier.isPublic(m.getModifiers());
                if (!subscriber) continue;
                for (Object sm : (List<?>) find.invoke(finder, c)) ((Method) method.get(sm)).setAccessible(true);
                n++;
            }
        }
        System.out.println("ART " + n + " in " + (System.currentTimeMillis() - t));
    }

    @Test
    public void explore() {
        launch();
        tap("Hébergements");
        waitUntil("the title", () -> title().startsWith("Hébergements ("));
        tap("Hôtel des Embruns");
        waitUntil("sheet", () -> activity.findViewById(R.id.sheet) != null);
        dump(activity.findViewById(R.id.sheet), "");
    }

    static String name(View v) { try { return v.getResources().getResourceEntryName(v.getId()); } catch (Exception e) { return ""; } }
    static void dump(View v, String indent) {
        String s = indent + v.getClass().getSimpleName() + " " + name(v) + " vis=" + v.getVisibility() + (v.isClickable() ? " clickable" : "");
        if (v instanceof TextView) s += " '" + ((TextView) v).getText() + "'";
        System.out.println(s);
        if (v instanceof ViewGroup) for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) dump(((ViewGroup) v).getChildAt(i), indent + "  ");
    }
}
